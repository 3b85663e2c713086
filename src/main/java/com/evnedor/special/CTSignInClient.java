/*
 * Wraps one shared Google Sign-In client for Play Games services and passes sign-in outcomes to a
 * single registered OnSignInListener. Most of the state is static: the last constructed instance,
 * its activity, the client and the listener. A new construction therefore re-points the activity
 * but keeps any existing client and its scopes. Sign-in runs either silently or through the
 * sign-in activity, whose result must be passed back to processResult. signInAuto chooses between
 * the two using a Login_Status flag in default shared preferences, which onSignInComplete sets to
 * 1 and onSignOutComplete sets to 0. Failures become an ErrorStatus kept in errMsg for
 * getLastErrorCode and getLastErrorMessage.
 */
package com.evnedor.special;

import Objects.CExtension;

import Runtime.MMFRuntime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.GamesClientStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class CTSignInClient {

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    /*
     * Listener interface for owner to receive notifications.
     */
    public interface OnSignInListener {

        // Update the Object Connection status changes.
        public void onSignInComplete(GoogleSignInAccount signConnect, int callOrigin);

        /**
         * The argument is the Void result of the sign-out task, so it is null; signOutByUI passes
         * null as well.
         */
        public void onSignOutComplete(Void signDisconnect);

        public void onSignPending(int statusCode);

        public void onSignError(String message, int callOrigin);

        public void onSignDisconnected();

    }

    /**
     * Holds the most recent failure. It starts with code 0 and an empty message, and failures in
     * silent sign-in and processResult replace it with a new object instead of clearing it.
     */
    public	ErrorStatus			errMsg		=	new ErrorStatus ( );
    /**
     * True while SuspendAutoEnd has cleared the 0x400 option bit, so RestoreAutoEnd knows to set
     * the bit back once and only if it was removed here.
     */
    private boolean 			appEndOn 	= 	false;
    /**
     * Resource ID of the fallback text that errorMessage uses when an exception carries no
     * message. It is resolved when the object is built, so MMFRuntime.inst must already exist by
     * then.
     */
    int signin_other_error =	MMFRuntime.inst.getStringResourceByName("signin_other_error");

    ////////////////////////////////////////////////////////////////////////////
    //  Utility class to store the error messages
    class ErrorStatus
    {
        int 	code;
        String 	message;

        ErrorStatus ( )
        {
            clear ( );
        }

        public void 	clear ( )
        {
            code 	= 	0;
            message =  	"";
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //  private fields
    private static CTSignInClient		mCTSignInClient 	= 	null;
    /**
     * Static even though the constructors assign it through this, so every instance shares the
     * most recently passed activity. The static callbacks and isSignedIn read it.
     */
    private static Activity 		 	activity	  		= 	null;
    private static String 				TAG 		  		= 	"MMFRuntime";
    private static String 				packageName	  		= 	null;
    /**
     * Created by whichever constructor runs first. Later constructions keep it, so their bEmail
     * and bCloudBased choices have no effect once a client exists.
     */
    private static GoogleSignInClient 	mGoogleSignInClient =	null;
    private static OnSignInListener 	mSignInListener 	= 	null;
    private static CExtension			extension		= 	null;

    /**
     * Makes onSignInComplete attach the games popups only on the first completion after each
     * construction, since both constructors reset it to true.
     */
    private static boolean 				firstTime	  		= 	true;

    /**
     * Mirrors the Login_Status value most recently written to preferences.
     */
    private static int 					LastLoginStatus ; // 0 -> off; 1 -> on

    ////////////////////////////////////////////////////////////////////////////
    /**
     * Creates the sign-in client with the games scopes, requesting the
     * e-mail address as well when bEmail is set.
     */
    public CTSignInClient(Activity activity, boolean bEmail) {

        this.activity 	=	activity;
        packageName   	= 	activity.getPackageName();
        firstTime 	  	= 	true;

        if (mGoogleSignInClient == null) {
            if (bEmail) {
                // Both branches build on the default games sign-in and add the snapshots and lite
                // games scopes; the only difference is whether the e-mail address is requested.
                mGoogleSignInClient = GoogleSignIn.getClient(activity,
                        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                                .requestEmail()
                                .requestScopes(Games.SCOPE_GAMES_SNAPSHOTS)
                                .requestScopes(Games.SCOPE_GAMES_LITE)
                                .build());
            } else {
                mGoogleSignInClient = GoogleSignIn.getClient(activity,
                        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                                .requestScopes(Games.SCOPE_GAMES_SNAPSHOTS)
                                .requestScopes(Games.SCOPE_GAMES_LITE)
                                .build());
            }
        }

        // Registers this object as the instance that getInstance returns and that the static code
        // uses for error mapping and for restoring auto-end.
        mCTSignInClient = this;
    }

    ////////////////////////////////////////////////////////////////////////////
    public CTSignInClient(Activity activity, boolean bCloudBased, boolean bEmail) {

        this.activity 	=	activity;
        packageName   	= 	activity.getPackageName();
        firstTime 	  	= 	true;

        // With cloud saving the snapshots scope is added. Without it, only the lite games scope is
        // requested on top of the defaults, with or without e-mail.
        if (bCloudBased) {

            if (mGoogleSignInClient == null) {

                if (bEmail) {

                    mGoogleSignInClient = GoogleSignIn.getClient(activity,
                            new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                                    .requestEmail()
                                    .requestScopes(Games.SCOPE_GAMES_SNAPSHOTS)
                                    .requestScopes(Games.SCOPE_GAMES_LITE)
                                    .build());
                } else {

                    mGoogleSignInClient = GoogleSignIn.getClient(activity,
                            new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                                    .requestScopes(Games.SCOPE_GAMES_SNAPSHOTS)
                                    .requestScopes(Games.SCOPE_GAMES_LITE)
                                    .build());
                }
            }

        } else {

            if (mGoogleSignInClient == null) {

                if (bEmail) {

                    mGoogleSignInClient = GoogleSignIn.getClient(activity,
                            new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                                    .requestEmail()
                                    .requestScopes(Games.SCOPE_GAMES_LITE)
                                    .build());
                } else {

                    mGoogleSignInClient = GoogleSignIn.getClient(activity,
                            new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                                    .requestScopes(Games.SCOPE_GAMES_LITE)
                                    .build());
                }
            }
        }
        mCTSignInClient = this;

        Log.d("CT", "isCloud: " + (bCloudBased?"yes":"no"));
    }

    ////////////////////////////////////////////////////////////////////////////
    private void 	RestoreAutoEnd ( )
    {
        // Puts the option bit back only if SuspendAutoEnd removed it, so an application that never
        // had auto-end on does not gain it.
        if (appEndOn) {

            appEndOn 	= 	false;
            // 0x400: application auto-end option flag
            MMFRuntime.inst.app.hdr2Options |= 	0x400;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    private 	void	SuspendAutoEnd ( )
    {
        // When LogIn with a dialog, do not Auto-end the application,
        // otherwise an error dialog will be displayed
        if (!appEndOn && MMFRuntime.inst.app != null &&
                (MMFRuntime.inst.app.hdr2Options & 0x400) != 0) {

            // Recording the change lets RestoreAutoEnd undo exactly this clear. A second suspend
            // while already suspended, or with the bit already off, changes nothing.
            appEndOn 	= 	true;
            MMFRuntime.inst.app.hdr2Options &= ~0x400;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    public static  CTSignInClient getInstance()
    {
        return mCTSignInClient;
    }

    ////////////////////////////////////////////////////////////////////////////
    public static GoogleSignInClient getGoogleSigInClient()
    {
        return mGoogleSignInClient;
    }

    ////////////////////////////////////////////////////////////////////////////
    public boolean isConnected()
    {
        // Reports only that a client object exists, not that a user is signed in; isSignedIn
        // checks for a cached account.
        return (mGoogleSignInClient != null);
    }

    ////////////////////////////////////////////////////////////////////////////
    /**
     * Attempt to silently authenticate the user. If the user has previously
     * authorized this application, then the user will not be presented
     * with a sign-in UI.
     */
    public 	void 	signInSilently()
    {
        Log.d(TAG, "signInSilently()");

        // If the cached account already holds the default games scopes, completion is reported at
        // once with no request to the client. Call origin 1 marks the silent path and 0 marks the
        // dialog path.
        GoogleSignInOptions signInOption = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        GoogleSignInAccount signinAc     = GoogleSignIn.getLastSignedInAccount(activity.getApplicationContext());

        if(GoogleSignIn.hasPermissions(signinAc, signInOption.getScopeArray())) {
            onSignInComplete(signinAc, 1/*call origin*/);
        } else {

            SystemClock.sleep ( 50 );
            // The listener is bound to the activity, so it is removed if the activity stops before
            // the task completes, and no callback fires.
            mGoogleSignInClient.silentSignIn().addOnCompleteListener(activity,
                    new OnCompleteListener<GoogleSignInAccount> ( ) {
                        @Override
                        public void onComplete(Task<GoogleSignInAccount> task) {

                            if (task.isSuccessful()) {
                                Log.d(TAG, "signInSilently(): success");
                                onSignInComplete(task.getResult(), 1/*call origin*/ );
                            } else {
                                try {

                                    // On failure, errMsg is replaced only when the exception is an
                                    // ApiException. In every failure case the listener then gets
                                    // onSignError and then onSignDisconnected, in that order.
                                    String message = task.getException ( ).getMessage ( );
                                    Log.d(TAG, "signInSilently(): failure" + message);

                                    // Rethrows the failure as an ApiException
                                    task.getResult ( ApiException.class );

                                } catch ( ApiException e ) {
                                    errMsg 			= 		mCTSignInClient.errorMessage ( e );
                                }

                                onSignError("When signing silently", 1/*call origin*/ );
                                onSignDisconnected();
                            }
                        }
                    });
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    public GoogleSignInAccount getAccount() {

        if (mCTSignInClient != null) {
            // Reads the cached account through the shared activity. It returns null when no
            // instance has been constructed or when nobody is signed in.
            return GoogleSignIn.getLastSignedInAccount(mCTSignInClient.activity);
        }
        return null;
    }


    ////////////////////////////////////////////////////////////////////////////
    //  SignIn with login dialogue
    public void signInNormal(int RC_IN) {
        Log.d(TAG, "signIn()");

        // Auto-end is switched off before the sign-in activity starts, and processResult switches
        // it back on. The activity result for RC_IN must therefore be routed to processResult, or
        // auto-end stays off.
        SuspendAutoEnd(); // Suspend auto-end the application
        // Launch the sign-in Dialog
        Intent intent = mGoogleSignInClient.getSignInIntent();

        if (intent != null) {
            activity.startActivityForResult(intent, RC_IN);
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    //  SignIn with login dialogue when is forced or not
    public void signInAuto (int RC_IN) {
        Log.d(TAG, "signInAuto()");

        // Use the SharedPreferences local data S/R
        final SharedPreferences		sharedPrefs = PreferenceManager.getDefaultSharedPreferences (activity.getApplicationContext ());
        // The default is 0, so on a first launch with no stored flag the interactive sign-in is
        // used; only a stored 1 takes the silent path.
        int loginStatus = sharedPrefs.getInt("Login_Status", 0);

        // Signed in last time: try a silent sign-in
        if (loginStatus == 1) {
            signInSilently();

        } else {
            // Start sign-in manually
            SuspendAutoEnd();
            // Same steps as signInNormal: suspend auto-end, then launch the sign-in activity whose
            // result goes to processResult.
            Intent intent = mGoogleSignInClient.getSignInIntent();

            if (intent != null) {
                activity.startActivityForResult(intent, RC_IN);
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    public void signOut () {

        // When no cached account exists, nothing is sent and no listener callback fires, so the
        // stored Login_Status is left as it was.
        if (isSignedIn() == false) {

            Log.d(TAG, "you already signOut()");
            return;
        }

        mGoogleSignInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {

                if (task.isSuccessful()) {
                    Log.d(TAG, "signOut(): success");
                    onSignOutComplete(task.getResult());
                } else {
                    onSignError("signOut() failed!", 1/*call origin*/ );
                }
                // The disconnect callback follows both success and failure, and it comes after the
                // callback for that outcome.
                onSignDisconnected();
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////
    // Reports the sign-out as complete without calling the Google client
    public 	void 	signOutByUI ( )
    {
        // Writes 0 to Login_Status and notifies the listener, so the next signInAuto opens the
        // interactive dialog instead of trying a silent sign-in.
        onSignOutComplete(null);
    }

    ////////////////////////////////////////////////////////////////////////////
    public static boolean isSignedIn()
    {
        // Uses the static activity, so an instance must have been constructed first.
        return GoogleSignIn.getLastSignedInAccount(activity) != null;
    }

    ////////////////////////////////////////////////////////////////////////////
    // In case of CallOrigin = 0, When LogIn with a dialogue box
    // in other words, when LogIn is done from within an application
    public static boolean processResult(Intent data)
    {
        // Auto-end is restored before the result is read, so it comes back whether sign-in
        // succeeded or failed; this needs mCTSignInClient to be set.
        mCTSignInClient.RestoreAutoEnd();

        Task<GoogleSignInAccount> task  =   GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // getResult with ApiException.class rethrows a failed sign-in as that exception, so a
            // success goes to onSignInComplete with origin 0 and a failure falls into the catch.
            onSignInComplete(task.getResult(ApiException.class), 0);
        } catch (ApiException e) {
            mCTSignInClient.errMsg = mCTSignInClient.errorMessage(e);

            onSignError("When LogIn with dialog ...", 0/*call origin*/ );
            onSignDisconnected();
        }
        // The result is true in every case, including failure; the outcome itself is reported
        // through the listener.
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////
    public 	void 	setOnSignInListener ( CExtension ext,	OnSignInListener listener )
    {
        mSignInListener = listener;
        extension 		= ext;
    }

    ////////////////////////////////////////////////////////////////////////////
    public static void 	onSignInComplete(GoogleSignInAccount sign, int callOrigin)
    {
        if (firstTime) {

            // The games popups are bound to the runtime's main view, at the top and centred
            // horizontally, once per construction.
            GamesClient gamesClient 	=	Games.getGamesClient(activity, sign);

            // Show the games popups on the main view.
            gamesClient.setViewForPopups( MMFRuntime.inst.mainView );
            gamesClient.setGravityForPopups( Gravity.TOP | Gravity.CENTER_HORIZONTAL );
            firstTime 					= 	false;
        }

        LastLoginStatus = 1;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // commit writes synchronously, so the flag is stored before the listener runs and any
        // later signInAuto sees 1.
        prefs.edit().putInt("Login_Status", LastLoginStatus).commit();

        if (mSignInListener != null) {
            mSignInListener.onSignInComplete(sign, callOrigin);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    /**  sign is null when called from signOutByUI */
    public static void 	onSignOutComplete(Void sign)
    {
        // Clearing the flag here makes the next signInAuto skip the silent attempt.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        LastLoginStatus = 0;
        prefs.edit().putInt("Login_Status", LastLoginStatus).commit();

        if (mSignInListener != null) {
            mSignInListener.onSignOutComplete(sign);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    public static void 	onSignPending(int status)
    {
        if (mSignInListener != null) {
            mSignInListener.onSignPending(status);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    public static void 	onSignError(String message, int callOrigin)
    {
        if (mSignInListener != null) {
            mSignInListener.onSignError(message, callOrigin);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    public static void 	onSignDisconnected()
    {
        if (mSignInListener != null) {
            mSignInListener.onSignDisconnected();
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    public 	ErrorStatus		errorMessage ( ApiException exception )
    {
        ErrorStatus	errSt =  	new ErrorStatus ( );
        String 		eMsg  =  	exception.getMessage ( );

        eMsg			 	=   eMsg == null || eMsg.isEmpty ( ) ?
                activity.getString ( signin_other_error ) : eMsg;

        errSt.code    		=   0;
        errSt.message 		=   eMsg;

        if ( exception != null )
        {
            // Known status codes get a fixed code and text; for example, status 6 gives code 1006
            // with "Network error connection ...". Any other status, such as 7, keeps 7 as the
            // code and takes its text from GamesClientStatusCodes, which replaces the fallback
            // message.
            switch ( exception.getStatusCode ( ) )
            {
                case 2:
                    errSt.code 		=	1002;
                    errSt.message 	=   "Sign in failed ...";
                    break;

                case 3:
                    errSt.code 		=   1003;
                    errSt.message 	=   "Game not correctly licensed ...";
                    break;

                case 4:
                    errSt.code 		=   1004;
                    errSt.message 	=   "Login not properly configured to access the game service ...";
                    break;

                case 6:
                    errSt.code 		=   1006;
                    errSt.message 	=   "Network error connection ...";
                    break;

                case 8:
                    errSt.code 		=   1008;
                    errSt.message 	=   "Error wrong settings ...";
                    break;

                case 12501:
                    errSt.code 		=   1008;
                    errSt.message 	=   "User cancelled ...";
                    break;

                case 16:
                    errSt.code 		=   1016;
                    errSt.message 	=   "User cancelled ...";
                    break;

                default:
                    errSt.code = exception.getStatusCode ( );
                    errSt.message = GamesClientStatusCodes.getStatusCodeString ( exception.getStatusCode ( ) );
                    break;

            }
        }

        // In debuggable builds, each non-empty mapped message is also shown in a modal dialog with
        // an OK button on the current activity.
        if ( MMFRuntime.isDebuggable )
        {
            if ( errSt.message.length ( ) > 0 )
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder( activity );
                dialog.setMessage ( errSt.message )
                        .setNeutralButton( android.R.string.ok , null )
                        .setCancelable (false)
                        .show ( );
            }
        }

        return errSt;
    }

    ////////////////////////////////////////////////////////////////////////////
    public 	int getLastErrorCode ( )
    {
        // Returns 0 until a failure has been recorded in errMsg.
        return errMsg.code;
    }

    // Returns the TEXT error message
    public 	String getLastErrorMessage ( )
    {
        // Empty until a failure has been recorded; after that it holds the mapped text from
        // errorMessage.
        return errMsg.message;
    }

}
