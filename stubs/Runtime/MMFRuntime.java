// Stand-in for the game engine's Android runtime: it starts, shows an empty game view and keeps the
// extension objects that the caller creates, handing them the activity's results, pause and resume.
// It loads no game, runs no frame and draws nothing.
package Runtime;

import Extensions.CRunExtension;
import Objects.CExtension;
import RunLoop.CCreateObjectInfo;
import Services.CBinaryFile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MMFRuntime extends Activity
{
    public static MMFRuntime inst;
    public static String packageName;
    public static boolean isDebuggable;
    public static boolean GPGCloud;

    /** The running application; bit 0x400 of hdr2Options is its auto-end option. */
    public static class CRunApp
    {
        public int hdr2Options;
    }

    public CRunApp app;
    public View mainView;
    public int viewportX;
    public int viewportY;

    private final List<CRunExtension> objects = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        inst = this;
        packageName = getPackageName();
        isDebuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        app = new CRunApp();
        FrameLayout frame = new FrameLayout(this);
        SurfaceView.inst = new SurfaceView(this);
        frame.addView(SurfaceView.inst);
        mainView = frame;
        setContentView(mainView);
    }

    /** Creates an extension object of the frame from its stored properties, as a frame's start does, and keeps it. */
    public <T extends CRunExtension> T createObject(T ext, byte[] properties, int version)
    {
        ext.ho = new CExtension(ext, this);
        ext.rh = this;
        ext.createRunObject(new CBinaryFile(properties), new CCreateObjectInfo(), version);
        objects.add(ext);
        return ext;
    }

    public int getStringResourceByName(String name)
    {
        return getResources().getIdentifier(name, "string", packageName);
    }

    public int getIDsByName(String name)
    {
        return getResources().getIdentifier(name, "id", packageName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        for (CRunExtension ext : new ArrayList<>(objects))
            ext.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        for (CRunExtension ext : new ArrayList<>(objects))
            ext.pauseRunObject();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        for (CRunExtension ext : new ArrayList<>(objects))
            ext.continueRunObject();
    }
}
