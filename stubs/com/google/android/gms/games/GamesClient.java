// Stand-in for Play Games' games client. Play Games' popups are its own UI and are not rebuilt, so
// where they would show is taken and not used.
package com.google.android.gms.games;

import android.view.View;

public class GamesClient
{
    public void setViewForPopups(View view)
    {
    }

    public void setGravityForPopups(int gravity)
    {
    }
}
