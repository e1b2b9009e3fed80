package com.ixrarex.statcalc;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

/**
 * Keyboard fragment with the fractions toggle and the reset button. Both views are looked up in
 * onCreateView and used in onActivityCreated, so that must run after onCreateView.
 */
public class AdvancedOperationsFragment extends Fragment
{
    private final String logTag = AdvancedOperationsFragment.class.getSimpleName();
    ToggleButton fractionToggle;
    Button resetButton;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment AdvancedOperationsFragment.
     */
    public static AdvancedOperationsFragment newInstance()
    {
        Bundle args = new Bundle();
        AdvancedOperationsFragment fragment = new AdvancedOperationsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public AdvancedOperationsFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        DebugLog.log(logTag,"onCreateView AdvancedOperations entered");

        // Inflate the layout for this fragment
        View keyboardView = inflater.inflate(R.layout.fragment_auxiliary_keyboard, container, false);
        DebugLog.log(logTag, "view.toString() = " + keyboardView.toString());

        fractionToggle = keyboardView.findViewById(R.id.toggleButtonFractions);
        resetButton = keyboardView.findViewById(R.id.button_reset);


        return keyboardView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Consume long clicks on the reset button
        resetButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            // Returning true consumes the long press, so nothing else handles a long click on the
            // reset button.
            @Override public boolean onLongClick(View view)
            {
                return true;
            }
        });

        // Initialize fraction button state
        if (MainActivity.prefs != null)
        {
            // Get setting for fractions
            boolean mUseFractions = MainActivity.prefs.getBoolean("pref_key_toggle_fractions", false);
            setFractionButtonState(mUseFractions);
        }
    }

    /*
    Sets the fraction toggle button to the given state.
  */
    void setFractionButtonState(boolean mUseFractions)
    {
        // If the toggle has not been looked up yet, the exception is only logged and the toggle is
        // left unchanged.
        try
        {
            if (mUseFractions)
                fractionToggle.setChecked(true);
            else
                fractionToggle.setChecked(false);
        }
        catch (Exception e)
        {
            DebugLog.log(logTag, "exception setFractionButtonState: " + e.getMessage());
        }

    }
}
