/*
 * Robolectric tests for browsing the forum tab against a shared stub forum server. start builds
 * MainActivity and switches to the Song Forum tab. loaded waits until the browse fragment now
 * shown is resumed and its load task has finished. Navigation, back and refresh can each put a new
 * browse fragment in place, so each step looks the fragment up again through loaded instead of
 * keeping the old reference. Other tests cover sign-in dimming, topic lists, URL forums, search,
 * bar hiding, error toasts and a root with no children.
 */
package app.forum.ui;

import static com.appyet.TestSupport.find;
import static com.appyet.TestSupport.openTab;
import static com.appyet.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.malayalam.songs.lyrics.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.common.BackgroundTask;
import stubs.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumBrowseTest {
    private ApplicationContext app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Returns the shared server, so a test can also change its forum data while the server is
        // running.
        ForumServer.startShared();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    private ForumBrowseFragment start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openTab(activity, "Song Forum");
        return loaded();
    }

    /** The shown browse fragment, once its list has loaded. */
    private ForumBrowseFragment loaded() throws Exception {
        // Checking for resumed and finished load skips a fragment that is being replaced or is
        // still loading.
        waitUntil(() -> {
            ForumBrowseFragment fragment = find(activity.getSupportFragmentManager(), ForumBrowseFragment.class);
            return fragment != null && fragment.isResumed() && fragment.loadTask != null
                    && fragment.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED;
        });
        return find(activity.getSupportFragmentManager(), ForumBrowseFragment.class);
    }

    private static List<String> names(ForumBrowseFragment fragment) {
        List<String> names = new ArrayList<>();
        // A fragment whose adapter is not set yet yields an empty list.
        for (int i = 0; fragment.adapter != null && i < fragment.adapter.getCount(); i++) {
            names.add(fragment.adapter.getItem(i).name);
        }
        return names;
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private ForumBrowseFragment open(ForumBrowseFragment fragment, String name) throws Exception {
        // List positions are one ahead of adapter indexes because the list has a leading non-item
        // row, so a name's index is shifted by 1.
        fragment.listView.performItemClick(null, names(fragment).indexOf(name) + 1, 0);
        return loaded();
    }

    @Test
    public void startShowsTheForumTabWithItsTopLevelForums() throws Exception {
        ForumBrowseFragment fragment = start();
        assertEquals("Song Forum", ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(1).getText());
        // The browse fragment is hosted in its own root frame within the tab.
        assertEquals(R.id.forum_browse_root_frame, ((View) fragment.getView().getParent()).getId());
        assertEquals(List.of("Film Songs", "Lyrics Requests", "Staff Room", "Song Archive Site"), names(fragment));
        assertEquals("Song Forum", title());
        assertEquals(View.VISIBLE, fragment.listView.getVisibility());
        // Without stored credentials the forum is browsed with no session.
        assertFalse(fragment.forumData.hasSession());
    }

    @Test
    public void storedCredentialsSignInAndDimTheForumsTheUserMayNotOpen() throws Exception {
        app.credentialStore.setCredentials(1, "reader", "reader-pass");
        ForumBrowseFragment fragment = start();
        assertTrue(fragment.forumData.hasSession());
        // The list is given a size before rows are built with it as their parent.
        fragment.listView.measure(0, 0);
        fragment.listView.layout(0, 0, 480, 2000);
        int dim = ContextCompat.getColor(app, R.color.theme_light_footer);
        int plain = ContextCompat.getColor(app, R.color.theme_light_title);
        // Adapter index 2 is Staff Room; adapter indexes have no header offset.
        TextView staffRoom = fragment.adapter.getView(2, null, fragment.listView).findViewById(R.id.title);
        TextView songs = fragment.adapter.getView(0, null, fragment.listView).findViewById(R.id.title);
        assertEquals(dim, staffRoom.getCurrentTextColor());
        assertEquals(plain, songs.getCurrentTextColor());
    }

    @Test
    public void aCategoryListsItsSubForumsAndBackReturns() throws Exception {
        ForumBrowseFragment category = open(start(), "Film Songs");
        assertEquals(List.of("Classic Era", "New Releases"), names(category));
        assertEquals("Film Songs", title());
        // Back returns to the root browse fragment, which loads again before its names are read.
        activity.onBackPressed();
        ForumBrowseFragment root = loaded();
        assertEquals(List.of("Film Songs", "Lyrics Requests", "Staff Room", "Song Archive Site"), names(root));
        assertEquals("Song Forum", title());
    }

    @Test
    public void aLeafForumAndAForumsOwnRowOpenTheirTopics() throws Exception {
        ForumBrowseFragment category = open(start(), "Film Songs");
        ForumBrowseFragment releases = open(category, "New Releases");
        // A forum with subforums lists its own row first, then the subforums.
        assertEquals(List.of("New Releases", "This Year"), names(releases));
        // List position 1 is the forum's own row, which opens its topics; position 2, used after
        // going back, is the This Year subforum.
        releases.listView.performItemClick(null, 1, 0);
        assertEquals(List.of("New album track list"), topics());

        activity.onBackPressed();
        loaded().listView.performItemClick(null, 2, 0);
        assertEquals(List.of("Best song of this year"), topics());
    }

    private List<String> topics() throws Exception {
        waitUntil(() -> {
            // The topic fragment appears before its list has an adapter, so the wait needs both
            // the view and the adapter.
            ForumTopicFragment topics = find(activity.getSupportFragmentManager(), ForumTopicFragment.class);
            return topics != null && topics.getView() != null
                    && ((ListView) topics.getView().findViewById(R.id.list)).getAdapter() != null;
        });
        ListView list = find(activity.getSupportFragmentManager(), ForumTopicFragment.class).getView().findViewById(R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add((String) list.getAdapter().getItem(i));
        return titles;
    }

    @Test
    public void aForumWithAUrlOpensIt() throws Exception {
        ForumBrowseFragment fragment = start();
        // Position 4 is adapter index 3, Song Archive Site, a forum that has a URL. It opens the
        // browser from the application context, so the intent is read from the application's
        // shadow.
        fragment.listView.performItemClick(null, 4, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.org/archive"), intent.getData());
    }

    @Test
    public void menuAndPullRefreshReloadFromTheServer() throws Exception {
        ForumBrowseFragment fragment = start();
        ForumServer.Forum added = new ForumServer.Forum();
        added.id = "5";
        // A parent id of -1 places the added forum at the top level.
        added.parentId = "-1";
        added.name = "Karaoke";
        ForumServer.startShared().data.forums.add(added);
        try {
            // The refresh replaces the browse fragment, so the test must look it up again.
            fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
            fragment = loaded();
            assertTrue(names(fragment).contains("Karaoke"));

            added.name = "Karaoke Nights";
            // Pull-to-refresh also reloads from the server and picks up the rename.
            fragment.onRefresh();
            waitUntil(() -> names(find(activity.getSupportFragmentManager(), ForumBrowseFragment.class)).contains("Karaoke Nights"));
        } finally {
            // The added forum is removed again so other tests see the original forum list on the
            // shared server.
            ForumServer.startShared().data.forums.remove(added);
        }
    }

    @Test
    public void searchOpensTheMatchingTopicsOrTheEmptyText() throws Exception {
        ForumBrowseFragment fragment = start();
        assertTrue(fragment.searchMenuItem.isVisible());
        // Searching in capitals still finds the two matching topics, and the results open in
        // ForumSearchActivity.
        fragment.onQueryTextSubmit("SONG");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());

        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        ListView list = search.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Who wrote the temple festival song?", list.getAdapter().getItem(0));
        assertEquals(View.GONE, search.findViewById(R.id.empty).getVisibility());

        // The same intent is reused with a query that matches nothing, so the list is empty and
        // the empty text shows.
        intent.putExtra("ARG_SEARCH_QUERY", "no such words");
        ForumSearchActivity none = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        waitUntil(() -> none.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) none.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void scrollingUpHidesTheBarsAndDownShowsThem() throws Exception {
        ForumBrowseFragment fragment = start();
        BottomSheetBehavior<View> sheet = app.mediaManager.playerSheet;
        // Dragging the finger from y=400 up to y=100 hides the toolbar at once; the player sheet
        // hides after its animation.
        swipe(fragment.listView, 400, 100);
        assertFalse(activity.isToolbarVisible());
        waitUntil(() -> sheet.getState() == BottomSheetBehavior.STATE_HIDDEN);
        swipe(fragment.listView, 100, 400);
        assertTrue(activity.isToolbarVisible());
        waitUntil(() -> sheet.getState() == BottomSheetBehavior.STATE_COLLAPSED);
    }

    private static void swipe(View view, float fromY, float toY) {
        // Only a down and an up event are sent, 10 ms apart, with no move events between them.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, toY, 0));
    }

    @Test
    public void anUnreachableServerOrARefusedLoginShowsTheStandardError() throws Exception {
        String error = app.getString(R.string.standard_error_message);
        // A wrong password is rejected at login, which shows the standard error and leaves the
        // list empty.
        app.credentialStore.setCredentials(1, "reader", "wrong");
        ForumBrowseFragment fragment = start();
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());

        ShadowToast.reset();
        // Pointing the module at port 1 makes the server unreachable. Credentials are cleared so
        // the error comes from the connection, not from login.
        app.dbAdapter.getWritableDatabase().execSQL("UPDATE Module SET Link = ?", new Object[] {"http://127.0.0.1:1/xmlrpc"});
        app.credentialStore.setCredentials(1, null, null);
        start();
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRootWithoutChildrenBrowsesTheFirstForumWhoseParentIsUnknown() throws Exception {
        // A second server on another port serves forum data whose root has no children.
        ForumServer other = new ForumServer(18633, "src/test/resources/forum-fallback.json");
        try {
            app.dbAdapter.getWritableDatabase().execSQL("UPDATE Module SET Link = ?", new Object[] {"http://127.0.0.1:18633/xmlrpc"});
            ForumBrowseFragment fragment = start();
            assertEquals(List.of("Announcements", "General"), names(fragment));
            // The fragment falls back to the first forum whose parent is unknown, here id 0, and
            // hides search there.
            assertEquals("0", fragment.forumId);
            assertFalse(fragment.searchMenuItem.isVisible());
        } finally {
            // The extra server is stopped even if an assertion fails, so its port is free for
            // later tests.
            other.stop();
        }
    }
}
