/*
 * Switches between a main toolbar with the options menu and an action toolbar that takes its place
 * while the fragment reports selected items, and forwards each menu and toolbar click to
 * memoryFragment. Two display flags live in static fields and are mirrored to shared preferences.
 * A preference listener marks changes that need a rebuild, and onResume carries these out by
 * restarting the activity with its own intent.
 */
package com.ixrarex.statcalc;

import android.animation.LayoutTransition;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

/**
 *
 *  MemoryActivity hosts {@link MemoryFragment} and its toolbars and passes the toolbar actions on to it.
 *
 */

public class MemoryActivity extends AppCompatActivity implements MemoryFragment.OnFragmentInteractionListener {

	private static final String TAG = MemoryActivity.class.getSimpleName();

	/**
	 * loadFragment looks the fragment up by this tag first, so a fragment that the FragmentManager
	 * restored is reused rather than added a second time.
	 */
	public static String FRAGMENT_TAG = "MemoryFragmentCardView";

    /**
     * Set in setupActionToolbar; logActionToolbarState reads them and would fail if it were called
     * before that method.
     */
    MenuItem   itemDelete;
    MenuItem   itemComment;
    MenuItem   itemUse;
    MenuItem   itemLock;
	Toolbar    toolbar;
	Toolbar    actionToolbar;
	SharedPreferences sharedPreferences;
	/**
	 * Set by preferenceListener and cleared by onResume, which restarts the activity if either one
	 * is true.
	 */
	boolean           needsRecreate   = false;
	boolean           needsViewReload = false;

	/**
	 * Static, so the values are shared by every instance; onCreate reloads the first two from
	 * preferences, using the same defaults as these initial values.
	 */
	static boolean         showComment      = true;
	static boolean         showAllStats     = false;
	/**
	 * True only during the 550 ms after toggleAllStats turns all stats on.
	 */
	static boolean         showForFirstTime = false;
	private MemoryFragment            memoryFragment;
	SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

	/**
	 * When the activity is first created makes necessary calls to set content view, load fragment, any other
	 * necessary preference listeners or special data.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memory);
		toolbar = findViewById(R.id.toolbar_memory_activity);
		// getSupportActionBar returns null until setSupportActionBar has been called, so the three
		// calls below depend on this one.
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		setupActionToolbar();

		loadFragment();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The listener is only built here; onResume registers it.
		createPreferenceListener();
		MemoryActivity.showComment  = sharedPreferences.getBoolean("pref_key_show_comment", true);
		MemoryActivity.showAllStats = sharedPreferences.getBoolean("pref_key_show_all_stats", false);
	}

	/**
	 * Take care of popup menu items
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.

		getMenuInflater().inflate(R.menu.menu_memory, menu);
		return true;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		if (sharedPreferences != null) {
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// There is no return here, so after finish the id is still compared with the items below,
		// and the call ends in the superclass method.
		if (id == android.R.id.home) {
			finish();
		}

		if (id == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivityNew.class));
			return true;
		}
		if (id == R.id.show_comment) {
			toggleComment();
			return true;
		}

		if (id == R.id.show_all_stats) {
			toggleAllStats();
			return true;
		}

		if (id == R.id.clear_memory) {
			clearMemory();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Only the hide titles are set here; when a flag is false, the title is left as inflated
		// in onCreateOptionsMenu.
		if (showComment) {
			menu.findItem(R.id.show_comment).setTitle(R.string.hide_comment);
		}
		if (showAllStats) {
			menu.findItem(R.id.show_all_stats).setTitle(R.string.hide_all_stats);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			DebugLog.log(TAG, "savedInstanceState!=null");
		}
	}

	@Override
	protected void onResume() {

		DebugLog.log(TAG, "onResume from: " + MemoryActivity.class.getSimpleName());
		super.onResume();
		// Registered in each onResume and removed only in onDestroy, so changes made in
		// SettingsActivityNew while this activity is paused still reach the listener, and
		// returning here then restarts the activity once.
		sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceListener);
		if (needsRecreate || needsViewReload) {
			recreateActivity();
			// The flags are cleared on the finishing instance; the new instance starts with both
			// set to false by its field initialisers.
			needsRecreate = false;
			needsViewReload = false;
			DebugLog.log(TAG, "onResume recreated: ");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		DebugLog.log(TAG, "onStop entered from: " + MemoryActivity.class.getSimpleName());
	}

	/**
	 * Turning all stats on sets showForFirstTime, and a Handler on this thread's looper clears it
	 * 550 ms later; turning it off clears it at once. The fragment is refreshed after the flags
	 * change, invalidateOptionsMenu lets onPrepareOptionsMenu swap the title, and commit writes
	 * the preference synchronously. The listener does not act on this key, so no restart follows.
	 */
	private void toggleAllStats() {

		MemoryActivity.showAllStats = !MemoryActivity.showAllStats;
		if (MemoryActivity.showAllStats) {
			MemoryActivity.showForFirstTime = true;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					MemoryActivity.showForFirstTime = false;
					DebugLog.log(TAG, "showForFirstTime: " + MemoryActivity.showForFirstTime);
				}
			}, 550);
		} else {
			MemoryActivity.showForFirstTime = false;
		}
		memoryFragment.refresh();
		invalidateOptionsMenu();
		SharedPreferences.Editor e = sharedPreferences.edit();
		e.putBoolean("pref_key_show_all_stats", showAllStats);
		e.commit();
	}

	/**
	 * Same steps as toggleAllStats, without the timed flag.
	 */
	private void toggleComment() {

		MemoryActivity.showComment = !MemoryActivity.showComment;
		memoryFragment.refresh();
		invalidateOptionsMenu();
		SharedPreferences.Editor e = sharedPreferences.edit();
		e.putBoolean("pref_key_show_comment", showComment);
		e.commit();
	}

	/**
	 * Creates the listener for changes to the Memory preferences; changes that need a reload are applied in onResume
	 */
	public void createPreferenceListener() {

		preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				DebugLog.log(TAG, "onPreferenceChange Memory sharedPreferences value = " + sharedPreferences);
				DebugLog.log(TAG, "onPreferenceChange Memory sharedPreferences key = " + key);
				// The notation, imaginary character and rounding keys set needsRecreate, and
				// choose_view sets needsViewReload; onResume treats both the same. Any other key,
				// including the two display flags this class writes, only gets logged.
				switch (key) {

					case "pref_key_notation": needsRecreate = true;
						break;
					case "pref_key_choose_view": needsViewReload = true;
						break;
					case "pref_key_imaginary_character": needsRecreate = true;
						break;
					case "saveobject": DebugLog.log(TAG, "onPreferenceChange Memory sharedPreferences return key = " + key);
						break;
					case "pref_key_rounding_decimal_places": needsRecreate = true;
						break;
				}
				DebugLog.log(TAG, "onPreferenceChange Memory sharedPreferences registered = " + preferenceListener.toString());
			}
		};
	}

	public void loadFragment() {
		DebugLog.log(TAG, "loadFragment");

		// If a fragment with FRAGMENT_TAG already exists, it is kept and the transaction commits
		// empty. commit is asynchronous, so the lookup logged afterwards can still return null for
		// a fragment that was just added.
		FragmentManager    fm            = getFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		memoryFragment = (MemoryFragment) fm.findFragmentByTag(FRAGMENT_TAG);

		DebugLog.log(TAG, "memFragmentCardView" + memoryFragment);
		if (memoryFragment == null) {
			memoryFragment = new MemoryFragment();
			fragmentTransaction.add(R.id.Memory_Activity, memoryFragment, FRAGMENT_TAG);
		}
		fragmentTransaction.commit();
		DebugLog.log(TAG, "findFragmentById: " + fm.findFragmentByTag(FRAGMENT_TAG));
	}

    public void setupActionToolbar() {

        actionToolbar = findViewById(R.id.my_action_toolbar);
        // Hidden until onFragmentAction reports a selection.
        actionToolbar.setVisibility(View.GONE);

        actionToolbar.setTitleTextColor(Color.WHITE);
        actionToolbar.setTitle(getResources().getString(R.string.toolbar_actions_title));
        actionToolbar.setTitleTextColor(Color.WHITE);
        actionToolbar.setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back_white_24dp));
        actionToolbar.inflateMenu(R.menu.listview_context_menu);
        actionToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            DebugLog.log(TAG, "onClick = ");
                            exitActionMode();
                        }
                    }
        );
        itemComment = actionToolbar.getMenu().findItem(R.id.item_comment);
        itemUse     = actionToolbar.getMenu().findItem(R.id.item_use);
        itemLock    = actionToolbar.getMenu().findItem(R.id.item_lock);
        itemDelete  = actionToolbar.getMenu().findItem(R.id.item_delete);

        LayoutTransition lt = new LayoutTransition();
        // enableTransitionType and the CHANGING type exist only from API 16 on, so older devices
        // get no transition on this toolbar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            lt.enableTransitionType(LayoutTransition.CHANGING);
            actionToolbar.setLayoutTransition(lt);
        }
        actionToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override public boolean onMenuItemClick(MenuItem item) {

                int id = item.getItemId();

                // Logged on every click, whichever item was pressed.
                logActionToolbarState("before delete");

                if (id == R.id.item_delete) {
                    deleteMemory();
                    logActionToolbarState("after delete");
                    return true;
                }

                if (id == R.id.item_comment) {
                    commentMemory();
                    logActionToolbarState("after comment");
                    return true;
                }

                if (id == R.id.item_use) {
                    useMemory();
                    return true;
                }

                if (id == R.id.item_lock) {
                    lockMemory();
                    logActionToolbarState("after lock");
                    return true;
                }
                // Unknown ids return false so that the click is not consumed.
                return false;
            }

        });
    }

	public void recreateActivity() {

		// The same intent is reused, so its extras reach the new instance that replaces this one.
		final Intent intent = getIntent();
		// The new instance answers MainActivity's request in place of this one, so "use" still
		// returns its input after the list was recreated.
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		finish();
		startActivity(intent);
	}

	@Override public void onFragmentAction(int selectionCount) {
		DebugLog.log(TAG, "toolbar items: " + selectionCount );
		/*
		selectionCount = 0 shows the main toolbar, any other count the action toolbar;
		the groupHide items are hidden when more than one item is selected
		*/
		if (selectionCount==0) {
			setToolbarVisible(true);
			setActionToolbarVisible(false);
		}
		else {
			setToolbarVisible(false);
			setActionToolbarVisible(true);
			// Example: with 3 items selected, the main toolbar is hidden, the action toolbar is
			// shown and groupHide is hidden; with 1 item, groupHide is shown again.
			if (selectionCount>1) {
				hideActionGroup();
			}
			else{
				showActionGroup();
			}
		}
	}

	public void showActionGroup() {

		// Posted to actionToolbar's message queue like the other visibility changes, so the calls
		// made in onFragmentAction take effect in the order they were made.
		actionToolbar.post(new Runnable() {
			@Override public void run() {
				actionToolbar.getMenu().setGroupVisible(R.id
						.groupHide, true);
			}
		});
	}

	public void setToolbarVisible(final boolean visible) {

		// Posted through actionToolbar rather than toolbar, which keeps this change in the same
		// queue as the action-toolbar changes.
		actionToolbar.post(new Runnable() {
			@Override public void run() {

				if (visible) {
                    toolbar.setVisibility(View.VISIBLE);
				}
				else {
					toolbar.setVisibility(View.GONE);
				}
			}
		});
	}

    public void setActionToolbarVisible(final boolean visible) {

        actionToolbar.post(new Runnable() {
            @Override public void run() {

                if (visible) {
                    actionToolbar.setVisibility(View.VISIBLE);
                }
                else {
                    actionToolbar.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * These delegates all use memoryFragment, which loadFragment sets during onCreate.
     */
    public void clearMemory() {
        memoryFragment.clearAll();
    }

	public void commentMemory() {
		memoryFragment.showCommentDialog();
	}
	public void useMemory() {
		memoryFragment.finishWithResult();
	}
	public void deleteMemory() {
		memoryFragment.removeUnlocked();
	}
	public void lockMemory() {
		memoryFragment.toggleAllLocks();
	}
    public void exitActionMode() {
        memoryFragment.resetSelection(true);
    }

    public void hideActionGroup() {
        actionToolbar.post(new Runnable() {
            @Override public void run() {
                actionToolbar.getMenu().setGroupVisible(R.id
                        .groupHide, false);
            }
        });
    }

    /**
     * The item references come from setupActionToolbar, so this must run after it; the myToolbar2
     * label in the message refers to actionToolbar.
     */
    public void logActionToolbarState(String tag) {

        DebugLog.log(TAG, tag + "------------------BEGIN------------------");
        DebugLog.log(TAG, tag + " itemUse isVisible = " + itemUse.isVisible());
        DebugLog.log(TAG, tag + " itemComment isVisible = " + itemComment.isVisible());
        DebugLog.log(TAG, tag + " itemLock isVisible = " + itemLock.isVisible());
        DebugLog.log(TAG, tag + " itemDelete isVisible = " + itemDelete.isVisible());
        DebugLog.log(TAG, tag + "  myToolbar2.getVisibility() = " + actionToolbar.getVisibility());
        DebugLog.log(TAG, tag + "------------------END------------------");
    }

}
