/*
 * Lists the topics of a forum module that match a search query. The loader lambda passed to
 * ForumTopicFragment.loadTitles calls forumManager.searchTopics with the module id and query taken
 * from the intent. The query also serves as the screen title.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.malayalam.songs.lyrics.R;

import app.forum.ui.ForumTopicFragment;

/**
 * The topics of a forum module ("ARG_MODULE_ID") that match a query ("ARG_SEARCH_QUERY").
 */
public class ForumSearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_topic_list);
        final ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        // A missing module id reads as 0; a missing query is null and reaches both the title and
        // the search.
        final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        final String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);
        ForumTopicFragment.loadTitles(findViewById(android.R.id.content),
                () -> appContext.forumManager.searchTopics(moduleId, query));
    }
}
