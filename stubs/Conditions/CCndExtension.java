// Stand-in for the game engine's condition parameters; the project's conditions read none.
package Conditions;

public class CCndExtension
{
}
