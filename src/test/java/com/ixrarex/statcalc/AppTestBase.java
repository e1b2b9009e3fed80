/*
 * Shared base for the screen tests. It starts MainActivity through a full lifecycle and drives it
 * with view clicks and text changes, running the main looper after each step so posted work has
 * finished before any assertion. Two @Before methods put back static fields of the app, the
 * consent helper and the ad SDK, because one test sandbox keeps static state from test to test.
 * Subclasses call startMain first; the other helpers read the activity field it sets.
 */
package com.ixrarex.statcalc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import com.ixrarex.statcalc.consent.ConsentHelper;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.PersonalInfoManager;

import java.util.ArrayList;

/**
 * Starts MainActivity as the app does and drives it like a user. Static state of the app and of
 * the stand-ins lives on between tests in one sandbox, so each test starts from a fresh process
 * state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Set by startMain. Subclasses call pause, stop, destroy or recreate on it to drive lifecycle
     * changes, and must fetch activity from it again after recreate.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /**
     * Set only by openSettings and null until then.
     */
    protected SettingsActivityNew settingsScreen;

    @Before
    public void resetProcessState() {
        // Runs AsyncTask work on the calling thread, so background work the app starts finishes
        // inside the click or idle that triggered it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity.adsRemoved = false;
        MainActivity.gdprApplies = false;
        // Clearing the SDK's initialized flag and its manager makes each test initialize the ad
        // SDK afresh. gdprApplies later puts its own manager into the same field.
        ReflectionHelpers.setStaticField(MoPub.class, "sdkInitialized", false);
        ReflectionHelpers.setStaticField(MoPub.class, "personalInfoManager", null);
    }

    protected MainActivity startMain() {
        // setup() runs create, start, postCreate, resume and visible, so the layout is attached
        // before any view lookup.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs every main-looper task due at the current clock time. Delayed tasks stay queued
        // until a test advances the clock with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void type(String text) {
        // setText fires the input's text watchers, and idling afterwards runs any work they post.
        input().setText(text);
        idle();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected EditText input() {
        return activity.findViewById(R.id.editTextInput);
    }

    protected String result() {
        return ((TextView) activity.findViewById(R.id.textViewResult)).getText().toString();
    }

    protected boolean shown(int id) {
        View view = activity.findViewById(id);
        // isShown also needs every ancestor to be visible, so a view inside a hidden layout counts
        // as not shown; an id with no view also gives false.
        return view != null && view.isShown();
    }

    @Before
    public void resetSettingsState() {
        // Cleared so a value set by an earlier test can't change how this one's screens behave.
        ReflectionHelpers.setStaticField(ConsentHelper.class, "settingsShowing", false);
    }

    /** The ad SDK will find that GDPR applies to this device (no ad server here tells it so). */
    protected static void gdprApplies() {
        PersonalInfoManager manager = new PersonalInfoManager(RuntimeEnvironment.getApplication());
        // The manager reports GDPR as applying without asking a server, and then replaces the
        // SDK's own static manager.
        manager.forceGdprApplies();
        ReflectionHelpers.setStaticField(MoPub.class, "personalInfoManager", manager);
    }

    protected Menu menu() {
        // The toolbar is found by the appcompat action bar id, so this is the menu inflated for
        // the support action bar.
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** Picks Settings in the main screen's menu and shows the screen it starts. */
    protected SettingsFragment openSettings() {
        menu().performIdentifierAction(R.id.action_settings, 0);
        // Robolectric records the started intent instead of starting it, so the test checks its
        // target class and builds the settings activity from it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivityNew.class.getName(), intent.getComponent().getClassName());
        settingsScreen = Robolectric.buildActivity(SettingsActivityNew.class, intent).setup().get();
        idle();
        // The cast fails if the fragment in the content container is not a SettingsFragment.
        return (SettingsFragment) settingsScreen.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The shown view whose whole text is the string, or null. */
    protected static View viewWithText(Activity screen, int stringId) {
        String text = screen.getString(stringId);
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches substrings without regard to case, so the loop keeps only a
        // shown view whose whole text equals the string.
        screen.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (view.isShown() && text.equals(((TextView) view).getText().toString())) {
                return view;
            }
        }
        return null;
    }
}
