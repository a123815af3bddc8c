package app.data.forum;

/**
 * A forum or category as the forum server lists it. The root forum id is "-1".
 */
public class ForumItem {
    public String id;
    public String parentId;
    public String name;
    public boolean isCategory;
    public boolean accessible;
    public String url;
}
