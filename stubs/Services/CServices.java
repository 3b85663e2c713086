// Stand-in for the game engine's services: the one that the project calls.
package Services;

public class CServices
{
    /** The number written in the text, or -1 when the text is no number. */
    public static int parseInt(String text)
    {
        try
        {
            return Integer.parseInt(text.trim());
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }
}
