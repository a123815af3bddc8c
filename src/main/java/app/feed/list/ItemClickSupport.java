/*
 * Routes row clicks of a RecyclerView to two listeners. The instance is stored as a tag on the
 * view, so addTo finds and reuses it. Every row gets click handlers as it attaches, and those
 * handlers read the current listeners at click time, so a listener set later also serves rows
 * already on screen.
 */
package app.feed.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.malayalam.songs.lyrics.R;

/**
 * Click and long-click listeners for a RecyclerView's rows. One instance serves a view; addTo
 * returns it when it is already there.
 */
public class ItemClickSupport {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // addTo looks up this tag; without it, each call would add another attach listener.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(v -> {
                    if (clickListener != null) {
                        // The position is looked up at click time; it can be
                        // RecyclerView.NO_POSITION for a row that is being removed.
                        clickListener.onItemClicked(recyclerView, recyclerView.getChildAdapterPosition(v), v);
                    }
                });
                // With no listener this returns false, so the long press is not consumed.
                view.setOnLongClickListener(v -> longClickListener != null
                        && longClickListener.onItemLongClicked(recyclerView, recyclerView.getChildAdapterPosition(v), v));
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
        return this;
    }
}
