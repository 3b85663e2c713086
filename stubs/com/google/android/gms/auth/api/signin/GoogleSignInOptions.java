// Stand-in for Google Sign-In's options: the scopes that a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions
{
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
            new Builder().requestScopes(Games.SCOPE_GAMES_LITE).build();

    private final Set<Scope> scopes;

    private GoogleSignInOptions(Set<Scope> scopes)
    {
        this.scopes = scopes;
    }

    public Scope[] getScopeArray()
    {
        return scopes.toArray(new Scope[0]);
    }

    public static final class Builder
    {
        private final Set<Scope> scopes = new LinkedHashSet<>();

        /**
         * This constructor is private here, unlike the library, where new Builder() is public;
         * code outside this stub has to start from existing options.
         */
        private Builder()
        {
        }

        public Builder(GoogleSignInOptions options)
        {
            scopes.addAll(options.scopes);
        }

        public Builder requestEmail()
        {
            scopes.add(new Scope("email"));
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more)
        {
            scopes.add(scope);
            scopes.addAll(Arrays.asList(more));
            return this;
        }

        public GoogleSignInOptions build()
        {
            return new GoogleSignInOptions(new LinkedHashSet<>(scopes));
        }
    }
}
