// Stand-in for the game engine's extension base class: the members that the project's extensions use.
package Extensions;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import Objects.CExtension;
import RunLoop.CCreateObjectInfo;
import Runtime.MMFRuntime;
import Services.CBinaryFile;

import android.content.Intent;

public abstract class CRunExtension
{
    /** handleRunObject's answer when the object needs no further calls each frame. */
    public static final int REFLAG_ONESHOT = 0x0001;

    public CExtension ho;
    public MMFRuntime rh;

    public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
    {
        return false;
    }

    public int handleRunObject()
    {
        return REFLAG_ONESHOT;
    }

    public void destroyRunObject(boolean bFast)
    {
    }

    public void pauseRunObject()
    {
    }

    public void continueRunObject()
    {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    public boolean condition(int num, CCndExtension cnd)
    {
        return false;
    }

    public void action(int num, CActExtension act)
    {
    }

    public CValue expression(int num)
    {
        return null;
    }

    public int getNumberOfConditions()
    {
        return 0;
    }
}
