// Stand-in for the MoPub ads SDK's PersonalInfoManager: keeps the consent status in memory and
// asks for it in a plain dialog on the activity in front. No ad server says whether GDPR applies,
// so it does not unless forceGdprApplies() is called.
package com.mopub.common.privacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PersonalInfoManager {
    private final ConsentData consentData = new ConsentData();
    private final List<ConsentStatusChangeListener> listeners = new ArrayList<>();
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    /**
     * Starts false here; the SDK's gdprApplies() gives null until its server has answered.
     */
    private Boolean gdprApplies = false;
    private WeakReference<Activity> foregroundActivity = new WeakReference<>(null);

    public PersonalInfoManager(Context context) {
        if (context instanceof Activity) {
            foregroundActivity = new WeakReference<>((Activity) context);
        }
        Context appContext = context.getApplicationContext();
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(new ActivityTracker());
        }
    }

    public ConsentStatus getPersonalInfoConsentStatus() {
        return consentStatus;
    }

    public ConsentData getConsentData() {
        return consentData;
    }

    public Boolean gdprApplies() {
        return gdprApplies;
    }

    public void forceGdprApplies() {
        gdprApplies = true;
    }

    public boolean shouldShowConsentDialog() {
        return Boolean.TRUE.equals(gdprApplies) && consentStatus == ConsentStatus.UNKNOWN;
    }

    public void loadConsentDialog(final ConsentDialogListener listener) {
        // The dialog is built in showConsentDialog, so there is nothing to fetch.
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onConsentDialogLoaded);
        }
    }

    /** Shows the dialog on the activity in front; false when there is none. */
    public boolean showConsentDialog() {
        // No earlier loadConsentDialog call is needed here; the SDK's showConsentDialog returns
        // false until its dialog has loaded.
        Activity activity = foregroundActivity.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Personalised ads")
                .setMessage("May our ad partners use data about this device to show you ads that "
                        + "suit you better? Privacy policy: " + consentData.getCurrentPrivacyPolicyLink())
                .setPositiveButton("Yes", (dialog, which) -> grantConsent())
                .setNegativeButton("No", (dialog, which) -> revokeConsent())
                .show();
        return true;
    }

    public void grantConsent() {
        setConsentStatus(ConsentStatus.EXPLICIT_YES);
    }

    public void revokeConsent() {
        setConsentStatus(ConsentStatus.EXPLICIT_NO);
    }

    public void subscribeConsentStatusChangeListener(ConsentStatusChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private void setConsentStatus(ConsentStatus newStatus) {
        ConsentStatus oldStatus = consentStatus;
        consentStatus = newStatus;
        if (oldStatus == newStatus) {
            return;
        }
        boolean canCollect = newStatus == ConsentStatus.EXPLICIT_YES || !Boolean.TRUE.equals(gdprApplies);
        for (ConsentStatusChangeListener listener : new ArrayList<>(listeners)) {
            listener.onConsentStateChange(oldStatus, newStatus, canCollect);
        }
    }

    /** Follows which activity is in front, so the dialog has a window to show on. */
    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            foregroundActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (foregroundActivity.get() == activity) {
                foregroundActivity = new WeakReference<>(null);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

        @Override
        public void onActivityStarted(Activity activity) { }

        @Override
        public void onActivityPaused(Activity activity) { }

        @Override
        public void onActivityStopped(Activity activity) { }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    }
}
