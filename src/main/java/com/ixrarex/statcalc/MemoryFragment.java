/*
 * Shows the saved statistics as a RecyclerView in the host activity and applies the activity's
 * actions to the current selection: deleting unlocked items, toggling locks, editing a comment,
 * clearing everything and returning one item as the activity result. It keeps a MemoryAdapter that
 * reads rows and a StatsStore of its own for writes; both are opened in onActivityCreated and
 * closed in onDestroy. Selection changes go from the adapter through onItemSelected to the host's
 * OnFragmentInteractionListener, and resetSelection reports 0 along the same path. An adapter
 * observer switches between the list and an empty placeholder when rows change or are removed.
 */
package com.ixrarex.statcalc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrarex.statcalc.storage.StatsStore;

import org.apache.commons.collections4.map.ListOrderedMap;

/**
 * A {@link Fragment} subclass.
 */

public class MemoryFragment extends Fragment implements MemoryAdapter.OnItemSelectedListener
{
    /**
     * Must be implemented by the host activity, which onAttach checks. It receives the number of
     * selected items, and 0 after every reset.
     */
    public interface OnFragmentInteractionListener
    {
        void onFragmentAction(int mSelectedItems);
    }

    RecyclerView recyclerView;
    MemoryAdapter adapter;
    TextView emptyView;
    private OnFragmentInteractionListener listener;
    static final String TAG = MemoryFragment.class.getSimpleName();
    /**
     * Separate from the adapter's store and used for writes: lock toggles and comments. It is null
     * until the first onActivityCreated, which tests it to detect a second run.
     */
    StatsStore store;

    /**
     * Forwards the count to the host. listener is null between onDetach and the next onAttach, so
     * this works only while the fragment is attached.
     */
    @Override
    public void onItemSelected(int selectedItemCount)
    {
        listener.onFragmentAction(selectedItemCount);
        updateEmptyView();
        DebugLog.log(TAG, "actionlistener: " + selectedItemCount);
        DebugLog.log(TAG, "actionlistener mListener: " + listener);
    }

    public MemoryFragment()
    {
        // Required empty public constructor
    }

    /**
     * Does nothing while the list is still animating, and leaves the selection in place in that
     * case. Otherwise it deletes each selected unlocked item, marks each locked one as changed so
     * it is rebound, then clears the selection without a full refresh, relying on those per-item
     * notifications.
     */
    public void removeUnlocked()
    {
        if (recyclerView.isAnimating())
        {
            DebugLog.log(TAG, "returned");
            return;
        }
        ListOrderedMap<Integer, StatObject> selectedItems = adapter.getSelectedItems();

        // Positions are in ascending order; every removal shifts the following positions down by one
        int removedCount = 0;
        for (int i = 0; i < selectedItems.size(); i++)
        {
            // Example: selected positions 2, 5 and 7, with 5 locked. 2 is removed and removedCount
            // becomes 1; 5 maps to 4 and is only rebound; 7 maps to 6 and is removed.
            int position = selectedItems.get(i) - removedCount;
            if (!selectedItems.getValue(i).isLocked())
            {
                adapter.updateItem(selectedItems.getValue(i), position);
                removedCount++;
            }
            else
            {
                adapter.notifyItemChanged(position);
            }
        }
        resetSelection(false);
    }

    /**
     * Flips each selected item's lock separately, so in a mixed selection the locked and unlocked
     * items swap states rather than all becoming locked. Each change is saved through this
     * fragment's store, and the adapter reads the new state back from its own store when it
     * rebinds.
     */
    public void toggleAllLocks()
    {
        ListOrderedMap<Integer, StatObject> selectedItems = adapter.getSelectedItems();
        for (int i = 0; i < selectedItems.size(); i++)
        {
            // set locked state for all selected items.
            selectedItems.getValue(i).setLocked(!selectedItems.getValue(i).isLocked());
            store.save(selectedItems.getValue(i));
        }
        adapter.notifyDataSetChanged();

        resetSelection(true);
    }

    public void logMessage(String message)
    {
    }

    public void refresh()
    {
        adapter.notifyDataSetChanged();
    }

    /**
     * Empties the store and rebinds every row. The observer's onChanged then shows the empty view.
     */
    public void clearAll()
    {
        adapter.clearAll();
        refresh();
    }

    /**
     * Chooses between the placeholder and the list by the adapter's row count. It is called at
     * setup, after each selection change and from the data observer.
     */
    public void updateEmptyView()
    {
        if (adapter.getItemCount() == 0)
        {
            DebugLog.log(TAG, "onChanged = 0 ");
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the first selected item, converted by UiUtils.toJson, into the activity's own launching
     * intent, sets RESULT_OK and finishes the activity. At least one item must be selected,
     * because getValue(0) on an empty map throws.
     */
    public void finishWithResult()
    {
        StatObject st = adapter.getSelectedItems().getValue(0);

        Intent intent = getActivity().getIntent();
        intent.putExtra("return_intent_object_from_memory", UiUtils.toJson(st));

        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * The views are looked up on the activity, so its layout must contain both ids. Two stores are
     * opened: this one for saving and the adapter's own for reading. onDestroy closes both; the
     * retained fragment comes here again after a rotation and first closes the previous ones.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (store != null)
        {
            store.close();
            adapter.closeStore();
        }

        emptyView = getActivity().findViewById(R.id.emptyRecyclerView);
        store = new StatsStore(getActivity());
        store.open();
        // The adapter's store gets the application context, which outlives the activity that the
        // retained fragment is later reattached to. This fragment's own store uses the activity.
        adapter = new MemoryAdapter(getActivity().getApplicationContext(), this);
        recyclerView = getActivity().findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        // removeUnlocked checks isAnimating against this item animator before it deletes anything.
        recyclerView.setItemAnimator(UiUtils.createAnimator(0));

        // Sets the initial visibility, because no change event fires for the first load.
        updateEmptyView();
        // Only full refreshes and removals re-check the empty view here; item changes and inserts
        // do not.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
        {
            @Override
            public void onChanged()
            {
                super.onChanged();
                DebugLog.log(TAG, "onChanged");
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount)
            {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateEmptyView();
            }
        });

    }

    /**
     * Uses the Activity overload that matches android.app.Fragment. A host that does not implement
     * the interface fails here with a readable message instead of at the first callback.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            listener = (OnFragmentInteractionListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DebugLog.log(TAG, "onCreate entered");
        // A retained instance keeps store and adapter across configuration changes, so
        // onActivityCreated can run again with both already set.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    /**
     * The inflated view is returned but not searched; the list and the placeholder are looked up
     * on the activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        return view;
    }

    /**
     * Closes both stores. This relies on onActivityCreated having run; before that, store and
     * adapter are null.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        store.close();
        adapter.closeStore();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    /**
     * Edits the comment of the first selected item, so there must be a selection. The EditText
     * starts with the current comment. Save stores the text with saveComment through this
     * fragment's store, shows it in the first comment view found in the activity, then refreshes
     * and clears the selection. Cancel only clears the selection.
     */
    public void showCommentDialog()
    {
        final EditText input = new EditText(getActivity());
        final TextView commentView = getActivity().findViewById(R.id.textMemoryLayoutSpacious_Comment);
        final StatObject statObject = adapter.getSelectedItems().getValue(0);
        logMessage("before builder");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_add_comment)
                .setPositiveButton(R.string.dialog_save, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Store the comment on the selected item and save it
                        statObject.setComment(input.getText().toString());

                        store.saveComment(statObject);

                        // Show comment to the user
                        commentView.setText(input.getText().toString());
                        commentView.setVisibility(View.VISIBLE);

                        // Reset selections and view
                        adapter.notifyDataSetChanged();
                        resetSelection(true);
                        logMessage("after builder ok");
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Code to run on if they press cancel.
                        resetSelection(true);

                        logMessage("after builder cancel");

                    }
                });

        //Set the editText to have the previous set comment.
        input.setText(statObject.getComment());

        builder.setView(input)
                .show();
    }

    /**
     * Clears the adapter's selection list directly and tells the host the count is now 0 in both
     * cases. With refresh set it also rebinds every row so the highlights go; removeUnlocked
     * passes false because its own item notifications already cover the affected rows.
     */
    public void resetSelection(boolean refresh)
    {
        adapter.selectedPositions.clear();
        if (refresh)
        {
            listener.onFragmentAction(0);
            refresh();
        }
        else
        {
            listener.onFragmentAction(0);

        }

    }
}
