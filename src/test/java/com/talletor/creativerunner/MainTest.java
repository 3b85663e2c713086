/*
 * Checks that a fresh Main registers itself as MMFRuntime.inst and opens the sign-in screen,
 * asking for the saved-games scope. It then checks that answering that screen with a player signs
 * them in and stores Login_Status 1.
 */
package com.talletor.creativerunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.evnedor.special.CTSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.Games;

import Runtime.MMFRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
    @Test
    public void firstStartOpensTheSignInScreenAndItsAnswerSignsThePlayerIn()
    {
        Main main = TestGame.start().get();
        assertSame(main, MMFRuntime.inst);
        // Peeking leaves the request queued, so TestGame.answer can answer it below.
        IntentForResult screen = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, screen.intent.getAction());
        // The saved-games scope must be requested, or the cloud extension's calls would have no
        // access.
        assertTrue(screen.intent.getStringArrayListExtra("scopes").contains(Games.SCOPE_GAMES_SNAPSHOTS.getScopeUri()));
        assertFalse(CTSignInClient.isSignedIn());

        TestGame.answer(main, Activity.RESULT_OK, TestGame.signInAnswer(screen.intent, TestGame.PLAYER));
        assertTrue(CTSignInClient.isSignedIn());
        assertEquals(TestGame.PLAYER, CTSignInClient.getInstance().getAccount().getDisplayName());
        // The default of 0 here means the assertion passes only if sign-in actually stored 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt("Login_Status", 0));
    }
}
