package app.service.forum;

import app.data.forum.Conversation;

/** What the forum screens hand on to each other. */
public class ForumSession {
    /** The conversation whose messages are shown next. */
    public Conversation currentConversation;
}
