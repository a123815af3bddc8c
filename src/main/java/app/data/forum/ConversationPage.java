package app.data.forum;

import java.util.ArrayList;
import java.util.List;

/** One page of conversations, newest first. */
public class ConversationPage {
    public List<Conversation> conversations = new ArrayList<>();
}
