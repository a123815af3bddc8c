/*
 * Robolectric tests of the feed list's actions, run against a stub web server and data synced
 * before each test. Each test builds MainActivity, opens a tab's list fragment and drives its
 * options menu, dialogs and item sheet. Because the refreshes these actions start run
 * asynchronously, the tests poll with waitUntil rather than asserting at once. The helpers build a
 * menu to check item visibility, confirm whichever dialog is newest and find sheet entries by
 * their text. tearDown lets pending work settle, then releases the shared download stack and shuts
 * down the image pipeline.
 */
package app.feed.list;

import static com.appyet.TestSupport.find;
import static com.appyet.TestSupport.loadedList;
import static com.appyet.TestSupport.openList;
import static com.appyet.TestSupport.settle;
import static com.appyet.TestSupport.syncAll;
import static com.appyet.TestSupport.texts;
import static com.appyet.TestSupport.titles;
import static com.appyet.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.feed.list.adapter.FeedItemAdapter;

import stubs.WebServer;

@RunWith(RobolectricTestRunner.class)
public class FeedActionsTest {
    private ApplicationContext app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        WebServer.startShared();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Runs before any activity is built, so each list opens on synced data.
        syncAll(app);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Settles first, so pending work ends before the download stack and image pipeline are
        // shut down under it.
        settle(app);
        ExoDownLoadManger.getSingle().release();
        Fresco.shutDown();
    }

    private FeedItemListFragment open(String tab) throws Exception {
        // setup takes the activity through create, start and resume. The controller is kept so a
        // test can pause and resume it later.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return openList(activity, tab);
    }

    private Menu menu(FeedItemListFragment list) {
        // A PopupMenu supplies a real Menu for the fragment to inflate into. Calling
        // onPrepareOptionsMenu afterwards applies the visibility rules to the current state and
        // metadata.
        Menu menu = new PopupMenu(activity, list.getView()).getMenu();
        list.onCreateOptionsMenu(menu, activity.getMenuInflater());
        list.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void select(FeedItemListFragment list, int itemId) {
        // The fake item carries only the id, and the id is all the fragment's handler is given.
        list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(itemId));
    }

    /** Confirms the latest dialog: an alert's positive button or a SweetAlert's confirm button. */
    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Any dialog that is not an AlertDialog is assumed to have the confirm button. A missing
        // dialog or button makes the test fail with a NullPointerException.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        }
    }

    /** Reloaded list: waits until the refresh that an action started has ended. */
    private FeedItemListFragment settled(FeedItemListFragment list) throws Exception {
        // Waits on both conditions: checking the count alone would miss a refresh still running,
        // and checking the task alone would miss one still queued. It then returns whichever list
        // fragment the activity shows now, not the one passed in.
        waitUntil(() -> list.refreshTask == null && list.pendingRefreshCount == 0);
        return loadedList(activity);
    }

    private String snackbarText() throws Exception {
        // The snackbar appears only after the action's work finishes, so the test waits for its
        // text view to exist.
        waitUntil(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    /** The entries the item sheet shows for the row. */
    private List<String> sheet(FeedItemListFragment list, int position) {
        // showItemMenu opens the sheet as a dialog, and texts collects the strings shown in its
        // window.
        list.showItemMenu(position);
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private void sheetClick(FeedItemListFragment list, int position, int entry) throws Exception {
        sheetEntry(list, position, entry).performClick();
    }

    private TextView sheetEntry(FeedItemListFragment list, int position, int entry) {
        list.showItemMenu(position);
        // Matches the entry's text exactly against the string resource. When no entry matches it
        // returns null, and a click through sheetClick then throws.
        return findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(entry));
    }

    private static TextView findText(View view, String text) {
        // A depth-first search that returns the first matching TextView in child order.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void hideAndShowReadSwitchThePreferenceAndTheMenuFollowsTheMetadata() throws Exception {
        FeedItemListFragment list = open("Lyrics Blog");
        // Marking module 3 read and then unmarking row 1 leaves exactly one unread item, so hiding
        // read items leaves just "Lyrics post 1".
        app.dbAdapter.markModuleRead(3L);
        // A bare FeedItem carrying only the id is enough for updateRead here.
        FeedItem unread = new FeedItem();
        unread.setFeedItemId(list.adapter.getItem(1).getFeedItemId());
        app.dbAdapter.updateRead(unread, false);
        assertTrue(menu(list).findItem(R.id.menu_hide_read).isVisible());

        select(list, R.id.menu_hide_read);
        assertEquals(List.of("Lyrics post 1"), titles(settled(list)));
        assertTrue(menu(list).findItem(R.id.menu_show_read).isVisible());
        // Pausing and resuming the activity while read items are hidden shows the read-hidden hint
        // as a toast.
        controller.pause().resume();
        assertEquals(app.getString(R.string.read_hidden_hint), ShadowToast.getTextOfLatestToast());

        select(list, R.id.menu_show_read);
        // Showing read items again brings back all nine: the eight read items plus the unread one.
        assertEquals(9, titles(settled(list)).size());

        // The menu is rebuilt after these flags are changed, so its items follow the metadata
        // flags as they are now, without reopening the list.
        app.metadata.MetadataSetting.IsAllowHideRead = false;
        app.metadata.MetadataSetting.IsAllowDelete = false;
        app.metadata.MetadataSetting.IsAllowSwitchLayout = false;
        Menu menu = menu(list);
        for (int id : new int[] {R.id.menu_hide_read, R.id.menu_show_read, R.id.menu_delete_all, R.id.menu_deleteallread, R.id.menu_layout}) {
            assertFalse(menu.findItem(id).isVisible());
        }
    }

    @Test
    public void markAllReadGoesByModuleByQueryOrByTheListedItems() throws Exception {
        FeedItemListFragment film = open("Film Songs");
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        // Tab 2's label carries the unread count in parentheses and drops it at zero. Waiting on
        // the label checks both the count and its update after marking.
        waitUntil(() -> tabs.getTabAt(2).getText().toString().equals("Film Songs (60)"));
        select(film, R.id.menu_mark_all_read);
        confirm();
        waitUntil(() -> tabs.getTabAt(2).getText().toString().equals("Film Songs"));
        assertEquals(0, app.dbAdapter.getUnreadCount(2L));

        FeedItemListFragment lullabies = open("Lullabies");
        select(lullabies, R.id.menu_mark_all_read);
        confirm();
        // Marking Lullabies read leaves 8 of module 3's items unread, so only part of that module
        // is marked.
        waitUntil(() -> lullabies.adapter.getItem(1).getIsRead());
        assertEquals(8, app.dbAdapter.getUnreadCount(3L));

        FeedItemListFragment all = open("All");
        select(all, R.id.menu_mark_all_read);
        confirm();
        waitUntil(() -> all.adapter.getItems().stream().allMatch(item -> item == null || item.getIsRead()));
        assertEquals(0, app.dbAdapter.getUnreadCount(4L));
        // The All list marks module 4's items read but leaves some of module 3's unread.
        assertTrue(app.dbAdapter.getUnreadCount(3L) > 0);

        // Plain SQL resets every item to unread, so Favourites starts from a known count of 8.
        app.dbAdapter.getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 0");
        FeedItemListFragment favourites = open("Favourites");
        TabLayout favouriteTabs = activity.findViewById(R.id.home_tab_pager_tab);
        waitUntil(() -> favouriteTabs.getTabAt(5).getText().toString().equals("Favourites (8)"));
        select(favourites, R.id.menu_mark_all_read);
        confirm();
        waitUntil(() -> favouriteTabs.getTabAt(5).getText().toString().equals("Favourites"));
        assertEquals(0, app.dbAdapter.getUnreadCount(4L));
        assertEquals(4, app.dbAdapter.getUnreadCount(3L));
    }

    @Test
    public void deleteAllKeepsStarredAndProtectedItemsAndUndoBringsThemBack() throws Exception {
        FeedItemListFragment list = open("Lyrics Blog");
        // Row 1 is starred first. Delete-all then removes four items and keeps that post together
        // with the four "Classic" items.
        app.dbAdapter.updateStar(list.adapter.getItem(1).getFeedItemId(), true);
        select(list, R.id.menu_delete_all);
        confirm();
        assertEquals("4 deleted", snackbarText());
        FeedItemListFragment after = settled(list);
        assertEquals(List.of("Lyrics post 1", "Classic 1", "Classic 2", "Classic 3", "Classic 4"), titles(after));

        // The snackbar's action undoes the delete, and the list grows back to nine.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitUntil(() -> titles(list).size() == 9);

        // Marking this one post read means delete-all-read removes exactly one item.
        app.dbAdapter.updateRead(list.adapter.getItems().stream().filter(item -> item != null && item.getTitle().equals("Lyrics post 3")).findFirst().get(), true);
        select(list, R.id.menu_deleteallread);
        confirm();
        assertEquals("1 deleted", snackbarText());
        waitUntil(() -> titles(list).size() == 8);
    }

    @Test
    public void sortByKeepsTheOrderAndRebuildsTheList() throws Exception {
        FeedItemListFragment list = open("Film Songs");
        select(list, R.id.menu_sortby);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking position 1 picks the second sort entry. The preference is saved at once, but
        // the list is rebuilt asynchronously, so the test waits for the new first row.
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals(1, app.preferences.getSortOrder());
        waitUntil(() -> list.adapter != null && list.adapter.getItemCount() > 1 && "Film song 60".equals(list.adapter.getItem(1).getTitle()));
    }

    @Test
    public void choosingALayoutRebuildsTheListInIt() throws Exception {
        FeedItemListFragment list = open("Film Songs");
        select(list, R.id.menu_layout);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2 picks the grid layout. The list switches to a 3-column grid and the choice is
        // stored in module 2's row; in the rebuilt adapter, position 4 holds no item.
        dialog.getListView().performItemClick(null, 2, 2);
        assertEquals("GRID", list.module.getLayout());
        assertEquals(3, ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals("GRID", app.dbAdapter.getModule(2).getLayout());
        assertNull(list.adapter.getItem(4));
        // The Downloads list's menu offers no layout choice.
        assertFalse(menu(openList(activity, "Downloads")).findItem(R.id.menu_layout).isVisible());
    }

    @Test
    public void unsubscribeDeactivatesTheModuleCleansItUpAndGoesBack() throws Exception {
        open("All");
        // Opens module 3 directly in a host fragment, which unsubscribing must then close.
        activity.openModule("Feed", 3L, "lyrics", true, true);
        waitUntil(() -> find(activity.getSupportFragmentManager(), FeedHostFragment.class) != null);
        FeedItemListFragment list = loadedList(activity);
        assertEquals(Long.valueOf(3), list.moduleId);
        select(list, R.id.menu_unsubscribe);
        confirm();
        waitUntil(() -> find(activity.getSupportFragmentManager(), FeedHostFragment.class) == null);
        assertFalse(app.dbAdapter.getModule(3).getIsActive());
        // Unsubscribing also clears module 3's items along with its active flag.
        assertTrue(app.dbAdapter.getModuleFeedItems(3L, 50, 0).isEmpty());
    }

    @Test
    public void theItemSheetTogglesStarReadAndPlayedGoesToTheChannelAndDeletesWithUndo() throws Exception {
        FeedItemListFragment podcasts = open("Podcasts");
        FeedItem episode = podcasts.adapter.getItem(1);
        // Each sheetClick opens a fresh sheet for the row before clicking the entry.
        sheetClick(podcasts, 1, R.string.toggle_star);
        waitUntil(episode::getIsStar);
        sheetClick(podcasts, 1, R.string.toggle_read);
        waitUntil(episode::getIsRead);

        // With no duration, marking the episode played sets its position to 1 and marks it read;
        // toggling again resets it to 0 and unread. Once the duration is 300, played moves the
        // position to 300 instead.
        sheetClick(podcasts, 1, R.string.toggle_played);
        waitUntil(() -> Integer.valueOf(1).equals(episode.getEnclosureCurrentPosition()) && episode.getIsRead());
        sheetClick(podcasts, 1, R.string.toggle_played);
        waitUntil(() -> Integer.valueOf(0).equals(episode.getEnclosureCurrentPosition()) && !episode.getIsRead());
        // episode is the adapter's own object, so the duration set here is the value the next
        // toggle sees.
        episode.setEnclosureDuration(300);
        sheetClick(podcasts, 1, R.string.toggle_played);
        waitUntil(() -> Integer.valueOf(300).equals(episode.getEnclosureCurrentPosition()) && episode.getIsRead());
        sheetClick(podcasts, 1, R.string.toggle_played);
        waitUntil(() -> Integer.valueOf(0).equals(episode.getEnclosureCurrentPosition()) && !episode.getIsRead());

        // Deleting row 2 drops it from the list at once, from 3 items to 2, and undo brings it
        // back.
        sheetClick(podcasts, 2, R.string.delete);
        assertEquals("1 deleted", snackbarText());
        assertEquals(2, titles(podcasts).size());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitUntil(() -> titles(podcasts).size() == 3);

        // The download entry is present here but has no click listener and is drawn in the footer
        // colour.
        TextView disabled = sheetEntry(podcasts, 1, R.string.download);
        assertFalse(disabled.hasOnClickListeners());
        assertEquals(app.getColor(R.color.theme_light_footer), disabled.getCurrentTextColor());

        // Lyrics Blog's sheet has no go-to-channel entry. Favourites' sheet has one, and it opens
        // module 3's list.
        assertFalse(sheet(open("Lyrics Blog"), 1).contains(app.getString(R.string.goto_channel)));
        FeedItemListFragment favourites = open("Favourites");
        sheetClick(favourites, 1, R.string.goto_channel);
        waitUntil(() -> find(activity.getSupportFragmentManager(), FeedHostFragment.class) != null);
        assertEquals(Long.valueOf(3), loadedList(activity).moduleId);
        activity.onBackPressed();
        FeedItemListFragment film = openList(activity, "Film Songs");
        waitUntil(() -> film.recyclerView.getChildCount() > 2);
        // Row 0 is skipped. Every later row built as a LinearLayout must lay out its children
        // horizontally.
        for (int i = 1; i < film.recyclerView.getChildCount(); i++) {
            View row = film.recyclerView.getChildAt(i);
            if (row instanceof LinearLayout) assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) row).getOrientation());
        }
    }

    @Test
    public void mediaDownloadsShowInTheRowTheSheetAndTheDownloadsList() throws Exception {
        // The device is online: the download manager, made anew, sees a validated network.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        // Releasing first closes the old stack's cache and database before a new one opens the
        // same folder.
        ExoDownLoadManger.getSingle().release();
        ExoDownLoadManger.init(app);
        FeedItemListFragment podcasts = open("Podcasts");
        FeedItem episode = podcasts.adapter.getItem(1);
        DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        assertTrue(sheet(podcasts, 1).contains(app.getString(R.string.download_media)));
        assertFalse(sheet(podcasts, 1).contains(app.getString(R.string.delete_download)));
        sheetClick(podcasts, 1, R.string.download_media);
        assertEquals(app.getString(R.string.downloading) + ": Podcast episode 1", snackbarText());
        // The tracker learns of the download only through its listener. So the test first waits
        // for the entry to exist and then for it to complete, and only after that for the row's
        // own state to follow.
        waitUntil(() -> tracker.getDownload(episode.getMediaUrl()) != null
                && tracker.getDownload(episode.getMediaUrl()).state == Download.STATE_COMPLETED);
        waitUntil(() -> episode.DownloadState == Download.STATE_COMPLETED);
        List<String> completed = sheet(podcasts, 1);
        assertTrue(completed.contains(app.getString(R.string.delete_download)));
        assertFalse(completed.contains(app.getString(R.string.resume_download)) || completed.contains(app.getString(R.string.pause_download)));

        assertEquals(List.of("Podcast episode 1"), titles(open("Downloads")));

        podcasts = open("Podcasts");
        FeedItem second = podcasts.adapter.getItem(2);
        // With all downloads paused, the second download cannot finish before the test stops it.
        ExoDownLoadManger.getSingle().getDownloadManager().pauseDownloads();
        sheetClick(podcasts, 2, R.string.download_media);
        waitUntil(() -> tracker.getDownload(second.getMediaUrl()) != null);
        // pauseDownload sets stop reason 1, which the manager reports as STATE_STOPPED. The sheet
        // then offers resume and not pause.
        app.mediaManager.pauseDownload(second);
        waitUntil(() -> tracker.getDownload(second.getMediaUrl()).state == Download.STATE_STOPPED);
        List<String> stopped = sheet(podcasts, 2);
        assertTrue(stopped.contains(app.getString(R.string.resume_download)));
        assertFalse(stopped.contains(app.getString(R.string.pause_download)));
        sheetClick(podcasts, 2, R.string.resume_download);
        // For a download that has not failed, resume clears the stop reason to none.
        waitUntil(() -> tracker.getDownload(second.getMediaUrl()).stopReason == Download.STOP_REASON_NONE);
        sheetClick(podcasts, 2, R.string.delete_download);
        // Removing the download drops it from the tracker through onDownloadRemoved, while the
        // first episode's download stays.
        waitUntil(() -> tracker.getDownload(second.getMediaUrl()) == null);
        assertNotNull(tracker.getDownload(episode.getMediaUrl()));

        // An enclosure that the server lacks fails at once; Resume starts it again.
        FeedItem missing = podcasts.adapter.getItem(3);
        // Only the held item's enclosure changes, so the download request goes to a file the
        // server lacks.
        missing.setEnclosureLink("http://127.0.0.1:18632/media/missing.mp3");
        DownloadManager manager = ExoDownLoadManger.getSingle().getDownloadManager();
        manager.resumeDownloads();
        // With downloads resumed and no retries allowed, the missing file fails on its first
        // error. The listener below counts each failure.
        manager.setMinRetryCount(0);
        AtomicInteger failures = new AtomicInteger();
        manager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager downloads, Download download, Exception finalException) {
                if (download.state == Download.STATE_FAILED) failures.incrementAndGet();
            }
        });
        sheetClick(podcasts, 3, R.string.download_media);
        waitUntil(() -> failures.get() == 1 && tracker.getDownload(missing.getMediaUrl()).state == Download.STATE_FAILED);
        // Resuming a failed download re-adds its original request instead of clearing a stop
        // reason. The request fails again, bringing the count to 2.
        sheetClick(podcasts, 3, R.string.resume_download);
        waitUntil(() -> failures.get() == 2);

        // While its size is unknown a download shows no percentage.
        missing.DownloadState = Download.STATE_DOWNLOADING;
        // An unset percentage makes the row show only the downloading text, with no number.
        missing.PercentDownloaded = C.PERCENTAGE_UNSET;
        FeedItemAdapter.ItemHolder row = (FeedItemAdapter.ItemHolder) podcasts.adapter.onCreateViewHolder(podcasts.recyclerView, podcasts.adapter.getItemViewType(3));
        podcasts.adapter.onBindViewHolder(row, 3);
        assertEquals(app.getString(R.string.downloading), row.download.getText().toString());

        // The rows' refresh from the tracker stops while the list is paused and starts on resume.
        controller.pause();
        // Three seconds pass on the main looper while the list is paused, and the row's state
        // field keeps its stale DOWNLOADING value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Download.STATE_DOWNLOADING, missing.DownloadState);
        controller.resume();
        // After resume, the row refresh picks up the tracker's failed state for this item.
        waitUntil(() -> missing.DownloadState != Download.STATE_DOWNLOADING);
    }
}
