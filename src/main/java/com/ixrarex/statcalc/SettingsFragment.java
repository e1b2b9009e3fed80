/*
 * Builds the settings screen from the preferences XML and keeps the summary of each non-checkbox
 * preference showing its current value, both at creation and on every shared-preference change
 * while registered. It also drives the consent section. The static fields let updateConsentSummary
 * and hideConsentCategory run without an instance, against whichever screen was created most
 * recently. A click on the consent entry loads and shows the MoPub consent dialog, and clicks on
 * either consent entry are passed to ConsentHelper. The consent category is removed when ads are
 * removed or GDPR does not apply.
 */
package com.ixrarex.statcalc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.ixrarex.statcalc.consent.ConsentHelper;
import com.mopub.common.MoPub;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener
{
    private static String TAG = "SettingsFragment";
    /**
     * Static, so it can be reached without an instance. It is set in onCreatePreferences and is
     * null before the first screen is created.
     */
    static Preference consentStatusPreference;
    static PreferenceCategory consentCategory;
    static PreferenceScreen screen;
    static String explicitYesSummary;
    static String explicitNoSummary;
    Preference consentPreference;
    Preference policyLinkPreference;
    PersonalInfoManager personalInfoManager;

    /**
     * Any exception, including the one from screen or consentCategory being null before creation,
     * is swallowed and the screen stays as it is.
     */
    public static void hideConsentCategory()
    {
        try
        {
            screen.removePreference(consentCategory);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Only the status EXPLICIT_NO shows the "no" text; every other status string gets the "yes"
     * text. status must be non-null because equals is called on it, while a null preference is
     * simply skipped.
     */
    public static void updateConsentSummary()
    {
        String status = ConsentHelper.getConsentStatus();
        String summary = explicitYesSummary;
        DebugLog.log(TAG, "setSummaryConsentStatus: " + consentStatusPreference);
        DebugLog.log(TAG, "setSummaryConsentStatus status: " + status);
        if (status.equals("EXPLICIT_NO")) summary = explicitNoSummary;
        if (consentStatusPreference != null) consentStatusPreference.setSummary(summary);
    }

    @Override
    public void onDestroy()
    {
        DebugLog.log(TAG, "onDestroy");
        // Unregister the preference change listener
        super.onDestroy();
        // Undoes the registration made in onResume, so changes are not delivered to a destroyed fragment.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // Notifies ConsentHelper after the listener has been removed. The static preference fields
        // still refer to this screen.
        ConsentHelper.onSettingsDestroyed();
    }


    /**
     * The listener is registered on each resume, and the consent summary is refreshed every time
     * the screen comes back to the front.
     */
    @Override
    public void onResume()
    {
        DebugLog.log(TAG, "onResume");
        // Set up a listener whenever a key changes
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        DebugLog.log(TAG, "setSummaryConsentStatus onCreatePreferences: " + consentStatusPreference);
        updateConsentSummary();
    }


    /**
     * The static fields are filled before ConsentHelper.onSettingsCreated runs, so anything it
     * triggers can already reach them. The policy link gets a browser intent only when the SDK is
     * initialised; the rule for hiding the category is the same in both branches.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        getPreferenceManager();
        addPreferencesFromResource(R.xml.preferences);

        consentPreference = findPreference("pref_key_consent");
        consentStatusPreference = findPreference("pref_key_consent_status");
        policyLinkPreference = findPreference("pref_key_policy_link");
        consentCategory = findPreference("pref_key_consent_category");

        explicitNoSummary = getString(R.string.string_explicit_no);
        explicitYesSummary = getString(R.string.string_explicit_yes);
        screen = getPreferenceScreen();

        ConsentHelper.onSettingsCreated();

        if (!MoPub.isSdkInitialized())
        {
            if (MainActivity.adsRemoved || !MainActivity.gdprApplies) hideConsentCategory();
        }
        else
        {
            // Initialize link
            String url = ConsentHelper.getPolicyUrl();
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            policyLinkPreference.setIntent(browserIntent);

            if (MainActivity.adsRemoved || !MainActivity.gdprApplies) hideConsentCategory();
        }

        // Add click listeners
        consentPreference.setOnPreferenceClickListener(this);
        consentStatusPreference.setOnPreferenceClickListener(this);

        // Only the direct children of the screen are visited. Preferences nested inside categories
        // are not reached by this loop.
        SharedPreferences sharedPrefs = getPreferenceScreen().getSharedPreferences();
        PreferenceGroup preferenceGroup = getPreferenceScreen();
        int preferenceCount = preferenceGroup.getPreferenceCount();
        for (int i = 0; i < preferenceCount; ++i)
        {
            Preference p = preferenceGroup.getPreference(i);
            // Boolean values should not use setPreferenceSummary()
            if (!(p instanceof CheckBoxPreference))
            {
                // A missing value reads as an empty string. That gives an empty summary, or for a
                // list leaves the summary unchanged because no entry matches.
                String value = sharedPrefs.getString(p.getKey(), "");
                setPreferenceSummary(p, value);
            }
        }
    }

    /**
     * Keys with no preference on this screen are ignored. Checkboxes are skipped because getString
     * on a stored boolean throws ClassCastException.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Preference pref = findPreference(key);
        DebugLog.log(TAG + " onSharedPreferenceChanged pref changed: ", key);
        if (pref != null)
        {
            // Boolean values should not use setPreferenceSummary()
            if (!(pref instanceof CheckBoxPreference))
            {
                String value = sharedPreferences.getString(pref.getKey(), "");
                setPreferenceSummary(pref, value);
            }
        }
    }

    /**
     * The dialog is shown from the load callback, so it appears asynchronously. A failed load only
     * writes a log line.
     */
    public void loadConsentDialog()
    {
        // Load the MoPub consent dialog and show it once loaded
        personalInfoManager = MoPub.getPersonalInformationManager();

        personalInfoManager.loadConsentDialog(new ConsentDialogListener()
        {
            @Override
            public void onConsentDialogLoaded()
            {
                // Reads the field at callback time, so a later call to loadConsentDialog may have
                // replaced the manager by then.
                if (personalInfoManager != null) personalInfoManager.showConsentDialog();
            }

            @Override
            public void onConsentDialogLoadFailed(MoPubErrorCode moPubErrorCode)
            {
                MoPubLog.i("Consent dialog failed to load.");
            }
        });
    }

    /**
     * For a ListPreference the summary is the display entry whose stored value matches: if the
     * value is at index 2 of the entry values, entries[2] is shown. An unmatched value leaves the
     * old summary. Other preferences show the raw string.
     */
    private void setPreferenceSummary(Preference preference, Object value)
    {
        String stringValue = value.toString();
        DebugLog.log(TAG + " setPreferenceSummery stringValue: ", stringValue);

        if (preference instanceof ListPreference)
        {
            ListPreference listPreference = (ListPreference) preference;
            int prefIndex = listPreference.findIndexOfValue(stringValue);
            if (prefIndex >= 0)
            {
                listPreference.setSummary(listPreference.getEntries()[prefIndex]);
            }
        }
        else
        {
            preference.setSummary(stringValue);
        }

    }


    /**
     * Only the two consent keys are handled, and a switch on a String needs a non-null key.
     * Returning false leaves default click handling, such as an attached intent, free to run.
     */
    @Override
    public boolean onPreferenceClick(final Preference preference)
    {
        DebugLog.log(TAG, "onPreferenceClick clicked:" + preference.getKey());
        String key = preference.getKey();
        switch (key)
        {
            case "pref_key_consent":
                DebugLog.log(TAG, "onPreferenceClick consent clicked:" + key);
                // Loading starts before ConsentHelper is told about the click; the dialog itself
                // appears later, from the load callback.
                loadConsentDialog();
                ConsentHelper.onConsentPreferenceClicked();
                break;
            case "pref_key_consent_status":
                DebugLog.log(TAG, "onPreferenceClick consent clicked:" + key);
                ConsentHelper.onConsentPreferenceClicked();
                break;
        }
        return false;
    }
}
