// Stand-in for Google Sign-In's client. The sign-in intent opens the account picker, which is not
// rebuilt: the intent only carries the scopes asked for, and whoever plays the player answers it
// with the same extras and the chosen account's name under GoogleSignIn.EXTRA_ACCOUNT_NAME.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class GoogleSignInClient
{
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options)
    {
        this.options = options;
    }

    public Intent getSignInIntent()
    {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : options.getScopeArray())
            scopes.add(scope.getScopeUri());
        return new Intent(ACTION_SIGN_IN).putStringArrayListExtra(GoogleSignIn.EXTRA_SCOPES, scopes);
    }

    /** The remembered account; without one, the player has to sign in with the picker. */
    public Task<GoogleSignInAccount> silentSignIn()
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(GoogleSignIn.application());
        if (account == null)
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Sign in required")));
        return Tasks.forResult(account);
    }

    public Task<Void> signOut()
    {
        GoogleSignIn.store(GoogleSignIn.application()).edit().clear().commit();
        return Tasks.forResult(null);
    }
}
