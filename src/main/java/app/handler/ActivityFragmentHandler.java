package app.handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * Gives the resumed fragment of MainActivity the first go at the back key: a fragment with
 * entries on its child back stack pops one.
 */
public class ActivityFragmentHandler {
    private final Fragment fragment;

    public ActivityFragmentHandler(MainActivity activity, Fragment fragment) {
        this.fragment = fragment;
    }

    /** True when the back key was used here. */
    public boolean onBackPressed() {
        if (!fragment.isResumed()) return false;
        FragmentManager manager = fragment.getChildFragmentManager();
        if (manager.getBackStackEntryCount() == 0) return false;
        manager.popBackStack();
        return true;
    }
}
