/*
 * Drives both extensions through one scripted session and prints what happened instead of
 * asserting. It defines two achievements on PlayGamesServer, starts Main, answers the sign-in
 * screen, and creates one achievement object and one cloud object. It then calls each action
 * through act, which also records the object that later read calls query. Screen results are
 * answered with TestGame.answer, and fired prints and clears the conditions they raised. Because
 * the steps build on each other, reordering them changes the printed values.
 */
package com.talletor.creativerunner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evnedor.special.CTSignInClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.PlayGamesServer;
import com.google.android.gms.games.PlayGamesServer.AchievementDefinition;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import Extensions.CRunGPGAchievement;
import Extensions.CRunGPGCloud;
import Objects.CExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Plays the engine's part the way a game's events would: starts the app, signs the player in, then
 * fires every action of both extensions, answers the screens they open, and prints the conditions
 * that fired and the expressions read after each step. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample
{
    /**
     * The extension last passed to act; fired and read both work on it, so they describe whichever
     * object acted most recently.
     */
    private CExtension object;

    /** Runs an action and prints the conditions that fired. */
    private void act(String step, CExtension ext, int num, Object... params)
    {
        object = ext;
        // TestGame.act returns the conditions fired by the action, and they are printed on the
        // same line as the step name.
        System.out.println(step + " -> conditions " + TestGame.act(ext, num, params));
    }

    /**
     * Prints conditions that fired outside an action, such as from a screen result or a resume,
     * then clears them so the next print shows only new ones.
     */
    private void fired(String step)
    {
        System.out.println(step + " -> conditions " + object.firedConditions);
        // Without this clear, the same condition would be printed again after the next resume.
        object.firedConditions.clear();
    }

    /** Reads the expressions from first to last with the parameter, and prints their values. */
    private void read(int first, int last, Object... param)
    {
        StringBuilder line = new StringBuilder("   ");
        // Both bounds are inclusive, so read(9, 10) prints two expressions; the single parameter,
        // if any, goes to every expression in the range.
        for (int num = first; num <= last; num++)
            line.append(" exp").append(num).append(param.length > 0 ? "(" + param[0] + ")" : "").append('=').append(object.expression(num, param));
        System.out.println(line);
    }

    @Test
    public void play()
    {
        // The two definitions differ in their fourth argument: first_win has 0 and ten_laps has
        // 10, the step total that expression 15 later reports. Incrementing first_win fails with
        // error 1005 in the matching test.
        PlayGamesServer.setAchievements(new AchievementDefinition("first_win", "First win", "Win a race", 0, 50),
                new AchievementDefinition("ten_laps", "Ten laps", "Drive ten laps", 10, 100));
        ActivityController<Main> controller = TestGame.start();
        Main main = controller.get();
        // Peeking leaves the sign-in request queued, so TestGame.answer can still find and answer
        // it below.
        IntentForResult signIn = shadowOf(main).peekNextStartedActivityForResult();
        System.out.println("Main started; the sign-in screen opened: " + signIn.intent.getAction());
        TestGame.answer(main, Activity.RESULT_OK, TestGame.signInAnswer(signIn.intent, TestGame.PLAYER));
        System.out.println("Signed in as " + CTSignInClient.getInstance().getAccount().getDisplayName());

        // The achievement object takes an empty property block and the cloud object a version-2
        // block listing image handles 1 and 2; .ho is the CExtension that actions and expressions
        // go through.
        CExtension achievements = main.createObject(new CRunGPGAchievement(), new byte[0], 1).ho;
        CExtension cloud = main.createObject(new CRunGPGCloud(), TestGame.cloudProperties(2, (short) 1, (short) 2), 2).ho;

        System.out.println("== Achievements");
        // An empty ID fires no condition in the matching test, so this line prints an empty list.
        act("read an empty ID", achievements, CRunGPGAchievement.ACTREADACHIEV, "");
        act("unlock first_win", achievements, CRunGPGAchievement.ACTUNLOCK, "first_win");
        // An ID the server does not know fires condition 5 and sets error 1004; read(0, 1) prints
        // that code and the server's text.
        act("unlock no_such", achievements, CRunGPGAchievement.ACTUNLOCK, "no_such");
        read(0, 1);
        act("increment ten_laps by 4", achievements, CRunGPGAchievement.ACTINCACHIEV, "ten_laps", 4);
        act("increment first_win by 1", achievements, CRunGPGAchievement.ACTINCACHIEV, "first_win", 1);
        read(0, 1);
        act("read ten_laps", achievements, CRunGPGAchievement.ACTREADACHIEV, "ten_laps");
        read(9, 10);
        act("read first_win", achievements, CRunGPGAchievement.ACTREADACHIEV, "first_win");
        read(9, 10);
        act("read all", achievements, CRunGPGAchievement.ACTREADALL);
        read(2, 2);
        // Only two achievements exist, so index 2 is past the end and its expressions print as
        // empty strings.
        for (int index = 0; index <= 2; index++)
        {
            read(3, 8, index);
            read(11, 17, index);
        }
        read(18, 18, "ten_laps");
        // Expressions 19 to 30 give by ID the values that 4 to 8 and 11 to 17 give by index, so
        // these two lines mirror the per-index output above.
        read(19, 30, "ten_laps");
        read(19, 30, "first_win");
        act("open the achievements screen", achievements, CRunGPGAchievement.ACTDISPLAYUI);
        controller.pause();
        TestGame.answer(main, Activity.RESULT_CANCELED, null);
        fired("the player closes it");
        controller.resume();
        fired("the game resumes");

        System.out.println("== Saved games");
        // The fourth argument picks the cover: "none" gives no image, "screenshot" captures the
        // screen, and a number indexes the icon handles, so "1" here selects handle 2.
        act("save slot1 with no cover", cloud, CRunGPGCloud.ACTSAVEGAME, "slot1", "Level 3", 90, "none", "coins=5");
        act("save slot2 with a screenshot", cloud, CRunGPGCloud.ACTSAVEGAME, "slot2", "Level 4", 120, "screenshot", "coins=9");
        act("save slot3 with icon 1", cloud, CRunGPGCloud.ACTSAVEGAME, "slot3", "Level 5", 150, "1", "coins=12");
        act("read the list", cloud, CRunGPGCloud.ACTREADGAME);
        read(0, 2);
        // Three saves exist at this point, so indexes 0 to 2 all print real entries.
        for (int index = 0; index <= 2; index++)
            read(3, 9, index);
        act("load slot1", cloud, CRunGPGCloud.ACTLOADGAME, "slot1", "Loading slot1");
        read(10, 10);
        act("delete slot3", cloud, CRunGPGCloud.ACTDELETEGAME, "slot3");
        read(3, 3, 0);
        // slot3 is already gone, so this delete fires condition 5, and read(0, 1) prints error
        // 1010.
        act("delete slot3 again", cloud, CRunGPGCloud.ACTDELETEGAME, "slot3");
        read(0, 1);

        // A second snapshots client on the same account acts as another device, opening and
        // committing saves behind the extension's back.
        SnapshotsClient otherDevice = Games.getSnapshotsClient(main, CTSignInClient.getInstance().getAccount());
        act("open the saved-games screen", cloud, CRunGPGCloud.ACTDISPLAYUI, "Saved games");
        controller.pause();
        // Returning slot2's metadata makes the extension load that save, so expression 10 then
        // prints slot2's data.
        TestGame.answer(main, Activity.RESULT_OK, new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA,
                otherDevice.open("slot2", false).getResult().getData().getMetadata()));
        fired("the player picks slot2");
        read(10, 10);
        controller.resume();
        fired("the game resumes");
        act("open the saved-games screen", cloud, CRunGPGCloud.ACTDISPLAYUI, "Saved games");
        // EXTRA_SNAPSHOT_NEW makes the extension write a new save instead of loading one, which
        // fires condition 1.
        TestGame.answer(main, Activity.RESULT_OK, new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW, true));
        fired("the player asks for a new save");
        act("read the list", cloud, CRunGPGCloud.ACTREADGAME);
        read(2, 2);
        read(3, 3, 2);

        Snapshot stale = otherDevice.open("slot1", false).getResult().getData();
        act("save slot1 while another device has it open", cloud, CRunGPGCloud.ACTSAVEGAME, "slot1", "Level 6", 200, "none", "coins=20");
        stale.getSnapshotContents().writeBytes("coins=1".getBytes());
        otherDevice.commitAndClose(stale, new SnapshotMetadataChange.Builder().setDescription("Other device").build());
        System.out.println("the other device commits slot1: a conflict");
        act("save slot1 again", cloud, CRunGPGCloud.ACTSAVEGAME, "slot1", "Level 7", 210, "none", "coins=25");
        // Picking row 0 lets the waiting save finish, which fires its condition; the load below
        // prints whatever data slot1 holds after that pick.
        TestGame.pickSave(main, 0);
        fired("the player picks a side in SelectSnapshotActivity");
        act("load slot1", cloud, CRunGPGCloud.ACTLOADGAME, "slot1", "Loading slot1");
        read(10, 10);
    }
}
