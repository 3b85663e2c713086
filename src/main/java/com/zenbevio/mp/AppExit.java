/*
 * Static close hook taking a Context; a call currently does nothing.
 */
package com.zenbevio.mp;

import android.content.Context;

public class AppExit {
	public static void close(Context context){
	}
}
