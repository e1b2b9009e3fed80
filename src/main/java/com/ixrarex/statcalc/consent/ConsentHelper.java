/*
 * Connects the ad SDK's privacy manager with the settings screen. Static getters read the consent
 * status and the policy link for display. refreshSummary passes changes to SettingsFragment only
 * while the settings lifecycle hooks report the screen as showing. onSdkInitialized, reached from
 * AdManager, subscribes one shared listener so that later consent changes refresh the summary too.
 */
package com.ixrarex.statcalc.consent;

import com.ixrarex.statcalc.DebugLog;
import com.ixrarex.statcalc.SettingsFragment;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.ConsentStatusChangeListener;
import com.mopub.common.privacy.PersonalInfoManager;

/**
 * The ad SDK's consent state as the settings screen shows it, and keeping that screen's consent
 * summary current.
 */
public final class ConsentHelper {
    private static final String TAG = "ConsentHelper";
    /**
     * Set and cleared by onSettingsCreated and onSettingsDestroyed. While it is false, every
     * refresh is skipped.
     */
    private static boolean settingsShowing;

    /**
     * One static instance, so every subscription hands the SDK the same listener object.
     */
    private static final ConsentStatusChangeListener STATUS_LISTENER =
            (oldStatus, newStatus, canCollectPersonalInformation) -> {
                DebugLog.log(TAG, "consent status " + oldStatus + " -> " + newStatus);
                refreshSummary();
            };

    private ConsentHelper() {
    }

    /** The SDK's consent status name, e.g. "EXPLICIT_NO"; "UNKNOWN" before the SDK is set up. */
    public static String getConsentStatus() {
        PersonalInfoManager manager = MoPub.getPersonalInformationManager();
        // The status is read only once the SDK reports itself initialised and the manager exists.
        // Otherwise the name of UNKNOWN is returned.
        if (!MoPub.isSdkInitialized() || manager == null) {
            return ConsentStatus.UNKNOWN.name();
        }
        return manager.getPersonalInfoConsentStatus().name();
    }

    /** The SDK's privacy policy link; null before the SDK is set up. */
    public static String getPolicyUrl() {
        PersonalInfoManager manager = MoPub.getPersonalInformationManager();
        return manager == null ? null : manager.getConsentData().getCurrentPrivacyPolicyLink();
    }

    public static void onSettingsCreated() {
        settingsShowing = true;
    }

    public static void onSettingsDestroyed() {
        settingsShowing = false;
    }

    public static void onConsentPreferenceClicked() {
        refreshSummary();
    }

    /** Once the ad SDK is ready: the summary follows later consent changes and is refreshed now. */
    public static void onSdkInitialized() {
        PersonalInfoManager manager = MoPub.getPersonalInformationManager();
        if (manager != null) {
            // With no manager there is no subscription, but the summary is still refreshed once.
            manager.subscribeConsentStatusChangeListener(STATUS_LISTENER);
        }
        refreshSummary();
    }

    private static void refreshSummary() {
        if (settingsShowing) {
            SettingsFragment.updateConsentSummary();
        }
    }
}
