// Stand-in for the game engine's image bank: each image handle that is loaded gives a plain
// placeholder image of one solid colour, as the game's own images can't be had here.
package Banks;

import java.util.HashMap;
import java.util.Map;

public class CImageBank
{
    private static final int[] COLOURS = { 0xFFD32F2F, 0xFF1976D2, 0xFF388E3C, 0xFFFBC02D, 0xFF7B1FA2 };
    private final Map<Short, CImage> images = new HashMap<>();

    public void load(short[] handles)
    {
        for (short handle : handles)
            if (!images.containsKey(handle))
                images.put(handle, new CImage(32, 32, COLOURS[images.size() % COLOURS.length]));
    }

    /** The image loaded under the handle, or null when it wasn't loaded. */
    public CImage getImageFromHandle(short handle)
    {
        return images.get(handle);
    }
}
