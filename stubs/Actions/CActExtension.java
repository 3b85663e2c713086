// Stand-in for the game engine's action parameters: the values that the caller gives, by position.
package Actions;

import Expressions.CValue;
import Runtime.MMFRuntime;

public class CActExtension
{
    private final Object[] params;

    public CActExtension(Object... params)
    {
        this.params = params;
    }

    public String getParamExpString(MMFRuntime rh, int n)
    {
        return CValue.of(params[n]).getString();
    }

    public int getParamExpression(MMFRuntime rh, int n)
    {
        return CValue.of(params[n]).getInt();
    }
}
