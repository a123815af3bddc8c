/*
 * Shows the messages of one forum conversation as a list. The module and conversation ids come
 * from the intent and are captured by a loader lambda that calls forumManager.getMessages;
 * ForumTopicFragment.loadTitles receives that loader along with the content view.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.malayalam.songs.lyrics.R;

import app.forum.ui.ForumTopicFragment;

/**
 * The messages of the conversation that appContext.forumSession holds ("ARG_MODULE_ID",
 * "ARG_CONVERSATION_ID").
 */
public class ForumConversationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_topic_list);
        final ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        // A missing module id reads as 0.
        final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        final String conversationId = getIntent().getStringExtra("ARG_CONVERSATION_ID");
        // The title is read from forumSession.currentConversation, not from the intent, so a
        // caller must have set that conversation before starting this screen.
        setTitle(appContext.forumSession.currentConversation.title);
        ForumTopicFragment.loadTitles(findViewById(android.R.id.content),
                () -> appContext.forumManager.getMessages(moduleId, conversationId));
    }
}
