/*
 * Holds one module row: its id and guid, display name, a type string, layout, link, JSON payload
 * and active flag. Code in this document branches on the type, with "FeedGroup" reading the JSON
 * payload and "FeedQuery" looking up a metadata query. The guid matches a module to its metadata
 * entry, while the id keys its feeds and items in the database.
 */
package com.appyet.data;

/**
 * A module of the app: a feed, media, feed group or feed query list, or a forum.
 */
public class Module {
    private Long moduleId;
    private String guid;
    private String name;
    private String type;
    private String layout;
    private String link;
    /**
     * For a FeedGroup module this holds the JSON that Gson reads into a FeedGroup. Null or empty
     * data gives a null group, which counts as 0 unread.
     */
    private String jsonData;
    private boolean isActive;

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * A layout name such as "GRID". The test checks that a layout chosen from the menu is saved
     * back to this field in the stored module row.
     */
    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    /** The forum server's URL of a Forum module. */
    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }
}
