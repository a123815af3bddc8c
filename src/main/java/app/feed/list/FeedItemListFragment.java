package app.feed.list;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.malayalam.songs.lyrics.R;

import app.common.BackgroundTask;
import app.common.IconTinter;
import app.common.TextUtils2;
import app.feed.core.type.DisplayType;
import app.feed.core.type.ScreenType;
import app.feed.list.adapter.FeedItemAdapter;
import app.feed.model.FeedGroup;
import app.feed.parser.xml.AtomParser;
import app.feed.parser.xml.ParseResult;
import app.feed.parser.xml.RdfParser;
import app.feed.parser.xml.RssParser;
import app.feed.storage.ConfigurationHelper;
import app.feed.sync.SyncListener;
import app.feed.sync.SyncReceiver;
import app.feed.ui.ContentCallback;
import app.feed.ui.MenuBottomSheetDialog;
import app.feed.ui.MenuSheetView;
import app.util.AppLog;
import app.util.ColorUtils;
import app.util.DensityUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment implements the listener interfaces itself, so the search view, swipe layout, scroll
 * view, content callback and layout picker all call back into this one instance. The host activity
 * must implement FeedItemListener, which onAttach checks, and must be a MainActivity, which
 * onCreate casts to without a check.
 */
public class FeedItemListFragment extends Fragment
        implements
        SyncListener,
        SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener,
        SearchView.OnCloseListener,
        SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks,
        ContentCallback,
        LayoutPickerFragment.OnLayoutSelectedListener {

    public static final Uri PIXEL_IMAGE_URI = Uri.parse("assets://html/pixel.webp");
    /**
     * Main-thread handler used only by onRefresh to stop the swipe spinner one second after a
     * pull; the periodic row refresh runs on pauseHandler instead, so onPause can clear that loop
     * without touching this one.
     */
    public final Handler handler = new Handler();
    /**
     * Count of items from the last load: set from the refreshed list size before placeholders and
     * the header are added, and from the adapter's full count, those null rows included, after
     * each extra page.
     */
    public int itemCount;
    public ApplicationContext appContext;
    public MainActivity mainActivity;
    public SyncReceiver syncReceiver;
    public ObservableRecyclerView recyclerView;
    public MultiSwipeRefreshLayout swipeRefresh;
    public DisplayType displayType;
    public FeedItemAdapter adapter;
    public FeedItemListener listener;
    /**
     * Rebuilt by every RefreshItemsTask and passed to each new adapter; the same table is
     * published as appContext.feedCache.feedsById, and OpenModuleTask reads it to find the module
     * of a tapped item's feed.
     */
    public Hashtable<Long, Feed> feedsById;
    /**
     * Filled from the database module list on each refresh; entries are added or replaced, and the
     * table is cleared only when the database returns no list at all.
     */
    public Hashtable<Long, Module> modulesById;
    /**
     * Set only for Search lists, from the SearchTerm argument. A non-empty value takes priority
     * over the preview title and the module name in updateTitle, and it is the query used for
     * loading, paging and delete-all.
     */
    public String searchTerm;
    public TextView emptyView;
    /**
     * Preview lists read these three from the arguments: previewLink is the URL that
     * RefreshItemsTask parses, previewTitle names the temporary feed and the toolbar, and the
     * first entry of previewImages, if present, becomes the feed image.
     */
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    /**
     * Key into modulesById for the module this list shows; it is also the target of syncModule,
     * UnsubscribeTask, markModuleRead and the module item queries, and it is copied into a search
     * started from this list.
     */
    public Long moduleId = null;
    /**
     * App-bar search field, looked up again on each onResume; updateTitle changes the toolbar
     * title only while this is non-null.
     */
    public TextView appBarSearchView;
    public MenuItem searchMenuItem = null;
    public SearchView searchView;
    /**
     * Both pause flags are saved in onSaveInstanceState and restored in onActivityCreated, with
     * defaults of false for scroll and true for fling when the bundle lacks them.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    /**
     * Resolved from modulesById by moduleId on every refresh, set to null when moduleId is null,
     * and replaced by a new empty Module for previews. Its layout name chooses the row layout,
     * span count and placeholder spacing.
     */
    public Module module;
    public AppBarLayout appBarLayout;
    public RefreshItemsTask refreshTask;
    public ReloadItemsTask reloadTask;
    public EndlessScrollListener scrollListener;
    /**
     * Number of rows fetched by the first page of a refresh and the start offset of the first
     * extra page; RefreshItemsTask and a rebuilt scroll listener never set it below 50.
     */
    public long loadOffset;
    /**
     * Counts showRefreshing calls since the last hideRefreshing; any value above zero lets a
     * delayed showRefreshing turn the spinner on.
     */
    public int pendingRefreshCount = 0;
    /**
     * Orientation last applied to the layout; -1 until onActivityCreated reads the current one,
     * then compared in onConfigurationChanged and onResume to detect a rotation.
     */
    public int orientation = -1;
    /**
     * Layout manager state saved on pause, rotation and state save; setupLayout restores it into
     * the next layout manager it builds and then clears it.
     */
    public Parcelable listState;
    /**
     * Number of extra pages requested since the last refresh. LoadMoreTask increments it before
     * querying, and RefreshItemsTask and a rebuilt scroll listener reset it to 0.
     */
    public int loadPage = 0;
    public LoadMoreTask loadMoreTask = null;
    /**
     * When true (the default, and the value for searches), onActivityCreated hides the activity's
     * tab strip.
     */
    public boolean hideTabStrip = true;
    /**
     * Set once a page comes back empty or short; while true LoadMoreTask skips the query. A
     * refresh clears it.
     */
    public boolean noMoreItems = true;
    /**
     * Feed item id to scroll back to after a layout rebuild; set in onConfigurationChanged and
     * consumed by scrollToAnchor.
     */
    public Long anchorFeedItemId;
    /**
     * Set in onPause so the next onResume reloads the shown items with ReloadItemsTask; cleared in
     * onActivityCreated and after that reload starts.
     */
    public boolean paused = false;
    public Handler pauseHandler = new Handler();
    /**
     * Set in onCreate to 0 dp converted to pixels, that is 0. It is added twice to the dp width
     * thresholds for two columns, so those thresholds stay at 660 and 980 dp.
     */
    public int toolbarOffset;
    /**
     * Posted on pauseHandler one second after each resume; refreshVisibleItems posts it again at
     * its end, which keeps a once-a-second loop running until onPause removes every pauseHandler
     * callback.
     */
    public final Runnable visibleRefreshRunnable = () -> {
        refreshVisibleItems();
    };
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;
    /**
     * Refreshes the list when the bottom sheet is hidden or collapsed. It is added in onResume and
     * removed in onPause, so only the resumed list reacts.
     */
    public BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                // Only the two resting states that leave the list uncovered start a refresh;
                // expanded, dragging and settling states do nothing, and refreshItems drops the
                // call if a refresh is still running.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    refreshItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    refreshItems();
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root the layout_ attributes on the inflated root element are ignored; the
        // fragment manager adds the returned view to the container itself.
        View view = inflater.inflate(R.layout.feeditem, null);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails fast here, at attach time, instead of at the first item tap in
            // openItem.
            listener = (FeedItemListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FeedItemListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both casts assume the app's own application class and MainActivity host; another host
        // throws ClassCastException during creation.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();

        // Paging starts fresh for each new instance; noMoreItems starts true in its field but is
        // switched to false here, so scrolling is allowed to load pages before the first refresh
        // finishes.
        loadPage = 0;
        noMoreItems = false;
        anchorFeedItemId = null;

        // Needed so the framework calls onCreateOptionsMenu and onPrepareOptionsMenu for this
        // fragment.
        setHasOptionsMenu(true);
        appContext.preferences.getViewMode();

        toolbarOffset = DensityUtils.dpToPx(appContext, 0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Returns the pixel height of the bars above the list: 56 dp in portrait or 48 dp in
     * landscape, plus 46 dp when the fragment is nested in a parent fragment. A nested portrait
     * list gets 102 dp; a top-level landscape list gets 48 dp. onResume uses it to place the swipe
     * spinner.
     */
    public int getToolbarHeight() {
        int toolbarHeight = 0;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                toolbarHeight = DensityUtils.dpToPx(appContext, 48 + 46);
            } else {
                toolbarHeight = DensityUtils.dpToPx(appContext, 48);
            }
        } else {
            if (getParentFragment() != null) {
                toolbarHeight = DensityUtils.dpToPx(appContext, 56 + 46);
            } else {
                toolbarHeight = DensityUtils.dpToPx(appContext, 56);
            }
        }

        return toolbarHeight;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            View view = getView();
            // These views belong to the activity layout, not the fragment view, so this must run
            // after the activity's content view exists.
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);
            emptyView = view.findViewById(R.id.empty);

            // The empty-state text follows the theme's footer colour for dark and light themes.
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            recyclerView = view.findViewById(R.id.feeditem_recycler);
            // Tells RecyclerView that adapter content changes do not change the view's own size,
            // so item updates do not trigger a full relayout of the view.
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);

            // The pool comes from the application context, so row views can be reused across every
            // list that shares it.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            swipeRefresh = view.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(
                    android.R.color.holo_red_light,
                    android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_green_light);
            // Pull-to-refresh works on whichever of the list, the empty container or the empty
            // text is currently visible.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            Bundle arguments = getArguments();

            if (arguments != null && arguments.containsKey("DisplayType")) {
                String displayTypeName = arguments.getString("DisplayType");
                // A list given no ModuleId keeps moduleId null, which also hides the layout menu
                // item.
                moduleId = arguments.containsKey("ModuleId") ? arguments.getLong("ModuleId") : null;

                // The argument string maps onto a DisplayType; Feed is treated as Module, so both
                // load by moduleId. An unrecognised name leaves displayType as it was.
                if (displayTypeName.equals("Module")) {
                    displayType = DisplayType.Module;
                } else if (displayTypeName.equals("Search")) {
                    displayType = DisplayType.Search;
                    searchTerm = arguments.getString("SearchTerm");
                } else if (displayTypeName.equals("FeedQuery")) {
                    displayType = DisplayType.FeedQuery;
                } else if (displayTypeName.equals("Feed")) {
                    displayType = DisplayType.Module;
                } else if (displayTypeName.equals("FeedGroup")) {
                    displayType = DisplayType.FeedGroup;
                } else if (displayTypeName.equals("Preview")) {
                    displayType = DisplayType.Preview;
                    previewLink = arguments.getString("PreviewLink");
                    previewTitle = arguments.getString("PreviewTitle");
                    previewImages = arguments.getStringArrayList("PreviewImages");
                } else if (displayTypeName.equals("Download")) {
                    displayType = DisplayType.Download;
                } else if (displayTypeName.equals("Media")) {
                    displayType = DisplayType.Media;
                }

            } else {
                // With no DisplayType argument, or no arguments at all, the fragment lists every
                // item.
                displayType = DisplayType.All;
            }

            // Defaults to hiding the tab strip; only an explicit false argument leaves it visible.
            if (arguments != null && arguments.containsKey("HideTabStrip")) {
                hideTabStrip = arguments.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // Only a list hosted in HomeTabsFragment leaves the activity's tab strip configuration
            // alone; every other host resets it.
            if (!(getParentFragment() instanceof HomeTabsFragment)) {
                mainActivity.resetTabStrip();
            }

            // The containsKey checks keep the field defaults when the saved bundle predates these
            // keys.
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            appContext.analytics.trackView("FeedArticleList");

            // Recorded before any layout is built so later rotation checks compare against the
            // orientation the layout was made for.
            orientation = getActivity().getResources().getConfiguration().orientation;
            // A new instance has no adapter and starts a full load. An instance that kept its
            // adapter while its view was rebuilt (search lists are retained) only builds a layout
            // manager and reattaches the same adapter, showing the empty text when the adapter
            // holds nothing.
            if(adapter == null) {
                refreshItems();
            } else {
                setupLayout(false, null, false, false);
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if(recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            // Cleared here so the first onResume after the view is created does not also start a
            // reload; only onPause sets it.
            paused = false;

        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Installs the endless-scroll listener that starts a LoadMoreTask when more rows are wanted.
     * It requires recyclerView and its GridLayoutManager; setupLayout calls it right after setting
     * a new manager, and without a manager no listener is built.
     */
    public final void setupScrollListener() {
        if(recyclerView != null && recyclerView.getLayoutManager() != null) {
            if(scrollListener == null) {
                // On first install loadOffset and loadPage are left as RefreshItemsTask set them.
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // A page task starts only when none exists or the last one reports PENDING
                        // or FINISHED, so no second page load starts while one is running.
                        if(loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };

            } else {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if(loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
                // A new listener also recomputes loadOffset and starts loadPage over, so paging
                // continues after the items already shown; the header and placeholder rows are not
                // counted. 130 items in the adapter give a loadOffset of 130; 30 items give 50.
                int shown = 0;
                if(adapter != null) {
                    for (FeedItem item : adapter.getItems()) {
                        if (item != null) shown++;
                    }
                }
                if(shown > 50) {
                    loadOffset = shown;
                } else {
                    loadOffset = 50;
                }
                loadPage = 0;

            }
        }

        // Clearing first leaves this listener as the only added one, even after repeated layout
        // rebuilds.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Always removes index 0, since each removal shifts the remaining decorations down one place.
     */
    public final void removeItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Chooses row layouts and span count from module.getLayout() and the screen width. With init
     * true it builds a new adapter from items; it builds a GridLayoutManager only when the view
     * has none or forceLayout is true, and only then does restoreAnchor scroll to
     * anchorFeedItemId. Each layout family returns early; a null module or an unrecognised layout
     * name falls through to the default list at the end.
     */
    public final void setupLayout(boolean init, List<FeedItem> items, boolean restoreAnchor, boolean forceLayout) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        float density = getResources().getDisplayMetrics().density;
        // Width in dp is pixels divided by density: a 1080-pixel screen at density 2.625 is about
        // 411 dp, which stays at one column.
        float dpWidth = displayMetrics.widthPixels / density;

        // Both thresholds set two columns, so columnCount ends as 1 or 2; with toolbarOffset 0, a
        // width of 660 dp or more gives two.
        int columnCount = 1;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (dpWidth >= 640 + toolbarOffset * 2 + 20) {
                columnCount = 2;
            }

            if (dpWidth >= 960 + toolbarOffset * 2 + 20) {
                columnCount = 2;
            }
        }

        if (module != null) {
            // An empty layout name is replaced by the default-layout preference and written back
            // to the module, so insertPlaceholders and later calls see the same name.
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                if(appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // Grids use three spans per column and tiles two, each item taking one span: one
                // column gives 3 grid cells or 2 tiles per row, two columns give 6 or 4.
                int spanCount = columnCount * 3;

                int feedItemLayoutId = 0;
                if(module.getLayout().equals("GRID_COMPACT")){
                    feedItemLayoutId = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if(module.getLayout().equals("TILE")){
                    spanCount = columnCount * 2;
                    feedItemLayoutId = R.layout.feeditem_tile_item_classic_simple;
                } else {
                    feedItemLayoutId = R.layout.feeditem_grid_item_classic_simple;
                }

                //初始化adapter
                if(init) {
                    int horizontal = DensityUtils.dpToPx(appContext, 6);
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, feedItemLayoutId, -1, horizontal, true, false, module.getLayout(), mainActivity.getAdProvider(), spanCount + 1);
                    // Stable ids are off, so RecyclerView tracks rows by position; the header and
                    // placeholder rows are null entries with no item id.
                    adapter.setHasStableIds(false);
                }

                // An existing layout manager is kept unless forced, so a call with init false and
                // forceLayout false only sets the background once a manager exists.
                if(recyclerView.getLayoutManager() == null || forceLayout) {

                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, spanCount);

                    // header, footer and placeholder rows use the full width
                    final int fullSpan = spanCount;
                    // In the span lookup, header rows, placeholder rows and view type -2 span the
                    // full width, every other row takes one span, and before any adapter exists
                    // each position counts as one span.
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }

                            switch(adapter.getItemViewType(position)){
                                case -2:
                                case FeedItemAdapter.TYPE_HEADER:
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    //还原recycleview滚动位置
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        // The saved state is used once; clearing it keeps a later rebuild from
                        // jumping back to an old scroll position.
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);

                    // The scroll listener is built after the manager is set because
                    // setupScrollListener reads the manager from the view; click handlers and
                    // decoration removal follow for the new manager.
                    setupScrollListener();
                    removeItemDecorations();
                    getToolbarHeight();
                    setupItemClicks();

                    if(restoreAnchor) {
                        // In a grid the anchor offset is the span count, so a match at position 20
                        // with 3 spans scrolls to 17, one grid row earlier.
                        scrollToAnchor(spanCount);
                    }
                }
                return;

            } else if(module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                if(appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    // In the light theme list rows sit on the card background colour instead of
                    // the main background.
                    getView().setBackgroundResource(R.color.card_background_light);
                }

                //初始化adapter
                if(init) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById,
                            module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich,
                            R.layout.feeditem_list_item_classic_rich_3thumb,
                            DensityUtils.dpToPx(appContext, 4),
                            false,
                            true,
                            module.getLayout(),
                            mainActivity.getAdProvider(),
                            columnCount + 1);
                    adapter.setHasStableIds(false);
                }

                if(recyclerView.getLayoutManager() == null || forceLayout) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, columnCount);

                    final int fullSpan = columnCount;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }

                            switch(adapter.getItemViewType(position)){
                                case -2:
                                case FeedItemAdapter.TYPE_HEADER:
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    //还原recycleview滚动位置
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    getToolbarHeight();
                    setupItemClicks();
                    if(restoreAnchor) {
                        // List layouts scroll straight to the anchor row, with an offset of 0.
                        scrollToAnchor(0);
                    }
                }
                return;

            } else if(module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if(appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int normalId = 0;
                int lastId = 0;

                int spanCount = columnCount;

                if (module.getLayout().contains("FLAT")) {
                    if(module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")){
                        spanCount = columnCount * 2;
                        normalId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        lastId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if(module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        spanCount = columnCount * 3;
                        normalId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        lastId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    } else {
                        spanCount = columnCount;
                        normalId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        lastId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                } else {
                    if(module.getLayout().equals("CARD_MAGAZINE_X2")){
                        spanCount = columnCount * 2;
                        normalId = R.layout.feeditem_list_item_classic_mg_card_light;
                        lastId = R.layout.feeditem_list_item_classic_mg_card_light;
                    } else if(module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        spanCount = columnCount * 3;
                        normalId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        lastId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    } else {
                        spanCount = columnCount;
                        normalId = R.layout.feeditem_list_item_classic_mg_card_light;
                        lastId = R.layout.feeditem_list_item_classic_mg_card_light;
                    }
                }

                //初始化adapter
                if(init) {
                    int horizontal = DensityUtils.dpToPx(appContext, 4);
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, normalId, lastId, horizontal, false, false, module.getLayout(), mainActivity.getAdProvider(), spanCount + 1);
                    adapter.setHasStableIds(false);
                }

                if(recyclerView.getLayoutManager() == null || forceLayout) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, spanCount);

                    final int fullSpan = spanCount;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }

                            switch(adapter.getItemViewType(position)){
                                case -2:
                                case FeedItemAdapter.TYPE_HEADER:
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    //还原recycleview滚动位置
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    getToolbarHeight();
                    setupItemClicks();
                    if(restoreAnchor) {
                        // Card layouts and the default list back up one row from the anchor, which
                        // keeps the row above it in view.
                        scrollToAnchor(1);
                    }
                }

                return;
            } else if(module.getLayout().equals("CARD_FLAT")) {
                if(appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                //初始化adapter
                if(init) {
                    int horizontal = DensityUtils.dpToPx(appContext, 4);
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice_flat_stroke,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb,
                            horizontal,
                            false,
                            false,
                            module.getLayout(),
                            mainActivity.getAdProvider(),
                            columnCount + 1);
                    adapter.setHasStableIds(false);
                }

                if(recyclerView.getLayoutManager() == null || forceLayout) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, columnCount);

                    final int fullSpan = columnCount;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }

                            switch(adapter.getItemViewType(position)){
                                case -2:
                                case FeedItemAdapter.TYPE_HEADER:
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    //还原recycleview滚动位置
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    getToolbarHeight();
                    setupItemClicks();
                    if(restoreAnchor) {
                        scrollToAnchor(1);
                    }
                }
                return;
            }
        }

        // Reached with no module, as on the All list after RefreshItemsTask sets module to null,
        // or with a layout name no branch matched; with no module the adapter receives LIST as
        // layout name.
        if(appContext.themeManager.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }

        if(init) {
            adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DensityUtils.dpToPx(appContext, 4), false, true, module != null ? module.getLayout() : "LIST", mainActivity.getAdProvider(), columnCount + 1);
            adapter.setHasStableIds(false);
        }

        if(recyclerView.getLayoutManager() == null || forceLayout) {
            GridLayoutManager layoutManager = new GridLayoutManager(appContext, columnCount);

            final int fullSpan = columnCount;
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter == null) {
                        return 1;
                    }

                    switch(adapter.getItemViewType(position)){
                        case -2:
                        case FeedItemAdapter.TYPE_HEADER:
                        case FeedItemAdapter.TYPE_PLACEHOLDER:
                            return fullSpan;
                        default:
                            return 1;
                    }
                }
            });

            if (listState != null) {
                layoutManager.onRestoreInstanceState(listState);
                listState = null;
            }

            recyclerView.setLayoutManager(layoutManager);

            setupScrollListener();
            removeItemDecorations();
            getToolbarHeight();
            setupItemClicks();
            if(restoreAnchor) {
                scrollToAnchor(1);
            }
        }
    }

    /**
     * Asks before a bulk delete; on confirm DeleteAllTask deletes everything the list's source
     * yields, or only read items when readOnly is true, and offers undo.
     */
    public void confirmDeleteAll(boolean readOnly) {
        try {
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sDialog) {
                                                    // A null selection makes the task collect the items
                                                    // itself; showUndo true makes it show the undo
                                                    // snackbar afterwards.
                                                    new DeleteAllTask(null, true, readOnly).execute();
                                                    sDialog.dismiss();
                                                }
                                            }
            );

            pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                        }
                    }
            );
            pDialog.show();
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Marks the item deleted in memory before the task runs, so a repeat request for the same row
     * before the task finishes does nothing.
     */
    public void deleteItem(int position) {
        FeedItem feedItem = getFeedItem(position);
        if (feedItem == null) {
            return;
        }
        if (!feedItem.getIsDeleted()) {
            feedItem.setIsDeleted(true);
            new DeleteItemTask(feedItem, true).execute();
        }
    }

    /**
     * Starts a download keyed by the item's media URL, with the item id as download id and mp4 as
     * type. It returns without effect when the manager singleton is missing or a download already
     * exists for that URL. getDownloadIds later parses these ids back into item ids.
     */
    public void downloadMedia(int position) {
        FeedItem feedItem = getFeedItem(position);
        if (feedItem == null) {
            return;
        }
        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }
        DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        if (exoDownloadTracker.getDownload(feedItem.getMediaUrl()) == null) {
            exoDownloadTracker.download(getFragmentManager(), feedItem.getFeedItemId().toString(), feedItem.getTitle(),
                    feedItem.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
            // The snackbar stays for 6000 ms, is themed to match the app, and the ad slot is
            // refreshed after it shows.
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
                    getResources().getString(R.string.downloading) + ": " + feedItem.getTitle(), 6000);
            appContext.themeManager.applyTheme(snackbar);
            snackbar.show();
            mainActivity.refreshAds();
        }
    }

    /**
     * Keeps the reading position across a configuration change: it records the first fully visible
     * item as anchor, and on a rotation saves list state, drops the layout manager and re-spaces
     * placeholders before setupLayout rebuilds.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            ConfigurationHelper.apply(getActivity());

            if (recyclerView.getLayoutManager() != null && adapter != null) {
                // A header or placeholder at that position yields no item and leaves the previous
                // anchor in place.
                FeedItem feedItem = adapter.getItem(((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
                if (feedItem != null) {
                    anchorFeedItemId = feedItem.getFeedItemId();
                }
            }

            // Only a rotation drops the layout manager; that forces setupLayout to build a new one
            // with the column count for the new width.
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                recyclerView.setLayoutManager(null);

                // Placeholder spacing depends on the column count, so all null rows, the header
                // included, are removed and re-placed, and the header is then restored at index 0.
                if (adapter != null && adapter.getItems() != null && !appContext.adsDisabled) {
                    insertPlaceholders(adapter.getItems(), true, false);
                    // header row
                    adapter.getItems().add(0, null);
                }
            }

            // With the manager cleared this rebuilds it and scrolls to the anchor; without a
            // rotation the existing manager is kept and the call only sets the background.
            setupLayout(false, null, true, false);

        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    @Override
    public void onLowMemory() {
        // App-wide caches are released before the default handling runs.
        appContext.releaseMemory();
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) {
                // Detaching the adapter lets its views go with the view hierarchy, even if the
                // fragment instance itself is retained.
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = info.position;
            toItemPosition(position);
            FeedItem feedItem = getFeedItem(position);
            if (feedItem == null) {
                return;
            }

            if (feedItem.getTitle() != null) {
                menu.setHeaderTitle(feedItem.getTitle());
            }

            MetadataModuleFeed metaFeed = appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);
            MenuItem deleteItem = menu.findItem(R.id.feeditem_context_menu_delete);
            if (metaFeed != null) {
                deleteItem.setVisible(metaFeed.IsAllowDelete);
            } else {
                deleteItem.setVisible(true);
            }

        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Returns its argument unchanged; onCreateContextMenu and showItemMenu call it and ignore the
     * result.
     */
    public final int toItemPosition(int position) {
        return position;
    }

    /**
     * Inflates the list menu, shows the search action only in search bar mode 1, and tints the
     * magnifier icon for contrast with the action bar colour.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            if(appContext.layoutConfig.getSearchBarMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            // The action view must be a SearchView for setupSearchView; any failure here is logged
            // and leaves the menu without search wiring.
            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();

            // On a bar that needs white text the icon is tinted white, otherwise grey.
            if (ColorUtils.getTextColorFor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }

    }

    /**
     * Preview lists hide every entry that reads or changes stored items. Otherwise show-read and
     * hide-read act as one toggle mirroring the hide-read preference, the global metadata settings
     * can hide the read toggle, both delete entries and the layout picker, and unsubscribe is
     * always hidden.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showRead = menu.findItem(R.id.menu_show_read);
        MenuItem hideRead = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribe = menu.findItem(R.id.menu_unsubscribe);
        MenuItem search = menu.findItem(R.id.menu_search);
        MenuItem markAllRead = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAll = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllRead = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortBy = menu.findItem(R.id.menu_sortby);
        MenuItem layout = menu.findItem(R.id.menu_layout);

        if(displayType == DisplayType.Preview) {
            showRead.setVisible(false);
            hideRead.setVisible(false);
            search.setVisible(false);
            markAllRead.setVisible(false);
            deleteAll.setVisible(false);
            deleteAllRead.setVisible(false);
            sortBy.setVisible(false);
            unsubscribe.setVisible(false);
        } else {
            showRead.setEnabled(true);
            hideRead.setEnabled(true);

            // Exactly one of the two read entries is visible, the one that switches the preference
            // to its other value.
            if (appContext.preferences.isHideRead()) {
                showRead.setVisible(true);
                hideRead.setVisible(false);
            } else {
                showRead.setVisible(false);
                hideRead.setVisible(true);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showRead.setVisible(false);
                hideRead.setVisible(false);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAll.setVisible(false);
                deleteAllRead.setVisible(false);
            }

            unsubscribe.setVisible(false);
            // Only lists tied to a module offer the layout picker, since the choice is stored on
            // that module.
            layout.setVisible(moduleId == null ? false : true);
            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layout.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the classic context menu by mapping each entry to the toggle or delete helper for
     * the row's position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        try {
            int position = toItemPosition(info.position);
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            }

            return super.onContextItemSelected(item);
        } catch (Exception ex) {
            AppLog.error(ex);
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Each entry starts its own action; the method always returns what the superclass returns,
     * whether or not the entry was handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_hide_read:
                // The preference is written before refreshItems starts, so the reload already uses
                // the new setting.
                appContext.preferences.setHideRead(true);
                refreshItems();
                break;
            case R.id.menu_show_read:
                appContext.preferences.setHideRead(false);
                refreshItems();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            case R.id.menu_delete_all:
                confirmDeleteAll(false);
                break;
            case R.id.menu_deleteallread:
                confirmDeleteAll(true);
                break;
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case R.id.menu_layout:
                showLayoutPicker();
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the positive button runs MarkAllReadTask; the negative button matches no case and the
     * dialog just closes. With the confirm preference off the task runs at once.
     */
    public void confirmMarkAllRead() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            new MarkAllReadTask().execute();
                            break;
                    }
                }
            };
            if (appContext.preferences.isConfirmMarkAllRead()) {
                new MaterialAlertDialogBuilder(getActivity())
                        .setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener)
                        .show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * The picker gets this fragment as listener, so the chosen name comes back through
     * onLayoutSelected; it also receives the current module and moduleId.
     */
    public final void showLayoutPicker() {
        LayoutPickerFragment fragment = LayoutPickerFragment.newInstance();

        fragment.moduleId = moduleId;
        fragment.module = module;
        fragment.listener = this;

        fragment.show(getActivity().getSupportFragmentManager(), "LayoutPickerFragment");
        fragment.setDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    // Inserts null placeholder rows into the list at regular intervals.
    public final void insertPlaceholders(List<FeedItem> feedItems, boolean deleteNull, boolean append) {

        // deleteNull first strips every null entry, the header row included, so callers that
        // re-space an existing list must add the header back afterwards.
        if (deleteNull) {
            Iterator<FeedItem> iterator = feedItems.iterator();
            while (iterator.hasNext()) {

                FeedItem next = iterator.next();
                if (next == null) {
                    iterator.remove();
                }
            }
        }

        // adSpace is the number of items between two placeholders and firstIndex the index of the
        // first one; list layouts keep 10 and start after one row, that is after one item in one
        // column or two in two columns.
        int adSpace = 10;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = displayMetrics.widthPixels / density;

        FragmentActivity activity = getActivity();
        int spanCount = 1;
        int firstIndex;
        if (activity != null) {
            if(dpWidth >= 640+toolbarOffset*2+20) {
                firstIndex = 2;
                spanCount = 2;
            } else {
                firstIndex = 1;
            }
            if(dpWidth >= 960+toolbarOffset*2+20) {
                firstIndex = 2;
                spanCount = 2;
            }
        } else {
            firstIndex = 1;
        }

        // Grids put the first placeholder after one row and then one every five rows: one-column
        // GRID gives firstIndex 3 and adSpace 15, TILE gives 2 and 10. Card magazine X2 and X3 use
        // five rows of the multiplied span count; plain and FLAT single cards keep adSpace 10, and
        // all card magazines start after one row.
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }
            if(module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                firstIndex = spanCount * 3;
                adSpace = firstIndex * 5;
                if(module.getLayout().equals("TILE")){
                    spanCount = spanCount * 2;
                    adSpace = spanCount * 5;
                    firstIndex = spanCount;
                }
            } else if(module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (module.getLayout().contains("FLAT")) {
                    if(module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")){
                        spanCount = spanCount * 2;
                        adSpace = spanCount * 5;
                    } else if(module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        spanCount = spanCount * 3;
                        adSpace = spanCount * 5;
                    }
                } else {
                    if(module.getLayout().equals("CARD_MAGAZINE_X2")){
                        spanCount = spanCount * 2;
                        adSpace = spanCount * 5;
                    } else if(module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        spanCount = spanCount * 3;
                        adSpace = spanCount * 5;
                    }
                }
                firstIndex = spanCount;
            }
        }

        // For an extra page the first insert point continues the spacing from the adapter's
        // current list, header and earlier placeholders included. One-column LIST: a first page of
        // 50 items becomes 56 rows with placeholders at 2, 13, 24, 35, 46; remainder is (56 - 1 -
        // 2) % 11 = 9 and index 1, so the new page's first placeholder lands at adapter position
        // 57, again ten items after 46.
        if (append && !deleteNull) {
            // continue the interval from the items already in the adapter
            int remainder = (adapter.getItems().size() - firstIndex - 2) % (adSpace + 1);
            int index = adSpace - remainder;
            if (feedItems != null) {
                while (index <= feedItems.size()) {
                    feedItems.add(index, null);
                    index += adSpace + 1;
                }
            }
        } else if (feedItems != null) {
            // Each insert grows the list and the loop tests against the grown size: 25 items in
            // one column get nulls at 1, 12 and 23 and end with 28 entries. An empty list gets
            // none, while a list of exactly firstIndex items gets one appended at its end.
            int index = firstIndex;
            while (index <= feedItems.size()) {
                feedItems.add(index, null);
                index += adSpace + 1;
            }
        }
    }

    /**
     * Scrolls to the row holding anchorFeedItemId, moved up by offset positions. Every row is
     * scanned, and a later match overrides an earlier one. The anchor is cleared in finally, so it
     * is used at most once, even when the scroll fails.
     */
    public final void scrollToAnchor(int offset) {
        try {
            // The offset passed by setupLayout is the span count for grids, 0 for LIST and
            // LIST_RICH, and 1 for the other layouts.
            if(anchorFeedItemId != null && adapter != null) {
                for (int i=0;i<adapter.getItemCount();i++) {
                    FeedItem feedItem = adapter.getItem(i);
                    if (feedItem != null && feedItem.getFeedItemId().equals(anchorFeedItemId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - offset);
                    }
                }
            }
        } catch (Exception ex)  {
            AppLog.error(ex);
        } finally {
            anchorFeedItemId = null;
        }
    }

    /**
     * Hands the listener the adapter's own list, null header and placeholder rows included, with
     * the tapped adapter position and the paging state loadPage and noMoreItems.
     */
    public final void openItem(int position) {

        listener.onFeedItemSelected(adapter.getItems(), module, displayType, searchTerm, loadPage, noMoreItems, position, moduleId);
    }

    /**
     * The adapter returns the entry at that position; callers treat a null as a header or
     * placeholder row and stop.
     */
    public final FeedItem getFeedItem(int position) {
        return adapter.getItem(position);
    }

    /**
     * Builds the list of item ids with a download known to the tracker, as used by the Download
     * list queries. Request ids are strings; those made by downloadMedia are feed item ids and
     * parse, but any non-numeric id would throw NumberFormatException out of this method.
     */
    public final List<Long> getDownloadIds() {
        List<Long> downloadingIds = new ArrayList<>();

        DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

        for (Map.Entry<Uri, Download> entry : exoDownloadTracker.getDownloads().entrySet()) {
            Download download = entry.getValue();
            if (download != null && download.request != null) {
                downloadingIds.add(Long.valueOf(download.request.id));
            }

        }

        return downloadingIds;
    }

    /**
     * Returning false leaves highlight handling of a suggestion to the SearchView.
     */
    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * A submitted query is stored as a recent suggestion, then opens a new Search list in the main
     * content frame on the back stack, so Back returns to this list.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // The authority is the package name plus .suggestion.provider and the mode stores queries
        // only; both must match the suggestions provider declared for the app.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        FeedItemListFragment feedItemListFragment = new FeedItemListFragment();

        Bundle bundle = new Bundle();
        bundle.putString("DisplayType", "Search");
        // The search list keeps this list's moduleId, when it has one, and always hides the tab strip.
        if (moduleId != null) bundle.putLong("ModuleId", moduleId);
        bundle.putString("SearchTerm", query);
        bundle.putBoolean("HideTabStrip", true);

        feedItemListFragment.setArguments(bundle);
        // A retained instance keeps its adapter while its view is rebuilt, which onActivityCreated
        // then reuses instead of reloading.
        feedItemListFragment.setRetainInstance(true);

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(R.id.main_content_frame, feedItemListFragment, "ContentFrameFragment");
        fragmentTransaction.addToBackStack(null);
        // This commit is allowed after state was saved, at the risk of the transaction being lost
        // if the activity is later restored.
        fragmentTransaction.commitAllowingStateLoss();

        // Collapsing the expanded search field leaves the toolbar in its normal state for the new
        // list.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    /**
     * Typing does nothing here; returning false leaves suggestion updates to the SearchView.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    /**
     * Puts the suggestion text into the field and submits it, which runs onQueryTextSubmit and
     * opens a new search list.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        String suggestion = getSuggestion(position);
        searchView.setQuery(suggestion, true);
        return true;
    }

    /**
     * Reads the first text column from the suggestions cursor row at the clicked position.
     */
    public final String getSuggestion(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    /**
     * Returning false lets the SearchView clear and collapse itself as usual.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    public boolean k() {
        return false;
    }

    @Override
    public void onContentAction() {
        mainActivity.handleContentAction();
    }

    /**
     * Stores the chosen layout on the module, re-spaces the placeholders for it, and rebuilds the
     * adapter and grid from the same list object.
     */
    @Override
    public void onLayoutSelected(String layout) {
        module.setLayout(layout);
        List<FeedItem> list = adapter.getItems();
        // When ads are disabled the list has no placeholders and keeps its header, so nothing
        // needs re-placing.
        if (!appContext.adsDisabled) {
            insertPlaceholders(list, true, false);
            list.add(0, null);
        }
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        // init true builds a new adapter with the new row layouts, and forceLayout true builds a
        // new grid even though the manager was just cleared.
        setupLayout(true, list, false, true);
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the pause flags and the scroll state; listState is also kept in the field so a rebuild
     * in this same instance can restore it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    /**
     * Restores the scroll state into listState so the next setupLayout that builds a manager
     * applies it.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    /**
     * The receiver is registered only between onResume and onPause, and a list that is not visible
     * ignores the broadcast.
     */
    @Override
    public void onSyncBroadcast(Intent intent) {
        try {
            if(isVisible()) {
                refreshItems();

            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Pull-to-refresh reloads the list at once and asks for a sync: a Feed module syncs only
     * itself, otherwise all feeds sync when no sync is running. Preview lists never sync.
     */
    @Override
    public void onRefresh() {
        // The spinner is forced off after one second whatever the refresh and sync are doing.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }

        }, 1000);

        refreshItems();

        if(displayType != DisplayType.Preview) {
            if (module != null && module.getType().equals("Feed")) {
                syncModule();

            } else if (appContext.getSyncCount() == 0) {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                appContext.syncManager.syncAll(true);
            } else {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Dragging up hides the toolbar and media player, dragging down shows them again; each change
     * happens only when the toolbar is not already in that state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                appContext.mediaManager.hidePlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarVisible()) {
                mainActivity.showToolbar(null);
                appContext.mediaManager.showPlayer();
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * Makes this list the active fragment and wires everything that must only run while resumed:
     * the sync receiver, the bottom-sheet callback, the visible-row loop and the spinner position.
     */
    @Override
    public void onResume() {
        super.onResume();

        mainActivity.setActiveFragment(this);
        if (adapter != null) {
            adapter.setActive(true);
        }
        // The hint reminds the user that read items are hidden each time the list comes back.
        if (appContext.preferences.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);

        appBarLayout.setExpanded(true);
        if (mainActivity.isOverlayVisible()) {
            mainActivity.hideOverlay(null, false);
        }

        appBarSearchView = getActivity().findViewById(R.id.app_bar_search);

        // Lists inside FeedHostFragment and preview lists hide the app-bar search field; others
        // wire it to expand the search action and show it only in search bar mode 2.
        if (getParentFragment() instanceof FeedHostFragment || displayType == DisplayType.Preview) {
            appBarSearchView.setVisibility(View.GONE);
        } else if (appBarSearchView != null) {
            appBarSearchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.layoutConfig.getSearchBarMode() == 2) {
                appBarSearchView.setVisibility(View.VISIBLE);
            } else {
                appBarSearchView.setVisibility(View.GONE);
            }
        }

        registerSyncReceiver();
        appContext.screenTracker.setScreen(ScreenType.FeedArticleView);

        // A rotation while paused is caught here; setupLayout builds a new manager only if none is
        // set, and the orientation is then updated.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }

            setupLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // Returning from a pause re-reads the shown items so read, star and download changes made
        // elsewhere appear.
        if (paused == true) {
            reloadItems();
            paused = false;
        }

        BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame)).addBottomSheetCallback(sheetCallback);

        // The first visible-row refresh runs one second after resuming; refreshVisibleItems keeps
        // posting itself after that.
        pauseHandler.postDelayed(visibleRefreshRunnable, 1000);

        int marginStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int marginEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int toolbarHeight = getToolbarHeight();

        // Both spinner positions are pushed below the bars: in a nested portrait list 102 dp is
        // added to each margin.
        swipeRefresh.setProgressViewOffset(false, marginStart + toolbarHeight, toolbarHeight + marginEnd);

        if (!appContext.adsDisabled) {
            mainActivity.refreshAds();
        }
    }

    /**
     * Undoes what onResume set up, saves the scroll state and marks the fragment paused for the
     * next onResume reload.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (adapter != null) {
            adapter.setActive(false);
        }

        unregisterSyncReceiver();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        paused = true;
        // Removes every pending callback on this handler, which stops the visible-row loop.
        pauseHandler.removeCallbacksAndMessages(null);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behavior.removeBottomSheetCallback(sheetCallback);
    }

    /**
     * At most one refresh runs at a time: a call while the current task is not FINISHED is
     * dropped, not queued.
     */
    public void refreshItems() {
        try {
            if (refreshTask == null || refreshTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                refreshTask = new RefreshItemsTask();
                refreshTask.execute();
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Same single-task rule as refreshItems, for the lighter reload of the items already shown.
     */
    public void reloadItems() {
        try {
            if (reloadTask == null || reloadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                reloadTask = new ReloadItemsTask();
                reloadTask.execute();
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Opens the module that owns the tapped item's feed, looked up in the background.
     */
    public final void openChannel(int position) {
        new OpenModuleTask(position).execute();
    }

    /**
     * Resets the counter to zero instead of decrementing it, so one finishing task ends every
     * pending spinner request. A task that ends after 200 ms zeroes the counter before the delayed
     * show at 500 ms, so the spinner never appears.
     */
    public final void hideRefreshing() {
        pendingRefreshCount = 0;
        swipeRefresh.postDelayed(() -> {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }, 500);
    }

    public final void toggleRead(int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    public final void toggleStar(int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    public final void togglePlayed(int position) {
        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }


    /**
     * Title priority is the search term, then the preview title, then the module name formatted
     * for display; an exception without a message is not logged.
     */
    public void updateTitle() {
        try {
            if (appBarSearchView != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    String title = TextUtils2.format(appContext, module.getName());
                    mainActivity.setToolbarTitle(title);
                }
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                AppLog.error(ex);
            }
        }
    }

    public final void registerSyncReceiver() {
        // A new receiver is made on each resume and unregistered on each pause, so at most one
        // registration is live.
        syncReceiver = new SyncReceiver(this);
        IntentFilter syncIntentFilter = new IntentFilter(appContext.syncAction);
        // Only the app's own sync sends it; Android 14 requires the receiver to say so.
        getActivity().registerReceiver(syncReceiver, syncIntentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * A tap opens the item through the listener, and a long press shows the bottom-sheet menu and
     * consumes the event.
     */
    public final void setupItemClicks() {
        //点击事件
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView, position, v) -> openItem(position));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((recyclerView, position, v) -> {
            showItemMenu(position);
            return true;
        });
    }

    /**
     * Binds the SearchView to the activity's searchable configuration, which supplies suggestions,
     * and routes submit, close and suggestion events to this fragment.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));

        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * The spinner appears only if the task is still pending after 500 ms, so quick actions do not
     * flash it.
     */
    public final void showRefreshing() {
        pendingRefreshCount++;

        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(pendingRefreshCount > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 500);
    }

    /**
     * The checked entry is the stored sort order index. Choosing one stores it, drops the adapter
     * and detaches it, so the refresh builds a new adapter through setupLayout instead of swapping
     * items into the old one.
     */
    public final void showSortDialog() {
        try {
            CharSequence items[] = getResources().getTextArray(R.array.sortarticleby_entries);

            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(getActivity())
                    .setSingleChoiceItems(items, appContext.preferences.getSortOrder(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int selected) {
                            appContext.preferences.setSortOrder(selected);
                            adapter = null;
                            recyclerView.setAdapter(null);
                            refreshItems();
                            dialog.dismiss();
                        }
                    });

            alertDialogBuilder.show();
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Syncs only this list's module; used by pull-to-refresh when the module type is Feed.
     */
    public final void syncModule() {
        appContext.syncManager.syncModule(moduleId, true);
    }

    /**
     * Shows a bottom-sheet menu for one row, hiding entries that do not apply to the item, its
     * feed, its download state or the global settings. Nothing is shown with no module, for
     * previews, or for header and placeholder rows.
     */
    public final void showItemMenu(int position) {
        if (module == null) {
            return;
        }
        if (displayType == DisplayType.Preview) {
            return;
        }

        toItemPosition(position);
        FeedItem feedItem = getFeedItem(position);
        if (feedItem == null) {
            return;
        }

        MetadataModuleFeed metaFeed = appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());

        int bottomSheetDialogThemeId;
        if(appContext.themeManager.isDarkTheme()) {
            bottomSheetDialogThemeId = R.style.BottomSheetDialogDark;
        } else {
            bottomSheetDialogThemeId = R.style.BottomSheetDialogLight;
        }

        MenuBottomSheetDialog dialog = new MenuBottomSheetDialog(getActivity(), bottomSheetDialogThemeId);

        // Each choice first dismisses the sheet, then runs the matching action on the same
        // position; every path returns true.
        MenuSheetView.OnMenuItemClickListener listener = new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(position);
                    return true;
                }
                else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(position);
                    return true;
                }
                else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    openChannel(position);
                    return true;
                }
                else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(position);
                } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(position);
                    return true;
                } else if (item.getItemId() == R.id.menu_media_download) {
                    downloadMedia(position);
                    return true;
                } else if (item.getItemId() == R.id.menu_delete) {
                    appContext.mediaManager.removeDownload(feedItem);
                    adapter.updateItem(feedItem);
                    return true;
                } else if (item.getItemId() == R.id.menu_resume) {
                    appContext.mediaManager.resumeDownload(feedItem);
                    adapter.updateItem(feedItem);
                    return true;
                } else if (item.getItemId() == R.id.menu_pause) {
                    appContext.mediaManager.pauseDownload(feedItem);
                    adapter.updateItem(feedItem);
                    return true;
                }
                return true;
            }
        };

        MenuSheetView menu = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, listener, appContext.themeManager.isDarkTheme());

        // ids of menu entries to hide
        List<Integer> hiddenIds = new ArrayList<>();
        // Delete is hidden when the feed's metadata or the global setting forbids it, but only
        // when the feed has a metadata entry; without one delete stays visible.
        if(metaFeed != null && (!metaFeed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete)) {
            hiddenIds.add(R.id.feeditem_context_menu_delete);
        }
        // Go-to-channel is offered only in FeedQuery and FeedGroup lists.
        if(!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            hiddenIds.add(R.id.feeditem_context_menu_goto_channel);
        }
        // For items with an enclosure, with no download only start-download stays; with a
        // download, downloading hides resume, failed, stopped or queued hide pause, and completed
        // hides both. If no download manager exists the method returns and no menu is shown.
        if(feedItem.getEnclosureLink() != null) {
            if(ExoDownLoadManger.getSingle() == null) { return; }
            DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = exoDownloadTracker.getDownload(feedItem.getMediaUrl());
            if (download == null) {
                hiddenIds.add(R.id.menu_resume);
                hiddenIds.add(R.id.menu_pause);
                hiddenIds.add(R.id.menu_delete);
            } else {
                hiddenIds.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    hiddenIds.add(R.id.menu_resume);
                }
                int state = download.state;
                if (state == Download.STATE_FAILED || state == Download.STATE_STOPPED || state == Download.STATE_QUEUED) {
                    hiddenIds.add(R.id.menu_pause);
                }
                if (download.state == Download.STATE_COMPLETED) {
                    hiddenIds.add(R.id.menu_resume);
                    hiddenIds.add(R.id.menu_pause);
                }
            }
        } else {
            hiddenIds.add(R.id.menu_resume);
            hiddenIds.add(R.id.menu_pause);
            hiddenIds.add(R.id.menu_delete);

            hiddenIds.add(R.id.menu_media_download);
            hiddenIds.add(R.id.feeditem_context_menu_toggle_played);
        }

        // The plain download entry stays only for an item with an enclosure and no existing
        // download.
        boolean hideDownload = true;
        if(feedItem.getEnclosureLink() != null) {
            if(ExoDownLoadManger.getSingle() == null) { return; }
            Download existingDownload = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
            if (existingDownload == null) {
                hideDownload = false;
            }
        }

        if (hideDownload) {
            hiddenIds.add(R.id.menu_download);
        }

        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            hiddenIds.add(R.id.menu_resume);
            hiddenIds.add(R.id.menu_pause);
            hiddenIds.add(R.id.menu_delete);
            hiddenIds.add(R.id.menu_media_download);
        }

        // The list may hold an id more than once; it is passed to inflateMenu as built.
        menu.inflateMenu(R.menu.feeditem_context_menu, hiddenIds);
        if(appContext.themeManager.isDarkTheme()) {
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // The sheet opens fully expanded and skips its collapsed state, so the whole menu is
        // visible at once.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        dialog.setContentView(menu);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    public final void unregisterSyncReceiver() {
        getActivity().unregisterReceiver(syncReceiver);
    }

    /**
     * Confirms before unsubscribing; on confirm UnsubscribeTask deactivates the module and leaves
     * the list.
     */
    public final void confirmUnsubscribe() {
        try {

            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sDialog) {
                                                    new UnsubscribeTask().execute();
                                                    sDialog.dismiss();
                                                }
                                            }
            );

            pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                        }
                    }
            );
            pDialog.show();
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    // Refreshes download and playback state of the visible rows, then reschedules itself.
    public final void refreshVisibleItems() {
        try {
            FeedItem feedItem = null;
            DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

            // Without a layout manager the pass ends at once; rescheduling below still happens.
            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            if(manager == null) { return; }

            int firstVisibleItemPos = manager.findFirstVisibleItemPosition();
            int lastVisibleItemPos = manager.findLastVisibleItemPosition();

            for (int i = firstVisibleItemPos; i <= lastVisibleItemPos; i++) {
                feedItem = adapter.getItem(i);
                // Only real items with an id of 0 or more are checked; preview items qualify
                // because they are numbered from 0.
                if (feedItem != null && feedItem.getFeedItemId() != null && feedItem.getFeedItemId() >= 0) {

                    if(feedItem.getEnclosureLink() != null && exoDownloadTracker != null) {
                        Download download = exoDownloadTracker.getDownload(feedItem.getMediaUrl());
                        if (download != null) {
                            // Download state and percent are copied into the item only when one of
                            // them changed, and notifyItemChanged passes the item as payload, so
                            // the adapter can rebind just that row.
                            if (feedItem.DownloadState != download.state || feedItem.PercentDownloaded != download.getPercentDownloaded()) {
                                feedItem.DownloadState = download.state;
                                feedItem.PercentDownloaded = download.getPercentDownloaded();
                                adapter.notifyItemChanged(i, feedItem);
                                AppLog.debug("mAdapter: "+i);
                            }
                        } else if (feedItem.DownloadState != -2 && feedItem.DownloadState != -1) {
                            // no download is known for this item
                            feedItem.DownloadState = -1;
                            adapter.notifyItemChanged(i, feedItem);
                            AppLog.debug("mAdapter: "+i);
                        }
                    }

                    // Nothing here changes isPlaying or playState; a row is rebound only when its
                    // flag disagrees with appContext.playingFeedItemId or, for the playing row,
                    // its state differs from appContext.playState.
                    if (feedItem.isPlaying == false && feedItem.getFeedItemId().equals(appContext.playingFeedItemId)) {
                        adapter.notifyItemChanged(i, feedItem);
                        AppLog.debug("mAdapter: "+i);
                    } else if (feedItem.isPlaying == true && !feedItem.getFeedItemId().equals(appContext.playingFeedItemId)) {
                        adapter.notifyItemChanged(i, feedItem);
                        AppLog.debug("mAdapter: "+i);
                    }

                    if (feedItem.isPlaying == true && feedItem.getFeedItemId().equals(appContext.playingFeedItemId)) {
                        if(feedItem.playState != appContext.playState){
                            adapter.notifyItemChanged(i, feedItem);
                            AppLog.debug("mAdapter: "+i);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            AppLog.error(ex);
        }

        // Rescheduling sits outside the try, so a pass that throws, for example with no download
        // manager, still schedules the next one about a second later. It goes on pauseHandler,
        // which onPause clears.
        if(getView() != null) {
            pauseHandler.postDelayed(visibleRefreshRunnable, 1000);
        }
    }

    /**
     * Re-reads the items already shown and copies any changes into the existing objects, keeping
     * order, placeholders and scroll position; onResume runs it after a pause.
     */
    public class ReloadItemsTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            showRefreshing();
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // The database re-reads the adapter's current items, and the results are matched
                // back by id through itemsById.
                items = appContext.dbAdapter.reloadFeedItems(adapter.getItems());
                itemsById = new Hashtable<>();
                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem oldFeedItem = adapter.getItem(i);
                    if (oldFeedItem == null || oldFeedItem.getFeedItemId() == null || oldFeedItem.getFeedItemId() < 0) {
                        continue;
                    }
                    FeedItem newFeedItem = itemsById.get(oldFeedItem.getFeedItemId());
                    // Changes are applied to the existing objects in place, and one
                    // notifyDataSetChanged in onPostExecute covers them all.
                    if (newFeedItem != null && !newFeedItem.compare(oldFeedItem, appContext)) {
                        oldFeedItem.applyChange(newFeedItem);
                        changed = true;
                    }
                }

            } catch (Exception ex) {
                AppLog.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // The fragment may have been detached while the task ran; touching views then
                // would fail.
                if(!isAdded()) {
                    return;
                }

                hideRefreshing();

                if(!(getParentFragment() instanceof HomeTabsFragment)) {
                    updateTitle();
                }
                if (adapter != null && recyclerView.getAdapter() != null && changed) {
                    adapter.notifyDataSetChanged();
                }

                // An item count of 1 means only the null header row is present, so the empty text
                // is shown instead of the list.
                if (adapter.getItemCount() == 1) {
                    // only the header row is left
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);

                    if(recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }

                    recyclerView.setVisibility(View.VISIBLE);
                }

                // With a manager already set this only refreshes the background; it builds one
                // only if the view has none.
                setupLayout(false, null, false, false);
            } catch (Exception ex) {
                AppLog.error(ex);
            }

            // Clearing the field lets the next reloadItems call start a new task.
            reloadTask = null;
        }

    }

    /**
     * Resolves the module owning the tapped item's feed off the main thread and then opens it;
     * nothing happens if the row has no item, the feed is unknown or the lookup fails.
     */
    public class OpenModuleTask extends BackgroundTask<Void, Void, Void> {

        public Module module;
        public final int position;

        public OpenModuleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshing();
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                FeedItem selectedItem = adapter.getItem(position);
                if (selectedItem != null && selectedItem.getFeed() != null) {
                    Feed selectedFeed = feedsById.get(selectedItem.getFeed().getFeedId());
                    if (selectedFeed != null) {
                        module = appContext.dbAdapter.getModule(selectedFeed.getModuleId());
                    }
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {
                if(!isAdded()) {
                    return;
                }

                if (module != null) {
                    // The module is opened by type, id and guid; the two true flags are passed on
                    // to the activity unchanged.
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }

    }

    /**
     * Deactivates this list's module, runs database cleanup, then pops the back stack to leave the
     * list.
     */
    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {

        public UnsubscribeTask() {
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public Void doInBackground(Void... voids) {

            appContext.dbAdapter.updateModuleActive(moduleId, false);
            appContext.dbAdapter.cleanUp();

            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(Void aVoid) {
            if(!isAdded()) {
                return;
            }

            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The spinner request is made before the database update so long updates show
            // progress.
            showRefreshing();

        }

        @Override
        public Void doInBackground(Void... voids) {
            try {

                // Feed and Media modules are marked by module id, a FeedGroup module by the feeds
                // that its JSON data lists. A FeedQuery module runs the read update with the query
                // of the first metadata module whose Guid matches, then stops. Any other type, or
                // no module at all as on the All list, marks the items currently held by the adapter.
                if (module != null && (module.getType().equals("Feed") || module.getType().equals("Media"))) {
                    appContext.dbAdapter.markModuleRead(moduleId);
                } else if (module != null && module.getType().equals("FeedGroup")) {
                    appContext.dbAdapter.markFeedGroupRead(new Gson().fromJson(module.getJsonData(), FeedGroup.class));
                } else if (module != null && module.getType().equals("FeedQuery")) {
                    for (MetadataModuleFeedSql metadataFeedSql : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                            if (metadataModule.Id == metadataFeedSql.ModuleId) {
                                if (metadataModule.Guid.equals(module.getGuid())) {
                                    appContext.dbAdapter.markReadByQuery(metadataFeedSql.Query);
                                    // The return leaves doInBackground at the first matching
                                    // query, so later metadata queries are not run.
                                    return null;
                                }
                            }
                        }
                    }
                } else {
                    List<FeedItem> list = adapter.getItems();
                    appContext.dbAdapter.markFeedItemsRead(list);
                }

            } catch (Exception ex) {
                AppLog.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(!isAdded()) {
                return;
            }

            // The list reloads to show the new read state, and the unread counters in the activity
            // are updated.
            refreshItems();
            hideRefreshing();
            mainActivity.updateUnreadCounts();
        }

    }

    /**
     * Deletes one item in the background. With showUndo the row is removed from the list and a
     * snackbar offers undo; the undo runs this task again with showUndo false, which refreshes the
     * list after 500 ms.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {


        public FeedItem feedItem;
        public final boolean showUndo;

        public DeleteItemTask(FeedItem feedItem, boolean showUndo) {
            this.feedItem = feedItem;
            this.showUndo = showUndo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshing();
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {

                MetadataModuleFeed metaFeed = appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());
                // The item is updated only when its feed has no metadata or the metadata allows
                // delete; otherwise the database is left unchanged.
                if (metaFeed == null || metaFeed.IsAllowDelete) {
                    // showUndo is passed to updateDeleted as its second argument, so the undo path
                    // passes false.
                    appContext.dbAdapter.updateDeleted(feedItem, showUndo);
                }

            } catch (Exception ex) {
                AppLog.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(!isAdded()) {
                return;
            }

            // The row is removed right away; a later refresh re-reads the list from the database.
            if (showUndo) {
                adapter.removeItem(feedItem);
                List<FeedItem> items = adapter.getItems();

                if (appContext.feedCache != null && items != null) {
                    // List.remove does nothing when the item is already gone, so a second removal
                    // from the same list is harmless.
                    items.remove(feedItem);
                }

                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.applyTheme(snackbar);
                snackbar.setAction(R.string.undo, view -> {
                    // Undo reuses the same item object, whose in-memory deleted flag deleteItem
                    // set to true.
                    new DeleteItemTask(feedItem, false).execute();
                });
                snackbar.show();

                mainActivity.refreshAds();

            } else {
                // The short delay lets the database change land before the list is reloaded.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshItems();

                    }
                }, 500);
            }
            hideRefreshing();
            mainActivity.updateUnreadCounts();
        }
    }

    /**
     * Flips the star flag on the item and in the database, then rebinds the row. Starring can also
     * mark the item unread, depending on a preference.
     */
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {

        public int position;
        public FeedItem feedItem;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshing();
            try {
                // The item is read on the main thread before the work starts; a null leaves the
                // background step with nothing to do.
                feedItem = getFeedItem(position);
                if (feedItem == null) {
                    return;
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                if (feedItem == null) {
                    return null;
                }
                if (feedItem.getIsStar()) {
                    feedItem.setIsStar(false);
                    appContext.dbAdapter.updateStar(feedItem.getFeedItemId(), false);

                } else {
                    feedItem.setIsStar(true);
                    appContext.dbAdapter.updateStar(feedItem.getFeedItemId(), true);
                    // Only starring, never unstarring, touches the read state, and only when the
                    // unread-on-star preference is set.
                    if (appContext.preferences.isUnreadOnStar()) {
                        feedItem.setIsRead(false);
                        appContext.dbAdapter.updateRead(feedItem, false);
                    }
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(!isAdded()) {
                return;
            }

            hideRefreshing();
            // updateItem rebinds the changed item in place instead of reloading the list.
            adapter.updateItem(feedItem);
        }
    }

    /**
     * Flips the read flag in memory and in the database, then rebinds the row and updates the
     * activity's unread counts.
     */
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {

        public int position;
        public FeedItem feedItem;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshing();
            try {
                feedItem = getFeedItem(position);
                if (feedItem == null) {
                    return;
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                if (feedItem.getIsRead()) {
                    feedItem.setIsRead(false);
                    appContext.dbAdapter.updateRead(feedItem, false);

                } else {
                    feedItem.setIsRead(true);
                    appContext.dbAdapter.updateRead(feedItem, true);
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if(!isAdded()) {
                return;
            }

            hideRefreshing();
            adapter.updateItem(feedItem);
            mainActivity.updateUnreadCounts();

        }
    }

    /**
     * Toggles an item between played and unplayed by moving its enclosure position, keeping the
     * read flag in step, then rebinds the row and updates unread counts.
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {

        public int position;
        public FeedItem feedItem;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshing();
            try {
                feedItem = getFeedItem(position);
                if (feedItem == null) {
                    return;
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // fully played: reset to the start and mark unread
                if (feedItem.getEnclosureCurrentPosition() != null &&
                        feedItem.getEnclosureDuration() != null &&
                        feedItem.getEnclosureDuration() > 0 &&
                        feedItem.getEnclosureDuration().equals(feedItem.getEnclosureCurrentPosition())) {
                    if (feedItem.getIsRead()) {
                        feedItem.setIsRead(false);
                        appContext.dbAdapter.updateRead(feedItem, false);
                    }
                    feedItem.setEnclosureCurrentPosition(0);
                    appContext.dbAdapter.updateEnclosurePosition(feedItem.getFeedItemId(), 0);
                } else {
                    // Other cases: with no known duration, a position of 0 or less becomes 1 and
                    // marks read, while a positive one becomes 0 and marks unread; with a
                    // duration, say 300, a position of 120 jumps to 300 and marks read.
                    if (feedItem.getEnclosureDuration() == null || feedItem.getEnclosureDuration() == 0) {
                        if (feedItem.getEnclosureCurrentPosition() == null || feedItem.getEnclosureCurrentPosition() <= 0) {
                            feedItem.setEnclosureCurrentPosition(1);
                            if (!feedItem.getIsRead()) {
                                feedItem.setIsRead(true);
                                appContext.dbAdapter.updateRead(feedItem, true);
                            }
                        } else {
                            feedItem.setEnclosureCurrentPosition(0);
                            if (feedItem.getIsRead()) {
                                feedItem.setIsRead(false);
                                appContext.dbAdapter.updateRead(feedItem, false);
                            }
                        }
                    } else {
                        feedItem.setEnclosureCurrentPosition(feedItem.getEnclosureDuration());
                        if (!feedItem.getIsRead()) {
                            feedItem.setIsRead(true);
                            appContext.dbAdapter.updateRead(feedItem, true);
                        }
                    }
                    // The new position is stored in the database for every case except the
                    // fully-played reset, which stored 0 itself.
                    appContext.dbAdapter.updateEnclosurePosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if(!isAdded()) {
                return;
            }

            hideRefreshing();
            adapter.updateItem(feedItem);
            mainActivity.updateUnreadCounts();
        }
    }

    /**
     * Deletes many items at once, either a given selection or everything the list's source yields,
     * and offers undo of the same selection.
     */
    public class DeleteAllTask extends BackgroundTask<Void, Void, Void> {

        public final boolean showUndo;
        public boolean useSelection;
        public List<FeedItem> allItems;
        public List<FeedItem> selectedItems;
        public boolean readOnly;
        public int deletedCount = 0;

        /**
         * A null selection means the task collects the items itself; a given list is used as is,
         * which is how undo re-applies the earlier selection.
         */
        public DeleteAllTask(List<FeedItem> sItems, boolean showUndo, boolean readOnly) {
            this.showUndo = showUndo;
            if (sItems == null) {
                selectedItems = new ArrayList<FeedItem>();
                this.readOnly = readOnly;
                useSelection = false;
            } else {
                selectedItems = sItems;
                this.readOnly = readOnly;
                useSelection = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshing();
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                if (!useSelection) {
                    switch (displayType) {
                        case Module:
                        case Media:
                            // The 50000 limit makes each query cover the whole source rather than
                            // one page.
                            allItems = appContext.dbAdapter.getModuleFeedItems(moduleId, 50000, 0);
                            break;
                        case FeedGroup: {
                            FeedGroup group = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
                            if (group != null && group.feeds != null && group.feeds.size() > 0) {
                                allItems = appContext.dbAdapter.getFeedGroupItems(group, 50000, 0);
                            }
                            break;
                        }
                        case All:
                            allItems = appContext.dbAdapter.getAllFeedItems(50000, 0);
                            break;
                        case Search:
                            allItems = appContext.dbAdapter.searchFeedItems(searchTerm, 50000, 0);
                            break;
                        case FeedQuery:
                            allItems = appContext.feedCache.queryFeedItems(module, 50000, 0);
                            break;
                        case Download:
                            allItems = appContext.dbAdapter.getDownloadedFeedItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50000, 0);
                            break;
                        default:
                            break;
                    }
                    // Unread items are skipped when readOnly is set, starred items are always
                    // skipped, and items from feeds whose metadata forbids delete are skipped.
                    for (FeedItem item : allItems) {
                        if (readOnly && item.getIsRead() == false) {
                            continue;
                        }
                        if (item.getIsStar() == false) {
                            MetadataModuleFeed metaFeed = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());
                            if (metaFeed == null || metaFeed.IsAllowDelete) {
                                selectedItems.add(item);
                            }
                        }
                    }
                }

                if (selectedItems != null) {
                    // showUndo goes to the database as the second argument, and the returned count
                    // is what the snackbar reports.
                    deletedCount = appContext.dbAdapter.updateDeletedItems(selectedItems, showUndo);
                }

            } catch (Exception ex) {
                AppLog.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if(!isAdded()) {
                    return;
                }

                // After the first pass the list reloads and a snackbar reports how many items were
                // deleted, with undo re-running the task on the same selection and showUndo false.
                if (showUndo) {
                    refreshItems();
                    hideRefreshing();
                    mainActivity.updateUnreadCounts();
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "" + deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeManager.applyTheme(snackbar);
                    snackbar.setAction(R.string.undo, view -> {
                        new DeleteAllTask(selectedItems, false, readOnly).execute();
                    });
                    snackbar.show();
                    mainActivity.refreshAds();

                } else {
                    refreshItems();
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }

    }

    /**
     * Rebuilds everything the list needs: module and feed lookups, feed metadata, the current
     * module, and the first page of items with placeholders and header, then hands them to the
     * adapter.
     */
    public class RefreshItemsTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            showRefreshing();
            // A refresh starts paging over and resets the scroll listener, so loading more
            // continues from the new first page.
            loadPage = 0;
            noMoreItems = false;
            if (scrollListener != null) {
                scrollListener.reset();

            }
            // The first page reloads as many rows as the adapter shows now, so the scroll position
            // keeps its rows: an adapter of 120 entries fetches 120 items, and 30 entries still
            // fetch 50.
            if (adapter != null && adapter.getItemCount() > 50) {
                loadOffset = adapter.getItemCount();
            } else {
                loadOffset = 50;
            }
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {

                List<Module> modules = appContext.dbAdapter.getModules();
                if (modulesById == null) {
                    modulesById = new Hashtable<Long, Module>();
                }
                if (modules != null) {
                    for (Module module : modules) {
                        modulesById.put(module.getModuleId(), module);
                    }
                } else {
                    modulesById.clear();
                }

                // Lists without a moduleId run with module null, which sends setupLayout to its
                // default list branch.
                if (moduleId != null) {
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                List<Feed> feeds = appContext.dbAdapter.getFeeds();
                appContext.feedCache.feeds = feeds;

                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                }
                // Each feed is matched to the first feed metadata entry with the same Guid; feeds
                // without a match get no entry, which the delete checks read as deletion allowed.
                if (appContext.feedCache.metadataFeedsById == null) {
                    appContext.feedCache.metadataFeedsById = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    appContext.feedCache.metadataFeedsById.clear();
                }

                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);
                        for (MetadataModuleFeed moduleFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (moduleFeed.Guid.equals(feed.getGuid())) {
                                appContext.feedCache.metadataFeedsById.put(feed.getFeedId(), moduleFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }
                appContext.feedCache.feedsById = feedsById;

                switch (displayType) {
                    case Module:
                    case Media:
                        // loadPage is 0 here, so the limit is loadOffset and the offset 0: the
                        // whole first page in one query.
                        items = appContext.dbAdapter.getModuleFeedItems(moduleId, (loadPage + 1) * loadOffset, 0);
                        break;
                    case FeedGroup: {
                        // A group with no feeds leaves items null, which becomes an empty list
                        // below.
                        FeedGroup group = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
                        if (group != null && group.feeds != null && group.feeds.size() > 0) {
                            items = appContext.dbAdapter.getFeedGroupItems(group, (loadPage + 1) * loadOffset, 0);
                        }
                        break;
                    }
                    case All:
                        items = appContext.dbAdapter.getAllFeedItems(loadOffset * (loadPage + 1), 0);
                        break;
                    case Search:
                        items = appContext.dbAdapter.searchFeedItems(searchTerm, (loadPage + 1) * loadOffset, 0);
                        break;
                    case FeedQuery:
                        items = appContext.feedCache.queryFeedItems(module, (loadPage + 1) * loadOffset, 0);
                        break;
                    case Download:
                        items = appContext.dbAdapter.getDownloadedFeedItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), (loadPage + 1) * loadOffset, 0);
                        break;
                    // The remote feed is parsed as RSS, then Atom, then RDF, each tried only when
                    // the previous parse failed or returned nothing. A NoChange result or a
                    // failure of all three returns early with no items.
                    case Preview: {
                        Feed tempFeed = new Feed();
                        tempFeed.setLink(previewLink);
                        try {
                            // try RSS, then Atom, then RDF
                            ParseResult result = new RssParser(appContext).parse(tempFeed);
                            if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }
                            if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                                result = new AtomParser(appContext).parse(tempFeed);
                                if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }
                            if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                                result = new RdfParser(appContext).parse(tempFeed);
                                if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }
                            if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                                return null;
                            }
                            if (result.getFeed() != null && result.getFeed().getFeedItems() != null) {
                                if (result.getStatus() == ParseResult.Status.NoChange) {
                                    return null;
                                }

                                items = result.getFeed().getFeedItems();
                                // Preview items belong to a temporary feed with id -1, stored in
                                // the shared feed cache, and get ids 0, 1, 2 and so on; the empty
                                // Module takes the default layout in setupLayout.
                                module = new Module();
                                Feed feed = new Feed();
                                feed.setFeedId(-1L);
                                feed.setLink(previewLink);
                                feed.setTitle(previewTitle);
                                if (previewImages != null && previewImages.size() > 0) {
                                    feed.setImageLink(previewImages.get(0));
                                }

                                appContext.feedCache.feedsById.put(feed.getFeedId(), feed);
                                long index = 0L;
                                for (FeedItem item : items) {
                                    item.setFeed(feed);
                                    item.setFeedItemId(index);
                                    appContext.syncManager.prepareFeedItem(feed, item);
                                    index++;
                                }
                                appContext.syncManager.prepareFeedItems(items, false);
                            } else {
                                return null;
                            }

                        } catch (Exception ex) {
                            AppLog.error(ex);
                        }
                        break;
                    }
                    default:
                        break;
                }

                // A null result becomes an empty list, so the adapter always receives a list with
                // at least the header row.
                if (items == null) {
                    items = new ArrayList<FeedItem>();
                }
                itemCount = items.size();

                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        // Every loaded item's flag is reset to None before display.
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                if (!appContext.adsDisabled) {
                    insertPlaceholders(items, false, false);
                }
                // header row
                items.add(0, null);
            } catch (Exception ex) {
                AppLog.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if(!isAdded()) {
                    return;
                }

                hideRefreshing();
                if(!(getParentFragment() instanceof HomeTabsFragment)) {
                    updateTitle();
                }

                // An attached adapter just receives the new items; otherwise setupLayout with init
                // true builds the adapter and the grid from them.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.setItems(items);
                } else {
                    setupLayout(true, items, false, false);
                }
                if (adapter.getItemCount() == 1) {
                    // only the header row is left
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if(recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);

                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
            // Clearing the field lets the next refreshItems call start a new task.
            refreshTask = null;
        }

    }

    /**
     * Fetches the next 50-item page after what the list already holds and appends it with
     * placeholders spaced to continue the existing pattern.
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... voids) {

            try {
                // The page number is advanced before the query, so the first extra page has
                // loadPage 1 and starts at loadOffset.
                loadPage += 1;
                if (adapter != null && !noMoreItems) {
                    switch (displayType) {
                        case Module:
                        case Media:
                            // Offset is loadOffset + (loadPage - 1) * 50: with loadOffset 50,
                            // pages 1, 2 and 3 start at 50, 100 and 150.
                            items = appContext.dbAdapter.getModuleFeedItems(moduleId, 50, loadOffset + (loadPage - 1) * 50L);
                            break;
                        case FeedGroup: {
                            FeedGroup group = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
                            if (group != null && group.feeds != null && group.feeds.size() > 0) {
                                items = appContext.dbAdapter.getFeedGroupItems(group, 50, loadOffset + (loadPage - 1) * 50L);
                            }
                            break;
                        }
                        case All:
                            items = appContext.dbAdapter.getAllFeedItems(50, loadOffset + (loadPage - 1) * 50L);
                            break;
                        case Search:
                            items = appContext.dbAdapter.searchFeedItems(searchTerm, 50, loadOffset + (loadPage - 1) * 50L);
                            break;
                        case FeedQuery:
                            items = appContext.feedCache.queryFeedItems(module, 50, loadOffset + (loadPage - 1) * 50L);
                            break;
                        case Download:
                            items = appContext.dbAdapter.getDownloadedFeedItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50, loadOffset + (loadPage - 1) * 50L);
                            break;
                        default:
                            break;
                    }
                }
                if (!appContext.adsDisabled) {
                    // Spacing continues from the adapter's current rows through the append branch
                    // of insertPlaceholders.
                    insertPlaceholders(items, false, true);
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if(!isAdded()) {
                    return;
                }

                // An empty or missing page ends paging until the next refresh.
                if ((items == null || items.size() == 0)) {
                    noMoreItems = true;
                } else {
                    adapter.addItems(items);
                    itemCount = adapter.getItemCount();

                    // The size compared includes the placeholder rows already inserted into this
                    // page; any page under 50 ends paging.
                    if (items.size() < 50) {
                        noMoreItems = true;
                    }

                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }

    }

    /**
     * Implemented by the host activity; receives the shown list, its source, the paging state and
     * the tapped position when a row is opened.
     */
    public interface FeedItemListener {
        void onFeedItemSelected(List<FeedItem> items, Module module, DisplayType displayType, String searchTerm,
                                int page, boolean noMoreItems, int position, Long moduleId);
    }

}
