/*
 * Builds the home tab strip and swaps the selected tab's fragment into home_tab_content. Each tab
 * is recorded by index in two parallel lists: pages holds a factory for its fragment and
 * tabModules holds its module, so tab i always matches entry i of both. The strip is rebuilt each
 * time the view is created. A receiver for the sync action then refreshes the unread counts on
 * module tab titles, computed on the shared background thread, until the view is destroyed.
 */
package app.feed.list;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.tabs.TabLayout;
import com.malayalam.songs.lyrics.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import app.common.BackgroundTask;
import app.common.TextUtils2;
import app.feed.sync.SyncReceiver;
import app.forum.ui.ForumBrowseRootFragment;
import app.forum.ui.ForumConversationBoxFragment;

/**
 * The home screen's tabs in the activity's tab strip: all items, one tab for each active module,
 * the downloads, then each forum module's conversations, which open as a screen of their own. The
 * selected tab's fragment fills home_tab_content.
 */
public class HomeTabsFragment extends Fragment {
    /**
     * Factories rather than fragments, so each selection builds a fresh fragment.
     */
    public final List<Supplier<Fragment>> pages = new ArrayList<>();
    /** The module of each tab, or null. */
    public final List<Module> tabModules = new ArrayList<>();
    public TabLayout tabLayout;
    /**
     * The last tab shown in place; it is saved across recreation, and conversation tabs never set
     * it.
     */
    public int selectedPage;
    public SyncReceiver syncReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before onViewCreated, which selects this tab.
        if (savedInstanceState != null) selectedPage = savedInstanceState.getInt("SelectedPage");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SelectedPage", selectedPage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ApplicationContext appContext = (ApplicationContext) requireActivity().getApplicationContext();
        ((MainActivity) requireActivity()).setTabStripVisibility(View.VISIBLE);
        ((MainActivity) requireActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // The strip lives in the activity's layout and outlives this fragment's view, so listeners
        // and tabs left from an earlier view are cleared before rebuilding.
        tabLayout = requireActivity().findViewById(R.id.home_tab_pager_tab);
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.removeAllTabs();
        pages.clear();
        tabModules.clear();
        // Tab order, traced: with an active feed module A and an active forum F, the tabs are All
        // (0), A (1), F (2), Downloads (3), then F's conversations (4).
        addTab(getString(R.string.all), null, () -> listFragment(new Bundle()));
        List<Module> forums = new ArrayList<>();
        for (Module module : appContext.dbAdapter.getModules()) {
            if (!module.getIsActive()) continue;
            if ("Forum".equals(module.getType())) {
                addTab(module.getName(), module, () -> moduleFragment(new ForumBrowseRootFragment(), "ModuleId", module));
                forums.add(module);
            } else {
                addTab(module.getName(), module, () -> {
                    Bundle args = new Bundle();
                    args.putString("DisplayType", module.getType());
                    args.putLong("ModuleId", module.getModuleId());
                    return listFragment(args);
                });
            }
        }
        addTab(getString(R.string.downloads), null, () -> {
            Bundle args = new Bundle();
            args.putString("DisplayType", "Download");
            return listFragment(args);
        });
        for (Module module : forums) {
            // Conversation tabs come last and carry no module, so they show the app's title and
            // never get an unread count.
            addTab(getString(R.string.conversations, module.getName()), null,
                    () -> moduleFragment(new ForumConversationBoxFragment(), "ARG_MODULE_ID", module));
        }
        // Selected before the listener is added, so this selection does not call showPage.
        tabLayout.selectTab(tabLayout.getTabAt(selectedPage));
        showTitle(selectedPage);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Only an empty frame is filled; after recreation the restored child page is kept.
        if (getChildFragmentManager().findFragmentById(R.id.home_tab_content) == null) {
            showPage(selectedPage);
        }
        updateUnreadCounts();
        syncReceiver = new SyncReceiver(intent -> updateUnreadCounts());
        // Not exported, so broadcasts from other apps don't reach it; onDestroyView unregisters
        // it.
        requireActivity().registerReceiver(syncReceiver, new IntentFilter(appContext.syncAction), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration from onViewCreated; each new view registers a receiver of its
        // own.
        requireActivity().unregisterReceiver(syncReceiver);
        ((MainActivity) requireActivity()).resetTabStrip();
        ((MainActivity) requireActivity()).setTabStripVisibility(View.GONE);
    }

    public void addTab(String title, Module module, Supplier<Fragment> page) {
        pages.add(page);
        tabModules.add(module);
        // Added unselected, so no listener fires while the strip is built.
        tabLayout.addTab(tabLayout.newTab().setText(title), false);
    }

    /** Shows the tab's page; a forum's conversation box opens as a screen of its own instead. */
    public void showPage(int position) {
        // The supplier builds a new fragment on every call.
        Fragment page = pages.get(position).get();
        // Such a page replaces the whole screen, leaving selectedPage and the home content
        // unchanged.
        if (page instanceof ForumConversationBoxFragment) {
            ((MainActivity) requireActivity()).setToolbarTitle(tabLayout.getTabAt(position).getText().toString());
            ((MainActivity) requireActivity()).showOnItsOwn(page, true, true);
            return;
        }
        selectedPage = position;
        showTitle(position);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.home_tab_content, page)
                .commit();
    }

    /** The module's name on a module's tab, the app's name on the others. */
    public void showTitle(int position) {
        Module module = tabModules.get(position);
        ((MainActivity) requireActivity()).setToolbarTitle(module != null
                ? TextUtils2.format(requireContext(), module.getName()) : getString(R.string.app_name));
    }

    /** Puts each feed module's unread count after its name; a finished sync takes them again. */
    public void updateUnreadCounts() {
        final ApplicationContext appContext = (ApplicationContext) requireActivity().getApplicationContext();
        // Copied on the main thread, so the background loop reads a fixed list even if the tabs
        // are rebuilt meanwhile.
        final List<Module> modules = new ArrayList<>(tabModules);
        new BackgroundTask<Void, Void, List<Integer>>() {
            @Override
            public List<Integer> doInBackground(Void... params) {
                List<Integer> counts = new ArrayList<>();
                for (Module module : modules) {
                    // Tabs without a module, and forum tabs, count 0, which leaves their title as
                    // it is.
                    counts.add(module == null || "Forum".equals(module.getType()) ? 0 : appContext.feedCache.getUnreadCount(module));
                }
                return counts;
            }

            @Override
            public void onPostExecute(List<Integer> counts) {
                // By the time the counts arrive, the view may be gone or the strip rebuilt with a
                // different number of tabs; either way index i would no longer match.
                if (getView() == null || tabLayout.getTabCount() != counts.size()) return;
                for (int i = 0; i < counts.size(); i++) {
                    if (modules.get(i) != null) {
                        // Example: a module named News with 3 unread reads "News (3)"; with 0
                        // unread it goes back to plain "News".
                        tabLayout.getTabAt(i).setText(counts.get(i) > 0 ? modules.get(i).getName() + " (" + counts.get(i) + ")" : modules.get(i).getName());
                    }
                }
            }
        }.execute();
    }

    /** A feed list that keeps the tab strip. */
    public static Fragment listFragment(Bundle args) {
        // Set explicitly to false so the list keeps the activity's tab strip.
        args.putBoolean("HideTabStrip", false);
        Fragment fragment = new FeedItemListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static Fragment moduleFragment(Fragment fragment, String key, Module module) {
        Bundle args = new Bundle();
        // The key depends on the target: the forum browser reads "ModuleId", the conversation box
        // "ARG_MODULE_ID".
        args.putLong(key, module.getModuleId());
        fragment.setArguments(args);
        return fragment;
    }
}
