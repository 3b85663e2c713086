// Stand-in for an outside SDK that no registry serves: it takes the call and does nothing else.
package com.file;

import android.app.Activity;

public class SFclass
{
    public static void init(Activity activity, String file, int mode)
    {
    }
}
