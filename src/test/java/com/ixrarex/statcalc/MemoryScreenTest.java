/*
 * Tests of the memory screen, which lists inputs kept when the main screen calculates. Inputs are
 * kept by typing and pressing mean; the memory screen is then built from the intent the main
 * screen records, and its RecyclerView rows are checked by position, newest first. Selection,
 * lock, delete, comment, use, clear and display options go through its two toolbars, and a
 * separate StatsStore reads the database to confirm what was written. Each test that opens a store
 * closes it again.
 */
package com.ixrarex.statcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.ListPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrarex.statcalc.storage.StatsStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

public class MemoryScreenTest extends AppTestBase {

    /**
     * Kept so the memory screen's result can be handed back to the main screen under the same
     * request.
     */
    private Intent memoryIntent;
    private ActivityController<MemoryActivity> memoryController;
    private MemoryActivity memory;

    @Before
    public void resetMemoryFlags() {
        // Cleared so a value left by another test can't change what the memory screen does on
        // start.
        MemoryActivity.showForFirstTime = false;
    }

    /**
     * Each mean calculation makes the main screen keep the typed input.
     */
    private void store(String... inputs) {
        for (String text : inputs) {
            type(text);
            click(R.id.button_mean);
        }
    }

    private void openMemory() {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.memory),
                View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // The main screen starts memory for a result, so the intent comes from the for-result
        // record.
        memoryIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        startMemory(memoryIntent);
    }

    private void startMemory(Intent intent) {
        memoryController = Robolectric.buildActivity(MemoryActivity.class, intent).setup();
        memory = memoryController.get();
        idle();
    }

    private View row(int position) {
        // getChildAt indexes laid-out rows, which match adapter positions here because these tests
        // keep at most four rows.
        return ((RecyclerView) memory.findViewById(R.id.recycler_view)).getChildAt(position);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private boolean rowShows(int position, int id) {
        return row(position).findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int rowColor(int position) {
        // The background colour shows both the row stripes and selection.
        return ((ColorDrawable) row(position).findViewById(R.id.textFragmentMemoryValues).getBackground()).getColor();
    }

    private void tap(int... positions) {
        for (int position : positions) {
            row(position).performClick();
            idle();
        }
    }

    private Toolbar toolbar(int id) {
        return memory.findViewById(id);
    }

    private void action(int id) {
        // my_action_toolbar holds the actions for selected rows, and toolbar_memory_activity holds
        // the screen's normal menu.
        toolbar(R.id.my_action_toolbar).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private void menu(int id) {
        toolbar(R.id.toolbar_memory_activity).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private StatsStore openStore() {
        // A second store on the same database reads what the screens wrote, and each caller closes
        // it.
        StatsStore store = new StatsStore(activity);
        store.open();
        return store;
    }

    @Test
    public void calculationsAndDrawerKeepEachInputOnceAcrossRestarts() {
        startMain();
        // '2 1 3' has the same values as '3 1 2' and is kept once, the single value '7' is not
        // listed, and '5 4', only typed, is kept when the drawer opens. Inputs are listed in
        // ascending order.
        store("3 1 2", "7", "2 1 3");
        type("5 4");
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
        // Stored rows outlive the activity, so after a destroy and a fresh start both distinct
        // inputs are listed, newest first.
        controller.pause().stop().destroy();

        startMain();
        openMemory();
        assertEquals(2, ((RecyclerView) memory.findViewById(R.id.recycler_view)).getChildCount());
        assertEquals("4 5", text(0, R.id.textFragmentMemoryValues));
        assertEquals("1 2 3", text(1, R.id.textFragmentMemoryValues));
    }

    @Test
    public void memoryButtonListsNewestFirstStripedWithLockIconsOrEmptyView() {
        startMain();
        openMemory();
        // With nothing stored, the empty view shows instead of the list.
        assertTrue(memory.findViewById(R.id.emptyRecyclerView).isShown());
        memory.finish();

        store("1 2", "3 4", "5 6");
        StatsStore store = openStore();
        // Store position 1 is the middle input '3 4', so the store is ordered newest first like
        // the list, and locking through the store puts the icon on that row only.
        StatObject middle = store.get(1);
        middle.setLocked(true);
        store.save(middle);
        store.close();
        openMemory();
        assertFalse(memory.findViewById(R.id.emptyRecyclerView).isShown());
        assertEquals("5 6", text(0, R.id.textFragmentMemoryValues));
        assertEquals("3 4", text(1, R.id.textFragmentMemoryValues));
        assertEquals("1 2", text(2, R.id.textFragmentMemoryValues));
        // Rows alternate between the even and uneven colours, starting from position 0.
        assertEquals(MainActivity.evenRowColor, rowColor(0));
        assertEquals(MainActivity.unevenRowColor, rowColor(1));
        assertEquals(MainActivity.evenRowColor, rowColor(2));
        assertFalse(rowShows(0, R.id.memory_fragment_lock_icon));
        assertTrue(rowShows(1, R.id.memory_fragment_lock_icon));

        MemoryFragment fragment = (MemoryFragment) memory.getFragmentManager().findFragmentByTag(MemoryActivity.FRAGMENT_TAG);
        // The fragment's and adapter's stores are kept so that, after recreate, the test can check
        // both database handles were closed.
        StatsStore[] before = {fragment.store, fragment.adapter.store};
        memoryController.recreate();
        memory = memoryController.get();
        idle();
        assertEquals("3 4", text(1, R.id.textFragmentMemoryValues));
        for (StatsStore closed : before) {
            assertFalse(((SQLiteDatabase) ReflectionHelpers.getField(closed, "db")).isOpen());
        }
    }

    @Test
    public void tappingRowsSelectsThemAndBackArrowClearsSelection() {
        startMain();
        store("1 2", "3 4");
        openMemory();
        // A tap selects a row, paints it pressed and swaps the normal toolbar for the action
        // toolbar. Use and comment show for one selected row and hide for two, while lock stays.
        tap(0);
        assertEquals(MainActivity.memoryListPressedColor, rowColor(0));
        assertTrue(toolbar(R.id.my_action_toolbar).isShown());
        assertFalse(toolbar(R.id.toolbar_memory_activity).isShown());
        assertTrue(toolbar(R.id.my_action_toolbar).getMenu().findItem(R.id.item_use).isVisible());
        tap(1);
        assertFalse(toolbar(R.id.my_action_toolbar).getMenu().findItem(R.id.item_use).isVisible());
        assertFalse(toolbar(R.id.my_action_toolbar).getMenu().findItem(R.id.item_comment).isVisible());
        assertTrue(toolbar(R.id.my_action_toolbar).getMenu().findItem(R.id.item_lock).isVisible());

        Toolbar actions = toolbar(R.id.my_action_toolbar);
        // Clicking the action toolbar's ImageButton children, the back arrow among them, ends
        // selection and puts back the stripe colours.
        for (int i = 0; i < actions.getChildCount(); i++) {
            if (actions.getChildAt(i) instanceof ImageButton) {
                actions.getChildAt(i).performClick();
            }
        }
        idle();
        assertFalse(actions.isShown());
        assertTrue(toolbar(R.id.toolbar_memory_activity).isShown());
        assertEquals(MainActivity.evenRowColor, rowColor(0));
        assertEquals(MainActivity.unevenRowColor, rowColor(1));
    }

    @Test
    public void lockTogglesEachSelectedRowAndKeepsIt() {
        startMain();
        store("1 2", "3 4");
        openMemory();
        // Lock toggles each selected row. Both rows are locked, then row 0 alone is unlocked, and
        // the lock action also ends selection.
        tap(0, 1);
        action(R.id.item_lock);
        tap(0);
        action(R.id.item_lock);
        assertFalse(rowShows(0, R.id.memory_fragment_lock_icon));
        assertTrue(rowShows(1, R.id.memory_fragment_lock_icon));
        assertFalse(toolbar(R.id.my_action_toolbar).isShown());
        StatsStore store = openStore();
        assertFalse(store.get(0).isLocked());
        assertTrue(store.get(1).isLocked());
        store.close();
    }

    @Test
    public void deleteRemovesSelectedUnlockedRowsAndKeepsLockedOnes() {
        startMain();
        store("1 2", "3 4", "5 6", "7 8");
        openMemory();
        // Row 1, '5 6', is locked. Deleting rows 0, 1 and 3 removes '7 8' and '1 2', while the
        // locked '5 6' and the unselected '3 4' stay in both list and store.
        tap(1);
        action(R.id.item_lock);
        tap(0, 1, 3);
        action(R.id.item_delete);
        assertEquals(2, ((RecyclerView) memory.findViewById(R.id.recycler_view)).getChildCount());
        assertEquals("5 6", text(0, R.id.textFragmentMemoryValues));
        assertEquals("3 4", text(1, R.id.textFragmentMemoryValues));
        StatsStore store = openStore();
        assertEquals(2, store.size());
        assertEquals("5 6", store.get(0).getInputString());
        assertEquals("3 4", store.get(1).getInputString());
        store.close();
    }

    @Test
    public void commentDialogSavesCommentUnderRowAndCancelKeepsIt() {
        startMain();
        store("1 2", "3 4");
        openMemory();
        tap(1);
        action(R.id.item_comment);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(" first ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        tap(1);
        action(R.id.item_comment);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("second");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // Only the commented row, '1 2', shows the comment line.
        assertFalse(rowShows(0, R.id.textMemoryLayoutSpacious_Comment));
        assertTrue(rowShows(1, R.id.textMemoryLayoutSpacious_Comment));
        assertEquals("first", text(1, R.id.textMemoryLayoutSpacious_Comment));
        StatsStore store = openStore();
        assertEquals("first", store.get(1).getComment());
        store.close();
    }

    @Test
    public void useReturnsSelectedInputToMainScreen() {
        startMain();
        store("3 1 2");
        type("4 5");
        // Percentiles also keeps '4 5', so '1 2 3' is row 1 when memory opens.
        click(R.id.button_percentiles);
        assertTrue(shown(R.id.layoutSeekBar));
        openMemory();
        tap(1);
        action(R.id.item_use);
        assertTrue(memory.isFinishing());
        // Use finishes the memory screen, and the test hands its result to the main screen by hand
        // because Robolectric doesn't route results between activities.
        shadowOf(activity).receiveResult(memoryIntent, shadowOf(memory).getResultCode(), shadowOf(memory).getResultIntent());
        idle();

        // The main screen takes the returned values as input, puts back the default result, clears
        // the selection and hides the seek bar.
        assertEquals("1 2 3", input().getText().toString());
        assertEquals(3, activity.statObject.getSize());
        assertEquals(activity.getString(R.string.text_view_result), result());
        assertFalse(shown(R.id.layoutSeekBar));
        assertFalse(activity.findViewById(R.id.button_percentiles).isSelected());
    }

    @Test
    public void clearMemoryEmptiesListAndStore() {
        startMain();
        store("1 2", "3 4");
        openMemory();
        // Clear memory empties the list, shows the empty view and deletes every row from the
        // store.
        menu(R.id.clear_memory);
        assertTrue(memory.findViewById(R.id.emptyRecyclerView).isShown());
        assertFalse(memory.findViewById(R.id.recycler_view).isShown());
        StatsStore store = openStore();
        assertEquals(0, store.size());
        store.close();
    }

    @Test
    public void menuSavesCommentAndStatsChoicesAndSettingsChangeRecreatesList() {
        startMain();
        store("1 2 4");
        StatsStore store = openStore();
        // The comment is written through the store before memory opens, so the row shows it from
        // the start.
        StatObject row = store.get(0);
        row.setComment("note");
        store.saveComment(row);
        store.close();
        // A first visit to the settings screen stores its defaults.
        Robolectric.buildActivity(SettingsActivityNew.class).setup().get().finish();
        openMemory();
        assertTrue(rowShows(0, R.id.textMemoryLayoutSpacious_Comment));
        // Both items toggle: the comment line hides and 11 statistic lines appear, including
        // 2.333, the mean of 1 2 4 at 3 places.
        menu(R.id.show_comment);
        menu(R.id.show_all_stats);
        assertFalse(rowShows(0, R.id.textMemoryLayoutSpacious_Comment));
        assertEquals(11, text(0, R.id.textFragmentMemoryAllStatsCaps).split("\n").length);
        assertEquals(11, text(0, R.id.textFragmentMemoryAllStatsResults).split("\n").length);
        assertTrue(text(0, R.id.textFragmentMemoryAllStatsResults).contains("2.333"));

        menu(R.id.action_settings);
        Intent settingsIntent = shadowOf(memory).getNextStartedActivity();
        assertEquals(SettingsActivityNew.class.getName(), settingsIntent.getComponent().getClassName());
        // Memory is stopped while settings show, as when another activity covers it.
        memoryController.pause().stop();
        SettingsActivityNew settings = Robolectric.buildActivity(SettingsActivityNew.class, settingsIntent).setup().get();
        idle();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference("pref_key_rounding_decimal_places")).setValue("1");
        settings.finish();
        memoryController.restart().resume();
        idle();
        assertTrue(memory.isFinishing());

        Intent restart = shadowOf(memory).getNextStartedActivity();
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        // The new instance keeps the display choices: comment hidden, all stats shown with 1-place
        // values, and menu titles offering to show comments and hide all stats.
        startMemory(restart);
        assertFalse(rowShows(0, R.id.textMemoryLayoutSpacious_Comment));
        assertTrue(text(0, R.id.textFragmentMemoryAllStatsResults).contains("2.3\n"));
        assertEquals(memory.getString(R.string.show_comment),
                toolbar(R.id.toolbar_memory_activity).getMenu().findItem(R.id.show_comment).getTitle().toString());
        assertEquals(memory.getString(R.string.hide_all_stats),
                toolbar(R.id.toolbar_memory_activity).getMenu().findItem(R.id.show_all_stats).getTitle().toString());
    }
}
