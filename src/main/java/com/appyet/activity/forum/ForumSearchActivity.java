package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.malayalam.songs.lyrics.R;

import java.util.List;

import app.common.BackgroundTask;
import app.forum.ui.ForumTopicFragment;
import app.util.AppLog;

/**
 * The topics of a forum module ("ARG_MODULE_ID") that match a query ("ARG_SEARCH_QUERY").
 */
public class ForumSearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_topic_list);
        final ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        final String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);
        new BackgroundTask<Void, Void, List<String>>() {
            @Override
            public List<String> doInBackground(Void... params) {
                try {
                    return appContext.forumManager.searchTopics(moduleId, query);
                } catch (Exception ex) {
                    AppLog.log(ex);
                    return null;
                }
            }

            @Override
            public void onPostExecute(List<String> titles) {
                if (!isFinishing()) ForumTopicFragment.showTitles(findViewById(android.R.id.content), titles);
            }
        }.execute();
    }
}
