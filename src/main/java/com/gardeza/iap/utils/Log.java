/*
 * Wraps Android logging so that debug and warning output is emitted only while LOG is true.
 */
package com.gardeza.iap.utils;

public class Log {
	
	/**
	 * Starts false, so nothing logs until some caller sets it.
	 */
	static public boolean LOG = false;

	public static void w(String TAG,String string,Exception e) {
		if (LOG)
			android.util.Log.w(TAG, string, e);
	}

	public static void d(String TAG,String string) {
		if (LOG)
			android.util.Log.d(TAG, string);
	}
	public static void w(String TAG,String string) {
		if (LOG)
			android.util.Log.w(TAG, string);
	}

}
