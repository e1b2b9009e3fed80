/*
 * Backs a RecyclerView list of saved StatObject rows that are read directly from a StatsStore the
 * adapter opens itself, and tracks which rows the user has selected by position. Each bind looks
 * the row up by position, colours it by parity or selection, and shows or hides the comment and
 * all-stats views according to static flags on MemoryActivity. A click toggles that position in
 * selectedPositions, rebinds only that row and reports the new selection count to the listener
 * passed at construction. The selection is kept sorted, which lets getSelectedItems return an
 * ordered position-to-object map. animationFinished is shared between the fade-in listeners and
 * the click handler, so taps are dropped while a fade is running and stats are shown.
 */
package com.ixrarex.statcalc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrarex.statcalc.storage.StatsStore;

import org.apache.commons.collections4.map.ListOrderedMap;

import java.util.ArrayList;
import java.util.Collections;

public class MemoryAdapter extends RecyclerView.Adapter<MemoryAdapter.MemoryViewHolder>
{
    private static final String TAG = MemoryAdapter.class.getSimpleName();

    /**
     * Opened in the constructor and closed only through closeStore. Every row count and row lookup
     * goes through it, so the list shows the store's contents as of the last notify.
     */
    StatsStore store;
    /**
     * Background of selected rows. The constructor leaves MainActivity.memoryListPressedColor in
     * it.
     */
    int highlightColor;
    /**
     * evenRowColor and oddRowColor alternate as backgrounds of unselected rows, chosen by the
     * parity of the position in onBindViewHolder.
     */
    int evenRowColor;
    int oddRowColor;
    /**
     * One flag for all rows. Each fade start sets it false and each fade end sets it true, so with
     * several fades running, whichever fired last decides.
     */
    boolean animationFinished = true;

    // onItemSelectedListener
    public interface OnItemSelectedListener
    {
        /**
         * Receives the selection size after every toggle. It is 0 once nothing is selected.
         */
        void onItemSelected(int newSelectedItemCount);
    }

    private OnItemSelectedListener listener;

    /**
     * Adapter positions of the selected rows, with no duplicates, kept ascending by
     * toggleSelection. MemoryFragment.resetSelection clears it directly.
     */
    ArrayList<Integer> selectedPositions;

    /**
     * Opens a StatsStore of its own on the given context, so the owner must later call closeStore.
     * The colours are copied from MainActivity's static fields once, here, so later changes to
     * those fields do not reach an existing adapter.
     */
    public MemoryAdapter(Context context, OnItemSelectedListener listener)
    {
        store = new StatsStore(context);
        store.open();
        selectedPositions = new ArrayList<Integer>();

        highlightColor = MainActivity.memoryListColor;
        highlightColor = MainActivity.memoryListPressedColor;
        evenRowColor = MainActivity.evenRowColor;
        oddRowColor = MainActivity.unevenRowColor;
        this.listener = listener;
    }

    /**
     * Empties the store but sends no notification and leaves selectedPositions as it is.
     * MemoryFragment.clearAll follows it with notifyDataSetChanged.
     */
    public void clearAll()
    {
        store.clear();
    }

    public void closeStore()
    {
        // Closes the store opened in the constructor. MemoryFragment calls it as the adapter's
        // last use: from onDestroy, or when a rotation replaces the adapter.
        store.close();
    }

    /**
     * Size of the selection, not of the list. getItemCount gives the row count.
     */
    public int selectedCount()
    {
        DebugLog.log(TAG, "getItemCount entered operation");
        return selectedPositions.size();
    }

    /**
     * Builds a fresh map from each selected position to the StatObject stored there. Because
     * selectedPositions is sorted, the map is in ascending order: a selection made as 5 then 2
     * gives key 2 at index 0 and key 5 at index 1. An empty selection gives an empty map.
     */
    public ListOrderedMap<Integer, StatObject> getSelectedItems()
    {
        ListOrderedMap<Integer, StatObject> selectedItems = new ListOrderedMap<>();
        for (int i = 0; i < selectedPositions.size(); i++)
        {
            selectedItems.put(selectedPositions.get(i), store.get(selectedPositions.get(i)));
        }
        return selectedItems;
    }

    /**
     * Finds one row's views once and acts as that row's click listener.
     */
    public class MemoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        TextView valueView;
        TextView allStatsCaptionView;
        TextView allStatsResultView;
        TextView commentView;
        ImageView lockIcon;

        public MemoryViewHolder(View view)
        {
            super(view);
            valueView = view.findViewById(R.id.textFragmentMemoryValues);
            allStatsCaptionView = view.findViewById(R.id.textFragmentMemoryAllStatsCaps);
            allStatsResultView = view.findViewById(R.id.textFragmentMemoryAllStatsResults);
            commentView = view.findViewById(R.id.textMemoryLayoutSpacious_Comment);
            lockIcon = view.findViewById(R.id.memory_fragment_lock_icon);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            DebugLog.log(TAG, "adapter onClick getLayoutPosition()" + getLayoutPosition());
            DebugLog.log(TAG, "adapter onClick getLayoutPosition() isSelected) getAdapterPosition" + getAdapterPosition());

            // Ignore clicks while the stats fade-in is still running
            if (MemoryActivity.showAllStats)
            {
                if (!animationFinished)
                    return;
            }

            // Toggles the current adapter position, rebinds just that row so the highlight
            // follows, and then reports the new count to the fragment.
            toggleSelection(getAdapterPosition());
            MemoryAdapter.this.notifyItemChanged(getAdapterPosition());
            listener.onItemSelected(selectedCount());
        }

    }

    /**
     * The background is first set by parity and then, if the position is selected, replaced on the
     * value view only by highlightColor with white text. The lock icon keeps the parity colour.
     * For example, position 3 unselected gets oddRowColor on both views; selected, it gets
     * highlightColor on the value and oddRowColor on the icon.
     */
    @Override
    public void onBindViewHolder(MemoryViewHolder holder, int position)
    {
        Stopwatch2 stopWatch = new Stopwatch2();
        // Reads the row from the store on every bind. Every position below store.size() holds a
        // StatObject.
        StatObject st = store.get(position);

        // Both views are set on every bind so that a recycled holder loses any highlight from an
        // earlier row.
        if (position % 2 == 0)
        {
            holder.valueView.setBackgroundColor(evenRowColor);
            holder.lockIcon.setBackgroundColor(evenRowColor);
        }
        else
        {
            holder.valueView.setBackgroundColor(oddRowColor);
            holder.lockIcon.setBackgroundColor(oddRowColor);
        }

        // The text colour is reset before the selection check, because a holder last bound as a
        // selected row would otherwise keep white text.
        holder.valueView.setTextColor(Color.parseColor("#404040"));

        if (selectedPositions.size() > 0)
        {
            for(Integer i :selectedPositions)
            {
                DebugLog.log(TAG, "poslist onBindViewHolder i " +i);

                if(position == i)
                {
                    holder.valueView.setBackgroundColor(highlightColor);
                    DebugLog.log(TAG, "poslist onBindViewHolder i " +i);
                    holder.valueView.setTextColor(Color.WHITE);
                    holder.valueView.invalidate();
                    DebugLog.log(TAG, "poslist onBindViewHolder i color"  + holder.valueView.getTextColors());
                    if (!st.isLocked())
                    {
                        DebugLog.log(TAG, "onBindViewHolder lock 1 " + st.isLocked());
                    }
                }
                else
                {
                    DebugLog.log(TAG, "onBindViewHolder lock 2 " + st.isLocked());
                }
            }
        }

        holder.valueView.setTypeface(Typeface.MONOSPACE);

        DebugLog.log(TAG, "stopwatch onbindviewholder 1: " + stopWatch.getElapsedString());
        holder.valueView.setText(st.getInputString());

        // Set Lock icon visibility
        if (st.isLocked())
        {
            holder.lockIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.lockIcon.setVisibility(View.GONE);
        }

        String comment = st.getComment();
        // An empty comment hides the view, as does MemoryActivity.showComment being off.
        // getComment must not return null here, or length() throws.
        if ((comment.length() > 0) && MemoryActivity.showComment)
        {
            holder.commentView.setVisibility(View.VISIBLE);
            holder.commentView.setText(comment);
            DebugLog.log(TAG, "invalidate comment2 = " + comment);
        }
        else
        {
            holder.commentView.setVisibility(View.GONE);
        }
        DebugLog.log(TAG, "stopwatch onbindviewholder 2: " + stopWatch.getElapsedString());
        // Set visibility for the allStats TextViews
        if (MemoryActivity.showAllStats)
        {
            // The stats views fade in only while MemoryActivity.showForFirstTime is set; otherwise
            // they appear at once.
            if (MemoryActivity.showForFirstTime)
            {
                fadeIn(holder.allStatsCaptionView);
                fadeIn(holder.allStatsResultView);
            }
            holder.allStatsCaptionView.setVisibility(View.VISIBLE);
            holder.allStatsResultView.setVisibility(View.VISIBLE);
            holder.allStatsCaptionView.setText(st.getStatLabels());
            holder.allStatsResultView.setText(st.getAllStats());
        }
        else
        {
            fadeIn(holder.allStatsCaptionView);
            fadeIn(holder.allStatsResultView);
            holder.allStatsCaptionView.setVisibility(View.GONE);
            holder.allStatsResultView.setVisibility(View.GONE);
        }
        DebugLog.log(TAG, "stopwatch onbindviewholder 3: " + stopWatch.getElapsedString());
    }

    /**
     * The row is inflated without being attached, because the RecyclerView attaches it itself.
     */
    @Override
    public MemoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View cardView = inflater.inflate(R.layout.cardview_memory, parent, false);
        return new MemoryViewHolder(cardView);
    }

    /**
     * Read from the store on each call, so changes to the store show after the next notify.
     */
    @Override
    public int getItemCount()
    {
        DebugLog.log(TAG, "getItemCount entered operation");
        return store.size();
    }

    /**
     * Deletes the object from the store, then reports that position as removed and the rows from
     * there on as shifted. position must be the row's current index; MemoryFragment.removeUnlocked
     * adjusts it for earlier removals. selectedPositions is not touched here.
     */
    public void updateItem(StatObject statObject, int position)
    {
        store.remove(statObject);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount());
    }

    /**
     * Adds the position if it is absent and removes it if present. The boxed Integer makes
     * remove(Object) drop the value rather than the element at that index; for example [2, 5]
     * toggled with 5 gives [2]. The sort afterwards keeps the ascending order that removeUnlocked
     * relies on.
     */
    public void toggleSelection(Integer position)
    {
        if (!selectedPositions.contains(position))
        {
            selectedPositions.add(position);
        }
        else
        {
            selectedPositions.remove(position);
        }

        // Make sure they are in right order
        Collections.sort(selectedPositions);
        DebugLog.log(TAG, "poslistx" + selectedPositions.toString());
    }

    // Fade-in animation; clicks are ignored until it has ended
    private void fadeIn(View view)
    {
        // A fresh animation is built for each call, going from transparent to opaque over
        // animationDuration milliseconds.
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );
        fadeIn.setDuration(animationDuration);

        fadeIn.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                animationFinished = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                animationFinished = true;
            }
        });
        view.startAnimation(fadeIn);
    }
    /**
     * Fade length in milliseconds, read each time a fade is built. As an instance field
     * initialiser it is set before the constructor body runs.
     */
    int animationDuration = 500;
}
