/*
 * Activity on MMFRuntime: initializes two helpers before the runtime's startup, requests automatic
 * sign-in, and returns the matching activity result to the sign-in client.
 */
package com.talletor.creativerunner;

import Runtime.MMFRuntime;

import android.content.Intent;
import android.os.Bundle;

import com.evnedor.special.CTSignInClient;
import com.file.SFclass;
import com.zenbevio.fc.FcAgent;

public class Main extends MMFRuntime
{
    /**
     * Ties signInAuto to onActivityResult; only results with this code reach processResult.
     */
    private static final int RC_SIGN_IN = 9001;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	SFclass.init(this, "data.zip", 0);
    	FcAgent.init(this);
        super.onCreate(savedInstanceState);
        new CTSignInClient(this, false).signInAuto(RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == RC_SIGN_IN)
            CTSignInClient.processResult(data);
        super.onActivityResult(requestCode, resultCode, data);
    }

}
