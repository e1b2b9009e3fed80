// Stand-in for the MoPub ads SDK's MoPub class: initialising completes at once (there is no ad
// server to sync with) and reports back on the main looper; it then offers the consent manager.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.logging.MoPubLog;
import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    private static boolean sdkInitialized;
    private static PersonalInfoManager personalInfoManager;

    public static boolean isSdkInitialized() {
        return sdkInitialized;
    }

    public static void initializeSdk(Context context, SdkConfiguration configuration,
            final SdkInitializationListener listener) {
        MoPubLog.i("Initializing SDK for ad unit " + configuration.getAdUnitId());
        if (personalInfoManager == null) {
            personalInfoManager = new PersonalInfoManager(context);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            sdkInitialized = true;
            MoPubLog.i("SDK initialized");
            if (listener != null) {
                listener.onInitializationFinished();
            }
        });
    }

    /** Null until initializeSdk has been called. */
    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }
}
