// Stand-in for the game engine's image: a placeholder of one solid colour.
package Banks;

import android.graphics.Bitmap;

import java.util.Arrays;

public class CImage
{
    private final int width;
    private final int height;
    private final int[] pixels;

    public CImage(int width, int height, int colour)
    {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
        Arrays.fill(pixels, colour);
    }

    public int[] getRawPixels()
    {
        return pixels.clone();
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public Bitmap.Config getFormat()
    {
        return Bitmap.Config.ARGB_8888;
    }
}
