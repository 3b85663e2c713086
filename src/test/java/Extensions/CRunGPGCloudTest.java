/*
 * Checks CRunGPGCloud's actions: 0 read the list, 1 load, 2 save, 3 delete and 4 show the
 * saved-games screen. It also checks the conditions they fire: 0 read, 1 saved, 2 loaded, 3
 * deleted, 4 screen closed and 5 error. Each test signs in, then creates a version-2 object with
 * icon handles 5 and 9. A second SnapshotsClient on the same account is used to inspect the server
 * and to act as another device, which is how the conflict tests set up two writers on one save.
 */
package Extensions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evnedor.special.CTSignInClient;
import com.evnedor.special.SelectSnapshotActivity;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.PlayGamesServer;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.talletor.creativerunner.Main;
import com.talletor.creativerunner.TestGame;

import Objects.CExtension;
import Runtime.MMFRuntime;
import Runtime.SurfaceView;
import Services.CustomProgressDialog;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CRunGPGCloudTest
{
    private ActivityController<Main> controller;
    private Main main;
    private CRunGPGCloud cloud;
    private CExtension ho;

    @Before
    public void signedInWithTwoIcons()
    {
        PlayGamesServer.setAchievements();
        controller = TestGame.startSignedIn();
        main = controller.get();
        // Version 2 properties list two icon handles, so cover index "1" later selects handle 9.
        cloud = main.createObject(new CRunGPGCloud(), TestGame.cloudProperties(2, (short) 5, (short) 9), 2);
        ho = cloud.ho;
    }

    private List<Integer> act(int num, Object... params)
    {
        return TestGame.act(ho, num, params);
    }

    private String exp(int num, Object... params)
    {
        return ho.expression(num, params).toString();
    }

    private SnapshotsClient playGames()
    {
        return Games.getSnapshotsClient(main, CTSignInClient.getInstance().getAccount());
    }

    /**
     * Requires the latest dialog to be a showing CustomProgressDialog and returns its
     * progress_text view.
     */
    private TextView progressText()
    {
        CustomProgressDialog dialog = (CustomProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(main.getIDsByName("progress_text"));
    }

    @Test
    public void createReadsThePropertiesOfEachVersionAndLoadsTheIcons()
    {
        assertArrayEquals(new short[] { 5, 9 }, cloud.IconImages);
        assertNotNull(ho.getImageBank().getImageFromHandle((short) 9));
        // A version-1 block carries one icon handle, which is also loaded into the image bank.
        CRunGPGCloud old = main.createObject(new CRunGPGCloud(), TestGame.cloudProperties(1, (short) 7), 1);
        assertArrayEquals(new short[] { 7 }, old.IconImages);
        assertNotNull(old.ho.getImageBank().getImageFromHandle((short) 7));
        assertTrue(MMFRuntime.GPGCloud);
    }

    @Test
    public void readTheListShowsProgressAndFillsTheExpressions()
    {
        act(2, "slot1", "Level 3", 90, "none", "coins=5");
        act(2, "slot2", "Level 4", 10, "screenshot", "coins=9");
        ho.firedConditions.clear();
        ho.action(0);
        // The progress dialog is already up, with the loading_from_cloud text, before the
        // background work runs.
        assertEquals(main.getString(main.getStringResourceByName("loading_from_cloud")), progressText().getText().toString());
        TestGame.idle();
        assertEquals(List.of(0), ho.firedConditions);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("2", exp(2));
        // Expression 8 is the played time in milliseconds: the 90 given when saving becomes 90 ×
        // 1000 = 90000; expression 7 is the signed-in player's name.
        String[] first = { "\"slot1\"", "\"slot1\"", "\"Level 3\"", "\"\"", "\"" + TestGame.PLAYER + "\"", "\"90000\"" };
        for (int n = 3; n <= 8; n++)
            assertEquals(first[n - 3], exp(n, 0));
        assertTrue(Long.parseLong(ho.expression(9, 1).getString()) > 0);
        // The slot2 save used a screenshot cover, so expression 6 at index 1 is not empty, while
        // slot1's "none" cover leaves it empty.
        assertNotEquals("\"\"", exp(6, 1));
        assertEquals("\"\"", exp(3, 2));
    }

    @Test
    public void loadShowsItsCaptionAndGivesTheData()
    {
        act(2, "slot1", "Level 3", 90, "none", "coins=5");
        act(2, "slot2", "Level 4", 90, "none", "coins=9");
        // The 0x400 option is cleared while a load runs and restored after it completes.
        main.app.hdr2Options = 0x400;
        ho.firedConditions.clear();
        ho.action(1, "slot1", "Loading game");
        assertEquals("Loading game", progressText().getText().toString());
        assertEquals(0, main.app.hdr2Options);
        TestGame.idle();
        assertEquals(List.of(2), ho.firedConditions);
        assertEquals("\"coins=5\"", exp(10));
        assertEquals(0x400, main.app.hdr2Options);
        ho.action(1, "slot2", "");
        // An empty caption hides the progress text rather than showing an empty line.
        assertEquals(View.GONE, progressText().getVisibility());
    }

    @Test
    public void deleteClearsTheReadListAndAMissingNameGivesError1010AndAFailedDelete1011()
    {
        act(2, "slot1", "Level 3", 90, "none", "coins=5");
        act(0);
        // A successful delete also empties the list read just before, so index 0 then reads as
        // empty.
        assertEquals(List.of(3), act(3, "slot1"));
        assertEquals("\"\"", exp(3, 0));
        act(0);
        assertEquals("0", exp(2));
        assertEquals(List.of(5), act(3, "slot1"));
        assertEquals("1010", exp(0));

        act(2, "slot2", "Level 4", 90, "none", "coins=9");
        // Two deletes of the same save are queued before the worker runs: the first fires 3 and
        // the second fails with 1011, not the 1010 given when the name is missing.
        ho.action(3, "slot2");
        assertEquals(List.of(3, 5), act(3, "slot2"));
        assertEquals("1011", exp(0));
    }

    @Test
    public void theSavedGamesScreenLoadsAPickAndSavesANewOne()
    {
        act(2, "slot1", "Level 3", 90, "none", "coins=5");
        act(2, "slot2", "Level 4", 90, "none", "coins=9");
        SnapshotMetadata slot1 = playGames().open("slot1", false).getResult().getData().getMetadata();
        act(4, "Saved games");
        controller.pause();
        IntentForResult screen = TestGame.answer(main, Activity.RESULT_OK, new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA, slot1));
        assertEquals(SnapshotsClient.ACTION_SELECT_SNAPSHOT, screen.intent.getAction());
        // The picked save is loaded while the screen's result is handled, and condition 4 follows
        // only on resume.
        assertEquals(List.of(2), ho.firedConditions);
        assertEquals("\"coins=5\"", exp(10));
        controller.resume();
        assertEquals(List.of(2, 4), ho.firedConditions);

        act(4, "Saved games");
        TestGame.answer(main, Activity.RESULT_OK, new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW, true));
        assertEquals(List.of(1), ho.firedConditions);
        act(0);
        assertEquals("3", exp(2));
        // A save requested from the screen gets a generated name beginning with snapshotTemp-.
        assertTrue(ho.expression(3, 2).getString().startsWith("snapshotTemp-"));
    }

    /** A second device opens the save, the game saves it, then the device commits: a conflict. */
    private void conflictOn(String name)
    {
        // Opening before the game's save and committing after it is what creates the conflict; the
        // game's own save here still fires normally.
        Snapshot stale = playGames().open(name, false).getResult().getData();
        act(2, name, "Game's", 90, "none", "game");
        stale.getSnapshotContents().writeBytes("device".getBytes());
        playGames().commitAndClose(stale, new SnapshotMetadataChange.Builder().setDescription("Device's").build());
    }

    /** The player picks the second save listed in SelectSnapshotActivity. */
    private void pickInSelectSnapshotActivity()
    {
        // Clearing first leaves only the conditions raised by finishing the waiting operation
        // after the pick.
        ho.firedConditions.clear();
        SelectSnapshotActivity select = TestGame.pickSave(main, 1);
        assertEquals(SelectSnapshotActivity.class.getName(), select.getIntent().getComponent().getClassName());
        // The list has two rows, one for each side of the conflict.
        assertEquals(2, select.getListView().getCount());
        assertTrue(select.isFinishing());
    }

    @Test
    public void aSaveAndALoadThatMeetAConflictCompleteAfterThePlayersPick()
    {
        act(2, "slot1", "First", 90, "none", "first");
        conflictOn("slot1");
        // A save that meets a conflict fires nothing until the player picks.
        assertEquals(List.of(), act(2, "slot1", "Third", 90, "none", "third"));
        pickInSelectSnapshotActivity();
        assertEquals(List.of(1), ho.firedConditions);
        // After picking the second row, the game's own data, third, is what gets stored.
        act(1, "slot1", "");
        assertEquals("\"third\"", exp(10));

        conflictOn("slot1");
        act(4, "Saved games");
        SnapshotMetadata slot1 = playGames().load(false).getResult().get().iterator().next();
        TestGame.answer(main, Activity.RESULT_OK, new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA, slot1));
        // A load from the screen that meets the conflict also waits for a pick; picking the second
        // row gives the other device's data.
        assertEquals(List.of(), ho.firedConditions);
        pickInSelectSnapshotActivity();
        assertEquals(List.of(2), ho.firedConditions);
        assertEquals("\"device\"", exp(10));
    }

    @Test
    public void aPickForAConflictThatAnotherDeviceResolvedMeanwhileStillSaves()
    {
        act(2, "slot1", "First", 90, "none", "first");
        conflictOn("slot1");
        act(2, "slot1", "Third", 90, "none", "third");
        // The other device resolves the conflict on the server before the player picks, yet the
        // pick still completes the save.
        playGames().open("slot1", true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED);
        pickInSelectSnapshotActivity();
        assertEquals(List.of(1), ho.firedConditions);
        act(1, "slot1", "");
        assertEquals("\"third\"", exp(10));
    }

    @Test
    public void readErrorsMapToTheirCodes()
    {
        // Status 26570, 26572 and 26575 map to 1001, 1002 and 1003; any other status, such as 7,
        // still fires condition 5.
        int[][] map = { { 26570, 1001 }, { 26572, 1002 }, { 26575, 1003 } };
        for (int[] pair : map)
        {
            PlayGamesServer.failSavedGamesReads(pair[0]);
            assertEquals(List.of(5), act(0));
            assertEquals(String.valueOf(pair[1]), exp(0));
        }
        PlayGamesServer.failSavedGamesReads(7);
        assertEquals(List.of(5), act(0));
    }

    @Test
    public void theCoverImageIsNoneTheScreenOrAnIconByIndex()
    {
        // "None" and "Screenshot" are accepted in any letter case; the example uses lowercase.
        act(2, "slot1", "d", 1, "None", "x");
        assertNull(cloud.getScreenImage());
        act(2, "slot1", "d", 1, "Screenshot", "x");
        assertEquals(SurfaceView.inst.getWidth(), cloud.getScreenImage().getWidth());
        act(2, "slot1", "d", 1, "1", "x");
        // "1" indexes the icon handles {5, 9} from 0, so the cover is image 9, compared by its
        // first pixel.
        assertEquals(ho.getImageBank().getImageFromHandle((short) 9).getRawPixels()[0], cloud.getScreenImage().getPixel(0, 0));
        // "2" is past the two icons and "x1" is not a number, so both give no cover.
        for (String other : new String[] { "2", "x1" })
        {
            act(2, "slot1", "d", 1, other, "x");
            assertNull(cloud.getScreenImage());
        }
    }
}
