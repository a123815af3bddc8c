/*
 * Robolectric tests that drive MainActivity against the shared local feed server and check how the
 * feed list fragment fills, pages, searches and refreshes. Each test opens a tab through open,
 * which builds a fresh activity and keeps its controller and activity in fields, so later
 * lifecycle calls (pause, resume, recreate, configurationChange) act on the activity opened most
 * recently. Many tests call syncAll first so lists open with stored items; the refresh and
 * tab-count tests instead start from an empty store and watch a sync arrive. After each test,
 * tearDown lets the app settle and then releases the global player and image pipeline so the next
 * test starts from scratch.
 */
package app.feed.list;

import static com.appyet.TestSupport.find;
import static com.appyet.TestSupport.loadedList;
import static com.appyet.TestSupport.openList;
import static com.appyet.TestSupport.settle;
import static com.appyet.TestSupport.syncAll;
import static com.appyet.TestSupport.titles;
import static com.appyet.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.activity.FeedItemActivity;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.material.tabs.TabLayout;
import com.malayalam.songs.lyrics.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.feed.core.type.DisplayType;
import stubs.WebServer;

/**
 * The span counts and placeholder positions asserted below depend on this portrait 400dp width;
 * the rotation test switches to an 800dp landscape width.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-port")
public class FeedListTest {
    private ApplicationContext app;
    /**
     * Replaced by every call to open, so after opening several tabs in a row it refers to the last
     * activity built.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        WebServer.startShared();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws InterruptedException {
        settle(app);
        // The player manager is a process-wide singleton and Fresco is initialised for the whole
        // process, so both are released after every test rather than carried into the next one.
        ExoDownLoadManger.getSingle().release();
        Fresco.shutDown();
    }

    /**
     * Runs the full create-start-resume setup on a new MainActivity, then switches to the named
     * tab and returns that tab's list fragment.
     */
    private FeedItemListFragment open(String tab) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return openList(activity, tab);
    }

    @Test
    public void pullToRefreshSyncsTheModuleAndTheBroadcastRefreshesTheList() throws Exception {
        FeedItemListFragment list = open("Film Songs");
        // Nothing has been synced yet, so the list starts empty and shows its empty view.
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
        list.onRefresh();
        // The adapter counts non-item rows too, so a count above 1 means at least one real item
        // has arrived.
        waitUntil(() -> list.adapter.getItemCount() > 1);
        // Only the first page of 50 loads here, although the film feed holds 60 items, as the tab
        // count and paging tests show.
        assertEquals(50, titles(list).size());
        assertEquals("Film song 1", titles(list).get(0));
        assertEquals(View.GONE, list.emptyView.getVisibility());

        FeedItemListFragment all = open("All");
        all.onRefresh();
        // Refreshing the All tab syncs every module, which is announced by a toast before any
        // items arrive.
        assertEquals(app.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
        waitUntil(() -> titles(all).contains("Podcast episode 1") && titles(all).contains("Classic 1"));
    }

    @Test
    public void eachDisplayTypeAndLayoutListsItsItemsOnItsGrid() throws Exception {
        syncAll(app);
        // Each row gives the tab name, the expected column count at this portrait width, and the
        // title at adapter position 1, because position 0 holds a non-item row.
        String[][] cases = {
                {"All", "1", "Film song 1"},
                {"Film Songs", "1", "Film song 1"},
                {"Lyrics Blog", "1", "Lyrics post 1"},
                {"Podcasts", "3", "Podcast episode 1"},
                {"Favourites", "2", "Lyrics post 1"},
                {"Lullabies", "1", "Film lullaby 7"},
        };
        for (String[] expected : cases) {
            FeedItemListFragment list = open(expected[0]);
            // The tab name is the assertion message, so a failure says which case broke.
            assertEquals(expected[0], Integer.parseInt(expected[1]), ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
            assertEquals(expected[0], expected[2], list.adapter.getItem(1).getTitle());
        }
        FeedItemListFragment favourites = open("Favourites");
        assertEquals(8, titles(favourites).size());
        assertTrue(titles(favourites).contains("Podcast episode 3"));
        // Lullabies is a query tab that gathers matching items from more than one feed, so it
        // shows one film item and one lyrics item.
        assertEquals(List.of("Film lullaby 7", "Lullaby lyrics post 2"), titles(open("Lullabies")));

        FeedItemListFragment film = open("Film Songs");
        // With one column, placeholder rows appear every 11 positions starting at 2: 2, 13, 24,
        // and so on. They return null from getItem and have view type 0.
        assertNull(film.adapter.getItem(2));
        assertEquals(0, film.adapter.getItemViewType(2));
        assertNull(film.adapter.getItem(13));
        assertNotNull(film.adapter.getItem(12));

        FeedItemListFragment downloads = open("Downloads");
        // Syncing downloads nothing, so the Downloads list stays empty.
        assertEquals(View.VISIBLE, downloads.emptyView.getVisibility());
    }

    @Test
    public void theTabsCountTheUnreadItemsOfFeedsGroupsAndQueriesAfterEachSync() throws Exception {
        open("All");
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        // Before any sync the label is the bare tab name; the unread count is appended in
        // parentheses only once items exist.
        assertEquals("Favourites", tabs.getTabAt(5).getText().toString());
        // The sync is started directly rather than through syncAll, so the test can watch the
        // labels update as the sync completes.
        app.syncManager.syncAll(true);
        waitUntil(() -> tabs.getTabAt(5).getText().toString().equals("Favourites (8)"));
        // Tab 2 counts all 60 film items as unread, so the count covers every synced item, not
        // just the 50 shown on the first page.
        assertEquals("Film Songs (60)", tabs.getTabAt(2).getText().toString());
        assertEquals("Lullabies (2)", tabs.getTabAt(6).getText().toString());
    }

    @Test
    public void theTitleFollowsTheShownTabAndTheSelectedTabOutlivesARecreate() throws Exception {
        open("Film Songs");
        assertEquals("Film Songs", activity.getSupportActionBar().getTitle().toString());
        // openList switches tabs within the same activity; the All tab shows the app name instead
        // of a tab name.
        openList(activity, "All");
        assertEquals(app.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());
        openList(activity, "Lullabies");
        // recreate destroys and rebuilds the activity, so the activity field has to be read again
        // from the controller.
        controller.recreate();
        activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        assertEquals(6, tabs.getSelectedTabPosition());
        // The restored list is the query list behind tab 6, not a default list.
        assertEquals(DisplayType.FeedQuery, loadedList(activity).displayType);
        assertEquals("Lullabies", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilAShortOne() throws Exception {
        syncAll(app);
        FeedItemListFragment list = open("Film Songs");
        assertEquals(50, titles(list).size());
        // The last row of the adapter includes header and placeholder rows, so scrolling to it
        // reaches the true end and triggers the next page.
        list.recyclerView.scrollToPosition(list.adapter.getItemCount() - 1);
        // The second page holds only 10 items, fewer than the page size of 50, so loading it also
        // sets noMoreItems: 50 + 10 = 60.
        waitUntil(() -> titles(list).size() == 60 && list.noMoreItems);
        assertEquals("Film song 60", titles(list).get(59));
        // Placeholders go on with the first page's spacing: 46 + 11 = 57.
        assertNull(list.adapter.getItem(46));
        assertNull(list.adapter.getItem(57));
    }

    @Test
    public void searchOpensTheMatchesAndASuggestionSearchesAgain() throws Exception {
        syncAll(app);
        // A search intent carrying SearchManager.QUERY opens MainActivity directly on a search
        // list instead of a tab.
        Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lullaby");
        activity = Robolectric.buildActivity(MainActivity.class, query).setup().get();
        // The search list replaces the initial fragment only after loading starts, so the test
        // waits for the found fragment's display type to change.
        waitUntil(() -> find(activity.getSupportFragmentManager(), FeedItemListFragment.class).displayType == DisplayType.Search);
        FeedItemListFragment search = loadedList(activity);
        assertEquals(app.getString(R.string.search), "Search");
        // The query matches the same two items as the Lullabies tab, and the query text becomes
        // the action bar title.
        assertEquals(List.of("Film lullaby 7", "Lullaby lyrics post 2"), titles(search));
        assertEquals("lullaby", activity.getSupportActionBar().getTitle().toString());

        // A one-row cursor gives the search view a suggestion at position 0, which
        // onSuggestionClick reads and searches for.
        MatrixCursor suggestions = new MatrixCursor(new String[] {"_id", SearchManager.SUGGEST_COLUMN_TEXT_1});
        suggestions.addRow(new Object[] {1, "Classic"});
        search.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1,
                suggestions, new String[] {SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[] {android.R.id.text1}, 0));
        search.onSuggestionClick(0);
        // A new search replaces the fragment, so the test waits until the found fragment is no
        // longer the old one.
        waitUntil(() -> find(activity.getSupportFragmentManager(), FeedItemListFragment.class) != search);
        assertEquals(4, titles(loadedList(activity)).size());
    }

    @Test
    public void aFeedLinkOpensItsPreviewInWhicheverFormatItIs() throws Exception {
        // One feed file in each supported format (RSS, Atom, RDF), paired with the first title its
        // preview must show.
        String[][] cases = {{"film.rss", "Film song 1"}, {"lyrics.atom", "Lyrics post 1"}, {"classics.rdf", "Classic 1"}};
        for (String[] expected : cases) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18632/" + expected[0]));
            activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
            FeedItemListFragment preview = loadedList(activity);
            assertEquals(expected[0], expected[1], titles(preview).get(0));
        }
        // An HTML page parses as no feed, so the preview opens with its empty view rather than
        // failing.
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18632/notafeed.html"));
        activity = Robolectric.buildActivity(MainActivity.class, page).setup().get();
        FeedItemListFragment none = loadedList(activity);
        assertEquals(View.VISIBLE, none.emptyView.getVisibility());
    }

    @Test
    public void openingAnItemShowsItAndMarksItReadInTheList() throws Exception {
        syncAll(app);
        FeedItemListFragment list = open("Lyrics Blog");
        // Position 1 is the first real item. Opening it starts FeedItemActivity, whose intent is
        // taken from the shadow and built here, because Robolectric does not start it on its own.
        list.openItem(1);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        FeedItemActivity item = Robolectric.buildActivity(FeedItemActivity.class, shown).setup().get();
        assertEquals("Lyrics post 1", ((TextView) item.findViewById(R.id.feeditem_view_title)).getText().toString());
        assertEquals("Notes on the words of post 1.", ((TextView) item.findViewById(R.id.feeditem_view_text)).getText().toString());

        // The read flag reaches the store only after the list activity is paused, so the test
        // waits on a fresh read from the database.
        controller.pause();
        waitUntil(() -> app.dbAdapter.reloadFeedItems(List.of(list.adapter.getItem(1))).get(0).getIsRead());
        // On resume the same fragment reloads its items and shows the read flag; no new fragment
        // is created.
        controller.resume();
        FeedItemListFragment back = loadedList(activity);
        waitUntil(() -> back.adapter.getItem(1).getIsRead());
        assertEquals(list, back);
    }

    @Test
    public void rotationRebuildsTheGridWithTheNewColumnsAndPlaceholders() throws Exception {
        syncAll(app);
        FeedItemListFragment list = open("Film Songs");
        assertEquals(1, ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
        // The qualifiers change first, so the configuration copied from the resources already
        // describes the landscape screen.
        RuntimeEnvironment.setQualifiers("w800dp-h400dp-land");
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        controller.configurationChange(landscape);
        // The grid is rebuilt after the change and its layout manager can be briefly missing, so
        // the test waits for it.
        waitUntil(() -> list.recyclerView.getLayoutManager() != null);
        assertEquals(2, ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
        // With two columns, placeholders start at 3 and recur every 11 positions: 3 + 11 = 14.
        // Position 2 now holds an item.
        assertNull(list.adapter.getItem(3));
        assertNotNull(list.adapter.getItem(2));
        assertNull(list.adapter.getItem(14));

        // The next page starts after the 50 items shown, whatever header and placeholder rows.
        list.recyclerView.scrollToPosition(list.adapter.getItemCount() - 1);
        // Paging after rotation still ends once the short second page arrives.
        waitUntil(() -> list.noMoreItems);
        assertEquals(60, titles(list).size());
        assertEquals("Film song 51", titles(list).get(50));
    }
}
