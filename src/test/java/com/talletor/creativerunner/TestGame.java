package com.talletor.creativerunner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.evnedor.special.SelectSnapshotActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import Objects.CExtension;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Plays the launcher, the player and the engine's frame for the tests and the example. */
public final class TestGame
{
    public static final String PLAYER = "Player One";

    /** Starts Main as the launcher does. */
    public static ActivityController<Main> start()
    {
        // setup() runs create, start and resume; idle then runs what they posted to the main
        // looper.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        idle();
        return controller;
    }

    /** Starts Main for the first time and signs the player in on the sign-in screen. */
    public static ActivityController<Main> startSignedIn()
    {
        ActivityController<Main> controller = start();
        Main main = controller.get();
        // Peeks so that answer() still takes this sign-in screen as the next one.
        answer(main, Activity.RESULT_OK, signInAnswer(shadowOf(main).peekNextStartedActivityForResult().intent, PLAYER));
        return controller;
    }

    /** The player's answer to the sign-in screen: the chosen account, or none when account is null. */
    public static Intent signInAnswer(Intent screen, String account)
    {
        // An empty intent names no account, as when the player backs out.
        return account == null ? new Intent() : new Intent(screen).putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, account);
    }

    /** Answers the next screen that the activity opened, and returns it. */
    public static IntentForResult answer(Activity activity, int resultCode, Intent data)
    {
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).callOnActivityResult(screen.requestCode, resultCode, data);
        idle();
        return screen;
    }

    /** The player picks the save at the position in the SelectSnapshotActivity that the activity opened; the pick goes back to it. */
    public static SelectSnapshotActivity pickSave(Activity activity, int position)
    {
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        SelectSnapshotActivity select = Robolectric.buildActivity(SelectSnapshotActivity.class, pick.intent).setup().get();
        ListView list = select.getListView();
        // The row's view comes from the adapter; the position doubles as its id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(activity).callOnActivityResult(pick.requestCode, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        idle();
        return select;
    }

    /** Runs an action of the object as a game's event would, and returns the conditions that fired. */
    public static List<Integer> act(CExtension ho, int num, Object... params)
    {
        // Cleared first so the list holds only this action's conditions; the next call clears it
        // again.
        ho.firedConditions.clear();
        ho.action(num, params);
        idle();
        return ho.firedConditions;
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The saved-games object's stored properties: settings, client ids, then the icon images. */
    public static byte[] cloudProperties(int version, short... icons)
    {
        // Version 1 with icons 5 and 6: count at offset 31, 37 bytes in all; skipped bytes stay
        // zero.
        int skipped = 10 + 21 + (version == 2 ? 769 : 0);
        // Little-endian, as CBinaryFile reads it.
        ByteBuffer file = ByteBuffer.allocate(skipped + 2 + 2 * icons.length).order(ByteOrder.LITTLE_ENDIAN);
        file.position(skipped);
        file.putShort((short) icons.length);
        for (short icon : icons)
            file.putShort(icon);
        return file.array();
    }
}
