/*
 * Robolectric tests of the settings screen and the screens around it. Each test starts the main
 * screen with AppTestBase's startMain(), and most get the SettingsFragment through openSettings().
 * They then change preferences and check the main screen, the keyboard's timing, the consent items
 * or the About screen. Robolectric records the activities the app starts instead of launching
 * them, so the tests read the recorded Intent and build the next activity from it. The consent
 * test calls gdprApplies() ahead of startMain(); the test without that call expects no start
 * dialog and no consent category.
 */
package com.ixrarex.statcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.mopub.common.MoPub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class SettingsTest extends AppTestBase {

    @Test
    public void settingsOpenFromTheMainAndTheMemoryScreen() {
        startMain();
        // A non-null notation item shows that the fragment opened from the main screen has loaded
        // its preferences.
        assertNotNull(openSettings().findPreference("pref_key_notation"));

        viewWithText(activity, R.string.memory).performClick();
        // The Memory screen is built by hand from the recorded Intent; setup() takes it through
        // create, start and resume so its toolbar menu exists.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        MemoryActivity memory = Robolectric.buildActivity(MemoryActivity.class, intent).setup().get();
        ((Toolbar) memory.findViewById(R.id.toolbar_memory_activity)).getMenu()
                .performIdentifierAction(R.id.action_settings, 0);
        // Only the class name of the recorded component is compared.
        assertEquals(SettingsActivityNew.class.getName(),
                shadowOf(memory).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everySettingAppliesOnTheMainScreenAtOnce() {
        startMain();
        // Worked example: the mean of 1, 2 and 2 is 5/3 = 1.6666…, so the checks expect 1.667E00
        // with three decimals in scientific notation, then 1.66667E00 once the decimal places are
        // set to 5.
        type("1 2 2");
        click(R.id.button_mean);
        SettingsFragment settings = openSettings();

        ListPreference notation = settings.findPreference("pref_key_notation");
        // List values are strings; the test expects the entry stored as "2" to read Scientific in
        // the summary.
        notation.setValue("2");
        idle();
        assertEquals("Scientific", notation.getSummary());
        assertEquals("1.667E00", result());
        ListPreference rounding = settings.findPreference("pref_key_rounding_decimal_places");
        rounding.setValue("5");
        idle();
        assertEquals("5", rounding.getSummary());
        assertEquals("1.66667E00", result());

        click(R.id.editTextInput);
        settings.findPreference("pref_key_auto_setting").performClick();
        idle();
        assertTrue(menu().findItem(R.id.switchId).isVisible());
        // This click sets the keyboard place that the check further down calls compact.
        settings.findPreference("pref_key_keyboard_place").performClick();
        EditTextPreference delay = settings.findPreference("pref_key_auto_millisecond");
        // 700 lies inside the 400–1500 ms range that getAutoDelay keeps (see the last test), so
        // the timing checks below use it unchanged.
        delay.setText("700");
        assertEquals("700", delay.getSummary());

        // The input is emptied first so the text checks below see only the typed 5.
        type("");
        click(R.id.editTextInput);
        // Compact: the statistic keys stay beside the keyboard.
        assertTrue(shown(R.id.button_mean));
        // getOnKeyboardActionListener is protected in KeyboardView, so it is reached by
        // reflection; calling onKey and then onRelease imitates one tap of the 5 key.
        KeyboardView.OnKeyboardActionListener keys = ReflectionHelpers.callInstanceMethod(
                activity.findViewById(R.id.keyboardview), "getOnKeyboardActionListener");
        keys.onKey('5', new int[]{'5'});
        keys.onRelease('5');
        // idleFor moves the main looper's clock and runs what is due. At 699 ms the 700 ms delay
        // has not run out and the input holds only "5"; one more millisecond reaches 700 and a
        // space is appended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(699));
        assertEquals("5", input().getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("5 ", input().getText().toString());
    }

    @Test
    public void consentItemsShowWhereGdprAppliesAndFollowTheSdk() {
        gdprApplies();
        startMain();
        // The dialog shown during start, if any, is kept so the check below can tell the dialog
        // opened from settings apart from it.
        AlertDialog askedAtStart = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        SettingsFragment settings = openSettings();
        Preference status = settings.findPreference("pref_key_consent_status");
        // Before any choice is made in settings, the status summary must already read the
        // explicit-yes string.
        assertEquals(activity.getString(R.string.string_explicit_yes), status.getSummary());

        settings.findPreference("pref_key_consent").performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(askedAtStart, dialog);
        assertTrue(dialog.isShowing());
        // Pressing the negative button must, once the looper has idled, turn the status summary to
        // explicit no, so the item follows the consent change.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.string_explicit_no), status.getSummary());

        settings.findPreference("pref_key_policy_link").performClick();
        // The policy item's Intent is read from settingsScreen, not from the main activity, and
        // its data must equal the link the SDK's ConsentData gives.
        Intent browse = shadowOf(settingsScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(MoPub.getPersonalInformationManager().getConsentData().getCurrentPrivacyPolicyLink(),
                browse.getDataString());
    }

    @Test
    public void aboutShowsTheAppNameAndText() {
        startMain();
        menu().performIdentifierAction(R.id.about, 0);
        // About is opened from the main menu. The recorded Intent must name AboutActivity, and it
        // is then used to build that screen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertNotNull(viewWithText(about, R.string.app_name));
        assertNotNull(viewWithText(about, R.string.about_text));
    }

    @Test
    public void consentItemsAndDialogStayAwayWhereGdprDoesNotApply() {
        startMain();
        // Without gdprApplies(), no dialog may have been shown at start, and the whole consent
        // category must be missing; findPreference gives null for a key that is not on the screen.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(openSettings().findPreference("pref_key_consent_category"));
    }

    @Test
    public void autoDelayIsKeptWithin400To1500Ms() {
        startMain();
        // Each text is paired with the delay it must yield: 399 rises to the 400 ms floor, 1501
        // drops to the 1500 ms ceiling, and text that is not a number gives 1000 ms.
        String[] texts = {"399", "1501", "abc"};
        int[] delays = {400, 1500, 1000};
        for (int i = 0; i < texts.length; i++) {
            // commit() writes to the shared MainActivity.prefs before getAutoDelay reads the
            // value.
            MainActivity.prefs.edit().putString("pref_key_auto_millisecond", texts[i]).commit();
            assertEquals(delays[i], MainActivity.getAutoDelay());
        }
    }
}
