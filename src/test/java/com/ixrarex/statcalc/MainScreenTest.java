/*
 * End-to-end tests of the main calculator screen: statistic buttons, the fractions toggle, the
 * percentile seek bar, the navigation drawer's extra statistics and list actions, the custom
 * keyboard, and state kept across recreate and restart. Each test types input through AppTestBase,
 * then asserts on the result text, the selected buttons and the input text after every step.
 * Several tests change prefs while a result is showing and check, after idling, that the shown
 * result is reformatted without another click.
 */
package com.ixrarex.statcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class MainScreenTest extends AppTestBase {

    /**
     * The order matches the expected results array in the first test, so a new button needs its
     * value added there too.
     */
    private static final int[] STAT_BUTTONS = {R.id.button_mean, R.id.button_median, R.id.button_sum,
            R.id.button_min, R.id.button_max, R.id.button_var, R.id.button_std, R.id.button_skewness,
            R.id.button_kurtosis};

    @Test
    public void statisticButtonsShowFormattedValueAndStaySelected() {
        startMain();
        type("1 2 3 4");
        // For 1 2 3 4: mean and median are 2.5, sum 10, sample variance 5/3 = 1.667 with root
        // 1.291, skewness 0 for symmetric data, and sample excess kurtosis -1.2.
        String[] expected = {"2.5", "2.5", "10", "1", "4", "1.667", "1.291", "0", "-1.2"};
        for (int i = 0; i < STAT_BUTTONS.length; i++) {
            click(STAT_BUTTONS[i]);
            assertEquals(expected[i], result());
            // Each button is selected after its click, and the check after the loop shows that
            // only the last one clicked stays selected.
            assertTrue(activity.findViewById(STAT_BUTTONS[i]).isSelected());
        }
        assertFalse(activity.findViewById(R.id.button_mean).isSelected());
        // 3 × 2.5 + 4 = 11.5, and 11.5 over 4 values gives 2.875.
        type("3x2.5 4");
        click(R.id.button_mean);
        assertEquals("2.875", result());

        // Switching to 1 decimal place while the mean is showing turns it into 2.9 on the next
        // idle.
        MainActivity.prefs.edit().putString("pref_key_rounding_decimal_places", "1").commit();
        idle();
        assertEquals("2.9", result());
        // -0.04 rounded to 1 place is -0.0, shown as 0. In notation 2 the same value shows as
        // -4E-02, and max stays selected.
        type("-0.04");
        click(R.id.button_max);
        assertEquals("0", result());
        MainActivity.prefs.edit().putString("pref_key_notation", "2").commit();
        idle();
        assertEquals("-4E-02", result());
        assertTrue(activity.findViewById(R.id.button_max).isSelected());
    }

    @Test
    public void fractionsToggleSwitchesResultAndIsSavedForNextStart() {
        startMain();
        type("1 2");
        click(R.id.button_mean);
        assertEquals("1.5", result());
        // The toggle switches the shown mean from 1.5 to the fraction 3 / 2, while max of 1 2 is
        // still shown as 2.
        click(R.id.toggleButtonFractions);
        assertEquals("3 / 2", result());
        click(R.id.button_max);
        assertEquals("2", result());
        // Three clicks in all leave fractions on. After a full destroy and a fresh start the
        // toggle and the fraction display come back, so the choice outlives the instance.
        click(R.id.toggleButtonFractions);
        click(R.id.toggleButtonFractions);

        controller.pause().stop().destroy();
        startMain();
        assertTrue(((ToggleButton) activity.findViewById(R.id.toggleButtonFractions)).isChecked());
        click(R.id.button_mean);
        assertEquals("3 / 2", result());
    }

    @Test
    public void badInputTurnsRedTooManyValuesToastsEmptyIsZero() {
        startMain();
        type("1 2");
        click(R.id.button_mean);
        type("1 abc");
        click(R.id.button_mean);
        // Invalid input colours the input text, puts back the default result text and clears the
        // selected button.
        assertEquals(Color.parseColor("#D50000"), input().getCurrentTextColor());
        assertEquals(activity.getString(R.string.text_view_result), result());
        assertFalse(activity.findViewById(R.id.button_mean).isSelected());

        // 10001 values give a toast naming the maximum of 10000 and leave the default result.
        type("5000x1 5001x2");
        click(R.id.button_sum);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Maximum is: 10000"));
        assertEquals(activity.getString(R.string.text_view_result), result());

        // Empty input counts as a single 0: max shows 0 and the input field is filled with 0.
        type("");
        click(R.id.button_max);
        assertEquals("0", result());
        assertEquals("0", input().getText().toString());
    }

    @Test
    public void percentileSeekBarButtonsAndDragChangePercentile() {
        startMain();
        type("1 2 3 4");
        // Percentiles shows the seek bar starting at 50, which gives 2.5 for 1 2 3 4.
        click(R.id.button_percentiles);
        assertTrue(shown(R.id.layoutSeekBar));
        assertEquals("50", label());
        assertEquals("2.5", result());
        // Plus and minus move one percentile at a time: 51 gives 2.55 and 49 gives 2.45.
        click(R.id.buttonSeekBarPlus);
        assertEquals("51", label());
        assertEquals("2.55", result());
        click(R.id.buttonSeekBarMin);
        click(R.id.buttonSeekBarMin);
        assertEquals("49", label());
        assertEquals("2.45", result());

        SeekBar seekBar = activity.findViewById(R.id.seekBarPercentile);
        // Touches land on the bar's vertical middle. Dragging from the centre to the right edge
        // sets 100, whose result is the maximum, 4.
        float y = seekBar.getHeight() / 2f;
        touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f, y);
        touch(seekBar, MotionEvent.ACTION_MOVE, seekBar.getWidth(), y);
        touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth(), y);
        assertEquals("100", label());
        assertEquals("4", result());

        // Another statistic hides the seek bar. The 100 set by dragging is still there after a
        // full restart.
        click(R.id.button_mean);
        assertFalse(shown(R.id.layoutSeekBar));
        controller.pause().stop().destroy();
        startMain();
        click(R.id.button_percentiles);
        assertEquals("100", label());
    }

    @Test
    public void resetClearsInputResultAndSelection() {
        startMain();
        type("1 2 3");
        click(R.id.button_percentiles);
        // Reset empties the input, puts back the default result, clears the selection and hides
        // the seek bar, and a later rounding change brings no result back.
        click(R.id.button_reset);
        assertEquals("", input().getText().toString());
        assertEquals(activity.getString(R.string.text_view_result), result());
        assertFalse(activity.findViewById(R.id.button_percentiles).isSelected());
        assertFalse(shown(R.id.layoutSeekBar));
        MainActivity.prefs.edit().putString("pref_key_rounding_decimal_places", "1").commit();
        idle();
        assertEquals(activity.getString(R.string.text_view_result), result());
    }

    @Test
    public void drawerShowsMoreStatisticsAndListsNormalizesAndSorts() {
        startMain();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        type("2 1 2 3");
        // Opening the drawer without animation fills its menu titles with statistics of the
        // current input. Items are read by position, so the menu order is part of the check.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        // For 2 1 2 3: geometric mean 12^(1/4) = 1.861, quadratic mean sqrt(18/4) = 2.121, sum of
        // squares 4+1+4+9 = 18, range 3-1 = 2, mode 2.
        String[] titles = {"Count: 4", "Geometric mean: 1.861", "Quadratic mean: 2.121", "Skewness: 0",
                "Kurtosis: 1.5", "Sum of squares: 18", "Range: 2", "Mode: 2"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], navigation.getMenu().getItem(i).getTitle().toString());
        }

        // Compact sort writes the values back into the input in ascending order, with repeats as
        // count×value.
        drawerAction(navigation, R.id.menu_sort_compact);
        assertEquals("1 2×2 3", input().getText().toString());
        type("3 2x1");
        // All values expands counts in input order, so '3 2x1' becomes '3 1 1'.
        drawerAction(navigation, R.id.menu_all_values);
        assertEquals("3 1 1", input().getText().toString());
        // 76 values is over the limit of 75 for writing every value out, so a toast appears and
        // the input stays as typed.
        type("76x1");
        drawerAction(navigation, R.id.menu_all_values);
        assertEquals("Exceeded max values allowed: 75", ShadowToast.getTextOfLatestToast());
        assertEquals("76x1", input().getText().toString());

        type("4 1 2");
        MainActivity.prefs.edit().putString("pref_key_notation", "2").commit();
        drawerAction(navigation, R.id.menu_normalize);
        // Normalize writes sample z-scores in ascending order. With mean 7/3 and standard
        // deviation 1.528, 1 becomes -0.873, 2 becomes -0.218 and 4 becomes 1.091, shown here in
        // notation 2.
        assertEquals("-8.73E-01 -2.18E-01 1.091E00", input().getText().toString());
        // One value, or values that are all equal, give a toast asking for more and leave the
        // input unchanged. The toast record is cleared first, so an earlier toast can't pass the
        // check.
        for (String tooFew : new String[]{"5", "2 2"}) {
            ShadowToast.reset();
            type(tooFew);
            drawerAction(navigation, R.id.menu_normalize);
            assertEquals("More values needed", ShadowToast.getTextOfLatestToast());
            assertEquals(tooFew, input().getText().toString());
        }
    }

    @Test
    public void customKeyboardEditsInputAndAddsAutoSpace() {
        startMain();
        long now = SystemClock.uptimeMillis();
        // A touch on the input shows the app's keyboard view and keeps the system soft keyboard
        // hidden.
        input().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        input().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shown(R.id.keyboardview));
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // Codes are entered as characters. The leading space is dropped, two spaces in a row
        // become one, and 215 enters the × sign.
        press(' ', '1', '.', '5', ' ', ' ', '-', '2', 215, '3', 'E', '4');
        assertEquals("1.5 -2×3E4", input().getText().toString());
        // -5 removes the character before the cursor.
        press(-5);
        assertEquals("1.5 -2×3E", input().getText().toString());
        // These codes only move the cursor, leaving it at index 1 and then at index 8.
        press(55001, 55003);
        assertEquals(1, input().getSelectionStart());
        press(55004, 55002);
        assertEquals(8, input().getSelectionStart());
        // With indexes 4 to 6 selected, 55002 leaves the text as it is, while -5 deletes the
        // selection, removing '-2'.
        input().setSelection(4, 6);
        press(55002);
        assertEquals("1.5 -2×3E", input().getText().toString());
        input().setSelection(4, 6);
        press(-5);
        assertEquals("1.5 ×3E", input().getText().toString());
        press(55009);
        // The keyboard is also a dialog click listener, and its positive answer after 55009
        // inserts a comma at the cursor.
        activity.keyboard.onClick(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals("1.5 ,×3E", input().getText().toString());
        // 55006 clears the whole input and -3 hides the keyboard. A click on the input shows it
        // again and Back hides it.
        press(55006);
        assertEquals("", input().getText().toString());
        press(-3);
        assertFalse(shown(R.id.keyboardview));
        input().performClick();
        idle();
        assertTrue(shown(R.id.keyboardview));
        activity.onBackPressed();
        assertFalse(shown(R.id.keyboardview));

        // With auto space on, a space follows a pause in typing: none yet at 900 ms, but one by
        // 1100 ms, matching the default 1000 ms delay.
        MainActivity.prefs.edit().putBoolean("pref_key_auto_setting", true).commit();
        input().performClick();
        idle();
        press('7');
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals("7", input().getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("7 ", input().getText().toString());
        Toolbar toolbar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        View autoSwitch = toolbar.getMenu().findItem(R.id.switchId).getActionView();
        ((Switch) autoSwitch.findViewById(R.id.switchForAuto)).performClick();
        press('8');
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("7 8", input().getText().toString());
    }

    @Test
    public void inputResultSelectionAndSeekBarComeBackAfterRecreate() {
        startMain();
        type("1 2 3 4");
        click(R.id.button_mean);
        // recreate saves and restores instance state and makes a new instance, so activity must be
        // fetched from the controller again.
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals("2.5", result());
        assertTrue(activity.findViewById(R.id.button_mean).isSelected());
        assertFalse(shown(R.id.layoutSeekBar));

        click(R.id.button_percentiles);
        click(R.id.buttonSeekBarPlus);
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals("1 2 3 4", input().getText().toString());
        assertEquals("2.55", result());
        assertTrue(activity.findViewById(R.id.button_percentiles).isSelected());
        assertTrue(shown(R.id.layoutSeekBar));
        assertEquals("51", label());

        // A stop and restart without destroy keeps the result. After a full destroy and a fresh
        // start the input text is still restored.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals("2.55", result());
        controller.pause().stop().destroy();
        startMain();
        assertEquals("1 2 3 4", input().getText().toString());
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.textViewSeekBar)).getText().toString();
    }

    /**
     * Down and up share one timestamp, and idling lets the seek bar's listeners update the label
     * and the result.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    private static void drawerAction(NavigationView navigation, int id) {
        navigation.getMenu().performIdentifierAction(id, 0);
        // Advances the looper by 300 ms rather than only idling, so tasks posted with a delay up
        // to that long have run before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Calls the keyboard view's listener through reflection, so each code goes through press, key
     * and release like a real tap without hitting the keyboard layout.
     */
    private void press(int... codes) {
        KeyboardView view = activity.findViewById(R.id.keyboardview);
        KeyboardView.OnKeyboardActionListener listener =
                ReflectionHelpers.callInstanceMethod(view, "getOnKeyboardActionListener");
        for (int code : codes) {
            listener.onPress(code);
            listener.onKey(code, null);
            listener.onRelease(code);
            idle();
        }
    }
}
