package app.forum.ui;

import static com.appyet.TestSupport.find;
import static com.appyet.TestSupport.openTab;
import static com.appyet.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.tabs.TabLayout;
import com.malayalam.songs.lyrics.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import app.common.BackgroundTask;
import app.data.forum.Conversation;
import stubs.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumConversationBoxTest {
    /**
     * Application under test; its credential store, forum session and started activities are what
     * the tests read and set.
     */
    private ApplicationContext app;
    /**
     * Set by openBox or directly by a test; boxFromTab, the up-arrow checks and results for
     * started activities all go through it.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Starts the server only on the first call in the process, so its in-memory conversations
        // carry over from test to test.
        ForumServer.startShared();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /** The box opened from the forum module's conversations tab, once its first load has ended. */
    private ForumConversationBoxFragment openBox() throws Exception {
        // setup() takes the activity through create, start and resume, so its home tabs exist for
        // openTab.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return boxFromTab();
    }

    private ForumConversationBoxFragment boxFromTab() throws Exception {
        openTab(activity, "Song Forum messages");
        waitUntil(() -> {
            ForumConversationBoxFragment box = find(activity.getSupportFragmentManager(), ForumConversationBoxFragment.class);
            // The box counts as loaded once its first load task has finished, whether the server
            // answered with conversations or refused.
            return box != null && box.loadTask != null && box.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED;
        });
        return find(activity.getSupportFragmentManager(), ForumConversationBoxFragment.class);
    }

    private static void reloaded(ForumConversationBoxFragment box) throws Exception {
        // Reads box.loadTask on every poll, so it follows the task that a scroll or the refresh
        // item has just put there.
        waitUntil(() -> box.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
    }

    /** The colour that the item's icon is tinted with. */
    private static int iconColor(MenuItem item) {
        // Reads the tint from the icon's shared drawable state through the private field mTint,
        // since the menu item does not expose the tint directly.
        return ((ColorStateList) ReflectionHelpers.getField(item.getIcon().getConstantState(), "mTint")).getDefaultColor();
    }

    /** A finger's tap on the row, as the list gets it. */
    private static void tap(ListView list, View row) throws Exception {
        long now = SystemClock.uptimeMillis();
        // Aims at the middle of the row, in the list's own coordinates.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, so the list treats the pair as a
        // tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets one second of main-looper time pass so that any click handling the list posted runs
        // before the test checks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void signedInTheBoxListsPagesOfConversationsUntilAShortPage() throws Exception {
        // With reader's credentials stored, the box loads signed in.
        app.credentialStore.setCredentials(1, "reader", "reader-pass");
        ForumConversationBoxFragment box = openBox();
        // A first page holds 20 conversations, and the server sorts them newest first, so "Duet
        // parts 23" leads.
        assertEquals(20, box.adapter.getCount());
        assertEquals("Duet parts 23", box.adapter.getItem(0).title);
        View byEditor = box.adapter.getView(0, null, box.listView);
        assertEquals("editor", ((TextView) byEditor.findViewById(R.id.conversationauthor)).getText().toString());
        assertEquals("Nov 23, 2026", ((TextView) byEditor.findViewById(R.id.conversationtime)).getText().toString());
        // The editor's row gets an image controller for the avatar; reader's row gets none, as
        // checked below.
        assertNotNull(((SimpleDraweeView) byEditor.findViewById(R.id.usericon)).getController());
        View byReader = box.adapter.getView(1, null, box.listView);
        assertEquals("reader", ((TextView) byReader.findViewById(R.id.conversationauthor)).getText().toString());
        assertNull(((SimpleDraweeView) byReader.findViewById(R.id.usericon)).getController());
        // The single footer is the loading row, kept while more pages may follow.
        assertEquals(1, box.listView.getFooterViewsCount());

        // A later page that fails keeps the list shown; a tap on its loading row opens nothing,
        // and the next scroll asks for the page again.
        box.forumModule.session = "expired";
        // A session the server never issued makes it refuse the page with the sign-in message.
        // Jumping to the last row asks for the next page.
        box.listView.setSelection(box.listView.getCount() - 1);
        waitUntil(() -> box.footerView.isShown() && box.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        assertEquals("Please sign in to read your conversations", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, box.listView.getVisibility());
        tap(box.listView, box.footerView);
        assertNull(app.forumSession.currentConversation);
        box.forumModule.session = null;
        // First visible row 10 plus 12 visible rows reaches the total of 22, so the list reports
        // its end and the box asks for page 1.
        shadowOf(box.listView).getOnScrollListener().onScroll(box.listView, 10, 12, 22);
        reloaded(box);
        // Page 1 brings 3 more (20 + 3 = 23). A page shorter than 20 ends paging, so hasMore turns
        // false and the footer goes.
        assertEquals(23, box.adapter.getCount());
        assertFalse(box.hasMore);
        assertEquals(0, box.listView.getFooterViewsCount());
    }

    @Test
    public void notSignedInTheServersRefusalAndTheEmptyViewShow() throws Exception {
        // Without credentials the first request is refused. No adapter is made, and the empty view
        // shows instead.
        ForumConversationBoxFragment box = openBox();
        assertEquals("Please sign in to read your conversations", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, box.emptyView.getVisibility());
        assertNull(box.adapter);
    }

    @Test
    public void aNewConversationSignsInFirstThenSendsAndTheBoxReloads() throws Exception {
        ForumConversationBoxFragment box = openBox();
        // Not signed in, the menu item starts the sign-in activity from the application, so the
        // intent is read from the application's shadow.
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        Intent signInIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), signInIntent.getComponent().getClassName());

        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, signInIntent).setup().get();
        signIn.findViewById(R.id.sign_in).performClick();
        // Empty fields are rejected before any request is made.
        assertEquals(app.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        ((EditText) signIn.findViewById(R.id.username)).setText("reader");
        ((EditText) signIn.findViewById(R.id.password)).setText("wrong");
        signIn.findViewById(R.id.sign_in).performClick();
        // A wrong password leaves the sign-in screen open.
        waitUntil(() -> app.getString(R.string.sign_in_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(signIn.isFinishing());
        ((EditText) signIn.findViewById(R.id.password)).setText("reader-pass");
        signIn.findViewById(R.id.sign_in).performClick();
        // The right password finishes the activity and signs the box's module in.
        waitUntil(signIn::isFinishing);
        assertTrue(box.forumModule.isSignedIn());

        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        // Once signed in, the same item starts the new-conversation screen for a result from the
        // main activity.
        Intent sendIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumNewConversationActivity send = Robolectric.buildActivity(ForumNewConversationActivity.class, sendIntent).setup().get();
        ((EditText) send.findViewById(R.id.recipient)).setText("editor");
        ((EditText) send.findViewById(R.id.subject)).setText("Hello from the box");
        ((EditText) send.findViewById(R.id.message)).setText("Is the chorus right?");
        send.findViewById(R.id.send).performClick();
        waitUntil(send::isFinishing);
        // Result code 1 is what a successful send returns here.
        assertEquals(1, shadowOf(send).getResultCode());

        try {
            // Delivers that result back to the main activity, which makes the box reload from page
            // 0.
            shadowOf(activity).receiveResult(sendIntent, 1, null);
            reloaded(box);
            assertEquals(0, box.page);
            // The new conversation carries the current time, so as the newest it sorts first.
            assertEquals("Hello from the box", box.adapter.getItem(0).title);
        } finally {
            // Removes the sent conversation from the shared server. Otherwise later tests would
            // see 24 conversations, and new ids, made from the list size, would shift.
            ForumServer.startShared().data.conversations.removeIf(sent -> sent.title.equals("Hello from the box"));
        }
    }

    @Test
    public void refreshFromTheMenuReloadsFromPageZero() throws Exception {
        app.credentialStore.setCredentials(1, "reader", "reader-pass");
        ForumConversationBoxFragment box = openBox();
        // Loads page 1 first, so that the refresh below has a page to go back from.
        shadowOf(box.listView).getOnScrollListener().onScroll(box.listView, 10, 12, 22);
        reloaded(box);
        assertEquals(1, box.page);
        assertFalse(box.hasMore);
        Menu menu = new PopupMenu(activity, box.getView()).getMenu();
        box.onCreateOptionsMenu(menu, activity.getMenuInflater());
        // The refresh icon is tinted white.
        assertEquals(Color.WHITE, iconColor(menu.findItem(R.id.menu_refresh)));
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        reloaded(box);
        assertEquals(0, box.page);
        assertEquals(20, box.adapter.getCount());
        // After the refresh the footer is back, because a full page of 20 may have more after it.
        assertEquals(1, box.listView.getFooterViewsCount());
        shadowOf(box.listView).getOnScrollListener().onScroll(box.listView, 10, 12, 22);
        reloaded(box);
        assertEquals(23, box.adapter.getCount());
    }

    @Test
    public void theBoxIsAScreenOfItsOwnAndTheUpArrowGoesBackToTheTabShownBefore() throws Exception {
        app.credentialStore.setCredentials(1, "reader", "reader-pass");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the plain forum tab first, so the up arrow has a tab to return to.
        openTab(activity, "Song Forum");
        waitUntil(() -> find(activity.getSupportFragmentManager(), ForumBrowseFragment.class) != null);
        ForumConversationBoxFragment box = boxFromTab();
        // The box replaces the main content instead of sitting in the tab frame, which is hidden,
        // and the up arrow shows.
        assertEquals(box, activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame));
        assertEquals(View.GONE, activity.findViewById(R.id.home_tab_frame).getVisibility());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        waitUntil(() -> box.listView.getChildCount() > 1);
        int[] row = new int[2];
        box.listView.getChildAt(1).getLocationInWindow(row);
        View appBar = activity.findViewById(R.id.appBarLayout);
        // The second row starts at or below the app bar's bottom, so the list is not drawn under
        // the app bar.
        assertTrue(row[1] >= appBar.getBottom());

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        waitUntil(() -> find(activity.getSupportFragmentManager(), ForumBrowseFragment.class) != null);
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        // Up returns to the tab shown before the box, which brings the tab frame back and takes
        // the up arrow away.
        assertEquals("Song Forum", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_tab_frame).getVisibility());
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void tappingAConversationOpensItsMessages() throws Exception {
        app.credentialStore.setCredentials(1, "reader", "reader-pass");
        ForumConversationBoxFragment box = openBox();
        // List position 1 gives c23, the conversation shown as the adapter's first item "Duet
        // parts 23".
        box.listView.performItemClick(null, 1, 0);
        Conversation current = app.forumSession.currentConversation;
        assertEquals("c23", current.id);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        ForumConversationActivity messages = Robolectric.buildActivity(ForumConversationActivity.class, intent).setup().get();
        ListView list = messages.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter() != null);
        // Each message row reads as the author's username, a colon, then the body, in the order
        // the server lists the messages.
        assertEquals("editor: Message 23", list.getAdapter().getItem(0));
        assertEquals("Duet parts 23", messages.getTitle().toString());
    }
}
