/*
 * Checks CTSignInClient through a listener that records each callback as text, so a test can
 * assert both the order of callbacks and the origin they report. Origin 0 comes from the sign-in
 * screen and origin 1 from silent sign-in. The tests also check the stored Login_Status, the
 * error-code mapping, and the alert shown in debuggable builds.
 */
package com.evnedor.special;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.talletor.creativerunner.Main;
import com.talletor.creativerunner.TestGame;

import Runtime.MMFRuntime;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CTSignInClientTest
{
    /**
     * Holds callbacks in arrival order, with the origin appended, as in "in 0" or "error 1".
     */
    private final List<String> calls = new ArrayList<>();

    private CTSignInClient listenedClient()
    {
        CTSignInClient client = CTSignInClient.getInstance();
        client.setOnSignInListener(null, new CTSignInClient.OnSignInListener()
        {
            public void onSignInComplete(GoogleSignInAccount account, int callOrigin) { calls.add("in " + callOrigin); }
            public void onSignOutComplete(Void signDisconnect) { calls.add("out"); }
            public void onSignPending(int statusCode) { calls.add("pending"); }
            public void onSignError(String message, int callOrigin) { calls.add("error " + callOrigin); }
            public void onSignDisconnected() { calls.add("disconnected"); }
        });
        return client;
    }

    private static int loginStatus()
    {
        // Reads -1 when Login_Status was never stored.
        return PreferenceManager.getDefaultSharedPreferences(MMFRuntime.inst).getInt("Login_Status", -1);
    }

    @Test
    public void signInWithTheScreenCompletesWithOriginZero()
    {
        Main main = TestGame.start().get();
        // Takes the screen Main opened at start, so the next request found is the one signInNormal
        // starts.
        shadowOf(main).getNextStartedActivityForResult();
        listenedClient().signInNormal(77);
        IntentForResult screen = shadowOf(main).getNextStartedActivityForResult();
        // The request code passed to signInNormal is used to start the screen.
        assertEquals(77, screen.requestCode);

        assertTrue(CTSignInClient.processResult(TestGame.signInAnswer(screen.intent, "Ann")));
        assertEquals(List.of("in 0"), calls);
        // A successful sign-in stores Login_Status 1, which lets the next start sign in silently.
        assertEquals(1, loginStatus());
        assertEquals("Ann", CTSignInClient.getInstance().getAccount().getDisplayName());
    }

    @Test
    public void autoSignInIsSilentWhenSignedInLastTime()
    {
        TestGame.startSignedIn();
        listenedClient();
        Main next = TestGame.start().get();
        // After a signed-in start, the next Main opens no screen and completes with origin 1.
        assertNull(shadowOf(next).getNextStartedActivityForResult());
        assertEquals(List.of("in 1"), calls);
    }

    @Test
    public void silentSignInWithNoAccountRecordsTheErrorThenDisconnects()
    {
        TestGame.start();
        CTSignInClient client = listenedClient();
        client.signInSilently();
        TestGame.idle();
        // A silent sign-in with no account reports error 1004 with origin 1, then disconnected.
        assertEquals(List.of("error 1", "disconnected"), calls);
        assertEquals(1004, client.getLastErrorCode());
    }

    @Test
    public void signOutForgetsThePlayerAndSignOutByUIOnlyReports()
    {
        TestGame.startSignedIn();
        CTSignInClient client = listenedClient();
        assertTrue(client.isConnected());
        // signOutByUI only reports the sign-out and stores status 0; the account is kept.
        client.signOutByUI();
        assertEquals(List.of("out"), calls);
        assertEquals(0, loginStatus());
        assertNotNull(client.getAccount());

        calls.clear();
        client.signOut();
        TestGame.idle();
        assertEquals(List.of("out", "disconnected"), calls);
        assertFalse(CTSignInClient.isSignedIn());
        assertNull(client.getAccount());

        calls.clear();
        // A second signOut once signed out triggers no callbacks.
        client.signOut();
        TestGame.idle();
        assertEquals(List.of(), calls);
    }

    @Test
    public void aCancelledScreenGivesTheErrorWithOriginZero()
    {
        Main main = TestGame.start().get();
        CTSignInClient client = listenedClient();
        TestGame.answer(main, Activity.RESULT_CANCELED, new android.content.Intent());
        assertEquals(List.of("error 0", "disconnected"), calls);
        // A cancelled screen maps to 1008 and reports origin 0.
        assertEquals(1008, client.getLastErrorCode());
        assertEquals("User cancelled ...", client.getLastErrorMessage());
        assertFalse(CTSignInClient.isSignedIn());
    }

    @Test
    public void errorStatusesMapToTheirCodesAndDebuggableBuildsShowThem()
    {
        TestGame.start();
        CTSignInClient client = CTSignInClient.getInstance();
        // Status 12501 maps to 1008 like 8, while an unmapped status such as 7 keeps its own
        // number as the code and takes its status name as the message.
        int[][] map = { { 2, 1002 }, { 3, 1003 }, { 4, 1004 }, { 6, 1006 }, { 8, 1008 }, { 12501, 1008 }, { 16, 1016 }, { 7, 7 } };
        for (int[] pair : map)
            assertEquals(pair[1], client.errorMessage(new ApiException(new Status(pair[0]))).code);
        assertEquals("Network error connection ...", client.errorMessage(new ApiException(new Status(6))).message);
        assertEquals("NETWORK_ERROR", client.errorMessage(new ApiException(new Status(7))).message);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Only debuggable builds show the error message in an alert.
        MMFRuntime.isDebuggable = true;
        client.errorMessage(new ApiException(new Status(3)));
        assertEquals("Game not correctly licensed ...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
