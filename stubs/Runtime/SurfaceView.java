// Stand-in for the game engine's drawing surface: an empty view that renders nothing.
package Runtime;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

public class SurfaceView extends View
{
    public static SurfaceView inst;

    public SurfaceView(Context context)
    {
        super(context);
    }

    /** The game surface as a bitmap of its size; nothing is rendered, so it is blank. */
    public Bitmap drawBitmap()
    {
        return Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
    }
}
