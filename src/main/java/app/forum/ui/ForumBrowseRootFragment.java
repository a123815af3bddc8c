/*
 * Shows a forum browse screen by hosting a single ForumBrowseFragment child inside its own layout
 * frame. onCreateView reads the module id from the arguments and inflates the frame.
 * onActivityCreated posts the child transaction to run after the callback returns, and skips it
 * when a child with the same tag is already present. onResume makes the menu visible and registers
 * this fragment with the host MainActivity through an ActivityFragmentHandler.
 */
package app.forum.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.malayalam.songs.lyrics.R;

import app.handler.ActivityFragmentHandler;
import app.util.AppLog;

public class ForumBrowseRootFragment extends Fragment {
    /**
     * Set from the "ModuleId" argument in onCreateView and passed unchanged to the child fragment
     * under the same key.
     */
    public long moduleId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The Handler binds to the looper of the calling thread, so a zero delay only defers
            // the runnable until the current lifecycle callback has returned.
            Handler handler = new Handler();
            Runnable activateFragment = new Runnable() {
                @Override
                public void run() {
                    // By the time the posted runnable runs, the fragment may already be detached,
                    // and getChildFragmentManager would then be unusable.
                    if (!isAdded()) {
                        return;
                    }

                    // The tag check keeps a second ForumBrowseFragment out of the frame when the
                    // child manager already restored or added one.
                    if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
                        Fragment fragment = new ForumBrowseFragment();
                        Bundle arguments = new Bundle();
                        arguments.putLong("ModuleId", moduleId);
                        fragment.setArguments(arguments);
                        fragment.setRetainInstance(true);
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commit();
                    }

                }
            };
            handler.postDelayed(activateFragment, 0);
        } catch (Exception ex) {
            AppLog.log(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Arguments are required here: a missing bundle throws out of onCreateView, because this
        // method catches nothing.
        moduleId = args.getLong("ModuleId");
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);
            MainActivity activity = (MainActivity) getActivity();
            // The cast and the registration sit inside try, so a host that is not a MainActivity
            // only gets the exception logged.
            activity.setFragmentHandler(new ActivityFragmentHandler(activity, this));
        } catch (Exception ex) {
            AppLog.log(ex);
        }
    }

}
