/*
 * Plain data holder for one feed, filled in two ways. DbAdapter.getFeeds sets the ids, title,
 * link, image link and entity tag from the Feed table, while queryItems builds bare Feeds with
 * only FeedId and ModuleId set. The feed type and item list are never written or read by
 * DbAdapter, so they exist only in memory on objects that have them set.
 */
package com.appyet.data;

import java.util.List;

/** A feed of a module; a parse fills its items. */
public class Feed {
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    /**
     * Boxed Long, so an id that was never set reads as null.
     */
    private Long feedId;
    private Long moduleId;
    private String guid;
    private String title;
    private String link;
    private String imageLink;
    /**
     * Stored in the ETag column; getFeeds loads it and updateFeed saves it.
     */
    private String eTag;
    private FeedTypeEnum feedType;
    /**
     * Not persisted with the feed; DbAdapter stores items in the FeedItem table, and Feeds loaded
     * from the database leave this null.
     */
    private List<FeedItem> feedItems;

    public Long getFeedId() {
        return feedId;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    /** The HTTP entity tag of the last fetch, so an unchanged feed answers 304. */
    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public FeedTypeEnum getFeedType() {
        return feedType;
    }

    public void setFeedType(FeedTypeEnum feedType) {
        this.feedType = feedType;
    }

    public List<FeedItem> getFeedItems() {
        return feedItems;
    }

    public void setFeedItems(List<FeedItem> feedItems) {
        this.feedItems = feedItems;
    }
}
