// Stand-in for the game engine's object creation info; the project's extensions read none of it.
package RunLoop;

public class CCreateObjectInfo
{
}
