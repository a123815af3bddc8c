package app.feed.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.tabs.TabLayout;
import com.malayalam.songs.lyrics.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import app.forum.ui.ForumBrowseRootFragment;
import app.forum.ui.ForumConversationBoxFragment;

/**
 * The home screen: one tab for each active module in the activity's tab strip, then one for each
 * forum module's conversations. The selected tab's fragment fills home_tab_content.
 */
public class HomeTabsFragment extends Fragment {
    public final List<Supplier<Fragment>> pages = new ArrayList<>();
    public TabLayout tabLayout;
    public int selectedPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ApplicationContext appContext = (ApplicationContext) requireActivity().getApplicationContext();
        tabLayout = requireActivity().findViewById(R.id.home_tab_pager_tab);
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.removeAllTabs();
        pages.clear();
        List<Module> forums = new ArrayList<>();
        for (Module module : appContext.dbAdapter.getModules()) {
            if (module.getIsActive() && "Forum".equals(module.getType())) {
                addTab(module.getName(), () -> moduleFragment(new ForumBrowseRootFragment(), "ModuleId", module));
                forums.add(module);
            }
        }
        for (Module module : forums) {
            addTab(getString(R.string.conversations, module.getName()),
                    () -> moduleFragment(new ForumConversationBoxFragment(), "ARG_MODULE_ID", module));
        }
        if (pages.isEmpty()) return;
        tabLayout.selectTab(tabLayout.getTabAt(selectedPage));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedPage = tab.getPosition();
                showPage(selectedPage);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        if (getChildFragmentManager().findFragmentById(R.id.home_tab_content) == null) {
            showPage(selectedPage);
        }
    }

    public void addTab(String title, Supplier<Fragment> page) {
        pages.add(page);
        tabLayout.addTab(tabLayout.newTab().setText(title), false);
    }

    public void showPage(int position) {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.home_tab_content, pages.get(position).get())
                .commit();
    }

    public static Fragment moduleFragment(Fragment fragment, String key, Module module) {
        Bundle args = new Bundle();
        args.putLong(key, module.getModuleId());
        fragment.setArguments(args);
        return fragment;
    }
}
