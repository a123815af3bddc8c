/*
 * Hosts one module screen on its own. The arguments decide which child fragment fills
 * feed_host_frame, and the module id is passed on to that child. A "Forum" type gets the forum
 * browser; any other type gets a feed list whose DisplayType is that type.
 */
package app.feed.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.malayalam.songs.lyrics.R;

import app.forum.ui.ForumBrowseRootFragment;

/**
 * Shows one module ("ModuleType", "ModuleId") on its own, outside the home tabs: a forum, or the
 * module's feed list without the tab strip.
 */
public class FeedHostFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feed_host, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child fragment manager has already restored the child, so adding
        // another here would stack a second one.
        if (getChildFragmentManager().findFragmentById(R.id.feed_host_frame) != null) return;
        String type = requireArguments().getString("ModuleType");
        Bundle args = new Bundle();
        // Read with getLong, so a missing id reads as 0.
        args.putLong("ModuleId", requireArguments().getLong("ModuleId"));
        Fragment fragment;
        if ("Forum".equals(type)) {
            fragment = new ForumBrowseRootFragment();
        } else {
            fragment = new FeedItemListFragment();
            args.putString("DisplayType", type);
        }
        fragment.setArguments(args);
        getChildFragmentManager().beginTransaction().replace(R.id.feed_host_frame, fragment).commit();
    }
}
