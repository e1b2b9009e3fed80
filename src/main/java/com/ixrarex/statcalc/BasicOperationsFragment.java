package com.ixrarex.statcalc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

/**
 * Basic keyboard fragment. The selected operation button survives recreation through
 * MainActivity.getSavedButtonState, not through the bundle.
 */
public class BasicOperationsFragment extends Fragment
{
    private final String logTag = BasicOperationsFragment.class.getSimpleName();
    float buttonTextSize;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment basic operations fragment.
     */
    public static BasicOperationsFragment newInstance()
    {
        Bundle args = new Bundle();
        BasicOperationsFragment fragment = new BasicOperationsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public BasicOperationsFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        DebugLog.log("LIFECYCLE", "lifecycle BasicOperations onCreateView");
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_basic_keyboard, container, false);
        DebugLog.log(logTag, "view.toString() = " + v.toString());
        buttonTextSize = getResources().getDimension(R.dimen.textsize_keyboard);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        DebugLog.log("LIFECYCLE", "lifecycle BasicOperations onActivityCreated");
        DebugLog.log("LIFECYCLE", "lifecycle BasicOperations onActivityCreated Bundle: " + savedInstanceState);

        DebugLog.log(logTag, "SIZE OF BUTTON oncreate= " + buttonTextSize);

        // Restore the selected button when the fragment is recreated
        if (savedInstanceState != null)
        {
            setButtonState(MainActivity.getSavedButtonState());

            DebugLog.log(logTag, "buttonx yes");
        }
        else
        {
            DebugLog.log(logTag, "buttonx no");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DebugLog.log("LIFECYCLE", "lifecycle BasicOperations onCreate");
    }

    /*
    Highlights the button with the given id after clearing the selection of all buttons.
     */
    void setButtonState(int buttonId)
    {
        // Reset all buttons
        clearFrameSelection();

        DebugLog.log(logTag, "buttonx: " + buttonId);
        // A wrong or missing id causes a null or cast exception. It is logged, and every button
        // stays cleared.
        try
        {
            Button button = (AppCompatButton) getActivity().findViewById(buttonId);
            button.setSelected(true);
            Button button2 = getActivity().findViewById(buttonId);
            button2.setSelected(true);
            DebugLog.log(logTag, "buttonx: " + button.isSelected());
            DebugLog.log(logTag, "buttonx2: " + button2.isSelected());
        }
        catch (Exception e)
        {
            DebugLog.log(logTag, "exception setButtonState: " + e.getMessage());
        }
    }

    /**
     * If FrameLayoutBasic is not found, the null check in clearChildSelection makes this a no-op.
     */
    void clearFrameSelection()
    {
        // Get the gridlayout view.
        ViewGroup layout = getView().findViewById(R.id.FrameLayoutBasic);
        clearChildSelection(layout);
    }

    /**
     * Depth-first walk of the view tree. Only children that are instances of
     * AppCompatButton are cleared. Groups are descended whether or not they are also
     * such a widget.
     */
    void clearChildSelection(ViewGroup layout)
    {
        // Make sure that we check for errors
        if (layout == null)
            return;

        /*
        Iterate through all the children,
        propagating on all the ViewGroup children, and resetting all buttons from selection

        */
        int count = layout.getChildCount();
        for (int i = 0; i < count; i++)
        {
            View child = layout.getChildAt(i);
            if (child instanceof AppCompatButton)
            {
                // Reset any button back to default
                child.setSelected(false);
            }

            // Recurse
            if (child instanceof ViewGroup)
            {
                // Empty groups are skipped. Recursion depth equals the nesting depth of the
                // layout.
                if (((ViewGroup) child).getChildCount() > 0)
                {
                    clearChildSelection((ViewGroup) child);
                }
            }

        }

    }
}
