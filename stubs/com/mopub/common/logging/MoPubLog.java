// Stand-in for the MoPub ads SDK's MoPubLog: writes to the Android log under the tag "MoPub".
package com.mopub.common.logging;

import android.util.Log;

public class MoPubLog {
    private static final String TAG = "MoPub";

    public static void i(String message) {
        Log.i(TAG, message);
    }
}
