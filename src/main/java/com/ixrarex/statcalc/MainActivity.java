/*
 * Runs the calculator's main screen: numbers typed into the input field are parsed into a
 * StatObject, and the pressed operation key selects which statistic a background task computes and
 * shows. The parsed object is cached until the field's TextWatcher sets inputChanged, and each
 * reparse in getStatObject with two or more values is stored through StatsStore. SharedPreferences
 * hold the input, result, selected button, percentile position and toggles, so restarts and
 * settings changes can redo the last operation. A drawer shows further statistics and list,
 * normalize and sort actions. The banner area shows a MoPub ad or an in-house placeholder,
 * depending on billing and Play Services.
 */
package com.ixrarex.statcalc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.Purchase;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.navigation.NavigationView;
import com.kobakei.ratethisapp.RateThisApp;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import com.ixrarex.statcalc.ads.AdManager;
import com.ixrarex.statcalc.billing.BillingHelper;
import com.ixrarex.statcalc.billing.StateListener;
import com.ixrarex.statcalc.storage.StatsStore;
import com.ixrarex.statcalc.keyboard.CustomKeyboard;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.fraction.Fraction;
import org.apache.commons.math3.fraction.FractionConversionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.util.Precision;

/**
 * Receives the custom keyboard's visibility through onVisibilityChanged, which decides whether the
 * auto switch appears in the action bar.
 */
public class MainActivity extends AppCompatActivity implements StateListener, CustomKeyboard.OnKeyboardVisibilityListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Decimal places loaded from the rounding preference; normalizeValues rounds with it, and a
     * change in settings reloads it and recomputes the shown result.
     */
    public static int roundingDecimalPlaces = 3;

    /**
     * Set true once the ad-removal purchase is seen or the test flag forces it;
     * onCreateOptionsMenu then hides the remove-ads item.
     */
    public static boolean adsRemoved = false;

    /**
     * Resolved from color resources in loadColors during onCreate; they hold 0 until then.
     */
    static int memoryListColor;
    static int memoryListPressedColor;
    static int lockedListColor;
    static int evenRowColor;
    static int unevenRowColor;

    static int defaultSeekBarValue = 49;// default seek bar progress, shown as percentile 50
    /**
     * Counts loaded banners; it is only logged.
     */
    static int bannerLoadCount = 0;

    /**
     * Written by checkConsent from MoPub's personal info manager; the consent dialog is only
     * requested while it is true.
     */
    static Boolean gdprApplies = false;

    /**
     * Last visibility reported by the custom keyboard; with the auto setting it decides whether
     * the auto switch is offered.
     */
    boolean keyboardShown = false;
    /**
     * Guards initMoPub so view lookup, switcher setup and listener registration happen once; later
     * calls only request a new banner.
     */
    boolean moPubStarted = false;
    private BillingHelper billingHelper;

    public static String billingKey = "lJjkqR5QZwFhEMMtY5IxW82C+njBA5CMFWhdesyYfjX+bb9TrRvTSszsjOZCUWEuwh2ttxQCO5cFw3jfcVIGWIzvHa6n6YlVGfNzFICgV0UhzycKExuIfDJHrz1a1++agKH2gZK+Si3Lko+jEHjfBOPL5wBx2Dwn+MKrNhRLAOcFnG0QzszQPvIiRXl+bA/opjpZ7JEAOpU8L2+soc/1eDOxKkMriIZy5qvyydRJZ6jYDIGO+Do5tn0ft0BsOoZr4uvxm4D/1WUQw8QFg2tIcKbhRnuSPCflrPExNJo4/nGoM7C0lVqN4pVoQ+1OjIDCSKDzyVGC131QHIF1dQ4dJjS42wlRy+pPIZkqE6wu2GIVK/tn9iWMdE7EMJku1kkjQtXw2TlmFeXeWFDKWvJTi0ubVDxUmmwvb3ie9LWgG0v72gkuXMItQ/M0EsoqplLX0Gd7lWkI/ir5HC3oHOhs9/I47qTdDmdCL7IWuCpEsLxv8u5XKLmoh4UcwGs/UFPfmoXTIccSiPX85dnYOguiUw==";


    // Variables
    boolean inputChanged = true;
    int toastCount = 0;
    /**
     * Static handle set in onCreate; static helpers such as getAutoDelay, isAutoEnabled and
     * getSavedButtonState read it, so they must not run before onCreate.
     */
    public static SharedPreferences prefs;
    /**
     * Created in onCreate, registered in onResume and removed only in onDestroy, so it also hears
     * changes made while the settings screen covers this activity.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Set when billing setup fails; nothing shown here reads it.
     */
    boolean billingFailed;
    int drawerOpenCount;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    ActionBarDrawerToggle drawerToggle;

    EditText inputField;
    private TextView resultText;

    private BasicOperationsFragment basicKeyboard;
    private AdvancedOperationsFragment auxKeyboard;
    public static boolean keyboardCompact;
    CustomKeyboard keyboard;


    /**
     * Layout params of the keyboard section captured in onCreate before setupKeyboard, which hands
     * them to every CustomKeyboard it builds.
     */
    public static LinearLayout.LayoutParams keyboardLayoutParams;
    LinearLayout keyboardSection;

    /**
     * Cached parse of the input field; getStatObject rebuilds it when inputChanged is true or it
     * is null, and CalculationTask reads it from its worker thread.
     */
    StatObject statObject;

    SeekBar seekBar;
    TextView seekBarLabel;
    LinearLayout seekBarLayout;

    Switch autoSwitch;

    public static TextView adLogoText;
    public static TextView adLogoSubText;
    public static TextView adSpaceLeftText;
    public static TextView adSpaceRightText;

    private MoPubView moPubView;
    public static RelativeLayout adLayout;
    ViewSwitcher adSwitcher;
    /**
     * Placeholder shown instead of a banner; it and moPubView are the two children that adSwitcher
     * toggles between.
     */
    public static FrameLayout ownAdFrame;
    ViewFlipper adFlipper;


    /**
     * Application context saved in onCreate, used for assets, colors and the connectivity service.
     */
    private static Context appContext;

    //===== BEGIN METHODS =====
    //--------- BEGIN LIFECYCLE --------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.log("LIFECYCLE", "main onCreate entered");

        setContentView(R.layout.activity_main);

        Fabric.with(this, new Crashlytics());
        appContext = getApplicationContext();

        RateThisApp.init(new RateThisApp.Config(7, 15));

        // Preferences must be loaded first, since loadRoundingPlaces, setupKeyboard and
        // restoreInputText all read them.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        createPreferenceListener();
        loadRoundingPlaces();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        seekBar = findViewById(R.id.seekBarPercentile);
        seekBarLabel = findViewById(R.id.textViewSeekBar);
        seekBarLayout = findViewById(R.id.layoutSeekBar);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_view);
        inputField = findViewById(R.id.editTextInput);
        setupInputWatcher();
        resultText = findViewById(R.id.textViewResult);
        keyboardSection = findViewById(R.id.layout_section_keyboards);
        // Captured before setupKeyboard, which passes these params to the new keyboard.
        keyboardLayoutParams = (LinearLayout.LayoutParams) keyboardSection.getLayoutParams();
        setupKeyboard();

        statObject = null;
        setupDrawer();
        loadColors();
        // On a fresh start the keyboard fragments are created and added; on recreation the
        // restored ones are looked up by tag, so basicKeyboard is set either way before calculate
        // uses it.
        loadKeyboardFragments(savedInstanceState);
        adLayout = findViewById(R.id.layoutForAds);

        //Billing setup for mobile ads
        if (checkPlayServices(false)) {
            setupInAppPurchase();
        } else { // without Google Play Services MoPub is initialized directly
            if (!Debug.disableAdsForTesting || Debug.testMoPub) {
                initMoPub("!disableAdsForTesting || testMoPub");
            }
        }
        adFlipper = findViewById(R.id.viewFlipperAdsNotShown);
        // Every layout pass of the placeholder flipper gives the sub text a new color from
        // UiUtils.randomColor.
        adFlipper.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                adLogoSubText.setTextColor(UiUtils.randomColor());
            }
        });

        // Restores the text saved in onStop; the TextWatcher is already attached, so this marks
        // the input as changed and the first calculation reparses it.
        restoreInputText();
        setupSeekBar();
        // A fresh start saves -1 so no operation is selected; a recreated activity keeps the saved
        // button id and reopens the percentile bar when that was the last operation.
        if (savedInstanceState == null) {
            saveButtonState(-1);
        } else {
            updateSeekBarVisibility(getSavedButtonState());
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Debug.log("LIFECYCLE", "main onRestart entered");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Debug.log("LIFECYCLE", "main onStart entered");
        // Runs on every start, so RateThisApp is told of each start and shows its dialog once its
        // configured criteria are met.
        initLifecycleServices();
    }


    @Override
    protected void onResume() {
        super.onResume();
        Debug.log("LIFECYCLE", "main onResume entered");
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Debug.log("LIFECYCLE", "main onStop entered");
        // Input and result text are written synchronously so restoreInputText and
        // getSavedResultText can bring them back in a later session.
        saveInputText();
        saveResultText(resultText.getText().toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Debug.log("LIFECYCLE", "main onDestroy entered");
        // Releases the MoPub view and the billing client; the preference listener is removed here
        // rather than on pause, so it stays active while the activity is in the background.
        destroyAds();
        if (billingHelper != null) {
            billingHelper.destroy();
        }
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Shows the result text persisted by saveResultText, or the default result string if none
        // was saved.
        showResult(getSavedResultText());
    }

    private static boolean isAutoSettingEnabled() {
        // Settings-screen flag that makes the auto feature available; it defaults to false.
        boolean state = prefs.getBoolean("pref_key_auto_setting", false);
        Debug.log(TAG, "switch get boolean switch enabled: " + state);
        return state;
    }

    public static int getAutoDelay() {
        // The delay is stored as a string and clamped to 400..1500 ms: "2000" gives 1500, "250"
        // gives 400, and unparsable text falls back to 1000.
        String delayText = prefs.getString("pref_key_auto_millisecond", String.valueOf(1000));
        int inputNumber;
        try {
            inputNumber = Integer.parseInt(delayText);
        } catch (NumberFormatException e) {
            inputNumber = 1000;
        }
        if (inputNumber < 400) {
            inputNumber = 400;
        }
        if (inputNumber > 1500) {
            inputNumber = 1500;
        }
        Debug.log(TAG, "switch get delay: " + inputNumber);
        return inputNumber;
    }

    private static boolean isAutoSwitchOn() {
        // Checked state of the action-bar switch as saved by saveAutoSwitch; it defaults to true.
        boolean state = prefs.getBoolean("pref_key_switch_auto", true);
        Debug.log(TAG, "switch get boolean state: " + state);
        return state;
    }

    public static boolean isAutoEnabled() {
        Debug.log(TAG, "qazx aa: " + isAutoSwitchOn());
        Debug.log(TAG, "qazx bb: " + isAutoSettingEnabled());
        // True only when both the action-bar switch and the settings flag are on; both are read
        // from prefs on each call.
        return isAutoSwitchOn() && isAutoSettingEnabled();
    }

    //--------- BEGIN SETUP --------------------------------------------------------------------
    public void initMoPub(String... testMoPub) {
        if (!Debug.disableAdsForTesting || Debug.testMoPub) {
            Debug.log("ADS DEBUGinitMoPub(): ", testMoPub[0]);
            Debug.log("ADS DEBUGinitMoPub() isMopubInitialized", Boolean.toString(moPubStarted));
            if (!moPubStarted) {
                moPubStarted = true;
                moPubView = findViewById(R.id.adViewMoPub);

                // With the SDK already up the banner loads now; otherwise createSdkInitListener
                // loads it when initialization finishes.
                if (MoPub.isSdkInitialized()) {
                    loadAdBanner();
                } else {
                    MoPub.initializeSdk(this, new SdkConfiguration.Builder("YOUR_MOPUB_AD_UNIT_ID").build(), createSdkInitListener());
                }


                adLayout = findViewById(R.id.layoutForAds);
                adLayout.setVisibility(View.VISIBLE);
                adSwitcher = findViewById(R.id.viewSwitcherForAds);

                setupAdViews();

                // The switcher holds the MoPub view first and the own-ad frame second;
                // showAdBanner and showOwnAd rely on exactly these two children, so showNext
                // toggles between them.
                adSwitcher.removeAllViews();
                adSwitcher.addView(moPubView);
                adSwitcher.addView(ownAdFrame);

                moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {
                    @Override
                    public void onBannerLoaded(MoPubView banner) {
                        Debug.log("ADS DEBUG", "ads MobPub onBannerLoaded: " + bannerLoadCount);
                        bannerLoadCount++;
                        showAdBanner();
                    }

                    @Override
                    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                        Debug.log("ADS DEBUG", "ads MobPub onBannerFailed: " + errorCode.toString());
                        // A failed banner load switches the area to the in-house placeholder.
                        showOwnAd();
                    }

                    @Override
                    public void onBannerClicked(MoPubView banner) {
                        Debug.log("ADS DEBUG", "ads MobPub onBannerClicked");
                    }

                    @Override
                    public void onBannerExpanded(MoPubView banner) {
                        Debug.log("ADS DEBUG", "ads MobPub onBannerExpanded");
                    }

                    @Override
                    public void onBannerCollapsed(MoPubView banner) {
                        Debug.log("ADS DEBUG", "ads MobPub onBannerCollapsed");

                    }
                });
                Debug.log("ADS DEBUG", "ads MobPub isNetworkAvailable(): " + isNetworkConnected());
                // With no active network the placeholder is shown at once instead of waiting for a
                // failure callback.
                if (!isNetworkConnected()) {
                    showOwnAd();
                }
            } else {
                loadAdBanner();
            }
        }
    }

    private void initLifecycleServices() {
        RateThisApp.onCreate(this);
        RateThisApp.showRateDialogIfNeeded(this);
    }

    /**
     * Item taps run list, normalize and sort actions on the current input, and each completed
     * opening of the drawer refills its menu with extra statistics.
     */
    private void setupDrawer() {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // Each tap first closes the drawer and parses the input; a parse failure
                        // marks the input red and returns false, so the item is not shown as
                        // selected.
                        drawerLayout.closeDrawers();
                        Debug.log("getstatobject","setNavigationItemSelectedListener");
                        try {
                            getStatObject().getStats();
                        } catch (Exception e) {
                            setInputErrorColor(true);
                            return false;
                        }
                        // The parsed set is stored before any action rewrites the input.
                        saveStatToDatabase(statObject);

                        switch (menuItem.getItemId()) {
                            case R.id.menu_all_values:
                                // More than 75 values are refused with a toast before the list is
                                // written into the field.
                                if (statObject.getSize() > 75) {
                                    showToast("Exceeded max values allowed: 75", "allvalues");
                                    return false;
                                }

                                // The field is rewritten 200 ms later on the main thread, after
                                // the drawer close was requested; setting the text marks the input
                                // as changed.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        inputField.setText(statObject.getFormattedValues());
                                        Debug.log(TAG, "WERT" + Arrays.toString(statObject.getStats().getValues()));
                                    }
                                }, 200);
                                break;
                            case R.id.menu_normalize:
                                // Normalizing divides by the standard deviation, so fewer than two
                                // values or all-equal values (deviation 0) are refused.
                                if (statObject.getSize() < 2 || statObject.getStats().getStandardDeviation() == 0) {
                                    showToast("More values needed", "normalize");
                                    return false;
                                }

                                // normalizeValues runs 200 ms later, so the three calls below run
                                // first: they clear the operation selection, reset the result text
                                // and store a fresh parse of the still unnormalized input.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        normalizeValues();
                                    }
                                }, 200);

                                clearStatAndUi();
                                resetResultText();
                                saveStatToDatabase(parseStatFromInput());
                                break;

                            case R.id.menu_sort_compact:
                                // Sorting uses the cached statObject after the same 200 ms delay.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sortInput();
                                    }
                                }, 200);
                                break;

                        }
                        return true;
                    }
                }
        );

        navigationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Debug.log(TAG, "navigation drawer: " + v.toString());
            }
        });


        // The toggle keeps the home icon in step with the drawer; its state callbacks only log,
        // and onDrawerOpened refreshes the menu statistics each time the drawer finishes opening.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            int openedCount = 0;

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                Debug.log("getstatobject", "onDrawerStateChanged:" + newState);
                switch (newState) {
                    case DrawerLayout.STATE_IDLE:
                        Debug.log("getstatobject", "onDrawerStateChanged STATE_IDLE isOpen: " + drawerLayout.isDrawerOpen(GravityCompat.START));
                        Debug.log("getstatobject", "onDrawerStateChanged STATE_IDLE: " + newState);
                        break;
                    case DrawerLayout.STATE_SETTLING:
                        boolean isOpen = drawerLayout.isDrawerOpen(GravityCompat.START);
                        Debug.log("getstatobject", "onDrawerStateChanged STATE_SETTLING: " + newState);
                        Debug.log("getstatobject", "onDrawerStateChanged STATE_SETTLING isOpen: " + isOpen);
                        break;
                    case DrawerLayout.STATE_DRAGGING:
                        Debug.log("getstatobject", "onDrawerStateChanged STATE_DRAGGING isOpen: " + drawerLayout.isDrawerOpen(GravityCompat.START));
                        Debug.log("getstatobject", "onDrawerStateChanged STATE_DRAGGING: " + newState);
                        break;
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                Debug.log("getstatobject", "drawer onDrawerSlide countOnOpened " + openedCount++);
                updateNavigationMenu();
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    /**
     * Finds the placeholder views, applies the bundled font to the two logo texts and, after
     * layout, sizes all four texts from the frame height.
     */
    public void setupAdViews() {
        ownAdFrame = findViewById(R.id.frameForOwnAd);

        adFlipper = findViewById(R.id.viewFlipperAdsNotShown);
        adFlipper.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                adLogoSubText.setTextColor(UiUtils.randomColor());
            }
        });

        adLogoText = findViewById(R.id.textViewAdsNotVisibleLogoText);
        adLogoSubText = findViewById(R.id.textViewAdsNotVisibleLogoText2);
        adSpaceLeftText = findViewById(R.id.textViewSpaceForAdsTextLeft);
        adSpaceRightText = findViewById(R.id.textViewSpaceForAdsTextRight);

        Typeface customTypeFace = Typeface.createFromAsset(appContext.getAssets(), "fonts/kimberley bl.ttf");
        adLogoText.setTypeface(customTypeFace);
        adLogoSubText.setTypeface(customTypeFace);

        // Posted so it runs after layout, when ownAdFrame has a height; sizes are in pixels, e.g.
        // a 140 px frame gives 40 px logo text and 35 px side text.
        adLogoText.post(new Runnable() {
            @Override
            public void run() {
                int heightOfLayout = ownAdFrame.getHeight();
                float textSizeLogo = heightOfLayout / 3.5f;
                float textSize = heightOfLayout / 4f;

                adLogoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLogo);
                adLogoSubText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLogo);
                adSpaceLeftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                adSpaceRightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                Debug.log("ads", "heightOfLayout onAddLoaded()" + heightOfLayout);
                Debug.log("ads", "textSize onAddLoaded()" + textSizeLogo);
                Debug.log("ads", "textViewAdsNotVisibleLogoText Size onAddLoaded()" + adLogoText.getTextSize());
                Debug.log("ads", "textViewSpaceForAdsTextLeft Size onAddLoaded()" + adSpaceLeftText.getTextSize());
                Debug.log("ads", "relativeLayoutForAds.getHeight() heightOfLayout Size onAddLoaded()" + heightOfLayout);
            }
        });
    }

    /**
     * Returns true only when the availability code is 0. The flag decides whether a failure is
     * shown: a resolvable error opens the Play Services error dialog and code 9 opens
     * showPlayServicesDialog, while false only logs. onCreate and onCreateOptionsMenu pass false;
     * the remove-ads action passes true.
     */
    private boolean checkPlayServices(boolean isAndroidGPlus) {
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        int playStoreAvailable = googleApi.isGooglePlayServicesAvailable(this);
        // 0: services available, 9: services invalid
        if (playStoreAvailable != 9 && playStoreAvailable != 0) {
            if (isAndroidGPlus && googleApi.isUserResolvableError(playStoreAvailable)) {
                googleApi.getErrorDialog(this, playStoreAvailable, 1977).show();
            }
            Debug.log(TAG, "checkPlayServices = false");
            Debug.log(TAG, "checkPlayServices Google Play Services not available: " + GooglePlayServicesUtil.getErrorString(playStoreAvailable));
            Debug.log(TAG, "checkPlayServices  googleAPI.isUserResolvableError(result)" + googleApi.isUserResolvableError(playStoreAvailable));
            return false;
        }
        if (playStoreAvailable == 9) {
            if (isAndroidGPlus) {
                showPlayServicesDialog();
            }
            return false;
        }
        Debug.log(TAG, "checkPlayServices = true");
        return true;
    }

    public void showPlayServicesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_message_google_play)
                .setTitle(R.string.dialog_title_google_play);

        // OK only dismisses the dialog.
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs after MoPub initialization: reads consent status and GDPR applicability, lets debug
     * flags force the dialog or switch GDPR off, and when GDPR applies and a dialog is due, loads
     * it and shows it once loaded. Its caller catches and reports any exception.
     */
    public void checkConsent() {
        if (Debug.skipConsent) {
            return;
        }

        PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
        Debug.log("ADS DEBUG", "mPersonalInfoManager? getPersonalInfoConsentStatus = " + personalInfoManager.getPersonalInfoConsentStatus().toString());

        personalInfoManager.getConsentData();

        boolean shouldShowConsentDialog = personalInfoManager.shouldShowConsentDialog();
        Debug.log("ADS DEBUG", "toShowConsent? = " + shouldShowConsentDialog);

        gdprApplies = personalInfoManager.gdprApplies();
        Debug.log("ADS DEBUG", "gdprApplies()? = " + gdprApplies);

        if (Debug.forceConsentDialog) {
            shouldShowConsentDialog = true;
        }

        if (Debug.disableGdpr) {
            gdprApplies = false;
        }


        // Without GDPR no consent UI appears, even when shouldShowConsentDialog is true.
        if (!gdprApplies) {
            Debug.log("ADS DEBUG", "testing gdprApplies()? = " + gdprApplies);

            return;
        } else {
            if (shouldShowConsentDialog) {
                personalInfoManager.loadConsentDialog(new ConsentDialogListener() {
                    @Override
                    public void onConsentDialogLoaded() {
                        if (personalInfoManager != null) {
                            personalInfoManager.showConsentDialog();
                        }
                    }

                    @Override
                    public void onConsentDialogLoadFailed(MoPubErrorCode moPubErrorCode) {
                        // A load failure is only logged; the init listener still loads the banner
                        // afterward.
                        MoPubLog.i("Consent dialog failed to load.");
                    }
                });
            }
        }
    }

    /**
     * Normalizes the field before reading it, so commas become dots, whitespace collapses and an
     * empty field becomes "0". Each setText here fires the TextWatcher and sets inputChanged.
     */
    public String getInputValueText() {
        formatInput();
        ensureInputNotEmpty();
        return inputField.getText().toString();
    }

    public boolean isFractionsEnabled() {
        return prefs.getBoolean("pref_key_toggle_fractions", false);
    }

    public void saveFractionToggle(boolean isChecked) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(
                "pref_key_toggle_fractions",
                isChecked
        );
        // commit writes synchronously, so the next isFractionsEnabled call already sees the new
        // state.
        editor.commit();
    }

    /**
     * Layout click handler that clears input, result, seek bar and operation selection.
     */
    public void reset(View view) {
        resetInput();
    }

    /**
     * Returns the persisted result text, or the default result string when nothing was saved.
     */
    String getSavedResultText() {
        Debug.log(TAG, "getSavedResultText: " + prefs.getString("pref_key_resulttext_state", getResources().getString(R.string.text_view_result)));
        return prefs.getString("pref_key_resulttext_state", getResources().getString(R.string.text_view_result));
    }

    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network or it is not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Saves the toggle and recomputes the last operation, so the shown result switches between
     * fraction and decimal form.
     */
    public void setFraction(View view) {
        saveFractionToggle(((ToggleButton) view).isChecked());
        refreshResult();
    }

    private void loadRoundingPlaces() {
        // Parses the stored places (default "3") and lets NumberFormatter pick up the new
        // settings.
        roundingDecimalPlaces = Integer.parseInt(prefs.getString("pref_key_rounding_decimal_places", "3"));
        NumberFormatter.applyFormatSettings();
    }

    private void resetInput() {
        resetResultText();
        // Clearing the text fires the TextWatcher, so the next calculation parses again.
        inputField.setText("");
        hideSeekBar();
        clearStatAndUi();
    }

    private void loadColors() {
        memoryListColor = ContextCompat.getColor(appContext, R.color.memory_list);
        memoryListPressedColor = ContextCompat.getColor(appContext, R.color.memory_list_pressed);
        lockedListColor = ContextCompat.getColor(appContext, R.color.color_listview_locked);
        evenRowColor = ContextCompat.getColor(appContext, R.color.color_recyclerview_even);
        unevenRowColor = ContextCompat.getColor(appContext, R.color.color_recyclerview_uneven);
    }

    /**
     * True paints the input red, clears the highlighted operation and resets the result; false
     * only restores the normal text color.
     */
    void setInputErrorColor(boolean isError) {
        if (isError) {
            inputField.setTextColor(Color.parseColor("#D50000"));
            basicKeyboard.clearFrameSelection();
            resetResultText();
        } else {
            inputField.setTextColor(getResources().getColor(R.color.result_text_color));
        }
        Debug.log(TAG, "red true");
    }

    private void setupInputWatcher() {
        // Any text change, from the user or from setText in this class, marks the cached
        // StatObject stale.
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setInputChanged(true);
                Debug.log("getstatobject", "setEditTextInputTextWatcher isInputChanged? " + inputChanged);
            }
        });
    }

    /**
     * normalizeSpace trims and collapses runs of whitespace, e.g. "  1,5   2 " becomes "1.5 2".
     */
    void formatInput() {
        inputField.setText(StringUtils.normalizeSpace(inputField.getText().toString().replace(",", "."))); // decimal comma becomes a dot
    }

    public void ensureInputNotEmpty() {
        // An empty field becomes "0", so parsing sees a single value.
        if (inputField.length() == 0) {
            inputField.setText("0");
        }
    }

    //--------- BEGIN RESULT TEXT LOGIC --------------------------------------------------------------------
    public void refreshResult() {
        // Repeats the last operation with the button id saved by calculate; if that id finds no
        // view, calculate receives null and returns without changing the result.
        int buttonID = getSavedButtonState();
        calculate((AppCompatButton) findViewById(buttonID), false);
    }

    public void showResult(String result) {
        // The text passes through NumberFormatter.removeNegativeZero before display.
        result = NumberFormatter.removeNegativeZero(result);
        resultText.setText(result);
    }

    void saveResultText(String result) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(
                "pref_key_resulttext_state",
                result
        );
        editor.commit();
    }

    void resetResultText() {
        // Puts back the default result string, the same default that getSavedResultText falls back
        // to.
        resultText.setText(getResources().getString(R.string.text_view_result));
    }

    /**
     * Converts to a Fraction, e.g. 0.75 gives "3 / 4" and 3.0 gives "3"; a value the constructor
     * cannot approximate throws FractionConversionException and is shown as a formatted decimal.
     */
    String formatFraction(double value) {
        Fraction fraction;
        try {
            fraction = new Fraction(value);
        } catch (FractionConversionException e) {
            Debug.log(TAG, "cannot do" + e.getMessage());
            return NumberFormatter.formatValue(value);
        }
        return fraction.toString();
    }

    /**
     * Replaces the data with z-scores: StatUtils.normalize subtracts the mean and divides by the
     * standard deviation, then each is rounded to roundingDecimalPlaces, e.g. 1, 2, 3 (mean 2, sd
     * 1) becomes -1, 0, 1. Writing the new object back to the field sets inputChanged, so the next
     * getStatObject reparses the rounded text.
     */
    void normalizeValues() {
        if (statObject == null) {
            return;
        }

        // The values are copied out before reset, which empties the statistics.
        double[] doubles = statObject.getStats().getSortedValues();
        statObject.reset();
        Debug.log(TAG, "normalize clear" + Arrays.toString(statObject.getStats().getSortedValues()));
        double[] normalizedValues = StatUtils.normalize(doubles);
        Debug.log(TAG, "normalize 1" + Arrays.toString(normalizedValues));
        for (int i = 0; i < normalizedValues.length; i++) {
            normalizedValues[i] = Precision.round(normalizedValues[i], roundingDecimalPlaces);
        }
        Debug.log(TAG, "normalize 2" + Arrays.toString(normalizedValues));

        statObject = new StatObject(normalizedValues);
        Debug.log(TAG, "normalize 3" + Arrays.toString(statObject.getStats().getValues()));

        inputField.setText(statObject.formatSorted(StatObject.SortOrder.SORT_FOR_OUTPUT));
        Debug.log(TAG, "normalize 4" + Arrays.toString(statObject.getStats().getValues()));
        Debug.log(TAG, "normalize 5" + Arrays.toString(statObject.getStats().getSortedValues()));
    }

    //--------- BEGIN NAVIGATION DRAWER MENU LOGIC --------------------------------------------------------------------
    void updateNavigationMenu() {
        // Fills the drawer's statistic items for the current input. A parse or statistics failure
        // closes the drawer, drops the cached object and marks the input red, leaving the titles
        // as they were.
        Stopwatch2 stopWatch2 = new Stopwatch2();
        drawerOpenCount++;

        MenuItem menuTotal = navigationView.getMenu().findItem(R.id.menu_total);
        MenuItem menuGeo = navigationView.getMenu().findItem(R.id.menu_geo_mean);
        MenuItem menuQuad = navigationView.getMenu().findItem(R.id.menu_quad_mean);
        MenuItem menuSkewness = navigationView.getMenu().findItem(R.id.menu_skewness);
        MenuItem menuKurtosis = navigationView.getMenu().findItem(R.id.menu_kurtosis);
        MenuItem menuSumSq = navigationView.getMenu().findItem(R.id.menu_sums_sq);
        MenuItem menuRange = navigationView.getMenu().findItem(R.id.menu_range);
        MenuItem menuMode = navigationView.getMenu().findItem(R.id.menu_mode);

        // Each title becomes the resource label, a colon and the formatted value.
        String totalString = getResources().getString(R.string.menu_size);
        String geoString = getResources().getString(R.string.menu_geo);
        String quadString = getResources().getString(R.string.menu_quad);
        String skewnessString = getResources().getString(R.string.menu_skewness);
        String kurtosisString = getResources().getString(R.string.menu_kurtosis);
        String sumSqString = getResources().getString(R.string.menu_sums_sq);
        String rangeString = getResources().getString(R.string.menu_range);
        String modeString = getResources().getString(R.string.menu_mode);

        Debug.log(TAG, "setNavigationMenuValues");
        long count;
        double geo;
        double quad;
        double skewness;
        double kurtosis;
        double sumSq;
        double range;
        double[] modes;
        try {
            Debug.log(TAG, "setNavigationMenuValues try");
            DescriptiveStatistics descriptiveStatistics = getStatObject().getStats();
            count = descriptiveStatistics.getN();
            geo = descriptiveStatistics.getGeometricMean();
            quad = descriptiveStatistics.getQuadraticMean();
            skewness = descriptiveStatistics.getSkewness();
            kurtosis = descriptiveStatistics.getKurtosis();
            sumSq = descriptiveStatistics.getSumsq();
            // Range is max minus min, e.g. 2, 9, 4 gives 7.
            range = descriptiveStatistics.getMax() - descriptiveStatistics.getMin();
            // StatUtils.mode returns every value tied for the highest count, e.g. 1, 2, 2, 3, 3
            // gives 2 and 3, and formatArray shows them all.
            modes = StatUtils.mode(descriptiveStatistics.getValues());
        } catch (Exception e) {
            drawerLayout.closeDrawers();
            Debug.log(TAG, "setNavigationMenuValues exception: " + e.getMessage());
            statObject = null;
            setInputErrorColor(true);
            return;
        }

        Debug.log(TAG, " setNavigationMenuValues StopWatch 1: " + stopWatch2.getElapsed());

        Debug.log(TAG, " setNavigationMenuValues StopWatch 2: " + stopWatch2.getElapsed());

        menuTotal.setTitle(totalString + ": " + NumberFormatter.formatValue(count));
        menuGeo.setTitle(geoString + ": " + NumberFormatter.formatValue(geo));
        menuQuad.setTitle(quadString + ": " + NumberFormatter.formatValue(quad));
        menuSkewness.setTitle(skewnessString + ": " + NumberFormatter.formatValue(skewness));
        menuKurtosis.setTitle(kurtosisString + ": " + NumberFormatter.formatValue(kurtosis));
        menuSumSq.setTitle(sumSqString + ": " + NumberFormatter.formatValue(sumSq));
        menuRange.setTitle(rangeString + ": " + NumberFormatter.formatValue(range));

        menuMode.setTitle(modeString + ": " + NumberFormatter.formatArray(modes));
        Debug.log(TAG, " setNavigationMenuValues StopWatch 3: " + stopWatch2.getElapsed());
        Debug.log(TAG, " setNavigationMenuValues count: " + drawerOpenCount);

    }



    public void startMemoryActivity(View view) {
        // Request code 55 is matched in onActivityResult.
        startActivityForResult(new Intent(MainActivity.this, MemoryActivity.class), 55);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Debug.log(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + intent);
        if (requestCode == 55) {
            if (resultCode == RESULT_OK) {
                // The chosen entry arrives as JSON and becomes the cached StatObject; writing its
                // input string to the field fires the TextWatcher, so the next calculation parses
                // that text again.
                statObject = UiUtils.fromJson(intent.getStringExtra("return_intent_object_from_memory"));
                if (statObject != null) {
                    inputField.setText(statObject.getInputString());
                }
                // Operation highlight, seek bar and result belonged to the previous data, so they
                // are cleared.
                basicKeyboard.clearFrameSelection();
                hideSeekBar();
                resetResultText();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes whatever is open, keyboard and drawer together when both are; the default
        // back handling runs only when neither is open.
        boolean keyboardVisible = keyboard != null && keyboard.isCustomKeyboardVisible();
        boolean drawerOpen = drawerLayout.isDrawerOpen(GravityCompat.START);
        if (keyboardVisible && drawerOpen) {
            keyboard.hideKeyboard();
            drawerLayout.closeDrawers();
        } else if (keyboardVisible) {
            keyboard.hideKeyboard();
        } else if (drawerOpen) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    //--------- BEGIN DRAWER SETTINGS LOGIC -----------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle needs configuration changes and onPostCreate to keep its icon state
        // matching the drawer.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Handle your other action bar items...
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivityNew.class));
            return true;
        }

        if (id == R.id.about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }

        // With the test flag the ads are removed locally and false is returned; otherwise the
        // "remove_adds" purchase flow starts only when the Play Services check passes, which may
        // show a dialog when it does not.
        if (id == R.id.menu_item_remove_ads) {
            Debug.log("IN_APP_PURCHASE", "options ad remove entered 1");
            if (Debug.testRemoveAds) {
                adsRemoved = true;
                destroyAds();
                invalidateOptionsMenu();
                return false;
            } else {
                if (checkPlayServices(true)) {
                    billingHelper.initiatePurchaseFlow("remove_adds", "inapp");
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_main, menu);
        Debug.log(TAG, "menu oncreate");


        // The auto switch lives in the action view of the switchId item; each click saves its
        // checked state to prefs.
        autoSwitch = menu.findItem(R.id.switchId).getActionView().findViewById(R.id.switchForAuto);
        autoSwitch.setChecked(isAutoSwitchOn());
        autoSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAutoSwitch(autoSwitch.isChecked());
            }
        });

        // hide "remove ads" when ads are disabled for testing, already removed or Play Services are missing
        if (Debug.disableAdsForTesting || adsRemoved || !checkPlayServices(false)) {
            menu.findItem(R.id.menu_item_remove_ads).setVisible(false);
            menu.findItem(R.id.menu_item_remove_ads).setEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Debug.log(TAG, "menu onPrepareOptionsMenu");
        Debug.log(TAG, "qazx onpr a: " + keyboardShown);
        Debug.log(TAG, "qazx onpr b: " + isAutoEnabled());
        //prepare switch visibility
        if (shouldShowAutoMenu()) {
            menu.findItem(R.id.switchId).setVisible(true);
            Debug.log(TAG, "qazx onpr 1");
        } else {
            menu.findItem(R.id.switchId).setVisible(false);
            Debug.log(TAG, "qazx onpr 2");
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //=========================================================================================BEGIN BILLING API LOGIC---------------------------------------------------
    private void setupInAppPurchase() {
        SecretCipher.decrypt(billingKey);
        Debug.log("|* BillingAPI MainActivity *|", "setupInAppPurchase ");
        // BillingHelper reports back through BillingListener, which decides whether MoPub starts.
        this.billingHelper = new BillingHelper(this, new BillingListener());
    }

    //------------------------------------------------------TOAST/AD LOGIC----------------------------------------------
    public void showToast(String text, String from) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        // The second argument only tags the log entry.
        Debug.log("getstatobject", "toast count: " + toastCount++ + "|from: " + from);
    }

    /**
     * Static so it can be called without an instance; it does nothing before adLayout is found.
     */
    public static void hideAdLayout() {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the ad area and destroys the MoPub view; nulling the view makes later loadAdBanner
     * calls skip loading.
     */
    public void destroyAds() {
        hideAdLayout();
        if (moPubView != null) {
            moPubView.destroy();
            moPubView = null;
        }
    }

    /**
     * Turns billing results into the ad decision and refreshes the options menu after each
     * outcome.
     */
    private class BillingListener implements BillingHelper.PurchaseListener {
        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            Debug.log("|* BillingAPI MainActivity *|", "onPurchasesUpdated() purchaseList: " + purchases);

            // The testMoPub flag starts MoPub without looking at purchases.
            if (Debug.testMoPub) {
                initMoPub("onPurchasesUpdated testMopub");
                return;
            }
            // No purchases means ads stay, so MoPub starts and the menu re-evaluates the
            // remove-ads item.
            if (purchases.size() == 0) {
                initMoPub("onPurchasesUpdated no purchaseList");
                invalidateOptionsMenu();
            }
            for (Purchase purchase : purchases) {
                Debug.log("|* BillingAPI MainActivity *|", "onPurchasesUpdated() purchaseList: " + purchase.getSku());

                // Only the "remove_adds" product id removes ads; any other purchase starts MoPub.
                boolean isDisableAdsPurchased = purchase.getSku().equals("remove_adds");
                Debug.log("|* BillingAPI MainActivity *|", "onPurchasesUpdated() isDisableAdsPurchased: " + isDisableAdsPurchased);
                // Remove ads test
                if (Debug.testRemoveAds) isDisableAdsPurchased = false;
                if (isDisableAdsPurchased) {
                    adsRemoved = true;
                    destroyAds();
                    invalidateOptionsMenu();
                } else {
                    initMoPub("onPurchasesUpdated not purchased");
                    invalidateOptionsMenu();
                }
            }
        }

        @Override
        public void onBillingClientSetupFinished() {
            Debug.log("|* BillingAPI MainActivity *|", "onBillingClientSetupFinished()");
            Debug.log("|* BillingAPI MainActivity *|", "onBillingClientSetupFinished() responseCode:" + billingHelper.getResponseCode());
        }

        @Override
        public void onBillingClientSetupFailed() {
            Debug.log("|* BillingAPI MainActivity *|", "onBillingClientSetupFailed()");
            // When billing cannot be set up, ads are shown as if nothing had been bought.
            billingFailed = true;
            initMoPub("onBillingClientSetupFailed");
            invalidateOptionsMenu();
        }
    }


    /**
     * After initialization, consent is checked with errors logged and reported rather than thrown,
     * then a banner is loaded and AdManager is notified.
     */
    private SdkInitializationListener createSdkInitListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                Debug.log("ADS DEBUG MoPub", " onInitializationFinished");
                try {
                    checkConsent();
                } catch (Exception e) {
                    Debug.log("ADS DEBUG MoPub", " Exception checkShowConsent" + e.getMessage());
                    Crashlytics.logException(e);
                    Crashlytics.log("Exception checkShowConsent" + e.getMessage());

                }
                loadAdBanner();
                AdManager.onSdkInitialized();
            }
        };
    }

    /**
     * Loads a banner into the MoPub view once the SDK is initialized.
     */
    public void loadAdBanner() {
        Debug.log("ADS DEBUG loadAd moPubView: ", String.valueOf(moPubView));
        // A null view (before initMoPub or after destroyAds) or an SDK not yet initialized skips
        // the load.
        if (moPubView != null && MoPub.isSdkInitialized()) {
            moPubView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
            moPubView.loadAd();
        }
    }

    void showAdBanner() {
        // With two children, showNext moves to the other one; the check keeps a repeated call from
        // flipping back to the wrong view.
        if (adSwitcher.getCurrentView() != moPubView) {
            adSwitcher.showNext();
        }
    }

    void showOwnAd() {
        if (adSwitcher.getCurrentView() != ownAdFrame) {
            adSwitcher.showNext();
        }
    }


    //=====================================================================================END ADS LOGIC----------------------------------------------------
    void sortInput() {
        // Needs a cached StatObject; the sorted text replaces the field, which marks the input
        // changed.
        if (statObject == null) {
            return;
        }
        inputField.setText(statObject.formatSorted(StatObject.SortOrder.SORT_FOR_INPUT));
    }

    private void restoreInputText() {
        String inputFieldStringValues = prefs.getString("pref_key_edit_input", "");
        inputField.setText(inputFieldStringValues);
    }

    /**
     * Progress comes from saveSeekBarValue, so it lies in 0..99 with default 49; a stored 0 reads
     * back as 1, giving 1..99.
     */
    private int getSeekBarValue() {
        Debug.log(TAG, "seekbar getint: " + prefs.getInt("pref_key_seekbar", defaultSeekBarValue));
        int seekBarValue = prefs.getInt("pref_key_seekbar", defaultSeekBarValue);
        if (seekBarValue == 0) { // a stored 0 is treated as 1
            seekBarValue = 1;
        }
        return seekBarValue;
    }

    /**
     * Stores the raw progress, not the percentile shown in the label.
     */
    private void saveSeekBarValue(int percentileValue) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(
                "pref_key_seekbar",
                percentileValue
        );
        editor.commit();
        Debug.log(TAG, "seekbar save int: " + percentileValue);
    }

    private void saveAutoSwitch(boolean state) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(
                "pref_key_switch_auto",
                state
        );
        editor.commit();
        Debug.log(TAG, "switch saved boolean state: " + state);
    }

    private void saveInputText() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(
                "pref_key_edit_input",
                inputField.getText().toString()
        );
        editor.commit();
    }

    /**
     * -1 means no operation selected; calculate stores the pressed button's id so refreshResult
     * and recreation can repeat it.
     */
    void saveButtonState(int buttonID) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(
                "pref_key_button_state",
                buttonID
        );
        editor.commit();
    }

    static int getSavedButtonState() {
        // Defaults to 0 when nothing has been saved.
        return prefs.getInt("pref_key_button_state", 0);
    }

    /**
     * Saves the button id, gets the cached or freshly parsed StatObject, then computes in a
     * CalculationTask that shows the result when done. A null view or one without an id (-1) is
     * ignored; a parse failure nulls the cache and marks the input red before any task starts.
     * isInputChanged and inputChangedFirst are only logged.
     */
    public void calculate(View view, boolean isInputChanged) {
        boolean inputChangedFirst = inputChanged;
        if (view == null || view.getId() == -1) {
            return;
        }

        Debug.log(TAG, "---------------------clickCalculation BEGIN---------------------");
        Debug.log(TAG, "clickCalculation VIEW ID = " + view.getId());
        Debug.log(TAG, "clickCalculation VIEW  = " + view);

        // The id is saved even when parsing then fails, so a later refreshResult retries the same
        // operation.
        saveButtonState(view.getId());
        Debug.log("getstatobject", "calculate isInputChanged? " + inputChanged);
        try {
            statObject = getStatObject();
        } catch (Exception e) {
            Debug.log("getstatobject", "calculate: " + e.getMessage());
            statObject = null;
            setInputErrorColor(true);
            return;
        }

        if (statObject != null) {
            Debug.log(TAG, "qazqaz StatObject = " + statObject.toString());
        }

        // The task reads the statObject field on its worker thread, so the field must be set
        // before execute.
        CalculationTask calculationTask = new CalculationTask();
        calculationTask.execute(view);

        updateSeekBarVisibility(view.getId());

        Debug.log(TAG, "ddd:" + basicKeyboard);
        basicKeyboard.clearFrameSelection();
        basicKeyboard.setButtonState(view.getId());

        Debug.log("DEBUG", "calculate add + changed = " + isInputChanged + "|" + inputChangedFirst);
        Debug.log(TAG, "---------------------clickCalculation END---------------------");
    }

    public void updateSeekBarVisibility(int buttonId) {
        // The percentile bar is shown only for the percentiles button; any other id, including -1,
        // hides it.
        if (buttonId == R.id.button_percentiles) {
            showSeekBar();
        } else {
            hideSeekBar();
        }
    }

    /**
     * Clears the highlighted operation and the saved button id; the cached statObject is kept.
     */
    void clearStatAndUi() {
        basicKeyboard.clearFrameSelection();
        saveButtonState(-1);
    }

    //--------- BEGIN SEEKBAR LOGIC -----------------------------------------------------
    private void setupSeekBar() {

        seekBar.setMax(99); // progress 0..99 is shown as percentile 1..100

        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean isChanged) {
                        Debug.log(TAG, "seekbar onProgressChanged i: " + i);
                        Debug.log(TAG, "seekbar onProgressChanged roundingValue: " + roundingDecimalPlaces);


                        // Progress i maps to percentile i + 1, e.g. progress 49 is the 50th
                        // percentile. The third argument is true only for user drags, so a parse
                        // failure turns the input red on a drag and restores the normal color on a
                        // programmatic change.
                        int percentileValue = i + 1;
                        StatObject statObject;
                        try {
                            statObject = getStatObject();
                        } catch (Exception e) {
                            setInputErrorColor(isChanged);
                            return;
                        }

                        if (statObject == null) {
                            setInputErrorColor(isChanged);
                            return;
                        }

                        if (i >= 0) {
                            // Computed directly from the values rather than through
                            // CalculationTask, so the result follows the thumb synchronously.
                            double percentile = StatUtils.percentile(statObject.getStats().getValues(), percentileValue);
                            showResult(NumberFormatter.getFormatForNumber(percentile).format(percentile));

                            seekBarLabel.setText(String.valueOf(percentileValue));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        Debug.log(TAG, "seekbar onStartTrackingTouch");
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        Debug.log(TAG, "seekbar onStopTrackingTouch");
                        // Progress is saved only when a drag ends; intermediate positions are not
                        // stored.
                        saveSeekBarValue(seekBar.getProgress());
                    }

                });
    }

    /**
     * The minus and plus buttons move one step, SeekBar keeps progress within 0..99, and the value
     * is saved at once; the change also recomputes the percentile through the listener.
     */
    public void clickButtonSeekBar(View button) {
        switch (button.getId()) {
            case R.id.buttonSeekBarMin:
                seekBar.setProgress(seekBar.getProgress() - 1);
                break;

            case R.id.buttonSeekBarPlus:
                seekBar.setProgress(seekBar.getProgress() + 1);
                break;
        }
        saveSeekBarValue(seekBar.getProgress());
    }

    public void switchClickAuto(View view) {

    }

    @Override
    public void onVisibilityChanged(boolean isKeyboardVisible) {
        Debug.log(TAG, "qazx: " + isKeyboardVisible);
        // keyboardShown holds the keyboard visibility reported here. Invalidating the menu makes
        // onPrepareOptionsMenu re-evaluate shouldShowAutoMenu.
        keyboardShown = isKeyboardVisible;
        invalidateOptionsMenu();
    }

    public boolean shouldShowAutoMenu() {
        Debug.log(TAG, "qazx aa: " + isAutoSwitchOn());
        Debug.log(TAG, "qazx bb: " + isAutoSettingEnabled());
        // Unlike isAutoEnabled, the switch's own on/off state is not consulted. The switch is
        // offered whenever keyboardShown is true and the setting is enabled.
        return keyboardShown && isAutoSettingEnabled();
    }

    void hideSeekBar() {
        seekBarLayout.setVisibility(View.GONE);
    }

    /**
     * Moving the bar to the stored progress fires onProgressChanged, which recomputes and shows
     * the percentile.
     */
    void showSeekBar() {
        seekBarLayout.setVisibility(View.VISIBLE);
        int seekBarValue = getSeekBarValue();
        if (seekBarValue == 0) {
            seekBar.setProgress(1);
        } else {
            seekBar.setProgress(seekBarValue);
        }
    }

    public void clickCalculation(View view) {
        // Click handler for the operation keys.
        calculate(view, true);
    }

    //---------  BEGIN KEYBOARD LOGIC --------------------------------------------------------------------

    void setupKeyboard() {
        // The keyboard-place preference picks the full or compact key layout; the keyboard starts
        // hidden and is attached to the input field. Settings changes call this again, which
        // builds a new CustomKeyboard each time.
        keyboardCompact = prefs.getBoolean("pref_key_keyboard_place", false);
        Debug.log(TAG, "init = " + keyboardCompact);
        if (!keyboardCompact) {
            // The display height is only logged.
            int displayHeight = getWindowManager().getDefaultDisplay().getHeight();
            Debug.log(TAG, "keykey: " + displayHeight);

            keyboard = new CustomKeyboard(this, R.id.keyboardview, R.xml.keyboard_layout_full_oneline);
            keyboard.setOriginalLayoutParams(keyboardLayoutParams);
        } else {
            keyboard = new CustomKeyboard(this, R.id.keyboardview, R.xml.keyboard_layout_compact_oneline);
            keyboard.setOriginalLayoutParams(keyboardLayoutParams);
        }
        keyboard.hideKeyboard();
        keyboard.registerEditText(R.id.editTextInput);
        keyboard.setSoundEnabled(true);
    }

    public void createPreferenceListener() {
        // Rounding changes reload places and recompute, notation also rebuilds the keyboard,
        // keyboard place rebuilds it, and the auto setting re-evaluates the action-bar switch;
        // other keys return before the final log.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                Debug.log(TAG, "onPreferenceChange Main sharedPreferences value = " + prefs.getAll());
                Debug.log(TAG, "onPreferenceChange Main sharedPreferences key = " + key);
                switch (key) {
                    case "pref_key_rounding_decimal_places":
                        roundingDecimalPlaces = Integer.parseInt(prefs.getString(key, "3"));
                        loadRoundingPlaces();
                        refreshResult();
                        break;
                    case "pref_key_notation":
                        loadRoundingPlaces();
                        refreshResult();
                        setupKeyboard();
                        break;
                    case "pref_key_keyboard_place":
                        setupKeyboard();
                        break;
                    case "pref_key_auto_setting":
                        invalidateOptionsMenu();
                        break;
                    default:
                        return;
                }
                Debug.log(TAG, "onPreferenceChange Main sharedPreferences registered = " + preferenceListener.toString());
            }
        };
    }

    public void loadKeyboardFragments(Bundle savedInstanceState) {
        Debug.log(TAG, "loadKeyBoardFragments: ");
        // On a fresh start both fragments are added under fixed tags; after recreation the
        // FragmentManager has restored them, so they are found by those same tags, which must
        // match in both branches.
        if (savedInstanceState == null) {
            basicKeyboard = BasicOperationsFragment.newInstance();
            auxKeyboard = AdvancedOperationsFragment.newInstance();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.frame_in_activity_basic, basicKeyboard, "FragmentBasic");
            fragmentTransaction.add(R.id.frame_in_activity_auxiliary, auxKeyboard, "FragmentAuxiliary");
            fragmentTransaction.commit();
        } else {
            basicKeyboard = (BasicOperationsFragment) getSupportFragmentManager().findFragmentByTag("FragmentBasic");
            auxKeyboard = (AdvancedOperationsFragment) getSupportFragmentManager().findFragmentByTag("FragmentAuxiliary");
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Debug.log(TAG, "onAttachFragment: " + fragment);
        Debug.log(TAG, "onAttachFragment tag: " + fragment.getTag());
    }
    //=====================================================================================END APP LOGIC----------------------------------------------------
    //---------  BEGIN CALCULATIONTASK LOGIC --------------------------------------------------------------------
    class CalculationTask extends AsyncTask<View, Void, Double> {

        /**
         * doInBackground computes on a worker thread; onPostExecute runs on the main thread and
         * shows a fraction or a decimal depending on the fraction preference.
         */
        @Override
        protected Double doInBackground(View... view) {
            return computeStat(view[0]);
        }

        @Override
        protected void onPostExecute(Double result) {
            super.onPostExecute(result);
            Stopwatch stopWatch = new Stopwatch();
            stopWatch.start();
            if (isFractionsEnabled()) {
                showResult(formatFraction(result));
            } else {
                showResult(NumberFormatter.formatValue(result));
            }
            stopWatch.stop();
            Debug.log(TAG, "stopwatch onPostExecute: " + stopWatch.getElapsed());

        }
    }

    /**
     * Maps the button id to a DescriptiveStatistics value: the median is the 50th percentile and
     * an unknown id gives 0. Requires a non-null statObject.
     */
    double computeStat(View button) {
        Stopwatch2 stopWatch = new Stopwatch2();
        DescriptiveStatistics descriptiveStatistics = statObject.getStats();
        double result;
        switch (button.getId()) {
            case R.id.button_mean:
                result = descriptiveStatistics.getMean();
                break;
            case R.id.button_median:
                result = descriptiveStatistics.getPercentile(50);
                break;
            case R.id.button_sum:
                result = descriptiveStatistics.getSum();
                break;
            case R.id.button_min:
                result = descriptiveStatistics.getMin();
                break;
            case R.id.button_max:
                result = descriptiveStatistics.getMax();
                break;
            case R.id.button_skewness:
                result = descriptiveStatistics.getSkewness();
                break;
            case R.id.button_kurtosis:
                result = descriptiveStatistics.getKurtosis();
                break;
            case R.id.button_var:
                result = descriptiveStatistics.getVariance();
                break;
            case R.id.button_std:
                result = descriptiveStatistics.getStandardDeviation();
                break;
            case R.id.button_percentiles:
                // The stored seek-bar progress plus one, as the label shows it; getSeekBarValue
                // raises a stored 0 to 1, so the argument is in 2..100.
                result = descriptiveStatistics.getPercentile(getSeekBarValue() + 1);
                break;
            default:
                result = 0;
                break;
        }
        Debug.log(TAG, "stopwatch2 calculate getResultOfCalculation: " + stopWatch.getElapsed());
        return result;
    }

    void setInputChanged(boolean isChanged) {
        inputChanged = isChanged;
        Debug.log("DEBUG", "setInputChanged = " + inputChanged);
    }

    // ==---------  BEGIN PARSE/GET STAT LOGIC --------------------------------------------------------------------
    public StatObject parseStatFromInput() {
        StatObject statObject = null;
        try {
            // getInputValueText rewrites the field, which sets inputChanged through the
            // TextWatcher; clearing the flag only after that rewrite is what lets getStatObject
            // reuse this result.
            statObject = new StatObject(InputParser.parseInput(getInputValueText()));
            setInputChanged(false);
        } catch (Exception e) {
            Debug.log("getstatobject", "getStatObjectFromEditValues ERROR: " + e.getMessage());
            Debug.log("getstatobject", "getStatObjectFromEditValues ERROR: " + e.getCause());
            // Only the parser's limit exception is shown to the user, with the maximum appended;
            // other errors are only logged.
            boolean exceedsMaximum = e instanceof InputParser.LimitExceededException;
            Debug.log("getstatobject", "getStatObjectFromEditValues ERROR: " + exceedsMaximum);
            if (exceedsMaximum) {
                showToast(e.getMessage() + "\nMaximum is: 10000", "getStatObjectFromEditValues");
            }
        }
        Debug.log("getstatobject", "getStatObjectFromEditValues inputstring: " + statObject.getInputString());
        return statObject;
    }

    /**
     * Returns the cached object unless the input changed or none exists; then it reparses and
     * stores the new object. Callers wrap it in try/catch, since parse errors surface as
     * exceptions.
     */
    StatObject getStatObject() {
        Stopwatch2 stopWatch2 = new Stopwatch2();
        if (inputChanged || statObject == null) {
            Debug.log("getstatobject", "getStatObjectInUse else (return new statobject): " + stopWatch2.getElapsed());
            statObject = parseStatFromInput();
            saveStatToDatabase(statObject);
        } else {
            Debug.log("getstatobject", "getStatObjectInUse if (return statobject): " + stopWatch2.getElapsed());
        }
        return statObject;
    }

    /**
     * Stores only sets with more than one value, opening and closing StatsStore for each write;
     * any exception, including one from a null argument, is logged and dropped.
     */
    void saveStatToDatabase(StatObject statObjectInUse) {
        Stopwatch2 toDatabase = new Stopwatch2();
        try {
            if (statObjectInUse.getStats().getValues().length > 1) {
                StatsStore stats = new StatsStore(this);
                stats.open();
                stats.addStatObject(statObjectInUse);
                stats.close();

                Debug.log(TAG, "stopwatch addTodataBase: " + toDatabase.getElapsed());
            }
        } catch (Exception e) {
            Debug.log(TAG, "stopwatch addTodataBase ERROR: " + e.getMessage());
        }
    }

}
