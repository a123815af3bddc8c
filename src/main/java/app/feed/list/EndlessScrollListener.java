package app.feed.list;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page once the last rows come into view. A new request waits until the list
 * has grown, so a page that brings nothing ends the requests until reset.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int THRESHOLD = 5;
    private final GridLayoutManager layoutManager;
    private int page;
    private int previousCount;
    private boolean loading;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int count = layoutManager.getItemCount();
        if (loading && count > previousCount) {
            loading = false;
            previousCount = count;
        }
        if (!loading && layoutManager.findLastVisibleItemPosition() + THRESHOLD >= count) {
            loading = true;
            previousCount = count;
            page++;
            onLoadMore(page);
        }
    }

    /** Starts over from the first page. */
    public void reset() {
        page = 0;
        previousCount = 0;
        loading = false;
    }

    public abstract void onLoadMore(int page);
}
