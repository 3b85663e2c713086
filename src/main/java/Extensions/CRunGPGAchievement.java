/*
 * Connects a game's event system to the Play Games achievements API. Actions start asynchronous
 * reads, unlocks, increments or the achievements screen, and their completion callbacks store
 * results in fields and push condition events. Each action gets a fresh AchievementsClient for the
 * CTSignInClient account and returns without any event when there is no sign-in client, account or
 * signed-in state. Read results are copied into achHash, keyed by buffer position, which the
 * indexed expressions read directly and the ID expressions scan. nError and Error hold the latest
 * outcome and are read through expressions after a CNDERROR event. Showing the achievements screen
 * clears the 0x0400 option until onActivityResult or the failure path sets it back, and
 * continueRunObject turns the stored resultActCode into a later event.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.Log;
import Runtime.MMFRuntime;

import Services.CBinaryFile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.SparseArray;

import com.evnedor.special.CTSignInClient;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.AchievementEntity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;

public class CRunGPGAchievement extends CRunExtension
{
    /**
     * Request code given to startActivityForResult and the only one onActivityResult reacts to; it
     * is also copied into resultActCode so continueRunObject can report that the screen was
     * closed.
     */
    private final static int RC_ACHIEVEMENTS = 54001;

    /**
     * Set once in createRunObject and kept if the object is created again; it stays null if the
     * reflective lookup fails, and then every action returns at its first check.
     */
    private CTSignInClient mCTSignInClient;
    /**
     * Rebuilt at the start of every action from the current account, so a change of account
     * between calls is picked up by the next request.
     */
    private AchievementsClient mAchievementsClient;

    /**
     * Maps buffer position to an AchievementEntity copy, so entries stay readable after the buffer
     * is released. After a read-all the keys run from 0 to count-1 with no gaps. It is set to null
     * in destroyRunObject.
     */
    private SparseArray<AchievementEntity> achHash;

    /**
     * ID of the last achievement passed to a read, unlock or increment action;
     * WorkWithAchievements matches buffer entries against it when nReadType is 1.
     */
    private String mAchievementId = "";
    /**
     * Entry count of the last non-null buffer, for a single read or a read-all; it stays 0 until
     * the first read succeeds.
     */
    private int AchievementsQty;

    /**
     * Formatted current steps of the achievement matched by a single read; stays "" if the match
     * is hidden or has no formatted text.
     */
    private String AchResult = "";

    /**
     * Raw current steps of the matched achievement; -1 means no match or a hidden achievement in
     * the latest single read of a non-empty buffer.
     */
    private int nAchResult = -1;

    /**
     * Last error text, shown through EXPERRORSTR; success paths in onActivityResult,
     * WorkWithAchievements and the increment callback set it to "".
     */
    private String Error ;
    /**
     * Last error number: 1003 comes from onError, 1004 from a failed unlock and 1005 from the
     * other failure paths; 0 is set on some success paths.
     */
    private int nError ;

    /**
     * Selects the branch in WorkWithAchievements: 1 for a single read, 0 for a read-all. Each load
     * callback sets it again just before calling WorkWithAchievements, so the branch follows the
     * request that finished, not the last one started.
     */
    private int nReadType = 0;

    private boolean checkStatus ;

    /**
     * Set true when an action starts and false on destroy. Load callbacks only process their
     * buffer while it is true; otherwise they just release it, because achHash is null after
     * destroy.
     */
    private boolean stillAlive;

    /**
     * True only while SuspendAutoEnd has cleared the 0x0400 bit. RestoreAutoEnd uses it so that a
     * bit that was already clear before suspension is never set.
     */
    private boolean appEndOn = false;


    /**
     * String resource ID looked up by name when the object is built; onActivityResult uses it for
     * the dialog text on result code 10002.
     */
    int signin_other_error = MMFRuntime.inst.getStringResourceByName("signin_other_error");

    /**
     * Loads the class by name and calls its static getInstance reflectively. Any failure, such as
     * a missing class or method or an exception from getInstance, is logged and gives null.
     */
    CTSignInClient instanceCTSignInClient()
    {
        try
        {
            Class<?> clazz  = Class.forName("com.evnedor.special.CTSignInClient");

            if (clazz != null)
            {
                Method method = clazz.getDeclaredMethod("getInstance");
                return (CTSignInClient) method.invoke(null);
            }
        }
        catch(Exception e)
        {
            Log.Log(e.getMessage());
        }
        return null;
    }

    /**
     * Handoff from onActivityResult to continueRunObject: RC_ACHIEVEMENTS leads to CNDAUICLOSED,
     * -2 leads to CNDERROR, and 0 means nothing is pending. continueRunObject resets it to 0 after
     * use.
     */
    private int resultActCode;

    @SuppressWarnings("Deprecation")
    private void RestoreAutoEnd()
    {
        if (appEndOn)
        {
            appEndOn = false;
            MMFRuntime.inst.app.hdr2Options |= 0x0400;
        }
    }

    @SuppressWarnings("Deprecation")
    private void SuspendAutoEnd()
    {
        if (!appEndOn)
        {
            if (MMFRuntime.inst.app != null)
            {
                if ((MMFRuntime.inst.app.hdr2Options & 0x0400) != 0)
                {
                    appEndOn = true;
                    MMFRuntime.inst.app.hdr2Options &= (~0x0400);
                }
            }
        }
    }


    @Override
    public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
    {
        // A fresh map per creation, so no entries carry over from an earlier instance of the
        // object.
        achHash = new SparseArray<>();
        if (mCTSignInClient ==null)
        {
            mCTSignInClient = instanceCTSignInClient();
        }
        // Error state starts clean, so EXPERROR reads 0 and EXPERRORSTR reads "" before any action
        // runs.
        nError = 0;
        Error = "";

        checkStatus = false;
        stillAlive = false;

        return false;
    }

    @Override
    public int handleRunObject()
    {
        return REFLAG_ONESHOT;
    }

    @Override
    public void destroyRunObject(boolean bFast)
    {
        achHash = null;
        stillAlive = false;
    }

    @Override
    public void pauseRunObject() {

    }

    @Override
    public void continueRunObject() {

        if (resultActCode == RC_ACHIEVEMENTS)
            ho.pushEvent(CNDAUICLOSED, 0);

        if (resultActCode ==-2)
            ho.pushEvent(CNDERROR, 0);

        resultActCode =0;
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data)
    {
        if (requestCode == RC_ACHIEVEMENTS)
        {
            // A cancel result is treated as a normal close: it clears the error, fires
            // CNDAUICLOSED at once through activityEvent and also stores the code for
            // continueRunObject.
            if (resultCode == Activity.RESULT_CANCELED)
            {
                resultActCode = RC_ACHIEVEMENTS;
                nError = 0;
                Error = "";
                ho.activityEvent(CNDAUICLOSED, 0);
            }
            else
            {
                // Any other result code is an error. 10001 signs out through the sign-in client
                // and 10002 shows the sign-in error dialog; all such codes then set error 1005,
                // which continueRunObject reports as CNDERROR.
                if (resultCode == 10001) {
                    mCTSignInClient.signOutByUI();
                }
                else if(resultCode == 10002) {
                    String message = MMFRuntime.inst.getString(signin_other_error);
                    new AlertDialog.Builder(MMFRuntime.inst).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
                }
                resultActCode =-2;
                nError =1005;
                Error = "Problem Displaying Achievements ...";
            }
        }
        // Activity is ending, so restore automatic end, if it was suspended.
        RestoreAutoEnd();
    }

    @Override
    public boolean condition(int num, CCndExtension cnd) {
        switch (num)
        {
            case CNDAREADED:
                return cndAReaded(cnd);
            case CNDASENT:
                return cndASent(cnd);
            case CNDAUNLOCKED:
                return cndAUnlocked(cnd);
            case CNDAUICLOSED:
                return cndAUIClosed(cnd);
            case CNDERROR:
                return cndError(cnd);
            case CNDALLREADED:
                return cndAllReaded(cnd);
        }
        return false;
    }

    @Override
    public void action(int num, CActExtension act) {
        switch (num)
        {
            case ACTREADACHIEV:
            {
                actReadAchiev(act);
                break;
            }
            case ACTUNLOCK:
            {
                actUnlock(act);
                break;
            }
            case ACTINCACHIEV:
            {
                actIncAchiev(act);
                break;
            }
            case ACTDISPLAYUI:
            {
                actDisplayUI(act);
                break;
            }
            case ACTREADALL:
            {
                // The last case, so reaching the end of the switch ends the action.
                actReadAll(act);
            }
        }
    }

    @Override
    public CValue expression(int num) {
        switch (num)
        {
            case EXPERROR:
            {
                return expError();
            }
            case EXPERRORSTR:
            {
                return expErrorStr();
            }
            case EXPGETACHQTY:
            {
                return expGetAchQty();
            }
            case EXPGETACHID:
            {
                return expGetAchId();
            }
            case EXPGETACHNAME:
            {
                return expGetAchName();
            }
            case EXPGETACHDESC:
            {
                return expGetAchDesc();
            }
            case EXPGETACHICON1:
            {
                return expGetAchIcon1();
            }
            case EXPGETACHVALUE:
            {
                return expGetAchValue();
            }
            case EXPGETACHICON2:
            {
                return expGetAchIcon2();
            }
            case EXPGETAINT:
            {
                return expGetAInt();
            }
            case EXPGETASTR:
            {
                return expGetAStr();
            }
            case EXPGETACHSTATE:
            {
                return expGetAchState();
            }
            case EXPGETACHTYPE:
            {
                return expGetAchType();
            }
            case EXPGETACHFORCURRENTSTEP:
            {
                return expGetAchForCurrentStep();
            }
            case EXPGETACHFORTOTALSTEPS:
            {
                return expGetAchForTotalSteps();
            }
            case EXPGETACHTOTALSTEPS:
            {
                return expGetAchTotalSteps();
            }
            case EXPGETACHTIMESTAMP:
            {
                return expGetAchTimeStamp();
            }
            case EXPGETACHXPVALUE:
            {
                return expGetAchXPValue();
            }
            case EXPFINDINDEX:
            {
                return expGetIndexFromID();
            }
            case EXPGETACHNAME2:
            {
                return expGetAchNameByID();
            }
            case EXPGETACHDESC2:
            {
                return expGetAchDescByID();
            }
            case EXPGETACHICON12:
            {
                return expGetAchIcon1ByID();
            }
            case EXPGETACHVALUE2:
            {
                return expGetAchValueByID();
            }
            case EXPGETACHICON22:
            {
                return expGetAchIcon2ByID();
            }
            case EXPGETACHSTATE2:
            {
                return expGetAchStateByID();
            }
            case EXPGETACHTYPE2:
            {
                return expGetAchTypeByID();
            }
            case EXPGETACHFORCURRENTSTEP2:
            {
                return expGetAchForCurrentStepByID();
            }
            case EXPGETACHFORTOTALSTEPS2:
            {
                return expGetAchForTotalStepsByID();
            }
            case EXPGETACHTOTALSTEPS2:
            {
                return expGetAchTotalStepsByID();
            }
            case EXPGETACHTIMESTAMP2:
            {
                return expGetAchTimeStampByID();
            }
            case EXPGETACHXPVALUE2:
            {
                return expGetAchXPValueByID();
            }
        }
        return null;
    }

    /**
     * Error 1003 joins the given text and the exception message with a space. Example: "Problem
     * when about to display achievements" plus message "x" gives "Problem when about to display
     * achievements x". A null message is added as the text "null".
     */
    public void onError(Exception e, String errorMessage)
    {
        nError = 1003;
        Error = errorMessage + " " + e.getMessage();
        ho.pushEvent(CNDERROR, 0);
    }

    @SuppressWarnings("Deprecation")
    private void WorkWithAchievements(AnnotatedData<AchievementBuffer> res)
    {
        synchronized (res)
        {
            AchievementBuffer buffer = res.get();

            // A successful task with no buffer is reported as error 1005 with no other state
            // changed.
            if (buffer == null)
            {
                nError = 1005;
                Error = "Problem Reading Achievements...";
                ho.pushEvent(CNDERROR, 0);
            }
            else
            {
                // The count is taken before branching, so EXPGETACHQTY reflects the whole buffer
                // even after a single read that stops early.
                AchievementsQty = buffer.getCount();
                nError = 0;
                Error = "";
                if (achHash == null)
                    achHash = new SparseArray<>();

                // A single read writes entries only up to and including the match, and without
                // clearing the map. Example: a match at position 2 of 5 refreshes keys 0, 1 and 2,
                // while keys 3 and 4 keep values from an earlier read. With no match every key is
                // refreshed, but neither CNDAREADED nor CNDAUNLOCKED is pushed.
                if (nReadType != 0)
                {
                    for (int i = 0; i < AchievementsQty; i++)
                    {
                        AchResult = "";
                        nAchResult = -1;
                        AchievementEntity ach = new AchievementEntity(buffer.get(i));
                        achHash.put(i, new AchievementEntity(buffer.get(i)));
                        if (mAchievementId.equals(ach.getAchievementId()))
                        {
                            // A hidden achievement is still found, but AchResult stays "" and
                            // nAchResult stays -1.
                            if (ach.getState() != Achievement.STATE_HIDDEN)
                            {
                                String text = ach.getFormattedCurrentSteps();
                                if(text!=null)
                                    AchResult = text;
                                nAchResult = ach.getCurrentSteps();
                            }
                            // CNDAUNLOCKED is pushed before CNDAREADED for the same read.
                            if (ach.getState() == Achievement.STATE_UNLOCKED)
                                ho.pushEvent(CNDAUNLOCKED, 0);

                            ho.pushEvent(CNDAREADED, 0);
                            break;
                        }
                    }
                    // Nothing reads checkStatus.
                    checkStatus = false;
                }
                else
                {
                    // Clearing first keeps entries from a larger earlier buffer from surviving
                    // next to the new ones. Example: a previous read of 10 followed by one of 6
                    // leaves exactly keys 0 to 5.
                    achHash.clear();

                    for (int i = 0; i < AchievementsQty; i++)
                        achHash.put(i, new AchievementEntity(buffer.get(i)));

                    ho.pushEvent(CNDALLREADED, 0);
                }
                // Release comes after every entry has been copied into an AchievementEntity, so
                // achHash no longer depends on the buffer.
                buffer.release();
            }
        }
    }

    @SuppressWarnings("Deprecation")
    private void actReadAchiev(CActExtension act)
    {
        String achievementId = act.getParamExpString(rh, 0);
        if (achievementId.length() != 0)
        {
            if (mCTSignInClient != null)
            {
                if (mCTSignInClient.getAccount() != null)
                {
                    mAchievementsClient = Games.getAchievementsClient(MMFRuntime.inst, mCTSignInClient.getAccount());
                    if (mCTSignInClient == null || !CTSignInClient.isSignedIn() || achievementId.length() <= 0)
                        return;
                    if(mAchievementsClient!=null)
                    {
                        // The ID and read type must be stored before the load starts, because the
                        // callback reads them from the fields instead of capturing them.
                        mAchievementId = achievementId;
                        nReadType = 1;
                        stillAlive = true;

                        mAchievementsClient.load(true)
                                .addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>()
                                {
                                    @Override
                                    public void onComplete(Task<AnnotatedData<AchievementBuffer>> task)
                                    {
                                        if (task.isSuccessful())
                                        {
                                            AnnotatedData<AchievementBuffer> res = task.getResult();
                                            // A successful task with a null result ends without
                                            // any event.
                                            if (res == null)
                                                return;
                                            nReadType = 1;
                                            if (stillAlive)
                                                WorkWithAchievements(res);
                                            else if (res.get() != null)
                                                res.get().release();
                                        }
                                        else
                                        {
                                            // A failed load reports 1005 with a fixed text; the
                                            // exception is not read.
                                            nError = 1005;
                                            Error = "Problem Reading Achievement...";
                                            ho.pushEvent(CNDERROR, 0);
                                        }
                                    }
                                });
                    }
                }
            }
        }
    }

    @SuppressWarnings("Deprecation")
    private void actUnlock(CActExtension act)
    {
        String achievementId = act.getParamExpString(rh, 0);
        if (achievementId.length() != 0)
        {
            if (mCTSignInClient != null)
            {
                if (mCTSignInClient.getAccount() != null)
                {
                    mAchievementsClient = Games.getAchievementsClient(MMFRuntime.inst, mCTSignInClient.getAccount());
                    if (mCTSignInClient == null || !CTSignInClient.isSignedIn() || achievementId.length() <= 0)
                        return;
                    if(mAchievementsClient!=null)
                    {
                        mAchievementId = achievementId;
                        stillAlive = true;

                        mAchievementsClient.unlockImmediate(achievementId)
                                .addOnCompleteListener(new OnCompleteListener<Void>()
                                {
                                    @Override
                                    public void onComplete(Task<Void> task)
                                    {
                                        if (task.isSuccessful())
                                        {
                                            ho.pushEvent(CNDAUNLOCKED, 0);
                                        }
                                        else
                                        {
                                            // Error text is the exception message when there is
                                            // one, otherwise the fixed fallback text, with error
                                            // 1004 in both cases.
                                            Exception e = task.getException();
                                            String target;
                                            nError = 1004;
                                            if (e!=null)
                                            {
                                                target = e.getMessage();
                                            }
                                            else
                                                target = null;

                                            if (target!=null)
                                            {
                                                Error = target;
                                            }
                                            else
                                            {
                                                Error = "Unknown error ...";
                                            }
                                            ho.pushEvent(CNDERROR, 0);
                                        }
                                    }
                                });
                    }
                }
            }
        }
    }

    @SuppressWarnings("Deprecation")
    private void actIncAchiev(CActExtension act)
    {
        String achievementId = act.getParamExpString(rh, 0);
        int amount = act.getParamExpression(rh, 1);
        if (achievementId.length() != 0)
        {
            if (mCTSignInClient != null)
            {
                if (mCTSignInClient.getAccount() != null)
                {
                    mAchievementsClient = Games.getAchievementsClient(MMFRuntime.inst, mCTSignInClient.getAccount());
                    if (mCTSignInClient == null || !CTSignInClient.isSignedIn() || achievementId.length() <= 0)
                    {
                        return;
                    }

                    if(mAchievementsClient!=null)
                    {
                        mAchievementId = achievementId;
                        stillAlive = true;

                        mAchievementsClient.incrementImmediate(achievementId, amount)
                                .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean isUnlocked) {
                                        nError = 0;
                                        Error = "";
                                        ho.pushEvent(CNDASENT, 0);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        nError = 1005;
                                        Error = "Error occurred when incrementing ...";
                                        ho.pushEvent(CNDERROR, 0);
                                    }
                                });
                    }
                }
            }
        }
    }

    @SuppressWarnings("Deprecation")
    private void actReadAll(CActExtension act)
    {
        if (mCTSignInClient != null)
        {
            if (mCTSignInClient.getAccount() != null)
            {
                mAchievementsClient = Games.getAchievementsClient(MMFRuntime.inst, mCTSignInClient.getAccount());
                if (mCTSignInClient == null || !CTSignInClient.isSignedIn())
                    return;
                if(mAchievementsClient!=null)
                {
                    nReadType = 0;
                    stillAlive = true;
                    mAchievementsClient.load(true)
                            .addOnSuccessListener(activity, new OnSuccessListener<AnnotatedData<AchievementBuffer>>()
                            {
                                @Override
                                public void onSuccess(AnnotatedData<AchievementBuffer> achievementBufferAnnotatedData) {
                                    // A null result ends without an event, and the earlier
                                    // contents of achHash stay in place.
                                    if (achievementBufferAnnotatedData != null)
                                    {
                                        nReadType = 0;
                                        if (stillAlive)
                                            WorkWithAchievements(achievementBufferAnnotatedData);
                                        else if (achievementBufferAnnotatedData.get() != null)
                                            achievementBufferAnnotatedData.get().release();
                                    }
                                }
                            })
                            .addOnFailureListener(activity, new OnFailureListener()
                            {
                                @Override
                                public void onFailure(Exception e)
                                {
                                    // The exception is not read; the error is always 1005 with the
                                    // same text as a null buffer.
                                    nError = 1005;
                                    Error = "Problem Reading Achievements...";
                                    ho.pushEvent(CNDERROR, 0);
                                }
                            });
                }
            }
        }
    }

    @SuppressWarnings("Deprecation")
    private void actDisplayUI(CActExtension act)
    {
        if (mCTSignInClient != null)
        {
            if (mCTSignInClient.getAccount() != null)
            {
                mAchievementsClient = Games.getAchievementsClient(MMFRuntime.inst, mCTSignInClient.getAccount());
                if (mCTSignInClient == null || !CTSignInClient.isSignedIn() || mAchievementsClient == null)
                {
                    return;
                }
                stillAlive = true;
                // Auto end stays suspended until onActivityResult restores it, or until getting the
                // intent fails.
                SuspendAutoEnd();
                mAchievementsClient.getAchievementsIntent() .addOnSuccessListener(new OnSuccessListener<Intent>()
                        {
                            @Override
                            public void onSuccess(Intent AchievementsIntent)
                            {
                                MMFRuntime.inst.startActivityForResult(AchievementsIntent, RC_ACHIEVEMENTS);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener()
                        {
                            @Override
                            public void onFailure(Exception e)
                            {
                                // The flag is restored before the error is raised, because
                                // onActivityResult will never run for a screen that was not
                                // started.
                                RestoreAutoEnd();
                                onError(e, "Problem when about to display achievements");
                            }
                        });
            }
        }
    }

    /**
     * All expressions write into the single expRet instance and return it.
     */
    private CValue expError() {
        expRet.forceInt(nError);
        return expRet;
    }

    private CValue expErrorStr() {
        expRet.forceString(Error);
        return expRet;
    }

    private CValue expGetAchQty() {
        expRet.forceInt(AchievementsQty);
        return expRet;
    }

    /**
     * Indexed expressions take a position from 0 to count-1. Because a read-all leaves keys 0 to
     * size-1 with no gaps, size() serves as the bound. Example: with 3 entries, index 3 or -1
     * gives "".
     */
    private CValue expGetAchId()
    {
        int i = ho.getExpParam().getInt();
        String ach;
        expRet.forceString("");
        if(achHash.size()>i && i>=0)
        {
            if (achHash.get(i) != null)
            {
                ach = achHash.get(i).getAchievementId();
                if (ach != null)
                    expRet.forceString(ach);
            }
        }
        return expRet;    }

    private CValue expGetAchName()
    {
        int i = ho.getExpParam().getInt();
        String ach;
        expRet.forceString("");
        if(achHash.size()>i && i>=0)
        {
            if (achHash.get(i) != null)
            {
                ach = achHash.get(i).getName();
                if (ach != null)
                    expRet.forceString(ach);
            }
        }
        return expRet;
    }

    private CValue expGetAchDesc()
    {
        int i = ho.getExpParam().getInt();
        String ach;
        expRet.forceString("");
        if(achHash.size()>i && i>=0)
        {
            if (achHash.get(i) != null)
            {
                ach = achHash.get(i).getDescription();
                if (ach != null)
                    expRet.forceString(ach);
            }
        }
        return expRet;
    }

    private CValue expGetAchIcon1()
    {
        int i = ho.getExpParam().getInt();
        String ach;
        expRet.forceString("");
        if(achHash.size()>i && i>=0)
        {
            if (achHash.get(i) != null)
            {
                ach = achHash.get(i).getUnlockedImageUrl();
                if (ach != null)
                    expRet.forceString(ach);
            }
        }
        return expRet;
    }

    /**
     * Numeric indexed expressions start from "" as well, so an out-of-range index gives an empty
     * string instead of 0.
     */
    private CValue expGetAchValue()
    {
        int i = ho.getExpParam().getInt();
        int ach;
        expRet.forceString("");
        if(achHash.size()>i && i>=0)
        {
            if (achHash.get(i) != null)
            {
                ach = achHash.get(i).getCurrentSteps();
                expRet.forceInt(ach);
            }
        }
        return expRet;
    }

    private CValue expGetAchIcon2()
    {
        int i = ho.getExpParam().getInt();
        String ach;
        expRet.forceString("");
        if(achHash.size()>i && i>=0)
        {
            if (achHash.get(i) != null)
            {
                ach = achHash.get(i).getRevealedImageUrl();
                if (ach != null)
                    expRet.forceString(ach);
            }
        }
        return expRet;
    }

    private CValue expGetAInt() {
        // -1 until a single read matches a visible achievement; it is reset on each loop pass of a
        // single read.
        expRet.forceInt(nAchResult);
        return expRet;
    }

    private CValue expGetAStr() {
        expRet.forceString(AchResult);
        return expRet;
    }

    private CValue expGetAchState()
    {
        int i = ho.getExpParam().getInt();
        int ach;
        expRet.forceString("");
        if(achHash.size()>i && i>=0)
        {
            if (achHash.get(i) != null)
            {
                ach = achHash.get(i).getState();
                expRet.forceInt(ach);
            }
        }
        return expRet;
    }

    private CValue expGetAchType()
    {
        int i = ho.getExpParam().getInt();
        int ach;
        expRet.forceString("");
        if(achHash.size()>i && i>=0)
        {
            if (achHash.get(i) != null)
            {
                ach = achHash.get(i).getType();
                expRet.forceInt(ach);
            }
        }
        return expRet;
    }

    private CValue expGetAchForCurrentStep()
    {
        int i = ho.getExpParam().getInt();
        String ach;
        expRet.forceString("");
        if(achHash.size()>i && i>=0)
        {
            if (achHash.get(i) != null)
            {
                ach = achHash.get(i).getFormattedCurrentSteps();
                if (ach != null)
                    expRet.forceString(ach);
            }
        }
        return expRet;
    }

    private CValue expGetAchForTotalSteps()
    {
        int i = ho.getExpParam().getInt();
        String ach;
        expRet.forceString("");
        if(achHash.size()>i && i>=0)
        {
            if (achHash.get(i) != null)
            {
                ach = achHash.get(i).getFormattedTotalSteps();
                if (ach != null)
                    expRet.forceString(ach);
            }
        }
        return expRet;
    }

    private CValue expGetAchTotalSteps()
    {
        int i = ho.getExpParam().getInt();
        int ach;
        expRet.forceString("");
        if(achHash.size()>i && i>=0)
        {
            if (achHash.get(i) != null)
            {
                ach = achHash.get(i).getTotalSteps();
                expRet.forceInt(ach);
            }
        }
        return expRet;
    }

    /**
     * The last-updated timestamp is returned as the decimal text of the long value.
     */
    private CValue expGetAchTimeStamp()
    {
        int i = ho.getExpParam().getInt();
        String ms2;
        expRet.forceString("");
        if(achHash.size()>i && i>=0)
        {
            if (achHash.get(i) != null)
            {
                ms2 = String.valueOf(achHash.get(i).getLastUpdatedTimestamp());
                if(ms2!=null)
                    expRet.forceString(ms2);
            }
        }
        return expRet;
    }

    /**
     * The XP value is returned as text, not as a number.
     */
    private CValue expGetAchXPValue()
    {
        int i = ho.getExpParam().getInt();
        String ms2;
        expRet.forceString("");
        if(achHash.size()>i && i>=0)
        {
            if (achHash.get(i) != null)
            {
                ms2 = String.valueOf(achHash.get(i).getXpValue());
                if(ms2!=null)
                    expRet.forceString(ms2);
            }
        }
        return expRet;
    }

    /**
     * Returns the key of the last entry whose ID equals the parameter, or 0 when nothing matches.
     * Example: an unknown ID and an ID stored at key 0 both give 0, so the result alone cannot
     * tell them apart.
     */
    private CValue expGetIndexFromID()
    {
        String achievementId = ho.getExpParam().getString();
        int indexMatch = 0;
        if(achHash != null)
        {
            for (int i = 0; i < achHash.size(); i++)
            {
                int indx = achHash.keyAt(i);
                if(achievementId.contentEquals(achHash.get(indx).getAchievementId()))
                    indexMatch = indx;
            }
        }
        expRet.forceInt(indexMatch);
        return expRet;
    }

    /**
     * ID-keyed expressions scan every entry in key order, and a later match overwrites an earlier
     * one; "" is returned when the ID is absent or the map is null.
     */
    private CValue expGetAchNameByID()
    {
        String achievementId = ho.getExpParam().getString();
        String achName;
        expRet.forceString("");
        if(achHash != null)
        {
            for (int i = 0; i < achHash.size(); i++)
            {
                int indx = achHash.keyAt(i);
                if(achievementId.contentEquals(achHash.get(indx).getAchievementId()))
                {
                    achName = achHash.get(indx).getName();
                    if (achName != null)
                        expRet.forceString(achName);
                }
            }
        }
        return expRet;
    }

    private CValue expGetAchDescByID()
    {
        String achievementId = ho.getExpParam().getString();
        String achDesc;
        expRet.forceString("");
        if(achHash != null)
        {
            for (int i = 0; i < achHash.size(); i++)
            {
                int indx = achHash.keyAt(i);
                if(achievementId.contentEquals(achHash.get(indx).getAchievementId()))
                {
                    achDesc = achHash.get(indx).getDescription();
                    if (achDesc != null)
                        expRet.forceString(achDesc);
                }
            }
        }
        return expRet;
    }

    private CValue expGetAchIcon1ByID()
    {
        String achievementId = ho.getExpParam().getString();
        String ach;
        expRet.forceString("");
        if(achHash != null)
        {
            for (int i = 0; i < achHash.size(); i++)
            {
                int indx = achHash.keyAt(i);
                if(achievementId.contentEquals(achHash.get(indx).getAchievementId()))
                {
                    ach = achHash.get(indx).getUnlockedImageUrl();
                    if (ach != null)
                        expRet.forceString(ach);
                }
            }
        }
        return expRet;
    }

    /**
     * Gives the current steps as a number when the ID is found, otherwise "".
     */
    private CValue expGetAchValueByID()
    {
        String achievementId = ho.getExpParam().getString();
        int ach;
        expRet.forceString("");
        if(achHash != null)
        {
            for (int i = 0; i < achHash.size(); i++)
            {
                int indx = achHash.keyAt(i);
                if(achievementId.contentEquals(achHash.get(indx).getAchievementId()))
                {
                    ach = achHash.get(indx).getCurrentSteps();
                    expRet.forceInt(ach);
                }
            }
        }
        return expRet;
    }

    private CValue expGetAchIcon2ByID()
    {
        String achievementId = ho.getExpParam().getString();
        String ach;
        expRet.forceString("");
        if(achHash != null)
        {
            for (int i = 0; i < achHash.size(); i++)
            {
                int indx = achHash.keyAt(i);
                if(achievementId.contentEquals(achHash.get(indx).getAchievementId()))
                {
                    ach = achHash.get(indx).getRevealedImageUrl();
                    if (ach != null)
                        expRet.forceString(ach);
                }
            }
        }
        return expRet;
    }

    /**
     * Gives the raw state value of the entry as a number, compared in WorkWithAchievements with
     * Achievement.STATE_HIDDEN and STATE_UNLOCKED; "" when the ID is not found.
     */
    private CValue expGetAchStateByID()
    {
        String achievementId = ho.getExpParam().getString();
        int ach;
        expRet.forceString("");
        if(achHash != null)
        {
            for (int i = 0; i < achHash.size(); i++)
            {
                int indx = achHash.keyAt(i);
                if(achievementId.contentEquals(achHash.get(indx).getAchievementId()))
                {
                    ach = achHash.get(indx).getState();
                    expRet.forceInt(ach);
                }
            }
        }
        return expRet;
    }

    private CValue expGetAchTypeByID()
    {
        String achievementId = ho.getExpParam().getString();
        int ach;
        expRet.forceString("");
        if(achHash != null)
        {
            for (int i = 0; i < achHash.size(); i++)
            {
                int indx = achHash.keyAt(i);

                if(achievementId.contentEquals(achHash.get(indx).getAchievementId()))
                {
                    ach = achHash.get(indx).getType();
                    expRet.forceInt(ach);
                }
            }
        }
        return expRet;
    }

    private CValue expGetAchForCurrentStepByID()
    {
        String achievementId = ho.getExpParam().getString();
        String ach;
        expRet.forceString("");
        if(achHash != null)
        {
            for (int i = 0; i < achHash.size(); i++)
            {
                int indx = achHash.keyAt(i);
                if(achievementId.contentEquals(achHash.get(indx).getAchievementId()))
                {
                    ach = achHash.get(indx).getFormattedCurrentSteps();
                    if (ach != null)
                        expRet.forceString(ach);
                }
            }
        }
        return expRet;
    }

    private CValue expGetAchForTotalStepsByID()
    {
        String achievementId = ho.getExpParam().getString();
        String ach;
        expRet.forceString("");
        if(achHash != null)
        {
            for (int i = 0; i < achHash.size(); i++)
            {
                int indx = achHash.keyAt(i);
                if(achievementId.contentEquals(achHash.get(indx).getAchievementId()))
                {
                    ach = achHash.get(indx).getFormattedTotalSteps();
                    if (ach != null)
                        expRet.forceString(ach);
                }
            }
        }
        return expRet;
    }

    private CValue expGetAchTotalStepsByID()
    {
        String achievementId = ho.getExpParam().getString();
        int ach;
        expRet.forceString("");
        if(achHash != null)
        {
            for (int i = 0; i < achHash.size(); i++)
            {
                int indx = achHash.keyAt(i);
                if(achievementId.contentEquals(achHash.get(indx).getAchievementId()))
                {
                    ach = achHash.get(indx).getTotalSteps();
                    expRet.forceInt(ach);
                }
            }
        }
        return expRet;
    }

    private CValue expGetAchTimeStampByID()
    {
        String achievementId = ho.getExpParam().getString();
        String ms2;
        expRet.forceString("");
        if(achHash != null)
        {
            for (int i = 0; i < achHash.size(); i++)
            {
                int indx = achHash.keyAt(i);
                if(achievementId.contentEquals(achHash.get(indx).getAchievementId()))
                {
                    ms2 = String.valueOf(achHash.get(indx).getLastUpdatedTimestamp());
                    if(ms2!=null)
                        expRet.forceString(ms2);
                }
            }
        }
        return expRet;
    }

    private CValue expGetAchXPValueByID()
    {
        String achievementId = ho.getExpParam().getString();
        String ms;
        expRet.forceString("");
        if(achHash != null)
        {
            for (int i = 0; i < achHash.size(); i++)
            {
                int indx = achHash.keyAt(i);
                if(achievementId.contentEquals(achHash.get(indx).getAchievementId()))
                {
                    ms = String.valueOf(achHash.get(indx).getXpValue());
                    if(ms!=null)
                        expRet.forceString(ms);
                }
            }
        }
        return expRet;
    }

    /**
     * Each handler below returns true for its event number without any test.
     */
    private boolean cndAReaded(CCndExtension cnd) {
        return true;
    }
    private boolean cndASent(CCndExtension cnd) {
        return true;
    }
    private boolean cndAUnlocked(CCndExtension cnd) {
        return true;
    }
    private boolean cndAUIClosed(CCndExtension cnd) {
        return true;
    }
    private boolean cndError(CCndExtension cnd) {
        return true;
    }
    private boolean cndAllReaded(CCndExtension cnd) {
        return true;
    }


    /**
     * Action numbers dispatched by action(); ACTREADALL and ACTDISPLAYUI appear there in a
     * different order but map by value.
     */
    public final static int ACTREADACHIEV = 0;
    public final static int ACTUNLOCK = 1;
    public final static int ACTINCACHIEV = 2;
    public final static int ACTREADALL = 3;
    public final static int ACTDISPLAYUI = 4;

    /**
     * Condition numbers used by pushEvent, activityEvent and condition().
     */
    public final static int CNDAREADED = 0;
    public final static int CNDASENT = 1;
    public final static int CNDAUNLOCKED = 2;
    public final static int CNDALLREADED = 3;
    public final static int CNDAUICLOSED = 4;
    public final static int CNDERROR = 5;
    /**
     * Number of conditions, one more than the highest condition number 5.
     */
    public final static int CND_LAST = 6;

    /**
     * Expression numbers dispatched by expression(); 19 to 30 mirror 4 to 17 by achievement ID,
     * with no ID variants for ID, icon order aside, quantity or the single-read results.
     */
    public final static int EXPERROR = 0;
    public final static int EXPERRORSTR = 1;
    public final static int EXPGETACHQTY = 2;
    public final static int EXPGETACHID = 3;
    public final static int EXPGETACHNAME = 4;
    public final static int EXPGETACHDESC = 5;
    public final static int EXPGETACHICON1 =6;
    public final static int EXPGETACHVALUE = 7;
    public final static int EXPGETACHICON2 = 8;
    public final static int EXPGETAINT = 9;
    public final static int EXPGETASTR = 10;
    public final static int EXPGETACHSTATE  = 11;
    public final static int EXPGETACHTYPE  = 12;
    public final static int EXPGETACHFORCURRENTSTEP = 13;
    public final static int EXPGETACHFORTOTALSTEPS = 14;
    public final static int EXPGETACHTOTALSTEPS  = 15;
    public final static int EXPGETACHTIMESTAMP = 16;
    public final static int EXPGETACHXPVALUE = 17;
    public final static int EXPFINDINDEX = 18;
    public final static int EXPGETACHNAME2 = 19;
    public final static int EXPGETACHDESC2 = 20;
    public final static int EXPGETACHICON12 =21;
    public final static int EXPGETACHVALUE2 = 22;
    public final static int EXPGETACHICON22 = 23;
    public final static int EXPGETACHSTATE2  = 24;
    public final static int EXPGETACHTYPE2  = 25;
    public final static int EXPGETACHFORCURRENTSTEP2 = 26;
    public final static int EXPGETACHFORTOTALSTEPS2 = 27;
    public final static int EXPGETACHTOTALSTEPS2  = 28;
    public final static int EXPGETACHTIMESTAMP2 = 29;
    public final static int EXPGETACHXPVALUE2 = 30;

    /**
     * Captured once from MMFRuntime.inst when the object is built; actReadAll uses it as the
     * lifecycle scope for its listeners.
     */
    private final Activity activity;
    private CValue expRet;

    {
        // Instance initializers run before any constructor body, so expRet and activity are set
        // before createRunObject can be called.
        expRet=new CValue();

        activity=MMFRuntime.inst;
    }

    @Override
    public int getNumberOfConditions()
    {
        return CND_LAST;
    }
}
