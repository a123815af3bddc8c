package app.forum.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.malayalam.songs.lyrics.R;

import java.util.List;
import java.util.concurrent.Callable;

import app.common.BackgroundTask;
import app.util.AppLog;
import app.util.DensityUtils;

/**
 * The topic titles of one forum ("ARG_MODULE_ID", "ARG_FORUM_ID").
 */
public class ForumTopicFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_topic_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appContext = (ApplicationContext) requireActivity().getApplicationContext();
        moduleId = requireArguments().getLong("ARG_MODULE_ID");
        forumId = requireArguments().getString("ARG_FORUM_ID");
        // The list starts below the toolbar and the tab strip that overlay it.
        view.findViewById(R.id.list).setPadding(0, DensityUtils.dpToPx(appContext, 56 + 46), 0, 0);
        loadTitles(view, () -> appContext.forumManager.getTopics(moduleId, forumId));
    }

    /** Loads titles off the main thread, then shows them in the view's list. */
    public static void loadTitles(final View view, final Callable<List<String>> load) {
        new BackgroundTask<Void, Void, List<String>>() {
            @Override
            public List<String> doInBackground(Void... params) {
                try {
                    return load.call();
                } catch (Exception ex) {
                    AppLog.log(ex);
                    return null;
                }
            }

            @Override
            public void onPostExecute(List<String> titles) {
                showTitles(view, titles);
            }
        }.execute();
    }

    /**
     * Lists the titles in the view's list, or shows its empty text; null titles mean the load
     * failed, which is also told in a toast.
     */
    public static void showTitles(View view, List<String> titles) {
        Context context = view.getContext();
        ListView listView = view.findViewById(R.id.list);
        TextView emptyView = view.findViewById(R.id.empty);
        if (titles == null) {
            Toast.makeText(context, R.string.standard_error_message, Toast.LENGTH_LONG).show();
        } else {
            listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, titles));
        }
        emptyView.setVisibility(titles == null || titles.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
