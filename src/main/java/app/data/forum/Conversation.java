package app.data.forum;

import java.util.Date;
import java.util.Map;

/**
 * A private conversation of a forum's signed-in user. users maps each participant's id to the
 * fields the server sends for it ("username" as bytes, "icon_url").
 */
public class Conversation {
    public String id;
    public String title;
    public String author;
    public Date date;
    public Map<String, Object> users;
}
