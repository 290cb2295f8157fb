package org.telegram.ui.Components;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.telegram.ui.ActionBar.Theme;

/**
 * The app's list: a RecyclerView whose rows report taps to one listener. With a SelectionAdapter
 * only the rows it enables are tappable, and they show the selector colour while pressed.
 */
public class RecyclerListView extends RecyclerView {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /** An adapter that says which rows take taps. */
    public abstract static class SelectionAdapter extends RecyclerView.Adapter {
        public abstract boolean isEnabled(RecyclerView.ViewHolder holder);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    private OnItemClickListener onItemClickListener;

    public RecyclerListView(Context context) {
        super(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /** The pressed colour of the row at the position; null leaves the row without a selector. */
    public Integer getSelectorColor(int position) {
        return Theme.getColor(Theme.key_listSelector);
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        // Without a listener the rows keep whatever click handling their adapter gave them.
        if (onItemClickListener == null) {
            return;
        }
        ViewHolder holder = getChildViewHolder(child);
        Adapter adapter = getAdapter();
        if (adapter instanceof SelectionAdapter && !((SelectionAdapter) adapter).isEnabled(holder)) {
            child.setOnClickListener(null);
            child.setClickable(false);
            child.setForeground(null);
            return;
        }
        Integer color = getSelectorColor(getChildAdapterPosition(child));
        child.setForeground(color == null ? null : Theme.createRadSelectorDrawable(color, 0, 0));
        child.setOnClickListener(v -> {
            // Read at tap time: rows above may have been added or removed since the row attached.
            int position = getChildAdapterPosition(v);
            if (position != NO_POSITION && onItemClickListener != null) {
                onItemClickListener.onItemClick(v, position);
            }
        });
    }
}
