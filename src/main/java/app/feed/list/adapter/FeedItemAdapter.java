/*
 * Binds a feed's items to RecyclerView rows of three kinds. Position 0 is always the header
 * spacer, a null entry at any other position is an ad placeholder, and every other entry is an
 * item drawn with the layout given to the constructor. The list is held by reference, not copied:
 * addItems and removeItem change it in place and then notify the view, while setItems swaps in
 * another list.
 */
package app.feed.list.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;
import com.malayalam.songs.lyrics.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import app.util.DateUtils;
import app.util.DensityUtils;
import stubs.sdk.AdProvider;

/**
 * The rows of a feed list. Row 0 is a header spacer under the app bar; the other null rows are
 * ad placeholders; the rest are items, drawn with the layout's item row.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Both values sit below any layout resource id, which item rows use as their type, so the
     * three kinds never collide.
     */
    public static final int TYPE_HEADER = -1;
    public static final int TYPE_PLACEHOLDER = 0;

    private final ApplicationContext appContext;
    private List<FeedItem> items;
    private final Hashtable<Long, Feed> feedsById;
    private final int itemLayoutRes;
    private final int horizontalSpacing;
    private final AdProvider adProvider;
    public boolean active;

    public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int itemLayoutRes, int secondaryLayoutRes, int horizontalSpacing,
                           boolean grid, boolean list, String layoutName, AdProvider adProvider, int spanPlusOne) {
        this.appContext = appContext;
        // With no list, for a preview that found no feed, only the header row is shown.
        this.items = items != null ? items : new ArrayList<>(Collections.singletonList(null));
        this.feedsById = feedsById;
        this.itemLayoutRes = itemLayoutRes;
        this.horizontalSpacing = horizontalSpacing;
        this.adProvider = adProvider;
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView feedTitle;
        public final TextView date;
        public final TextView star;
        public final TextView download;
        public final SimpleDraweeView image;

        public ItemHolder(View view) {
            super(view);
            title = view.findViewById(R.id.feeditem_title);
            feedTitle = view.findViewById(R.id.feeditem_feed_title);
            date = view.findViewById(R.id.feeditem_date);
            star = view.findViewById(R.id.feeditem_star);
            download = view.findViewById(R.id.feeditem_download);
            image = view.findViewById(R.id.feeditem_image);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** An item row's type is its layout, as the lists share one pool of rows. */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) return TYPE_HEADER;
        // The header test comes first, so the entry at 0 is never bound as an item.
        return items.get(position) == null ? TYPE_PLACEHOLDER : itemLayoutRes;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == itemLayoutRes) {
            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false);
            // Only the sides change: left and right become the list's spacing, while top and
            // bottom keep the layout's own padding.
            view.setPadding(horizontalSpacing, view.getPaddingTop(), horizontalSpacing, view.getPaddingBottom());
            return new ItemHolder(view);
        }
        FrameLayout row = new FrameLayout(parent.getContext());
        // The header is 56 + 46 = 102 dp tall, converted to pixels; a placeholder wraps the ad
        // view it holds.
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewType == TYPE_HEADER
                ? DensityUtils.dpToPx(appContext, 56 + 46) : ViewGroup.LayoutParams.WRAP_CONTENT));
        if (viewType == TYPE_PLACEHOLDER) row.addView(adProvider.createAdView(parent.getContext()));
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        // Header and placeholder rows have nothing more to bind.
        if (item == null || !(holder instanceof ItemHolder)) return;
        ItemHolder row = (ItemHolder) holder;
        boolean dark = appContext.themeManager.isDarkTheme();
        row.title.setText(item.getTitle());
        // Read items take the theme's footer colour and unread ones its title colour, each picked
        // for the dark or the light theme.
        row.title.setTextColor(appContext.getColor(item.getIsRead()
                ? (dark ? R.color.theme_dark_footer : R.color.theme_light_footer)
                : (dark ? R.color.theme_dark_title : R.color.theme_light_title)));
        // The feed title is looked up in the table by the item's feed id; with no feed, no table
        // or no entry, the field is cleared.
        Feed feed = item.getFeed() == null || feedsById == null ? null : feedsById.get(item.getFeed().getFeedId());
        row.feedTitle.setText(feed != null ? feed.getTitle() : null);
        Date date = item.getPubDate();
        // Items from today show the time and older ones the date, both in the device's time zone.
        row.date.setText(date == null ? null : DateUtils.isSameDay(date, new Date())
                ? DateUtils.formatTime(appContext, date, TimeZone.getDefault())
                : DateUtils.formatDate(appContext, date, TimeZone.getDefault()));
        row.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);
        boolean downloading = item.DownloadState == Download.STATE_DOWNLOADING;
        // The badge shows only while downloading or once the download is complete.
        row.download.setVisibility(downloading || item.DownloadState == Download.STATE_COMPLETED ? View.VISIBLE : View.GONE);
        // A negative percentage means unknown and shows the downloading text; otherwise the value
        // is rounded, so 42.6 gives "43%".
        row.download.setText(downloading ? (item.PercentDownloaded < 0 ? appContext.getString(R.string.downloading) : Math.round(item.PercentDownloaded) + "%")
                : appContext.getString(R.string.downloaded));
        row.image.setVisibility(item.getImageLink() != null ? View.VISIBLE : View.GONE);
        // Rows are reused, so the image view is hidden again when the item has no image.
        if (item.getImageLink() != null) row.image.setImageURI(item.getImageLink());
    }

    /** The item at the position, or null for the header, a placeholder or a position out of range. */
    public FeedItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /** The list the adapter shows; changes to it show at the next redraw. */
    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        // The whole list is redrawn, since no positions are known.
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> more) {
        int start = items.size();
        items.addAll(more);
        // Example: with 10 rows and 5 more added, rows 10 to 14 are announced as inserted.
        notifyItemRangeInserted(start, more.size());
    }

    public void removeItem(FeedItem item) {
        int position = items.indexOf(item);
        // indexOf matches by equals and gives -1 for an item not in the list, and 0 is the header
        // slot, so only positions from 1 up are touched.
        if (position > 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void updateItem(FeedItem item) {
        int position = items.indexOf(item);
        // Same rule as removeItem: only a found item below the header is redrawn.
        if (position > 0) notifyItemChanged(position);
    }

    /** Whether the list is the one the user sees now. */
    public void setActive(boolean active) {
        this.active = active;
    }
}
