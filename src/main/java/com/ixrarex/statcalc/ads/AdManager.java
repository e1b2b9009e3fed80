/*
 * Passes on the ad SDK's ready event: it logs the event, then lets ConsentHelper subscribe to
 * consent changes and refresh the settings summary.
 */
package com.ixrarex.statcalc.ads;

import com.ixrarex.statcalc.DebugLog;
import com.ixrarex.statcalc.consent.ConsentHelper;

/** What follows from the ad SDK being ready. */
public final class AdManager {
    private static final String TAG = "AdManager";

    private AdManager() {
    }

    public static void onSdkInitialized() {
        DebugLog.log(TAG, "ad SDK initialized");
        ConsentHelper.onSdkInitialized();
    }
}
