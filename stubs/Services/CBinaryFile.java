// Stand-in for the game engine's reader of an object's stored properties: little-endian shorts and
// fixed-length strings of one byte a character, ended early by a zero byte.
package Services;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class CBinaryFile
{
    private final ByteBuffer data;

    public CBinaryFile(byte[] bytes)
    {
        data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    public short readShort()
    {
        return data.getShort();
    }

    public String readString(int length)
    {
        byte[] bytes = new byte[length];
        data.get(bytes);
        int end = 0;
        while (end < length && bytes[end] != 0)
            end++;
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }
}
