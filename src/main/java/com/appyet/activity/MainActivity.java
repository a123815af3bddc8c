/*
 * Hosts the app's single content frame and answers the callbacks of the feed and forum fragments
 * inside it. Other screens reach it through its public methods to change the toolbar, tab strip
 * and content. The content is either the home tabs, tagged HomeTabsFragment, or one screen on its
 * own, tagged ContentFrameFragment. updateUnreadCounts finds the home tabs only by that tag. A
 * search query is held in pendingSearch until onPostResume can reach the feed list that is
 * showing. The back key goes first to whichever ActivityFragmentHandler was registered last.
 */
package com.appyet.activity;

import android.animation.Animator;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.malayalam.songs.lyrics.R;

import java.util.List;

import app.feed.core.type.DisplayType;
import app.feed.list.FeedHostFragment;
import app.feed.list.FeedItemListFragment;
import app.feed.list.HomeTabsFragment;
import app.forum.ui.ForumBrowseFragment;
import app.forum.ui.ForumConversationBoxFragment;
import app.handler.ActivityFragmentHandler;
import app.util.ColorUtils;
import stubs.sdk.AdProvider;

/**
 * The main screen: a toolbar with the home tabs over the content frame, and the player sheet.
 * A VIEW intent with a feed link opens the preview of that feed instead of the home tabs.
 */
public class MainActivity extends AppCompatActivity implements ForumBrowseFragment.FragmentCallbacks,
        ForumConversationBoxFragment.ConversationSelectedListener, FeedItemListFragment.FeedItemListener {
    public ApplicationContext appContext;
    public AppBarLayout appBarLayout;
    /**
     * Replaced by each fragment that calls setFragmentHandler; null means the back key goes
     * straight to the default behaviour.
     */
    public ActivityFragmentHandler fragmentHandler;
    /**
     * Tracks the last hide or show request, not whether the slide animation has finished.
     */
    public boolean toolbarVisible = true;
    public final AdProvider adProvider = new AdProvider();
    public Fragment activeFragment;
    /** The system search's query, until the shown list takes it. */
    public String pendingSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appContext = (ApplicationContext) getApplicationContext();
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views use it.
        setTheme(appContext.themeManager.isDarkTheme() ? R.style.AppTheme_Dark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title colour is derived from the theme's action bar colour, so it stays readable on
        // either a light or a dark bar.
        toolbar.setTitleTextColor(ColorUtils.getTextColorFor(appContext.themeManager.getTheme().ActionBarBgColor));
        setSupportActionBar(toolbar);
        appBarLayout = findViewById(R.id.appBarLayout);
        appBarLayout.setBackgroundColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor));
        // Stored on the shared media manager, which makes the sheet reachable from outside this
        // activity.
        appContext.mediaManager.playerSheet = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_frame));

        // Only on first creation: after recreation the fragment manager restores the previous
        // content, and replacing it here would discard that state.
        if (savedInstanceState == null) {
            Fragment start = new HomeTabsFragment();
            if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null) {
                Bundle args = new Bundle();
                args.putString("DisplayType", "Preview");
                args.putString("PreviewLink", getIntent().getDataString());
                String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
                // Falls back to the link itself when the sender gave no title.
                args.putString("PreviewTitle", title != null ? title : getIntent().getDataString());
                start = new FeedItemListFragment();
                start.setArguments(args);
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content_frame, start, start instanceof HomeTabsFragment ? "HomeTabsFragment" : "ContentFrameFragment")
                    .commit();
            // A launch that arrives as a search also starts with the home tabs. The query waits in
            // pendingSearch until the first onPostResume.
            if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) pendingSearch = getIntent().getStringExtra(SearchManager.QUERY);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A search arriving while the activity already exists is held the same way and handed on
        // at the next onPostResume.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) pendingSearch = intent.getStringExtra(SearchManager.QUERY);
    }

    /** A query from the system search goes to the shown feed list's own search. */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (pendingSearch == null) return;
        // The list may sit inside another fragment: in the home tabs under home_tab_content, or in
        // any other screen under feed_host_frame.
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        if (content != null && !(content instanceof FeedItemListFragment)) {
            content = content.getChildFragmentManager().findFragmentById(content instanceof HomeTabsFragment ? R.id.home_tab_content : R.id.feed_host_frame);
        }
        if (content instanceof FeedItemListFragment) ((FeedItemListFragment) content).onQueryTextSubmit(pendingSearch);
        // Cleared even when no feed list was found, so such a query is dropped rather than retried
        // later.
        pendingSearch = null;
    }

    /** The up arrow goes back, as the back key does. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) return super.onOptionsItemSelected(item);
        onBackPressed();
        return true;
    }

    public void setFragmentHandler(ActivityFragmentHandler fragmentHandler) {
        this.fragmentHandler = fragmentHandler;
    }

    @Override
    public void onBackPressed() {
        // A handler that pops its own child back stack consumes the key, so the activity itself
        // stays open.
        if (fragmentHandler != null && fragmentHandler.onBackPressed()) return;
        super.onBackPressed();
    }

    /** Opens the messages of the conversation on appContext.forumSession. */
    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        // moduleId is unboxed, so it must not be null.
        startActivity(new Intent(this, ForumConversationActivity.class)
                .putExtra("ARG_MODULE_ID", (long) moduleId)
                .putExtra("ARG_CONVERSATION_ID", conversationId));
    }

    /** Shows the chosen item; but for a preview, whose items are not stored, it is marked read. */
    @Override
    public void onFeedItemSelected(List<FeedItem> items, Module module, DisplayType displayType, String searchTerm,
                                   int page, boolean noMoreItems, int position, Long moduleId) {
        // An out-of-range position opens nothing.
        FeedItem item = position >= 0 && position < items.size() ? items.get(position) : null;
        if (item == null) return;
        // Sends the item's data in the intent, so the next screen does not have to read the store.
        // A missing date is sent as 0.
        startActivity(new Intent(this, FeedItemActivity.class)
                .putExtra("FeedItemId", item.getFeedItemId())
                .putExtra("Title", item.getTitle())
                .putExtra("PubDate", item.getPubDate() == null ? 0 : item.getPubDate().getTime())
                .putExtra("Text", item.getDescription())
                .putExtra("MarkRead", displayType != DisplayType.Preview));
    }

    /** Shows a module on its own in the content frame. */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean animate) {
        Bundle args = new Bundle();
        args.putString("ModuleType", type);
        // moduleId is unboxed here, so it must not be null.
        args.putLong("ModuleId", moduleId);
        Fragment fragment = new FeedHostFragment();
        fragment.setArguments(args);
        showOnItsOwn(fragment, addToBackStack, animate);
    }

    /** Puts the fragment in the content frame in place of the home tabs. */
    public void showOnItsOwn(Fragment fragment, boolean addToBackStack, boolean animate) {
        // The tag differs from the home tabs' tag, so while this fragment is showing,
        // updateUnreadCounts finds nothing to update.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (animate) transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // With the back stack, back returns to the screen that was replaced; without it, the old
        // screen is gone.
        if (addToBackStack) transaction.addToBackStack(null);
        transaction.commit();
    }

    public void setActiveFragment(Fragment fragment) {
        activeFragment = fragment;
    }

    public void setToolbarTitle(String title) {
        // Relies on setSupportActionBar in onCreate having installed the toolbar.
        getSupportActionBar().setTitle(title);
    }

    public void setTabStripVisibility(int visibility) {
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    /** Takes the home tabs off the tab strip. */
    public void resetTabStrip() {
        TabLayout tabs = findViewById(R.id.home_tab_pager_tab);
        // The listeners are removed first, so tabs added later by another screen never call back
        // into the old home tabs' handlers.
        tabs.clearOnTabSelectedListeners();
        tabs.removeAllTabs();
    }

    /** Shows the unread counts of the modules on the home tabs. */
    public void updateUnreadCounts() {
        Fragment home = getSupportFragmentManager().findFragmentByTag("HomeTabsFragment");
        // Skipped when the home tabs are absent or have no view yet, since there would be nothing
        // to update.
        if (home instanceof HomeTabsFragment && home.getView() != null) ((HomeTabsFragment) home).updateUnreadCounts();
    }

    public AdProvider getAdProvider() {
        return adProvider;
    }

    public void refreshAds() {
        adProvider.refresh();
    }

    /** The player sheet, expanded over the content. */
    public boolean isOverlayVisible() {
        return appContext.mediaManager.playerSheet.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    public void hideOverlay(Animator.AnimatorListener listener, boolean animate) {
        appContext.mediaManager.showPlayer();
    }

    /** The content asks for the whole screen: the expanded player gives way. */
    public void handleContentAction() {
        // Does nothing unless the sheet is fully expanded; collapsed or hidden states are left
        // alone.
        if (isOverlayVisible()) hideOverlay(null, true);
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    /** Slides the app bar up out of sight; the listener hears the animation. */
    public void hideToolbar(Animator.AnimatorListener listener) {
        // The flag changes at once, before the animation has run.
        toolbarVisible = false;
        // Moves the bar up by its current height, which is zero before the first layout.
        appBarLayout.animate().translationY(-appBarLayout.getHeight()).setListener(listener);
    }

    public void showToolbar(Animator.AnimatorListener listener) {
        toolbarVisible = true;
        // Returns the bar to its laid-out position.
        appBarLayout.animate().translationY(0).setListener(listener);
    }
}
