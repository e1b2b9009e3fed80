package com.ixrarex.statcalc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import com.mopub.common.MoPub;

/**
 * Starts MainActivity as the app does and drives it like a user. Static state of the app and of
 * the stand-ins lives on between tests in one sandbox, so each test starts from a fresh process
 * state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void resetProcessState() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity.adsRemoved = false;
        MainActivity.gdprApplies = false;
        ReflectionHelpers.setStaticField(MoPub.class, "sdkInitialized", false);
        ReflectionHelpers.setStaticField(MoPub.class, "personalInfoManager", null);
    }

    protected MainActivity startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void type(String text) {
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
        return view != null && view.isShown();
    }
}
