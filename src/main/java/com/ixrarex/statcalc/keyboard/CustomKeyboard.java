/*
 * Drives an on-screen calculator keyboard, drawn by a KeyboardView inside an activity, that stands
 * in for the system input method in registered EditText fields. Key presses reach the action
 * listener, which edits the text and cursor of whichever AppCompatEditText has focus. A key
 * release may schedule a delayed automatic space after a digit. Some keys only record a pending
 * special key, which the dialog click handler later writes into the field. registerEditText wires
 * focus, click and touch handlers that open the keyboard and place the cursor. showKeyboard and
 * hideKeyboard switch two container sections between a full and a side-by-side layout and report
 * visibility to the activity.
 */
package com.ixrarex.statcalc.keyboard;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrarex.statcalc.DebugLog;
import com.ixrarex.statcalc.MainActivity;
import com.ixrarex.statcalc.R;
import com.ixrarex.statcalc.KeyCodes;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements DialogInterface.OnClickListener so it can be attached to a dialog, where a click
 * writes the text of the pending special key into the focused field.
 */
public class CustomKeyboard implements DialogInterface.OnClickListener {

    static final String TAG = CustomKeyboard.class.getSimpleName();

    /**
     * Codes of the keyboard's own action keys, all from 55000 up. When onKey decides whether a key
     * replaces the selection, it treats any positive code below PREV_CODE as a typed character, so
     * these codes must stay at or above it.
     */
    private static final int PREV_CODE = 55000;
    private static final int FIRST_CODE = 55001;
    private static final int LEFT_CODE = 55002;
    private static final int RIGHT_CODE = 55003;
    private static final int LAST_CODE = 55004;
    private static final int NEXT_CODE = 55005;
    private static final int CLEAR_CODE = 55006;
    private static final int COMMA_CODE = 55009;
    private static final int RADIANS_CODE = 55010;
    private static final int DEGREES_CODE = 55011;
    private static final int GRADIANS_CODE = 55012;

    private KeyboardView keyboardView;
    LinearLayout.LayoutParams keyboardLayoutParams;
    private Activity activity;
    LinearLayout sectionKeyboards;
    LinearLayout sectionKeyboardsFrames;
    boolean isKeyboardVisible;
    boolean isAutoSpaceActive = true;
    /**
     * Static, so every instance and every registered field share them. isFirstFocus is raised when
     * any field gains focus and lowered after the select-all tap. countMoved counts the
     * ACTION_MOVE events of the current gesture until ACTION_UP resets it.
     */
    static boolean isFirstTime = true;
    static boolean isFirstFocus = false;
    static boolean moved;
    static int countMoved = 0;

    boolean autoSpacePending;
    Runnable autoSpaceRunnable;

    /**
     * Incremented on each key release. Each auto-space runnable remembers the value it had when
     * created and acts only if that value is still current, so only the latest release can add a
     * space.
     */
    int runnableCount = 0;

    /**
     * Counts constructor calls across all instances; it is only logged.
     */
    static int instanceCount = 0;

    /**
     * Created with the looper of the thread that builds this object, and runs the delayed
     * auto-space task.
     */
    Handler handler = new Handler();

    private boolean soundEnabled;
    /**
     * Holds whichever of comma, radians, degrees or gradians was pressed last. It stays 0 until
     * one of them is pressed, and onClick does not reset it after use.
     */
    private int pendingSpecialKey;

    /**
     * Set from the activity in the constructor. It is told true when the keyboard opens and false
     * when it closes.
     */
    OnKeyboardVisibilityListener visibilityListener;

    public interface OnKeyboardVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Receives every key of the KeyboardView. onKey edits the focused field, onPress plays the
     * click, and onRelease may schedule an automatic space.
     */
    private KeyboardView.OnKeyboardActionListener keyboardActionListener = new KeyboardView.OnKeyboardActionListener() {

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {

            //The ActionListener defines the behavior of the keys during typing and also has control over their visual states and sound effects.

            //Get a reference of the text editor and its positions.

            DebugLog.log(TAG, "mOnKeyboardActionListener primaryCode = " + primaryCode);
            DebugLog.log(TAG, "logScreenInfo() CustomKeyboard onKey mKeyboardView.getHeight:" + keyboardView.getHeight());
            DebugLog.log(TAG, "logScreenInfo() CustomKeyboard onKey layoutSectionKeyboards.getHeight():" + sectionKeyboards.getHeight());
            DebugLog.log(TAG, "logScreenInfo() CustomKeyboard onKey layoutSectionKeyboardsFrames.getHeight():" + sectionKeyboardsFrames.getHeight());

            View parent = ((View) (keyboardView.getParent()));
            int heightParent = parent.getHeight();
            View parentSectionKeyboards = ((View) (sectionKeyboards.getParent()));
            int heightParentSectionKeyboards = parentSectionKeyboards.getHeight();
            DebugLog.log(TAG, "logScreenInfo() CustomKeyboard onKey parent.getHeight();):" + heightParent);
            DebugLog.log(TAG, "logScreenInfo() CustomKeyboard onKey heightParentSectionKeyboards.getHeight();):" + heightParentSectionKeyboards);

            View focusCurrent = activity.getWindow().getCurrentFocus();

            // Only a focused view whose class is exactly AppCompatEditText is edited. Subclasses,
            // other views or no focus make every key do nothing, including Cancel.
            if (focusCurrent == null || focusCurrent.getClass() != AppCompatEditText.class) return;

            EditText edittext = (EditText) focusCurrent;
            Editable editable = edittext.getText();

            // Captured before any edit, and the later branches use these original values. After a
            // selection has been deleted, the start still marks where the cursor now stands.
            int indexStartOriginal = edittext.getSelectionStart();
            int indexEndOriginal = edittext.getSelectionEnd();
            // A selected range is removed before Delete or a character key is applied, so typing
            // replaces the selection and Delete removes only the selection. For example, "abcdef"
            // with 3..5 selected becomes "abcf". Arrows and the other keys leave the text as is.
            if (indexEndOriginal > indexStartOriginal
                    && (primaryCode == Keyboard.KEYCODE_DELETE || (primaryCode > 0 && primaryCode < PREV_CODE))) {
                editable.delete(indexStartOriginal, indexEndOriginal);
            }

            DebugLog.log(TAG, "onkey");
            //Apply the key functionality

            if (primaryCode == Keyboard.KEYCODE_CANCEL) {
                hideKeyboard();
            } else if (primaryCode == Keyboard.KEYCODE_DELETE) { //Delete button.
                // Acts only when there was no selection, because a selection was already removed
                // above, and at position 0 there is nothing to delete. For example "123" with the
                // cursor at 3 becomes "12".
                if (editable != null && indexStartOriginal > 0 && indexEndOriginal == indexStartOriginal) {
                    editable.delete(indexStartOriginal - 1, indexStartOriginal);
                }
            } else if (primaryCode == CLEAR_CODE) { //Clear button.
                if (editable != null) editable.clear();
            } else if (primaryCode == LEFT_CODE) { //Left arrow
                // A collapsed cursor moves back one place. With a selection, the cursor collapses
                // to one place before the selection's start.
                if (indexStartOriginal > 0) {
                    edittext.setSelection(indexStartOriginal - 1);
                }
            } else if (primaryCode == RIGHT_CODE) { //Right arrow.
                // Counts from the selection start, not its end, and stops at the text length.
                if (indexStartOriginal < edittext.length()) {
                    edittext.setSelection(indexStartOriginal + 1);
                }
            } else if (primaryCode == FIRST_CODE) { //First arrow.
                edittext.setSelection(0);
            } else if (primaryCode == LAST_CODE) { //last arrow.
                edittext.setSelection(edittext.length());
            } else if (primaryCode == PREV_CODE) { //prev field
                // focusSearch picks the nearest focusable view to the left. If there is none,
                // focus stays where it is. Moving focus fires the focus listener installed by
                // registerEditText.
                View prevField = edittext.focusSearch(View.FOCUS_LEFT);

                if (prevField != null) prevField.requestFocus();
            } else if (primaryCode == NEXT_CODE) { //next field
                View nextField = edittext.focusSearch(View.FOCUS_RIGHT);
                if (nextField != null) nextField.requestFocus();
            } else if (primaryCode == COMMA_CODE) {
                // These keys do not edit the field now. They only record which text onClick should
                // insert later.
                pendingSpecialKey = COMMA_CODE;
            } else if (primaryCode == RADIANS_CODE) {
                pendingSpecialKey = RADIANS_CODE;
            } else if (primaryCode == DEGREES_CODE) {
                pendingSpecialKey = DEGREES_CODE;
            } else if (primaryCode == GRADIANS_CODE) {
                pendingSpecialKey = GRADIANS_CODE;
            } else { //Insert character. Anything that isn't a special key gets inserted here.
                // The key code is used directly as a single UTF-16 character, so the layout's
                // character keys must carry character values as codes.
                String value = Character.toString((char) primaryCode);

                int posEText = edittext.getText().toString().indexOf("E");
                DebugLog.log(TAG, "offset posE: " + posEText);
                Layout layout = edittext.getLayout();

                // Read again after any selection deletion above. The space branch uses this value,
                // while other characters use indexStartOriginal.
                int indexOriginal = edittext.getSelectionStart();
                DebugLog.log(TAG, " edittext.getSelectionStart() = " + edittext.getSelectionStart());
                DebugLog.log(TAG, " edittext.getSelectionStart() = " + edittext.getSelectionStart());


                String spaceCharString = " ";
                char spaceChar = spaceCharString.charAt(0);


                DebugLog.log(TAG, "yes 1: " + value);
                boolean flag = value.equals(spaceCharString);
                DebugLog.log(TAG, "yes 1: " + flag);
                DebugLog.log(TAG, "yes 1: " + value.hashCode());
                DebugLog.log(TAG, "yes 1: " + spaceCharString.hashCode());

                // A space goes in only after a non-space character, so it is never added at the
                // start and never doubled. For example "12" with the cursor at 2 becomes "12 ",
                // and pressing space again at 3 does nothing.
                if (value.equals(spaceCharString)) {
                    StringUtils.countMatches(editable.toString(), spaceChar);
                    DebugLog.log(TAG, "yes 2: " + value);
                    DebugLog.log(TAG, "yes 3: " + value);
                    if (isAfterNonSpace(indexOriginal, editable.toString())) {
                        editable.insert(indexOriginal, spaceCharString);
                    }
                } else {
                    // Inserted at the original selection start, which after a replaced selection
                    // is where the selected text began. For example "abcdef" with 3..5 selected
                    // and "x" typed ends as "abcxf".
                    editable.insert(indexStartOriginal, value);
                    DebugLog.log(TAG, "yes 4: " + value);
                }

                DebugLog.log(TAG, "yes 5: " + value);

                // Typing a character resets the auto-space flags.
                isAutoSpaceActive = true;
                autoSpacePending = false;
                handler.removeCallbacksAndMessages(autoSpaceRunnable);
            }
        }

        @Override
        public void onPress(int primaryCode) {
            //Sound
            if (soundEnabled && primaryCode != 0) {
                keyboardView.playSoundEffect(SoundEffectConstants.CLICK);
            }
        }

        @Override
        public void onRelease(int primaryCode) {

            View focusCurrent = activity.getWindow().getCurrentFocus();
            if (focusCurrent == null || focusCurrent.getClass() != AppCompatEditText.class)
                return;
            EditText edittext = (EditText) focusCurrent;
            Editable editable = edittext.getText();
            DebugLog.log(TAG, "automatic 1 " + isAutoSpaceActive);
            // Each release of any key, arrows included, bumps runnableCount. An auto-space that an
            // earlier release scheduled will then find its remembered count stale and do nothing.
            isAutoSpaceActive = false;
            runnableCount++;

            // Inserts a space only if no other key was released in the meantime
            autoSpaceRunnable = new Runnable() {
                // A copy of runnableCount taken at creation, compared with the current count when
                // the task runs. The task edits the field that had focus at release time, even if
                // focus has moved since.
                double expected = runnableCount;
                @Override
                public void run() {
                    boolean isRunnableCountEqual = expected == runnableCount;
                    // Checks again that the cursor is still at the end of the text, since it may
                    // have moved during the delay.
                    boolean isEnd = (edittext.getSelectionStart() == edittext.length());

                    if (isRunnableCountEqual && isEnd) {
                        editable.insert(edittext.getSelectionEnd(), " ");
                    }
                }
            };

            boolean isEnd = (edittext.getSelectionStart() == edittext.length());

            // No space is scheduled after delete.
            if (MainActivity.isAutoEnabled() && isEnd && primaryCode != KeyCodes.DELETE_CODE) {
                int start = edittext.getSelectionStart();
                String inputString = editable.toString();

                boolean isPrecededByDigit = isPrecededByDigit(start, inputString);
                if (isPrecededByDigit) {
                    handler.postDelayed(autoSpaceRunnable, MainActivity.getAutoDelay());
                }
            }

            DebugLog.log(TAG, "selectionx start: " + edittext.getSelectionStart());
            DebugLog.log(TAG, "selectionx end: " + edittext.getSelectionEnd());
            DebugLog.log(TAG, "selectionx end: " + edittext.length());
            DebugLog.log(TAG, "runnableCount 1 " + runnableCount);
            DebugLog.log(TAG, "runnableCount 2 " + runnableCount);
        }

        @Override
        public void swipeDown() { }

        @Override
        public void swipeLeft() { }

        @Override
        public void swipeRight() { }

        @Override
        public void swipeUp() { }

        @Override
        public void onText(CharSequence text) {  }
    };

    /**
     * Binds to the KeyboardView with id viewId, loads the key layout layoutId and hides the system
     * soft keyboard for the window. The activity must implement OnKeyboardVisibilityListener or
     * the cast below throws. It must also contain both keyboard section layouts looked up here.
     */
    public CustomKeyboard(Activity activity, int viewId, int layoutId) {
        this.activity = activity;

        //finde keyboard
        keyboardView = activity.findViewById(viewId);
        //lade keyboard anhand dem haupt view
        keyboardView.setKeyboard(new Keyboard(activity, layoutId));
        //wenn man länger draufhält wird nicht der standardwert angezeigt
        keyboardView.setPreviewEnabled(false);
        ////wir brauchen ein OnKeyboardActionListener
        keyboardView.setOnKeyboardActionListener(keyboardActionListener);
        // SOFT_INPUT_STATE_ALWAYS_HIDDEN stops the system soft keyboard from opening when the
        // window gains focus, so this keyboard can take its place.
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        instanceCount++;
        DebugLog.log(TAG, "key created instance = " + instanceCount);

        visibilityListener = (OnKeyboardVisibilityListener) activity;

        sectionKeyboards = activity.findViewById(R.id.layout_section_keyboards);
        sectionKeyboardsFrames = activity.findViewById(R.id.layout_section_keyboards_frames);

        DebugLog.log(TAG, "CustomKeyboard constructor isFirstTime:" + isFirstTime);

        DebugLog.log(TAG, "logScreenInfo() CustomKeyboard mKeyboardView.getHeight:" + keyboardView.getHeight());
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        String text = "";

        switch (pendingSpecialKey) {
            case COMMA_CODE:
                text = ",";
                break;

            case RADIANS_CODE:
                text = "rad";
                break;

            case DEGREES_CODE:
                text = Character.toString((char) 176);
                break;

            case GRADIANS_CODE:
                text = "grad";
                break;
        }

        View focusCurrent = activity.getWindow().getCurrentFocus();
        if (focusCurrent == null
                || focusCurrent.getClass() != AppCompatEditText.class)
            return;

        EditText edittext = (EditText) focusCurrent;

        Editable editable = edittext.getText();
        int start = edittext.getSelectionStart();
        int end = edittext.getSelectionEnd();
        editable.replace(start, end, text);

    }

    /**
     * Reflects only the KeyboardView's own visibility, not isKeyboardVisible or the two sections.
     */
    public boolean isCustomKeyboardVisible() {

        //Check if keyboard is visible
        return keyboardView.getVisibility() == View.VISIBLE;
    }

    /**
     * Full mode shows the key view if it was gone and hides the frames section. The keyboard
     * section then gets the layout params saved by setOriginalLayoutParams, which must have been
     * called first.
     */
    public void showKeyboardFull() {

        if (keyboardView.getVisibility() == View.GONE) {
            keyboardView.setVisibility(View.VISIBLE);
            keyboardView.setEnabled(true);
            sectionKeyboardsFrames.setVisibility(View.GONE);
        }

        // With the polar preference on, the keyboard section is recoloured 300 ms later through a
        // new Handler. hideKeyboard restores the normal background.
        boolean isPolarActive = MainActivity.prefs.getBoolean("pref_key_toggle_polar", false);
        DebugLog.log(TAG, "rt = " + isPolarActive);
        if (isPolarActive) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sectionKeyboards.setBackgroundResource(R.color.color_textview_polar);
                }
            }, 300);
        }

        sectionKeyboards.setLayoutParams(keyboardLayoutParams);
        DebugLog.log(TAG, "original = " + keyboardLayoutParams.height);
        DebugLog.log(TAG, "original c= " + ViewGroup.LayoutParams.MATCH_PARENT);
        DebugLog.log(TAG, "original cwrap= " + ViewGroup.LayoutParams.WRAP_CONTENT);

        DebugLog.log(TAG, "showCustomKeyboard setKeyBoardFull layoutSectionKeyboards.getVisibility()" + sectionKeyboards.getVisibility());
        DebugLog.log(TAG, "showCustomKeyboard setKeyBoardFull layoutSectionKeyboardsFrames.getVisibility()" + sectionKeyboardsFrames.getVisibility());
    }

    /**
     * Compact mode keeps both sections visible. The keyboard section gets the full width and only
     * the height its content needs.
     */
    public void showKeyboardSideBySide() {

        sectionKeyboards.setVisibility(View.VISIBLE);
        sectionKeyboardsFrames.setVisibility(View.VISIBLE);

        if (keyboardView.getVisibility() == View.GONE) {
            keyboardView.setVisibility(View.VISIBLE);
            keyboardView.setEnabled(true);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sectionKeyboards.setLayoutParams(layoutParams);
        DebugLog.log(TAG, "showCustomKeyboard setKeyBoardSideBySide layoutSectionKeyboards.getVisibility()" + sectionKeyboards.getVisibility());
        DebugLog.log(TAG, "showCustomKeyboard setKeyBoardSideBySide layoutSectionKeyboardsFrames.getVisibility()" + sectionKeyboardsFrames.getVisibility());
    }

    /**
     * Returns true when index is past the start and the character just before it is not a space.
     * Index 0 gives false, and index must not exceed the string length. For "ab" index 2 gives
     * true; for "ab " index 3 gives false.
     */
    static boolean isAfterNonSpace(int index, String inputString) {

        char space = 32;
        String spaceString = Character.toString(space);
        char charBeforeStart;

        if (index > 0) {
            char charAtStart = spaceString.charAt(0);
            charBeforeStart = inputString.charAt(index - 1);
            return charBeforeStart != charAtStart;
        }

        return false;
    }

    //Open the keyboard
    public void showKeyboard(final View focusCurrent) {

        // Notifies the activity first, then gives both sections 100 ms change animations before
        // switching layout, so the resize is animated. MainActivity.keyboardCompact picks
        // side-by-side or full mode. The system keyboard is then hidden for the given view's
        // window; a null view skips that step.
        DebugLog.log(TAG, "showCustomKeyboard getVisibility" + keyboardView.getVisibility());
        DebugLog.log(TAG, "showCustomKeyboard isCustomKeyboardVisible()" + isCustomKeyboardVisible());
        DebugLog.log(TAG, "showCustomKeyboard isCustomKeyboardVisible() hashCode" + keyboardView.hashCode());

        visibilityListener.onVisibilityChanged(true);

        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setDuration(100);
        // LayoutTransition.CHANGING and setAnimateParentHierarchy need API level 16, so older
        // devices switch layout without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
            layoutTransition.setAnimateParentHierarchy(true);
            sectionKeyboards.setLayoutTransition(layoutTransition);
            sectionKeyboardsFrames.setLayoutTransition(layoutTransition);
        }

        if (MainActivity.keyboardCompact) {
            showKeyboardSideBySide();
        } else {
            showKeyboardFull();
        }

        //Hide the standard keyboard.
        if (focusCurrent != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusCurrent.getWindowToken(), 0);
        }


        DebugLog.log(TAG, "showCustomKeyboard getVisibility" + keyboardView.getVisibility());
        DebugLog.log(TAG, "showCustomKeyboard hashCode" + keyboardView.hashCode());
        DebugLog.log(TAG, "showCustomKeyboard layoutSectionKeyboards.getVisibility()" + sectionKeyboards.getVisibility());
        DebugLog.log(TAG, "showCustomKeyboard layoutSectionKeyboardsFrames.getVisibility()" + sectionKeyboardsFrames.getVisibility());

        isKeyboardVisible = true;
    }

    //Keyboard is open, hide it
    public void hideKeyboard() {

        // If there is no key view, the method returns without telling the listener. Otherwise the
        // frames section is shown again, and the keyboard section gets back MainActivity's layout
        // params and the normal background, which undoes either show mode.
        if (keyboardView == null) return;
        keyboardView.setVisibility(View.GONE);
        keyboardView.setEnabled(false);

        DebugLog.log(TAG, "cancel");
        isKeyboardVisible = false;

        sectionKeyboardsFrames.setVisibility(View.VISIBLE);
        sectionKeyboards.setLayoutParams(MainActivity.keyboardLayoutParams);
        sectionKeyboards.setBackgroundResource(R.color.background_textview);

        visibilityListener.onVisibilityChanged(false);
        DebugLog.log(TAG, "showCustomKeyboard hideCustomKeyboard layoutSectionKeyboards.getVisibility()" + sectionKeyboards.getVisibility());
        DebugLog.log(TAG, "showCustomKeyboard hideCustomKeyboard layoutSectionKeyboardsFrames.getVisibility()" + sectionKeyboardsFrames.getVisibility());
    }


    /**
     * Looks up the field by id in the activity's layout and installs the handlers that open this
     * keyboard in place of the system one. Calling it again for the same field replaces its
     * listeners.
     */
    public void registerEditText(int resId) {

        DebugLog.log(TAG, "registerEditText: " + resId);

        final EditText editText = activity.findViewById(resId);

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override

            public void onFocusChange(View v, boolean hasFocus) {

                DebugLog.log(TAG, "onFocusChange v:" + v);

                DebugLog.log(TAG, "onFocusChange isFirstTime:" + isFirstTime);

                if (hasFocus) {
                    // Any field gaining focus arms the select-all behaviour of the next stationary
                    // tap.
                    isFirstFocus = true;
                }
                DebugLog.log(TAG, "onFocusChange isFirstFocus:" + isFirstFocus);
                // Focus opens the keyboard only when isFirstTime is false and the key view is not
                // already visible.
                if (!isFirstTime && hasFocus) {
                    if (keyboardView.getVisibility() != View.VISIBLE) {
                        showKeyboard(v);
                    }
                }
            }
        });
        // A click opens the keyboard even when it is already visible, which redoes the layout and
        // notifies the listener again.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.log(TAG, "setOnClickListener");
                showKeyboard(v);
            }
        });
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                DebugLog.log(TAG, "setOnTouchListener 1");

                final EditText edittext = (EditText) v;

                int inType = edittext.getInputType(); // Backup the input type
                edittext.setInputType(InputType.TYPE_NULL); // Disable standard keyboard
                edittext.onTouchEvent(event); // Call default handler
                edittext.setInputType(inType); // Restore input type

                edittext.setCursorVisible(true);

                return true;
            }
        });

        // Adds the no-suggestions flag to whatever input type the layout gave.
        editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);


        // Handles touches on the field. It opens the keyboard when isKeyboardVisible is false,
        // takes focus and places the cursor itself. Returning true consumes the event, so the
        // EditText's own touch handling does not run.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                //Firsttime pressed

                if (!isKeyboardVisible) {
                    DebugLog.log(TAG, "isKeyboardVisible: " + isKeyboardVisible);
                    showKeyboard(v);
                    DebugLog.log(TAG, "OnTouchListener v: " + v);
                    DebugLog.log(TAG, "isKeyboardVisible: " + isKeyboardVisible);
                }

                v.requestFocus();


                final EditText _editText = (EditText) v;
                Layout _layout = _editText.getLayout();


                // Adds the scroll to turn touch coordinates into content coordinates. They are
                // then mapped to a line and to the character offset nearest x on that line. y is
                // truncated to an int for getLineForVertical.
                float x = event.getX() + editText.getScrollX();
                float y = event.getY() + editText.getScrollY();
                int whichLine = (int) y;
                int line = _layout.getLineForVertical(whichLine);
                int offset = _layout.getOffsetForHorizontal(line, x);
                int line2 = editText.getLayout().getLineForOffset(
                        editText.getSelectionStart());


                DebugLog.log(TAG, "OnTouchListener BEGIN");
                DebugLog.log(TAG, "OnTouchListener v: " + v);
                DebugLog.log(TAG, "OnTouchListener x: " + x);
                DebugLog.log(TAG, "OnTouchListener y + offsetY: " + y);
                DebugLog.log(TAG, "OnTouchListener y - offsetY: " + event.getY());
                DebugLog.log(TAG, "OnTouchListener event.getX(): " + event.getX());
                DebugLog.log(TAG, "OnTouchListener event.getY(): " + event.getY());
                DebugLog.log(TAG, "OnTouchListener edittext.getScrollX(): " + editText.getScrollX());
                DebugLog.log(TAG, "OnTouchListener edittext.getScrollY(): " + editText.getScrollY());
                DebugLog.log(TAG, "OnTouchListener getLineCount: " + _layout.getLineCount());
                DebugLog.log(TAG, "OnTouchListener offset: " + _layout.getOffsetForHorizontal(line, x));
                DebugLog.log(TAG, "OnTouchListener getLineForVertical(whichLine): " + _layout.getLineForVertical((int) event.getY()));
                DebugLog.log(TAG, "OnTouchListener getLineForVertical(whichLine) line : " + line2);
                DebugLog.log(TAG, "OnTouchListener END");


                int posEText = editText.getText().toString().indexOf("E");
                DebugLog.log(TAG, "OnTouchListener posE: " + posEText);


                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // A press at offset 0 puts the cursor at the start. Past the right edge of
                        // the line's text, the cursor goes to offset; otherwise it goes to offset
                        // - 1. For "123", a press beyond the last digit gives offset 3 and cursor
                        // 3, and a press whose nearest boundary is 2 gives cursor 1.
                        int start = Selection.getSelectionStart(_editText.getText());
                        int end = Selection.getSelectionEnd(_editText.getText());

                        // Every press sets the field's text colour to black.
                        _editText.setTextColor(Color.parseColor("#000000"));

                        if (offset == 0) {
                            _editText.setSelection(0);
                        }

                        if (offset > 0) {
                            if (x > _layout.getLineMax(line)) {
                                _editText.setSelection(offset);
                            } else {
                                _editText.setSelection(offset - 1);
                            }
                        }

                        break;

                    case MotionEvent.ACTION_MOVE:

                        // The cursor follows the finger only after more than 10 move events in
                        // this gesture, so small jitter during a tap leaves it alone. It then uses
                        // the same offset rules as ACTION_DOWN.
                        moved = true;
                        countMoved++;
                        DebugLog.log(TAG, "OnTouchListener MotionEvent.ACTION_MOVE: " + countMoved);

                        Layout layoutMove = _editText.getLayout();
                        float xMove = event.getX() + editText.getScrollX();

                        DebugLog.log(TAG, "OnTouchListener MotionEvent.ACTION_DOWN countMoved: " + countMoved);

                        if (countMoved > 10) {

                            if (offset == 0) {
                                _editText.setSelection(0);
                            }

                            if (offset > 0) {
                                if (xMove > layoutMove.getLineMax(line)) {
                                    _editText.setSelection(offset);
                                } else {
                                    _editText.setSelection(offset - 1);
                                }
                            }

                        }

                        break;

                    case MotionEvent.ACTION_UP:

                        // On release after a field has gained focus, a gesture with at most 3 move
                        // events selects the whole text once. A longer drag keeps the cursor where
                        // it was placed and leaves isFirstFocus set for the next tap.
                        DebugLog.log(TAG, "OnTouchListener MotionEvent.ACTION_UP isFirstFocus: " + isFirstFocus);

                        if (offset == 0) {
                            _editText.setSelection(0);
                        }


                        if (isFirstFocus) {
                            if (countMoved <= 3) {
                                // Select everything
                                _editText.selectAll();
                                isFirstFocus = false;

                                DebugLog.log(TAG, "OnTouchListener MotionEvent.ACTION_UP countMoved: " + countMoved);
                            }
                        }


                        // This is the only place the count is reset, so counting starts over with
                        // the next gesture.
                        countMoved = 0;
                        DebugLog.log(TAG, "OnTouchListener MotionEvent.ACTION_UP countMoved: " + countMoved);

                        break;
                }

                DebugLog.log(TAG, "instance ontouch = " + instanceCount);
                DebugLog.log(TAG, "instance mOnKeyboardActionListener = " + keyboardActionListener.hashCode());

                return true;
            }
        };


        DebugLog.log(TAG, "instance setOnTouchListener = " + onTouchListener.hashCode());

        editText.setOnTouchListener(onTouchListener);

    }


    /**
     * onPress reads this flag before playing the click.
     */
    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    /**
     * Saves the keyboard section's params for full mode. The argument must be a
     * LinearLayout.LayoutParams or the cast throws, and it must be set before showKeyboardFull
     * runs.
     */
    public void setOriginalLayoutParams(ViewGroup.LayoutParams layoutParamsOriginal) {
        keyboardLayoutParams = (LinearLayout.LayoutParams) layoutParamsOriginal;
        DebugLog.log(TAG, "CustomKeyboard constructor layoutParamsOriginal:" + keyboardLayoutParams.height);
    }

    /**
     * Compares the character just before index with each code from KeyCodes.getDigitCodes and
     * returns true on the first match. Index 0 gives false; otherwise index must lie between 1 and
     * the string length. For "12" and index 2, the character checked is '2'.
     */
    static boolean isPrecededByDigit(int index, String inputString) {

        if (index == 0) return false;

        int[] digitCodes = KeyCodes.getDigitCodes();

        char charBeforeStart = inputString.charAt(index - 1);

        for (int i = 0; i < digitCodes.length; i++) {
            DebugLog.log(TAG, "handler add: " + (int) charBeforeStart + "|" + digitCodes[i]);
            if (charBeforeStart == digitCodes[i]) {
                return true;
            }
        }
        return false;
    }



    }
