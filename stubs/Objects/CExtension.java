// Stand-in for the game engine's extension object (the extension's "ho"). Events that the extension
// pushes are checked against its conditions, as the engine's event loop would, and those that come
// true are recorded in firedConditions. Actions and expressions are called with the parameters that
// the caller gives, in place of the game's events.
package Objects;

import Actions.CActExtension;
import Banks.CImageBank;
import Conditions.CCndExtension;
import Expressions.CValue;
import Extensions.CRunExtension;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class CExtension
{
    /** Each condition that came true, in order. */
    public final List<Integer> firedConditions = new ArrayList<>();

    private final CRunExtension ext;
    private final Context context;
    private final CImageBank imageBank = new CImageBank();
    private final ArrayDeque<CValue> expParams = new ArrayDeque<>();

    public CExtension(CRunExtension ext, Context context)
    {
        this.ext = ext;
        this.context = context;
    }

    public void pushEvent(int code, int param)
    {
        if (ext.condition(code, new CCndExtension()))
            firedConditions.add(code);
    }

    public void activityEvent(int code, int param)
    {
        pushEvent(code, param);
    }

    /** Runs an action of the extension with the given parameters (String or Integer). */
    public void action(int num, Object... params)
    {
        ext.action(num, new CActExtension(params));
    }

    /** Evaluates an expression of the extension with the given parameters (String or Integer). */
    public CValue expression(int num, Object... params)
    {
        expParams.clear();
        for (Object param : params)
            expParams.add(CValue.of(param));
        return ext.expression(num);
    }

    public CValue getExpParam()
    {
        return expParams.poll();
    }

    public Context getControlsContext()
    {
        return context;
    }

    public void loadImageList(short[] handles)
    {
        imageBank.load(handles);
    }

    public CImageBank getImageBank()
    {
        return imageBank;
    }
}
