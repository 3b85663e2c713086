// Stand-in for the game engine's log: writes to Android's log.
package Runtime;

public class Log
{
    public static void Log(String text)
    {
        android.util.Log.d("MMFRuntime", String.valueOf(text));
    }
}
