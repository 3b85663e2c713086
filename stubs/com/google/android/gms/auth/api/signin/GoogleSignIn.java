// Stand-in for Google Sign-In: the last signed-in account is remembered in the app's
// SharedPreferences, so that it is found from any context.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class GoogleSignIn
{
    /** The sign-in intent's scopes, and the picker's answer: the name of the chosen account. */
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_ACCOUNT_NAME = "accountName";

    private static final int SIGN_IN_CANCELLED = 12501;

    /**
     * The activity is ignored here, while the library ties the client to it; this client reads and
     * writes the application's stored account instead.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
    {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context)
    {
        SharedPreferences prefs = store(context);
        String name = prefs.getString(EXTRA_ACCOUNT_NAME, null);
        if (name == null)
            return null;
        Set<Scope> scopes = new HashSet<>();
        for (String uri : prefs.getStringSet(EXTRA_SCOPES, new HashSet<>()))
            scopes.add(new Scope(uri));
        return new GoogleSignInAccount(name, scopes);
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes)
    {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    /** The account that the picker's answer names, holding the scopes asked for; it is remembered. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
    {
        String name = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_NAME);
        if (name == null)
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign in cancelled")));
        List<String> scopes = data.getStringArrayListExtra(EXTRA_SCOPES);
        Set<String> uris = scopes == null ? new HashSet<>() : new HashSet<>(scopes);
        store(application()).edit().putString(EXTRA_ACCOUNT_NAME, name).putStringSet(EXTRA_SCOPES, uris).commit();
        return Tasks.forResult(getLastSignedInAccount(application()));
    }

    static Context application()
    {
        return ActivityThread.currentApplication();
    }

    static SharedPreferences store(Context context)
    {
        return context.getApplicationContext().getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }
}
