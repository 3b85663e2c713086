/*
 * Connects the runtime's actions, conditions and expressions to Google Play Games saved-game
 * snapshots. Actions copy their parameters into fields such as the save name, description, played
 * time, image type and payload, then start asynchronous snapshot tasks. The listeners on those
 * tasks write results into SaveData, snapValues, nError and Error, and push the matching condition
 * event so event code can read the results through the expressions. A conflict on open starts a
 * picker activity; its result comes back through onActivityResult, which resolves the conflict and
 * then re-enters load or save. The snapshots client is built lazily from the signed-in account,
 * and every operation returns silently while it cannot be built.
 */
package Extensions;

import Actions.CActExtension;

import Banks.CImage;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.Log;
import Runtime.MMFRuntime;
import Runtime.SurfaceView;

import Services.CBinaryFile;
import Services.CServices;
import Services.CustomProgressDialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.SparseArray;
import android.view.View;

import com.evnedor.special.CTSignInClient;
import com.evnedor.special.SelectSnapshotActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClientStatusCodes;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Random;

/**
 * Each asynchronous result is reported the same way: set nError and Error, then call ho.pushEvent
 * with a CND number, so a condition fires only when its listener pushes it.
 */
public class CRunGPGCloud extends CRunExtension {

    /**
     * Captured from MMFRuntime.inst at construction; used as the context for getSnapshotsClient
     * and as the activity that scopes several task listeners.
     */
    private final Activity activity;
    /**
     * Assigned only in createRunObject. While it is null no snapshots client can be built, and
     * every snapshot operation returns without doing anything.
     */
    private GoogleSignInAccount mSignedInAccount = null;
    /**
     * Shared by loadFromSnapshot and readSnapshots. Each creates and shows it, and their listeners
     * dismiss it and set it back to null; the null checks before dismissal keep a second dismissal
     * from running.
     */
    CustomProgressDialog mLoadingDialog = null;
    /**
     * True only while SuspendAutoEnd has cleared bit 0x400 of hdr2Options. RestoreAutoEnd then
     * sets the bit back exactly once, and only when it was set to begin with.
     */
    private boolean appEndOn = false;

    /**
     * Action numbers that the runtime passes to action(); they must match the cases of that
     * switch.
     */
    public static final int ACTREADGAME = 0;
    public static final int ACTLOADGAME = 1;
    public static final int ACTSAVEGAME = 2;
    public static final int ACTDELETEGAME = 3;
    public static final int ACTDISPLAYUI = 4;
    /**
     * Condition numbers, used both by condition() and as the event codes given to ho.pushEvent.
     */
    public static final int CNDREAD = 0;
    public static final int CNDSAVED = 1;
    public static final int CNDLOADED = 2;
    public static final int CNDDELETED = 3;
    public static final int CNDLAUNCHCLOSED = 4;
    public static final int CNDERROR = 5;
    /**
     * Number of conditions reported to the runtime: CNDREAD through CNDERROR are 0 to 5, which
     * gives 6.
     */
    public static final int CND_LAST = 6;
    /**
     * Expression numbers dispatched by expression(); EXPSNAPSHOTFILE through EXPSNAPSHOTLTIME take
     * an index parameter into snapValues.
     */
    public static final int EXPERROR = 0;
    public static final int EXPERRORSTR = 1;
    public static final int EXPREADSNAPSHOTQTY = 2;
    public static final int EXPSNAPSHOTFILE = 3;
    public static final int EXPSNAPSHOTTITLE = 4;
    public static final int EXPSNAPSHOTDESC = 5;
    public static final int EXPSNAPSHOTICON = 6;
    public static final int EXPSNAPSHOTPLAYER = 7;
    public static final int EXPSNAPSHOTPLAYT = 8;
    public static final int EXPSNAPSHOTLTIME = 9;
    public static final int EXPSNAPSHOT = 10;
    /**
     * A single CValue reused by every expression. Each call overwrites it, so a returned value
     * holds only until the next expression is evaluated.
     */
    private CValue expRet;
    private CTSignInClient mCTSignInClient;
    /**
     * Status code of the exception currently being handled; it is read only inside
     * handleException.
     */
    private int finalStatus;
    private SnapshotsClient mSnapshotsClient;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. The conflict
     * picker returns with whichever of RC_LOAD_SNAPSHOT or RC_SAVE_SNAPSHOT started it.
     */
    private static final int RC_LIST_SAVED_GAMES = 9002;
    private static final int RC_SELECT_SNAPSHOT = 9003;
    private static final int RC_SAVE_SNAPSHOT = 9004;
    private static final int RC_LOAD_SNAPSHOT = 9005;
    /**
     * Error and nError hold the last error text and number. Every success path resets them to ""
     * and 0.
     */
    private String Error;
    /**
     * Payload string. It is set by actSaveGame or by a successful load, written as bytes by
     * writeSnapshot and returned by expSnapshot.
     */
    private String SaveData;
    private int nError;
    /**
     * Played time in milliseconds; actSaveGame multiplies its seconds parameter by 1000.
     */
    private long timePlayed;
    private String imageType;
    /**
     * Unique name used by every open-by-name. It is set by the load, save and delete actions and
     * by the pickers, and it is set to null after a successful delete.
     */
    private String currentSaveName;
    private String description;
    /**
     * Count from the last successful readSnapshots.
     */
    private int SnapQty;
    /**
     * Metadata from the last listing, keyed 0 to count-1 in listing order, so the index
     * expressions can compare against size().
     */
    private SparseArray<SnapValue> snapValues;
    /**
     * Image handles read in createRunObject. A numeric imageType selects one of them as the cover
     * image.
     */
    public short[] IconImages;
    short ImagesNumbers;
    /**
     * Resolved by a field initializer, so MMFRuntime.inst must already exist when the object is
     * constructed.
     */
    int signin_other_error = MMFRuntime.inst.getStringResourceByName("signin_other_error");


    /**
     * Sets the runtime-wide GPGCloud flag and keeps the current activity for the snapshot API
     * calls.
     */
    public CRunGPGCloud() {
        MMFRuntime.GPGCloud = true;
        expRet = new CValue();
        activity = MMFRuntime.inst;
    }

    /**
     * Looks up CTSignInClient by name and calls its static getInstance through reflection. Any
     * exception is logged and null is returned, which is why callers test mCTSignInClient for null
     * before using it.
     */
    CTSignInClient instanceCTSignInClient() {
        try {
            Class<?> cls = Class.forName("com.evnedor.special.CTSignInClient");
            if (cls != null) {
                Method method = cls.getDeclaredMethod("getInstance");
                return (CTSignInClient) method.invoke(null);
            }
        } catch (Exception e) {
            Log.Log(e.getMessage());
        }
        return null;
    }

    /**
     * Puts bit 0x400 back only when SuspendAutoEnd cleared it. Resetting the flag makes any
     * further calls no-ops.
     */
    private void RestoreAutoEnd() {
        if (appEndOn) {
            appEndOn = false;
            MMFRuntime.inst.app.hdr2Options |= 0x400;
        }
    }

    /**
     * Clears bit 0x400 only when the app exists and the bit is set. The flag check means a second
     * call before RestoreAutoEnd cannot lose the original state.
     */
    private void SuspendAutoEnd() {
        if (appEndOn == false) {
            if (MMFRuntime.inst.app != null) {
                if ((MMFRuntime.inst.app.hdr2Options & 0x400) != 0) {
                    appEndOn = true;
                    MMFRuntime.inst.app.hdr2Options &= ~0x400;
                }
            }
        }
    }

    /**
     * Reads the stored properties in their fixed order: five shorts and a 21-character string are
     * skipped, plus a 769-character string for version 2, then the icon list. Changing the number
     * or size of these reads shifts every field that follows.
     */
    public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version) {
        // Skip the stored settings and client ids
        file.readShort();
        file.readShort();
        file.readShort();
        file.readShort();
        file.readShort();
        file.readString(21);
        if (version == 2)
            file.readString(769);

        // The icon count is followed by that many handles; a count of 2 reads two more shorts.
        // With a count of 0 the array is empty and loadImageList is not called.
        ImagesNumbers = file.readShort();
        IconImages = new short[ImagesNumbers];
        if (ImagesNumbers > 0) {
            for (int i = 0; i < ImagesNumbers; i++) {
                IconImages[i] = file.readShort();
            }
            ho.loadImageList(IconImages);
        }
        // The sign-in state is taken once here. The account found now is the one that every later
        // call to getSnapshotsClient uses.
        mCTSignInClient = instanceCTSignInClient();
        if (mCTSignInClient != null) {
            mSignedInAccount = mCTSignInClient.getAccount();
            if( mSignedInAccount != null)
                mSnapshotsClient = Games.getSnapshotsClient(activity, mSignedInAccount);
        }
        Error = "";
        nError = 0;
        snapValues = new SparseArray<SnapValue>();
        return false;
    }

    /**
     * Drops the cached listing; nothing else is released here.
     */
    public void destroyRunObject(boolean bFast) {
        snapValues.clear();
    }

    /**
     * Called when the runtime resumes after an external activity. After the saved-games list
     * closes it pushes CNDLAUNCHCLOSED, then clears the code so the event fires once per return.
     */
    public void continueRunObject() {
        if (resultActCode == RC_LIST_SAVED_GAMES) {
            ho.pushEvent(CNDLAUNCHCLOSED, 0);
        }
        resultActCode = 0;
    }

    public int handleRunObject() {
        return 2;
    }

    public void pauseRunObject() {
    }


    /**
     * Set by onActivityResult and consumed by continueRunObject.
     */
    private int resultActCode = 0;

    /**
     * Dispatches results from every activity this class starts. The saved-games list returns
     * either existing-save metadata, which is loaded, or a new-save request, which writes the
     * current SaveData under a freshly generated name. Results for RC_LOAD_SNAPSHOT and
     * RC_SAVE_SNAPSHOT arrive either from the conflict picker, carrying conflictId and retrycount,
     * or directly from resolveSnapshotConflict, carrying only snapshotmeta. Every request code
     * ends with RestoreAutoEnd.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == RC_LIST_SAVED_GAMES) {
            if (intent != null) {
                if (intent.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA")) {
	                SnapshotMetadata snapshotMetadata = intent.getParcelableExtra("com.google.android.gms.games.SNAPSHOT_METADATA");
	                // The name is stored before loading, because loadFromSnapshot does nothing
	                // when currentSaveName is empty, even if it is given metadata.
	                currentSaveName = snapshotMetadata.getUniqueName();
	                loadFromSnapshot(snapshotMetadata, "");
	            } else if (intent.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW")) {
	                // Create a new snapshot named with a unique string
	                currentSaveName = "snapshotTemp-" + (new BigInteger(281, new Random()).toString(13));
	                saveSnapshot(null);
                }
            }
            // Remembered so that continueRunObject pushes CNDLAUNCHCLOSED once the list has
            // closed.
            resultActCode = RC_LIST_SAVED_GAMES;
        } else if (requestCode == RC_SELECT_SNAPSHOT) {
            Log.Log("Selected a snapshot!");
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null && intent.hasExtra("snapshotmeta")) {
                    SnapshotMetadata snapshotMetadata = intent.getParcelableExtra("snapshotmeta");
                    currentSaveName = snapshotMetadata.getUniqueName();
                    Log.Log("ok - loading " + currentSaveName);
                    loadFromSnapshot(snapshotMetadata, "");
                } else {
                    Log.Log("Expected snapshot metadata but found none.");
                }
            }
        } else if (requestCode == RC_LOAD_SNAPSHOT) {
            Log.Log("Loading a snapshot resultCode = " + resultCode);
            if (resultCode == Activity.RESULT_OK) {
                // Do we have all the info?
                if ((intent != null) && intent.hasExtra("snapshotmeta")) {
                    String conflictId = intent.getStringExtra("conflictId");
                    // When the extra is absent the retry count falls back to
                    // MAX_SNAPSHOT_RESOLVE_RETRIES.
                    int retryCount = intent.getIntExtra("retrycount", MAX_SNAPSHOT_RESOLVE_RETRIES);
                    SnapshotMetadata snapshotMetadata = intent.getParcelableExtra("snapshotmeta");
                    // A missing conflictId means there is nothing left to resolve, as when
                    // resolveSnapshotConflict re-enters here, so the chosen snapshot is loaded
                    // directly.
                    if (conflictId == null) {
                        loadFromSnapshot(snapshotMetadata, "");
                    } else {
                        // Conflict is real, so resolve it.
                        Log.Log("resolving " + snapshotMetadata);
                        resolveSnapshotConflict(requestCode, conflictId, retryCount, snapshotMetadata);
                    }
                }
            }
            resultActCode = RC_LOAD_SNAPSHOT;
        } else if (requestCode == RC_SAVE_SNAPSHOT) {
            if (resultCode == Activity.RESULT_OK) {
                if ((intent != null) && intent.hasExtra("snapshotmeta")) {
                    String conflictId = intent.getStringExtra("conflictId");
                    int retryCount = intent.getIntExtra("retrycount", MAX_SNAPSHOT_RESOLVE_RETRIES);
                    SnapshotMetadata snapshotMetadata = intent.getParcelableExtra("snapshotmeta");
                    // With no conflict the save goes ahead against the chosen snapshot:
                    // saveSnapshot opens it by metadata and writes SaveData.
                    if (conflictId == null) {
                        saveSnapshot(snapshotMetadata);
                    } else {
                        // Conflict is real, so resolve it
                        Log.Log("resolving " + snapshotMetadata);
                        // with retry count.
                        resolveSnapshotConflict(requestCode, conflictId, retryCount, snapshotMetadata);
                    }
                }
            }
        }
        RestoreAutoEnd();
    }

    /**
     * Each condition handler returns true, so a condition is true exactly when its event has been
     * pushed. An unknown number returns false.
     */
    public boolean condition(int num, CCndExtension cnd) {
        switch (num) {
            case CNDREAD:
                return cndRead(cnd);
            case CNDSAVED:
                return cndSaved(cnd);
            case CNDLOADED:
                return cndLoaded(cnd);
            case CNDDELETED:
                return cndDeleted(cnd);
            case CNDLAUNCHCLOSED:
                return cndLaunchClosed(cnd);
            case CNDERROR:
                return cndError(cnd);
        }
        return false;
    }

    /**
     * Unknown action numbers are ignored.
     */
    public void action(int num, CActExtension act) {
        switch (num) {
            case ACTREADGAME:
                actReadGame(act);
                break;
            case ACTLOADGAME:
                actLoadGame(act);
                break;
            case ACTSAVEGAME:
                actSaveGame(act);
                break;
            case ACTDELETEGAME:
                actDeleteGame(act);
                break;
            case ACTDISPLAYUI:
                actDisplayUI(act);
                break;
        }
    }

    /**
     * Generic error path, which gives nError 1003, the same number handleException uses for an
     * unavailable snapshot folder. For example, txt "Failed to open for loading" with message "X"
     * gives Error "Failed to open for loading X".
     */
    public void onError(Exception e, String txt) {
        nError = 1003;
        Error = txt + " " + e.getMessage();
        ho.pushEvent(CNDERROR, 0);
    }

    /**
     * Unknown expression numbers return null rather than expRet.
     */
    public CValue expression(int num) {
        switch (num) {
            case EXPERROR:
                return expError();
            case EXPERRORSTR:
                return expErrorStr();
            case EXPREADSNAPSHOTQTY:
                return expReadSnapshotQty();
            case EXPSNAPSHOTFILE:
                return expSnapshotFile();
            case EXPSNAPSHOTTITLE:
                return expSnapshotTitle();
            case EXPSNAPSHOTDESC:
                return expSnapshotDesc();
            case EXPSNAPSHOTICON:
                return expSnapshotIcon();
            case EXPSNAPSHOTPLAYER:
                return expSnapshotPlayer();
            case EXPSNAPSHOTPLAYT:
                return expSnapshotPlayedTime();
            case EXPSNAPSHOTLTIME:
                return expSnapshotLastModify();
            case EXPSNAPSHOT:
                return expSnapshot();
        }
        return null;
    }

    /**
     * The condition handlers ignore their parameters; see condition() for when they fire.
     */
    private boolean cndRead(CCndExtension cnd) {
        return true;
    }

    private boolean cndSaved(CCndExtension cnd) {
        return true;
    }

    private boolean cndLoaded(CCndExtension cnd) {
        return true;
    }

    private boolean cndDeleted(CCndExtension cnd) {
        return true;
    }

    private boolean cndLaunchClosed(CCndExtension cnd) {
        return true;
    }

    private boolean cndError(CCndExtension cnd) {
        return true;
    }

    /**
     * Both checks are needed: mCTSignInClient is null when the reflective lookup failed, and
     * isSignedIn is a static check.
     */
    private void actReadGame(CActExtension act) {
        if (mCTSignInClient!=null && CTSignInClient.isSignedIn())
            readSnapshots();
    }

    /**
     * The name is stored before the sign-in check, so it remains set for a later save or load.
     * Passing null metadata makes the load open by name.
     */
    private void actLoadGame(CActExtension act) {
        currentSaveName = act.getParamExpString(rh, 0);
        String caption = act.getParamExpString(rh, 1);
        //load game
        if (mCTSignInClient!=null && CTSignInClient.isSignedIn())
            loadFromSnapshot(null, caption);
    }

    /**
     * The parameters are stored before the sign-in check. Played time comes in seconds, so 90
     * becomes 90000 ms. The image type is lowercased so that getScreenImage's literal comparisons
     * match input such as "Screenshot".
     */
    private void actSaveGame(CActExtension act) {
        currentSaveName = act.getParamExpString(rh, 0);
        description = act.getParamExpString(rh, 1);
        timePlayed = act.getParamExpression(rh, 2) * 1000;
        imageType = act.getParamExpString(rh, 3).toLowerCase();
        SaveData = act.getParamExpString(rh, 4);
        //save game
        if (mCTSignInClient!=null && CTSignInClient.isSignedIn())
            saveSnapshot(null);
    }

    /**
     * An empty or missing name is dropped inside deleteSnapshot.
     */
    private void actDeleteGame(CActExtension act) {
        String fileName = act.getParamExpString(rh, 0);
        if (mCTSignInClient!=null && CTSignInClient.isSignedIn())
            deleteSnapshot(fileName);
    }

    /**
     * Shows the saved-games list without the add and delete buttons. showSnapshots calls
     * SuspendAutoEnd again, which is a no-op once the flag is set.
     */
    private void actDisplayUI(CActExtension act) {
        String title = act.getParamExpString(rh, 0);
        SuspendAutoEnd(); // to avoid closing on return deactivations
        if (mCTSignInClient!=null && CTSignInClient.isSignedIn())
            showSnapshots(title,false,false);
    }

    // EXPRESSIONS
    private CValue expError() {
        expRet.forceInt(nError);
        return expRet;
    }

    private CValue expErrorStr() {
        expRet.forceString(Error);
        return expRet;
    }

    private CValue expReadSnapshotQty() {
        expRet.forceInt(SnapQty);
        return expRet;
    }

    /**
     * The index comes from the expression parameter. Because snapValues keys are 0 to size-1, the
     * range test equals a key lookup; for example, after a listing of 3 snapshots, index 3 or -1
     * returns "".
     */
    private CValue expSnapshotFile() {
        expRet.forceString("");
        int nParam = ho.getExpParam().getInt();
        if (snapValues.size()>nParam && nParam>=0) {
            String val = snapValues.get(nParam).FileName;
            if (val !=null)
                expRet.forceString(val);
        }
        return expRet;
    }

    private CValue expSnapshotTitle() {
        expRet.forceString("");
        int nParam = ho.getExpParam().getInt();
        if (snapValues.size()>nParam && nParam>=0) {
            String val = snapValues.get(nParam).Title;
            if (val !=null)
                expRet.forceString(val);
        }
        return expRet;
    }

    private CValue expSnapshotDesc() {
        expRet.forceString("");
        int nParam = ho.getExpParam().getInt();
        if (snapValues.size()>nParam && nParam>=0) {
            String val = snapValues.get(nParam).Description;
            if (val !=null)
                expRet.forceString(val);
        }
        return expRet;
    }

    private CValue expSnapshotIcon() {
        expRet.forceString("");
        int nParam = ho.getExpParam().getInt();
        if (snapValues.size()>nParam && nParam>=0) {
            String val = snapValues.get(nParam).Icon;
            if (val !=null)
                expRet.forceString(val);
        }
        return expRet;
    }

    private CValue expSnapshotPlayer() {
        expRet.forceString("");
        int nParam = ho.getExpParam().getInt();
        if (snapValues.size()>nParam && nParam>=0) {
            String val = snapValues.get(nParam).Player;
            if (val !=null)
                expRet.forceString(val);
        }
        return expRet;
    }

    /**
     * Returns the stored long played time as a decimal string, or "" for an index outside the
     * listing.
     */
    private CValue expSnapshotPlayedTime() {
        expRet.forceString("");
        int nParam = ho.getExpParam().getInt();
        if (snapValues.size()>nParam && nParam>=0) {
            String val = String.valueOf(snapValues.get(nParam).PlayedTime);
            if (val !=null)
                expRet.forceString(val);
        }
        return expRet;
    }

    /**
     * Returns the last-modified timestamp as a decimal string of the stored long value.
     */
    private CValue expSnapshotLastModify() {
        expRet.forceString("");
        int nParam = ho.getExpParam().getInt();
        if (snapValues.size()>nParam && nParam>=0) {
            String val = String.valueOf(snapValues.get(nParam).LastModify);
            if (val !=null)
                expRet.forceString(val);
        }
        return expRet;
    }

    /**
     * Returns "" until a payload has been set by a save action or a load.
     */
    private CValue expSnapshot() {
        expRet.forceString("");
        if (SaveData !=null)
            expRet.forceString(SaveData);
        return expRet;
    }

    /**
     * Default retry count used when a returned intent lacks "retrycount".
     */
    static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;

//  Show Snapshots
    void showSnapshots(String title, boolean allowAdd, boolean allowDelete) {
        if ((mCTSignInClient!=null && mCTSignInClient.isConnected())) {
        	SuspendAutoEnd(); // to avoid closing on return deactivations
            if (mSnapshotsClient == null) {
                if (mSignedInAccount != null)
                    mSnapshotsClient = Games.getSnapshotsClient(activity, mSignedInAccount);
            }
            if (mSnapshotsClient == null)
                return;

            // The Play Games list shows at most this many saves.
            int maxNumberOfSavedGamesToShow = 5;
            Task<Intent> intentTask = mSnapshotsClient.getSelectSnapshotIntent(
                title, allowAdd, allowDelete, maxNumberOfSavedGamesToShow);

            intentTask.addOnSuccessListener(new OnSuccessListener<Intent>() {
                @Override
                public void onSuccess(Intent intent) {
                    MMFRuntime.inst.startActivityForResult(intent, RC_LIST_SAVED_GAMES);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    RestoreAutoEnd();
                }
            });
        }
    }

    /**
     * Opens the snapshot by name with createIfNotFound false, so an unknown name fails the open
     * and reports 1010 instead of creating an empty save. A successful delete also clears
     * currentSaveName and the whole snapValues cache, so the listing expressions return "" until
     * the next read.
     */
    void deleteSnapshot(String fileName) {
        if (fileName == null || fileName.length() == 0)
            return;
        if (mSnapshotsClient == null) {
            if (mSignedInAccount != null)
                mSnapshotsClient = Games.getSnapshotsClient(activity, mSignedInAccount);
        }
        if (mSnapshotsClient == null)
            return;

        mSnapshotsClient.open(fileName, false)
                .addOnSuccessListener(activity,
                        new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                            @Override
                            public void onSuccess(
                                    SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict) {
                                // Go ahead and delete the snapshot.
                                Snapshot snapshot = dataOrConflict.getData();
                                final SnapshotMetadata snapshotMetadata = snapshot.getMetadata();
                                mSnapshotsClient
                                        .delete(snapshotMetadata)
                                        .addOnCompleteListener(new OnCompleteListener<String>() {
                                            @Override
                                            public void onComplete(
                                                Task<String> task) {
                                                // Success is decided by whether the returned string
                                                // contains the snapshot id; a failed delete task
                                                // reaches the else branch.
                                                if (task.isSuccessful() && task.getResult().contains(snapshotMetadata.getSnapshotId())) {
                                                    nError = 0;
                                                    Error = "";
                                                    currentSaveName = null;
                                                    snapValues.clear();
                                                    ho.pushEvent(CNDDELETED, 0);
                                                } else {
                                                    nError = 1011;
                                                    Error = "Delete Snapshot failed";
                                                    ho.pushEvent(CNDERROR, 0);
                                                    Log.Log("Failed to delete Snapshot.");
                                                }
                                            }
                                        });
                            }
                        }).addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        nError = 1010;
                        Error = "Could not open Snapshot for delete.";
                        ho.pushEvent(CNDERROR, 0);
                        Log.Log("Could not open Snapshot for delete.");
                    }
                });
    }


    /*
     * Open a snapshot and read its content into SaveData.
     *
     * If snapshot metadata is given, the snapshot is opened by metadata; otherwise it is
     * opened by the current save name. Nothing is done without a current save name.
     *
     * @param snapshotMetadata Snapshot metadata, if known.
     * @param loadingText      Text shown in the progress dialog.
     */
    void loadFromSnapshot(final SnapshotMetadata snapshotMetadata, String loadingText) {
        // Callers that pass metadata must set currentSaveName first, because this name check runs
        // before the metadata is looked at.
        if (currentSaveName == null || currentSaveName.length() == 0)
            return;
        if (mSnapshotsClient == null) {
            if (mSignedInAccount != null)
                mSnapshotsClient = Games.getSnapshotsClient(activity, mSignedInAccount);
        }
        if (mSnapshotsClient == null)
            return;

        // The dialog is created on the controls context and auto end is suspended while it is
        // showing.
        mLoadingDialog = new CustomProgressDialog(ho.getControlsContext(), loadingText);
        SuspendAutoEnd(); // to avoid closing on return deactivations
        mLoadingDialog.showProgressDialog();

        Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask = null;
        // Opening by name passes createIfNotFound true, so an unknown name opens a new snapshot
        // instead of failing, and any conflict is resolved in favour of the most recently modified
        // side.
        if (snapshotMetadata != null && snapshotMetadata.getUniqueName() != null) {
            Log.Log("Opening snapshot by metadata: " + snapshotMetadata);
            openTask = mSnapshotsClient.open(snapshotMetadata);
        } else {
            Log.Log("Opening snapshot by name: " + currentSaveName);
            openTask = mSnapshotsClient.open(currentSaveName, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED);
        }

        if (openTask == null)
            return;

        // continueWith runs whether or not the open succeeded. When it failed, getResult throws
        // inside then() before the dialog is dismissed. The completion listener below then finds
        // mLoadingDialog still set, dismisses it and restores auto end, so the dialog never stays
        // on screen.
        openTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    onError(e, "Failed to open for loading");
                }
            })
            .continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
                @Override
                public byte[] then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
                    // getResult throws when the open failed; the failure listener above has
                    // already reported that error. A conflict goes to the player to pick a side.
                    Snapshot snapshot = processOpenDataOrConflict(RC_LOAD_SNAPSHOT, task.getResult(), 0);
                    if (snapshot != null) {
                        // Read the byte content of the saved game.
                        try {
                            // Decoded as UTF-8; writeSnapshot encodes with the platform default
                            // charset, which is UTF-8 on Android, so the text round-trips.
                            SaveData = new String( snapshot.getSnapshotContents().readFully(), "UTF-8");
                            nError = 0;
                            Error = "";
                            ho.pushEvent(CNDLOADED, 0);
                        } catch (IOException e) {
                            nError = 1004;
                            Error = "Snapshot can not be read";
                            ho.pushEvent(CNDERROR, 0);
                            Log.Log("Error while reading snapshot contents: " + e.getMessage());
                        }
                        // Loading changes nothing, so the snapshot is discarded instead of
                        // committed.
                        mSnapshotsClient.discardAndClose(snapshot);
                        RestoreAutoEnd();
                    }
                    // Dismissed even when the data is null, meaning the open ended in a conflict;
                    // the loaded event then comes once the player's pick resolves it, and auto end
                    // comes back when that pick returns.
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;

                    return null;
                }
            }).addOnCompleteListener(new OnCompleteListener<byte[]>() {
                @Override
                public void onComplete(Task<byte[]> task) {
         	    	if(mLoadingDialog != null) {  if (mLoadingDialog.isShowing()) {
			                mLoadingDialog.dismiss();
			                mLoadingDialog = null;
			                RestoreAutoEnd();
		                }
	                }
                }
            });
    }

    /*
     * Build the cover image for the snapshot: a screenshot, one of the icon images
     * selected by index, or none.
     */
    Bitmap getScreenImage() {
        if (imageType.contains("screenshot")){
	    	View mainView = MMFRuntime.inst.mainView;
			mainView.setDrawingCacheEnabled(true);
			// Get bitmap from the view
			Bitmap bmFront = Bitmap.createBitmap(mainView.getDrawingCache());
			mainView.setDrawingCacheEnabled(false);

			// we have our front ready - let's prepare back
			Bitmap bmBack = SurfaceView.inst.drawBitmap();
			// The overlay takes the size and config of the surface bitmap. The view layer is drawn
			// shifted by the negative viewport offset so that it lines up with the game area.
			Bitmap bmOverlay = Bitmap.createBitmap(bmBack.getWidth(), bmBack.getHeight(), bmBack.getConfig());

			Canvas canvas = new Canvas(bmOverlay);
			// first draw back
			canvas.drawBitmap(bmBack, 0, 0, null);
			// and now overdraw with front
			canvas.drawBitmap(bmFront, -MMFRuntime.inst.viewportX, -MMFRuntime.inst.viewportY, null);
			return bmOverlay;
        }
        if (imageType.contentEquals("none"))
        	return null;
			
        if (imageType.length() > 0 && imageType.charAt(0) < 'A' && imageType.charAt(0) >= '0') {
        	int n = CServices.parseInt(imageType);
			// For example, imageType "2" with three icon images selects IconImages[2]. An index of
			// ImagesNumbers or more, or -1, falls through to null.
			if (IconImages.length > 0 && n != -1 && n < ImagesNumbers) {
				short handle = IconImages[n];
                CImage cImage = ho.getImageBank().getImageFromHandle(handle);
                if (cImage != null) {
                    // Read pixels
                    int[] pixels = cImage.getRawPixels();
                    if (pixels != null) {
	                    // Create target bitmap
	                    Bitmap bImage = Bitmap.createBitmap(cImage.getWidth(),
                                                        cImage.getHeight(),
                                                        cImage.getFormat());
	                    // The stride equals the image width because getRawPixels returns rows
	                    // packed without padding.
	                    bImage.setPixels(pixels, 0, cImage.getWidth(),0, 0,cImage.getWidth(), cImage.getHeight());
	                    return bImage;
                    }
                }
			}
		}
        return null;
    }

    /*
     * Write SaveData and the metadata change (cover image, description, played time)
     * to the snapshot and commit it.
     */
    private void writeSnapshot(Snapshot snapshot) {
        // Set the data payload for the snapshot
        snapshot.getSnapshotContents().writeBytes(SaveData.getBytes());

        // Save the snapshot.
        Bitmap image = getScreenImage();
        SnapshotMetadataChange metadataChange;
        if (image != null) {
            metadataChange = new SnapshotMetadataChange.Builder()
                .setCoverImage(image)
                .setDescription(description)
                .setPlayedTimeMillis(timePlayed)
                .build();
        } else {
            metadataChange = new SnapshotMetadataChange.Builder()
                .setDescription(description)
                .setPlayedTimeMillis(timePlayed)
                .build();
        }
        if (metadataChange != null) {
	        mSnapshotsClient.commitAndClose(snapshot, metadataChange)
	                .addOnCompleteListener(activity, new OnCompleteListener<SnapshotMetadata>() {
	                    @Override
	                    public void onComplete(Task<SnapshotMetadata> task) {
	                        // A commit counts as saved only when the returned metadata carries the
	                        // requested description. A successful commit with a different
	                        // description still goes to onError, giving nError 1003.
	                        if (task.isSuccessful()
	                            && task.getResult().getDescription().contentEquals(metadataChange.getDescription())) {
	                            Log.Log(" Ok done ..");
	                            nError = 0;
	                            Error = "";
	                            ho.pushEvent(CNDSAVED, 0);
	                        } else {
	                            Log.Log(" when writing failed");
	                            onError(task.getException() , "Error when writing ...");
				    		}
	                    }
	                }).addOnFailureListener(activity, new OnFailureListener() {
	                    @Override
	                    public void onFailure(Exception e) {
	                        nError = 1011;
	                        Error = "Could not open Snapshot for delete.";
	                        ho.pushEvent(CNDERROR, 0);
	                        Log.Log("Could not open Snapshot for delete.");
	                    }
	                }
		);
		}
    }

    /*
     * Save a snapshot. The snapshot is opened by metadata if given, otherwise by the
     * current save name, and then written.
     *
     * @param snapshotMetadata Metadata indicating which snapshot file to open, if known.
     */
    void saveSnapshot(SnapshotMetadata snapshotMetadata) {
        if (mSnapshotsClient == null) {
            if (mSignedInAccount != null)
                mSnapshotsClient = Games.getSnapshotsClient(activity, mSignedInAccount);
        }
        if (mSnapshotsClient == null)
        	return;

        Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask = null;
        if (snapshotMetadata != null && snapshotMetadata.getUniqueName() != null) {
            Log.Log("Opening snapshot by metadata: " + snapshotMetadata);
            openTask = mSnapshotsClient.open(snapshotMetadata);
        } else {
            Log.Log("Opening snapshot by name: " + currentSaveName);
            openTask = mSnapshotsClient.open(currentSaveName, true);
        }

	    openTask.addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                onError(e, "Failed to open for saving ...");
            }
        })
        .addOnCompleteListener(activity,
                new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
					public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
						// A null result from a successful task reports 1004.
						if (task.isSuccessful() && task.getResult() != null) {
							// On a conflict the player picks a side, and the save completes once it is resolved.
							Snapshot snapshot = processOpenDataOrConflict(RC_SAVE_SNAPSHOT, task.getResult(), 0);
							if (snapshot != null)
								writeSnapshot(snapshot);
						} else if (task.isSuccessful()) { // a failed open was reported by the failure listener
							nError = 1004;
							Error = "Snapshot error opening";
							ho.pushEvent(CNDERROR, 0);
						}
					}
                });
    }

    /*
     * Read the list of snapshots and store their metadata in snapValues.
     */
    private void readSnapshots() {
        if (mSnapshotsClient == null) {
            if (mSignedInAccount != null)
                mSnapshotsClient = Games.getSnapshotsClient(activity, mSignedInAccount);
        }
        if (mSnapshotsClient == null)
        	return;
        String loadFromCloud = MMFRuntime.inst.getString(
                MMFRuntime.inst.getStringResourceByName("loading_from_cloud"),"");
        mLoadingDialog = new CustomProgressDialog(ho.getControlsContext(), loadFromCloud);
        mLoadingDialog.showProgressDialog();

        mSnapshotsClient.load(false)
                .addOnCompleteListener(new OnCompleteListener<AnnotatedData<SnapshotMetadataBuffer>>() {
                    @Override
                    public void onComplete(Task<AnnotatedData<SnapshotMetadataBuffer>> task) {
                        if(mLoadingDialog != null) {  if (mLoadingDialog.isShowing()) {
			                mLoadingDialog.dismiss();
			                mLoadingDialog = null;
		                }
	                }
                        // The three status codes in handleException have their own error numbers;
                        // other failures report 1003 through onError.
                        if (!task.isSuccessful()) {
                            handleException(task.getException());
                        } else {
                            AnnotatedData<SnapshotMetadataBuffer> annotatedData = task.getResult();
                            if (annotatedData.isStale()) {
                                Log.Log("The selected snapshot result was stale!");
                            }
                            SnapshotMetadataBuffer snapshots = annotatedData.get();

                            if (snapshots != null) {
                            	// SnapQty is the buffer count, and the loop stores entries under
                            	// keys 0 to count-1 in the same order.
                            	SnapQty = annotatedData.get().getCount();
	                            snapValues.clear();
                            	int n = 0;
                            	for (SnapshotMetadata snapshot : snapshots) {
		                            SnapValue value = new SnapValue();
		                            value.FileName  = snapshot.getUniqueName();
		                            value.Title 	= snapshot.getTitle();
		                            value.Description = snapshot.getDescription();
		                            value.Player =  snapshot.getOwner().getDisplayName();
		                            value.LastModify = snapshot.getLastModifiedTimestamp();
		                            value.PlayedTime = snapshot.getPlayedTime();
		                            value.Icon = snapshot.getCoverImageUrl();
		                            // Every field is copied into a SnapValue before release()
		                            // because the metadata objects are backed by the buffer.
		                            snapValues.put(n, value);
		                            n++;
		                       }
                            	snapshots.release();
                            	nError=0;
                            	Error = "";
                            	// CNDREAD is pushed only when the buffer is non-null; a null
                            	// buffer leaves the old listing and pushes no event.
                            	ho.pushEvent(CNDREAD, 0);
                            }
                        }
                    }
                });
    }

	/**
	 * Plain copy of one listing entry, so its values stay readable after the metadata buffer is
	 * released.
	 */
	class SnapValue {
		public String FileName;
		public String Title;
		public String Description;
		public String Icon;
		public String Player;
		public long LastModify;
		public long PlayedTime;
    }

    /**
     * Freezes each side's metadata into a standalone parcelable for the intent, then starts
     * SelectSnapshotActivity. The conflictId and retrycount extras come back to onActivityResult
     * under the same request code, load or save.
     */
    private void selectSnapshotItem(int requestCode, ArrayList<Snapshot> metadataArrayList,
                                    String conflictId, int retryCount) {
        ArrayList frozenMetaDataList = new ArrayList(metadataArrayList.size());
	    for (Snapshot snapshot : metadataArrayList) {
		    SnapshotMetadata metadata = snapshot.getMetadata();
            frozenMetaDataList.add(metadata.freeze());
        }

        Intent showSnapshotIntent = new Intent(MMFRuntime.inst, SelectSnapshotActivity.class);
        showSnapshotIntent.putParcelableArrayListExtra("snapshotmetaList",
                frozenMetaDataList);
        showSnapshotIntent.putExtra("conflictId", conflictId);
        showSnapshotIntent.putExtra("retrycount", retryCount);
        Log.Log("Starting activity to select snapshot");
        MMFRuntime.inst.startActivityForResult(showSnapshotIntent, requestCode);

    }

    /**
     * Same picker without conflict extras; its result carries no conflictId, so onActivityResult
     * loads or saves the pick directly.
     */
    private void selectSnapshotItem(int requestCode, ArrayList<SnapshotMetadata> metaArrayList) {
        ArrayList frozenMetaDataList = new ArrayList(metaArrayList.size());
        for (SnapshotMetadata metadata : metaArrayList) {
            frozenMetaDataList.add(metadata.freeze());
        }

        Intent showSnapshotIntent = new Intent(MMFRuntime.inst, SelectSnapshotActivity.class);
        showSnapshotIntent.putParcelableArrayListExtra("snapshotmetaList",
                frozenMetaDataList);
        MMFRuntime.inst.startActivityForResult(showSnapshotIntent, requestCode);

    }

    /**
     * Returns the opened snapshot, or null after starting the conflict picker; callers treat null
     * as waiting for the activity result. retryCount is incremented before being passed on, so a
     * first open called with 0 stores 1 in the intent.
     */
    Snapshot processOpenDataOrConflict(int requestCode,
                                             SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict,
                                             int retryCount) {
        retryCount++;
        if (!dataOrConflict.isConflict()) {
            // There was no conflict, so return the result of the open.
            return dataOrConflict.getData();
        }

        // There was a conflict.  Try resolving it.
        Log.Log("Open resulted in a conflict!");

        SnapshotsClient.SnapshotConflict conflict = dataOrConflict.getConflict();
        Snapshot snapshot = conflict.getSnapshot();
        Snapshot conflictSnapshot = conflict.getConflictingSnapshot();

        // Let the user choose between the two conflicting snapshots
        ArrayList<Snapshot> snapshotList = new ArrayList<>(2);
        snapshotList.add(snapshot);
        snapshotList.add(conflictSnapshot);
        selectSnapshotItem(requestCode, snapshotList, conflict.getConflictId(), retryCount);

        // Since there was a conflict, we don't have data to return. This will have to be resolved
        // later.
        return null;
    }


	/**
	 * Reopens the same snapshot to obtain a current conflict. If no conflict remains, it feeds
	 * onActivityResult the opened metadata without a conflictId, so the load or save simply
	 * proceeds. Otherwise it resolves with the side whose modification time equals the picked
	 * metadata, and a further conflict after resolving starts the picker again with a higher retry
	 * count.
	 */
	private void resolveSnapshotConflict(final int requestCode, final String conflictId, final int retryCount,
										 final SnapshotMetadata snapshotMetadata) {
		Log.Log("Resolving conflict retry count = " + retryCount + " conflictid = " + conflictId);
		if (mSnapshotsClient == null) {
			if (mSignedInAccount != null)
				mSnapshotsClient = Games.getSnapshotsClient(activity, mSignedInAccount);
		}
		if (mSnapshotsClient == null)
			return;

		Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask = null;
		if (snapshotMetadata != null && snapshotMetadata.getUniqueName() != null) {
			Log.Log("Opening snapshot by metadata: " + snapshotMetadata);
			openTask = mSnapshotsClient.open(snapshotMetadata);
		} else {
			Log.Log("Opening snapshot by name: " + currentSaveName);
			openTask = mSnapshotsClient.open(currentSaveName, true);
		}

		openTask.addOnFailureListener(activity, new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				onError(e, "Failed to open for resolving ...");
			}
		})
				.addOnCompleteListener(activity,
						new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
							@Override
							public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
								if (task.isSuccessful() && task.getResult() != null) {
									// Resolves with the side the player picked, told by its
									// modification time. A reopen with no conflict left goes on
									// with the save it opened.
									SnapshotsClient.SnapshotConflict conflict = task.getResult().getConflict();
									if (conflict == null) {
										onActivityResult(requestCode, Activity.RESULT_OK, new Intent("").putExtra("snapshotmeta", task.getResult().getData().getMetadata().freeze()));
										return;
									}
									// For example, if the picked metadata has timestamp 500 and
									// the conflicting snapshot also has 500, the conflicting
									// snapshot wins; any other value selects the base snapshot.
									Snapshot snapshot = conflict.getConflictingSnapshot().getMetadata().getLastModifiedTimestamp()
											== snapshotMetadata.getLastModifiedTimestamp() ? conflict.getConflictingSnapshot() : conflict.getSnapshot();
									mSnapshotsClient.resolveConflict(conflictId, snapshot)
											.addOnFailureListener(activity, new OnFailureListener() {
												@Override
												public void onFailure(Exception e) {
													onError(e, "when resolving conflict");
												}
											})
											.addOnSuccessListener(activity, new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
												@Override
												public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict) {
													// A null result means a new conflict appeared and
													// the picker is already open again, so nothing is
													// re-entered here.
													Snapshot snapshot = processSnapshotOpenResult(requestCode, dataOrConflict, retryCount);
													Log.Log("resolved snapshot conflict - snapshot is " + snapshot);
													if (snapshot != null) {
														Intent data = new Intent("");
														data.putExtra("snapshotmeta",
																	snapshot.getMetadata().freeze());
														onActivityResult(requestCode, Activity.RESULT_OK, data);
													}
												}
											});
								}
							}
						});

	}

	/**
	 * Behaves like processOpenDataOrConflict and is applied to the result of resolveConflict: it
	 * returns the data, or starts the picker for a new conflict and returns null.
	 */
	Snapshot processSnapshotOpenResult(int requestCode,
									   SnapshotsClient.DataOrConflict<Snapshot> result, int retryCount) {
        retryCount++;
        if (!result.isConflict()) {
            // There was no conflict, so return the result of the open.
            return result.getData();
        }

        // There was a conflict.  Try resolving it.
        Log.Log("Open resulted in a conflict!");

        SnapshotsClient.SnapshotConflict conflict = result.getConflict();
        Snapshot snapshot = conflict.getSnapshot();
        Snapshot conflictSnapshot = conflict.getConflictingSnapshot();

        // Let the user choose between the two conflicting snapshots
        ArrayList<Snapshot> snapshotList = new ArrayList<>(2);
        snapshotList.add(snapshot);
        snapshotList.add(conflictSnapshot);
        selectSnapshotItem(requestCode, snapshotList, conflict.getConflictId(), retryCount);

        // Since there was a conflict, we don't have data to return. This will have to be resolved
        // later.
        return null;
    }
    /**
     * Exceptions other than ApiException leave finalStatus at 0 and go to onError. For example,
     * SNAPSHOT_NOT_FOUND sets nError 1001 with Error "Snapshot not found" and pushes CNDERROR.
     */
    private void handleException( Exception e) {
        finalStatus = 0;
        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            finalStatus = apiException.getStatusCode();
        }
        // Maps three Games status codes to extension error numbers 1001..1003, and any other failure
        // to onError. finalStatus is reset to -1 afterwards, so it is never read with a leftover
        // value.
        if (finalStatus == GamesClientStatusCodes.SNAPSHOT_NOT_FOUND) {
            nError = 1001;
            Error = "Snapshot not found";
            ho.pushEvent(CNDERROR, 0);
            Log.Log("Error: Snapshot not found");
        } else if (finalStatus == 26572) {
            nError = 1002;
            Error = "Snapshot contents unavailable";
            ho.pushEvent(CNDERROR, 0);
            Log.Log("Error: Snapshot contents unavailable");
        } else if (finalStatus == 26575) {
            nError = 1003;
            Error = "Snapshot folder unavailable";
            ho.pushEvent(CNDERROR, 0);
            Log.Log("Error: Snapshot folder unavailable");
        } else {
            onError(e, "Could not read the snapshots");
        }
        finalStatus = -1;
    }


    /**
     * The runtime asks for this count; it must stay equal to the number of cases handled by
     * condition().
     */
    @Override
    public int getNumberOfConditions() {
        return CND_LAST;
    }
}
