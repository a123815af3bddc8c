package com.appyet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.material.tabs.TabLayout;
import com.malayalam.songs.lyrics.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.common.BackgroundTask;
import app.feed.core.type.DisplayType;
import app.feed.list.FeedItemListFragment;

/** Helpers for the Robolectric tests and the start command. */
public final class TestSupport {

    /** Runs the main looper, with time going on, until the condition holds (15 s at most). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            Thread.sleep(20);
        }
    }

    /**
     * Waits for the syncs to end and then for the tasks queued before now (twice, for those that a
     * sync's broadcast starts), so that no task's result reaches the views in the next test.
     */
    public static void settle(ApplicationContext app) throws InterruptedException {
        waitUntil(() -> app.getSyncCount() == 0);
        for (int i = 0; i < 2; i++) {
            BackgroundTask<Void, Void, Void> last = new BackgroundTask<Void, Void, Void>() {
                @Override
                public Void doInBackground(Void... params) {
                    return null;
                }
            };
            last.execute();
            waitUntil(() -> last.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        }
    }

    /** Fetches every feed into the store, as a sync does, and waits for it to end. */
    public static void syncAll(ApplicationContext app) throws InterruptedException {
        app.syncManager.syncAll(false);
        waitUntil(() -> app.getSyncCount() == 0);
    }

    /** Selects the home tab with the title, an unread count after it or not. */
    public static void openTab(MainActivity activity, String title) {
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            String text = tabs.getTabAt(i).getText().toString();
            if (text.equals(title) || text.startsWith(title + " (")) tabs.getTabAt(i).select();
        }
    }

    /** Opens the home tab and returns its feed list once its items are in. */
    public static FeedItemListFragment openList(MainActivity activity, String tab) throws InterruptedException {
        openTab(activity, tab);
        waitUntil(() -> find(activity.getSupportFragmentManager(), FeedItemListFragment.class) != null
                && (find(activity.getSupportFragmentManager(), FeedItemListFragment.class).displayType == DisplayType.All) == tab.equals("All"));
        return loadedList(activity);
    }

    /** The shown feed list once its items are in. */
    public static FeedItemListFragment loadedList(MainActivity activity) throws InterruptedException {
        waitUntil(() -> {
            FeedItemListFragment list = find(activity.getSupportFragmentManager(), FeedItemListFragment.class);
            return list != null && list.isResumed() && list.adapter != null && list.refreshTask == null && list.reloadTask == null;
        });
        return find(activity.getSupportFragmentManager(), FeedItemListFragment.class);
    }

    /** The titles of the list's items, leaving out the header and placeholder rows. */
    public static List<String> titles(FeedItemListFragment list) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : list.adapter.getItems()) {
            if (item != null) titles.add(item.getTitle());
        }
        return titles;
    }

    /** The last added fragment of the type, searched through the child managers. */
    public static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        T found = null;
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) found = type.cast(fragment);
            T child = fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (child != null) found = child;
        }
        return found;
    }

    /** The texts of the shown text views under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
