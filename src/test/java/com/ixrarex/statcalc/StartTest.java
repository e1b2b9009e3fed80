/*
 * Robolectric check that the main screen, right after startMain(), shows the input, the result and
 * every key. The check also covers the drawer's geometric-mean item and the toolbar menu's
 * settings and About items.
 */
package com.ixrarex.statcalc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void mainScreenStartsWithInputKeyboardsDrawerAndMenu() {
        startMain();

        assertTrue(shown(R.id.editTextInput));
        assertTrue(shown(R.id.textViewResult));
        // Twelve controls: ten statistic keys, the fractions toggle and reset; shown() must hold
        // for each.
        for (int id : new int[]{R.id.button_mean, R.id.button_median, R.id.button_sum, R.id.button_min,
                R.id.button_max, R.id.button_var, R.id.button_std, R.id.button_skewness,
                R.id.button_kurtosis, R.id.button_percentiles, R.id.toggleButtonFractions, R.id.button_reset}) {
            assertTrue(shown(id));
        }
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        assertNotNull(drawer.getMenu().findItem(R.id.menu_geo_mean));
        // The toolbar is looked up by AppCompat's own action_bar id, not by an id from the app's
        // layouts.
        Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertNotNull(menu.findItem(R.id.action_settings));
        assertNotNull(menu.findItem(R.id.about));
    }
}
