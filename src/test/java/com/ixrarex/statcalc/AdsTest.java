/*
 * Robolectric tests of how MainActivity's ad area responds to Play services, purchases, consent
 * and the rate prompt. Each test starts the activity with startMain from AppTestBase, drives it
 * through menu items and dialogs, and checks which views are shown. Between starts the controller
 * is paused, stopped and destroyed, so the next start gets a fresh activity.
 */
package com.ixrarex.statcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.billingclient.api.BillingClient;
import com.mopub.common.MoPub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class AdsTest extends AppTestBase {

    /**
     * Registers a package named com.google.android.gms with the shadow package manager, so code
     * that checks for that package finds it. Tests that skip this call run as if it were absent.
     */
    private static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private boolean removeAdsShown() {
        return menu().findItem(R.id.menu_item_remove_ads).isVisible();
    }

    /**
     * Performs the remove-ads menu action as if the user had chosen it.
     */
    private void removeAds() {
        menu().performIdentifierAction(R.id.menu_item_remove_ads, 0);
        idle();
    }

    @Test
    public void withoutPlayServicesAdsStartAtOnceAndTheOwnAdShows() {
        startMain();
        View frame = activity.findViewById(R.id.frameForOwnAd);
        assertTrue(shown(R.id.layoutForAds));
        // Without Play services the switcher shows the frame for the app's own ad.
        assertSame(frame, ((ViewSwitcher) activity.findViewById(R.id.viewSwitcherForAds)).getCurrentView());
        TextView subLogo = activity.findViewById(R.id.textViewAdsNotVisibleLogoText2);
        for (int id : new int[]{R.id.textViewAdsNotVisibleLogoText, R.id.textViewAdsNotVisibleLogoText2}) {
            TextView logo = activity.findViewById(id);
            assertEquals("fonts/kimberley bl.ttf", shadowOf(logo.getTypeface()).getFontDescription().getFamilyName());
            // Each logo's text size is the frame height divided by 3.5, so a 140-pixel frame gives
            // 40-pixel text.
            assertEquals(frame.getHeight() / 3.5f, logo.getTextSize(), 0.01f);
        }
        int colour = subLogo.getCurrentTextColor();
        View flipper = activity.findViewById(R.id.viewFlipperAdsNotShown);
        // Laying the flipper out at half its width must change the second logo's colour, so that
        // colour follows the layout size.
        flipper.layout(0, 0, flipper.getWidth() / 2, flipper.getHeight());
        assertNotEquals(colour, subLogo.getCurrentTextColor());
        // The remove-ads item stays hidden when Play services are missing.
        assertFalse(removeAdsShown());
    }

    @Test
    public void withPlayServicesOnlyARemoveAdsPurchaseRemovesTheAds() {
        installPlayServices();
        startMain();
        assertTrue(shown(R.id.layoutForAds));
        assertTrue(removeAdsShown());
        // Starting the purchase flow on its own leaves both the ads and the menu item in place.
        removeAds();
        assertTrue(shown(R.id.layoutForAds));
        assertTrue(removeAdsShown());
        controller.pause().stop().destroy();

        // Once the "remove_adds" purchase is recorded, the fresh start must hide both the ads and
        // the menu item.
        BillingClient.recordOwnedPurchaseForTesting(activity, "remove_adds");
        startMain();
        assertFalse(shown(R.id.layoutForAds));
        assertFalse(removeAdsShown());
    }

    @Test
    public void whereGdprAppliesTheStartAsksForConsentAndTheSettingsShowTheChoice() {
        gdprApplies();
        startMain();
        // The dialog is the latest alert the shadow recorded. Its negative button declines, and
        // the settings summary must then read the explicit-no string.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Personalised ads", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.string_explicit_no),
                openSettings().findPreference("pref_key_consent_status").getSummary());
    }

    @Test
    @Config(instrumentedPackages = "com.kobakei.ratethisapp") // its clock is then Robolectric's
    public void rateDialogShowsAtTheFifteenthStartOrSevenDaysAfterInstall() {
        // Starts 1 to 14 show no dialog, and the 15th start below must show one.
        for (int launch = 1; launch < 15; launch++) {
            startMain();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            controller.pause().stop().destroy();
        }
        startMain();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // "Later"
        idle();
        controller.pause().stop().destroy();
        startMain();
        // After Later, the next start creates no new dialog, so the latest one is still the same
        // object.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        controller.pause().stop().destroy();
        // Moving the shadow clock seven days ahead makes the next start show a new dialog
        // instance.
        ShadowSystemClock.advanceBy(Duration.ofDays(7));
        startMain();
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aFailingConsentCheckIsReportedAndTheBannerStillLoads() {
        // The activity is only created here, so the field can be changed before the later
        // lifecycle steps run.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        // The real SDK answers null while it does not know whether GDPR applies.
        ReflectionHelpers.setField(MoPub.getPersonalInformationManager(), "gdprApplies", null);
        // The remaining lifecycle steps run by hand in the usual order: start, postCreate, resume,
        // then visible.
        controller.start().postCreate(null).resume().visible();
        idle();
        // The first log entry under the crash-report tag must carry a NullPointerException, and
        // the own-ad frame must still be the current view.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").get(0).throwable instanceof NullPointerException);
        assertSame(activity.findViewById(R.id.frameForOwnAd),
                ((ViewSwitcher) activity.findViewById(R.id.viewSwitcherForAds)).getCurrentView());
    }

    @Test
    public void anotherProductBoughtLeavesTheAds() {
        installPlayServices();
        // A purchase with a different product id is owned before the start, yet the ads and the
        // remove-ads item both stay.
        BillingClient.recordOwnedPurchaseForTesting(RuntimeEnvironment.getApplication(), "premium");
        startMain();
        assertTrue(shown(R.id.layoutForAds));
        assertTrue(removeAdsShown());
    }

    @Test
    public void removeAdsBoughtElsewhereIsFoundWhenTheStoreSaysOwned() {
        installPlayServices();
        gdprApplies();
        startMain();
        // The purchase is recorded after the start, so the flow that removeAds starts meets an
        // item already owned. BillingHelper answers ITEM_ALREADY_OWNED by querying owned
        // purchases, and that path is how the ads go away here.
        BillingClient.recordOwnedPurchaseForTesting(activity, "remove_adds");
        removeAds();
        assertFalse(shown(R.id.layoutForAds));
        assertFalse(removeAdsShown());
        // With the ads removed, the settings screen has no consent category at all.
        assertNull(openSettings().findPreference("pref_key_consent_category"));
    }
}
