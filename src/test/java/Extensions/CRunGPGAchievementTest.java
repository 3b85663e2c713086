/*
 * Checks CRunGPGAchievement by calling its actions by number through TestGame.act and reading its
 * expressions by number. The actions are 0 read one, 1 unlock, 2 increment, 3 read all and 4 show
 * the screen. The conditions are 0 read, 1 sent, 2 unlocked, 3 all read, 4 screen closed and 5
 * error. Each test starts signed in, with first_win (no steps) and ten_laps (10 steps) defined on
 * PlayGamesServer.
 */
package Extensions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.PlayGamesServer;
import com.google.android.gms.games.PlayGamesServer.AchievementDefinition;
import com.talletor.creativerunner.Main;
import com.talletor.creativerunner.TestGame;

import Objects.CExtension;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CRunGPGAchievementTest
{
    private ActivityController<Main> controller;
    private Main main;
    private CExtension ho;

    @Before
    public void signedInWithTheGamesAchievements()
    {
        PlayGamesServer.setAchievements(new AchievementDefinition("first_win", "First win", "Win a race", 0, 50),
                new AchievementDefinition("ten_laps", "Ten laps", "Drive ten laps", 10, 100));
        controller = TestGame.startSignedIn();
        main = controller.get();
        // createObject returns the extension, and its ho field is the object through which the
        // tests act and read.
        ho = main.createObject(new CRunGPGAchievement(), new byte[0], 1).ho;
    }

    private List<Integer> act(int num, Object... params)
    {
        return TestGame.act(ho, num, params);
    }

    private String exp(int num, Object... params)
    {
        // Expression values are compared as their toString forms, so string results appear quoted,
        // as "\"3\"", and numbers bare, as "3".
        return ho.expression(num, params).toString();
    }

    @Test
    public void readOneGivesItsStepsAndWhetherItIsUnlocked()
    {
        // Three steps on ten_laps make expression 9 the number 3 and expression 10 the same value
        // as a string.
        act(2, "ten_laps", 3);
        assertEquals(List.of(0), act(0, "ten_laps"));
        assertEquals("3", exp(9));
        assertEquals("\"3\"", exp(10));
        act(1, "first_win");
        // Reading an unlocked achievement fires condition 2 before condition 0.
        assertEquals(List.of(2, 0), act(0, "first_win"));
        // An empty ID fires nothing at all.
        assertEquals(List.of(), act(0, ""));
    }

    @Test
    public void unlockFiresUnlockedAndAnUnknownIdGivesTheServersText()
    {
        assertEquals(List.of(2), act(1, "first_win"));
        assertEquals(List.of(5), act(1, "no_such"));
        // The unknown-ID failure sets error 1004, and the message in expression 1 includes the ID.
        assertEquals("1004", exp(0));
        assertTrue(exp(1).contains("no_such"));
    }

    @Test
    public void incrementFiresSentAndAFailureGivesError1005()
    {
        assertEquals(List.of(1), act(2, "ten_laps", 4));
        assertEquals("0", exp(0));
        // first_win has no steps, so incrementing it fails with error 1005 and a fixed message
        // instead of the server's text.
        assertEquals(List.of(5), act(2, "first_win", 1));
        assertEquals("1005", exp(0));
        assertEquals("\"Error occurred when incrementing ...\"", exp(1));
    }

    @Test
    public void readAllFillsTheIndexAndIdExpressions()
    {
        act(1, "first_win");
        act(2, "ten_laps", 4);
        assertEquals(List.of(3), act(3));
        assertEquals("2", exp(2));
        String[] byIndex = { "\"ten_laps\"", "\"Ten laps\"", "\"Drive ten laps\"", "\"\"", "4", "\"\"" };
        // Index 1 is ten_laps, the second definition, so the list keeps the server's order;
        // expression 7 gives its 4 current steps.
        for (int n = 3; n <= 8; n++)
            assertEquals(byIndex[n - 3], exp(n, 1));
        String[] more = { "1", "1", "\"4\"", "\"10\"", "10" };
        for (int n = 11; n <= 15; n++)
            assertEquals(more[n - 11], exp(n, 1));
        // Index 0 is first_win, which is unlocked yet reads 0 here while ten_laps reads 1.
        assertEquals("0", exp(11, 0));
        assertNotEquals("\"-1\"", exp(16, 0));
        assertEquals("\"100\"", exp(17, 1));
        assertEquals("1", exp(18, "ten_laps"));
        String[] byId = { "\"Ten laps\"", "\"Drive ten laps\"", "\"\"", "4", "\"\"", "1", "1", "\"4\"", "\"10\"", "10" };
        // Expressions 19 to 28 by ID match 4 to 8 and 11 to 15 by index, for example exp(28,
        // "ten_laps") equals exp(15, 1), which is 10.
        for (int n = 19; n <= 28; n++)
            assertEquals(byId[n - 19], exp(n, "ten_laps"));
        // Expression 29 by ID matches expression 16 by index, and expression 30 matches 17;
        // first_win's value is 50 and ten_laps' is 100.
        assertEquals(exp(16, 1), exp(29, "ten_laps"));
        assertEquals("\"50\"", exp(30, "first_win"));
    }

    @Test
    public void theCacheIsReplacedByAFullReadAndOutOfRangeGivesEmpty()
    {
        act(3);
        // Redefining the server between two full reads checks that the second read replaces the
        // cached list rather than adding to it.
        PlayGamesServer.setAchievements(new AchievementDefinition("solo", "Solo", "Alone", 0, 5));
        act(3);
        assertEquals("1", exp(2));
        assertEquals("\"solo\"", exp(3, 0));
        // Both an index past the end (1) and a negative index give empty strings.
        for (int index : new int[] { 1, -1 })
        {
            assertEquals("\"\"", exp(3, index));
            assertEquals("\"\"", exp(7, index));
        }
        assertEquals("0", exp(18, "ten_laps"));
        assertEquals("\"\"", exp(19, "ten_laps"));

        // An ID no longer on the server fires nothing and resets expression 9 to -1 and expression
        // 10 to an empty string.
        assertEquals(List.of(), act(0, "ten_laps"));
        assertEquals("-1", exp(9));
        assertEquals("\"\"", exp(10));
    }

    @Test
    public void theScreenClosedFiresOnResultAndAgainOnResume()
    {
        act(4);
        controller.pause();
        IntentForResult screen = TestGame.answer(main, Activity.RESULT_CANCELED, null);
        // The achievements screen is started with request code 54001.
        assertEquals(54001, screen.requestCode);
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, screen.intent.getAction());
        assertEquals(List.of(4), ho.firedConditions);
        controller.resume();
        assertEquals(List.of(4, 4), ho.firedConditions);

        act(4);
        controller.pause();
        // Result 10001 fires condition 5 with error 1005 and stores Login_Status 0; unlike a
        // cancel, it adds no second condition on resume.
        TestGame.answer(main, 10001, null);
        controller.resume();
        assertEquals(List.of(5), ho.firedConditions);
        assertEquals("1005", exp(0));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(main).getInt("Login_Status", -1));

        act(4);
        // Result 10002 shows an alert with the signin_other_error string.
        TestGame.answer(main, 10002, null);
        assertEquals(main.getString(main.getStringResourceByName("signin_other_error")),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void autoEndIsSuspendedAndRestoredOnlyByTheObjectThatClearedIt()
    {
        // While the screen is open the object clears the 0x400 option and gives it back only when
        // its own screen returns; the sign-in result handled in between does not restore it.
        main.app.hdr2Options = 0x400;
        act(4);
        assertEquals(0, main.app.hdr2Options);
        com.evnedor.special.CTSignInClient.processResult(TestGame.signInAnswer(new android.content.Intent(), TestGame.PLAYER));
        assertEquals(0, main.app.hdr2Options);
        TestGame.answer(main, Activity.RESULT_CANCELED, null);
        assertEquals(0x400, main.app.hdr2Options);

        // When the option was already 0, closing the screen leaves it at 0, so the object restores
        // only a value it cleared itself.
        main.app.hdr2Options = 0;
        act(4);
        TestGame.answer(main, Activity.RESULT_CANCELED, null);
        assertEquals(0, main.app.hdr2Options);
    }

    @Test
    public void withNobodySignedInEveryActionDoesNothing()
    {
        com.evnedor.special.CTSignInClient.getInstance().signOut();
        TestGame.idle();
        // A version-1 cloud object with no icons; after the sign-out, actions 0 to 4 on both
        // objects fire nothing and start no screen.
        CExtension cloud = main.createObject(new CRunGPGCloud(), TestGame.cloudProperties(1), 1).ho;
        for (int num = 0; num <= 4; num++)
        {
            assertEquals(List.of(), act(num, "first_win", 1));
            cloud.action(num, "slot", "text", 1, "none", "data");
            TestGame.idle();
        }
        assertEquals(List.of(), cloud.firedConditions);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
