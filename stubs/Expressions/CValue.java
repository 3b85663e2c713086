// Stand-in for the game engine's expression value: an int or a string.
package Expressions;

public class CValue
{
    private int intValue;
    private String stringValue;

    public static CValue of(Object value)
    {
        CValue v = new CValue();
        if (value instanceof Number)
            v.forceInt(((Number) value).intValue());
        else
            v.forceString(String.valueOf(value));
        return v;
    }

    public void forceInt(int value)
    {
        intValue = value;
        stringValue = null;
    }

    public void forceString(String value)
    {
        stringValue = value;
        intValue = 0;
    }

    /** The number; a string value reads as 0. */
    public int getInt()
    {
        return intValue;
    }

    /** The text; a number value reads as "". */
    public String getString()
    {
        return stringValue == null ? "" : stringValue;
    }

    @Override
    public String toString()
    {
        return stringValue == null ? String.valueOf(intValue) : '"' + stringValue + '"';
    }
}
