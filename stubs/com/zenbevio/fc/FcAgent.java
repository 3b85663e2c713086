// Stand-in for an outside SDK that no registry serves: it takes the call and does nothing else.
package com.zenbevio.fc;

import android.app.Activity;

public class FcAgent
{
    public static void init(Activity activity)
    {
    }
}
