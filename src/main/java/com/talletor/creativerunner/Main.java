package com.talletor.creativerunner;

import Runtime.MMFRuntime;

import android.os.Bundle;

import com.file.SFclass;
import com.zenbevio.fc.FcAgent;

public class Main extends MMFRuntime
{
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	// Both init calls run before super.onCreate, so they finish before the runtime's own
    	// startup.
    	SFclass.init(this, "data.zip", 0);
    	FcAgent.init(this);
        super.onCreate(savedInstanceState);
    }

}
