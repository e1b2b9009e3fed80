/*
 * A single pass-through to Log.d, so every app message goes out at debug priority under the
 * caller's tag.
 */
package com.ixrarex.statcalc;

import android.util.Log;

/**
 * Debug output of the app, written to the Android log.
 */
public class DebugLog {

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}
}
