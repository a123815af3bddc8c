/*
 * Holds one feed item's stored columns plus list-only state (download state, percent, playing
 * flags) that rows draw. compare and applyChange work as a pair over the same five fields: title,
 * read, star, deleted and playback position. A list can use compare to spot a changed row and
 * applyChange to update the copy it already holds, rather than swapping the object. getMediaUrl
 * gives the enclosure link, which the download tracker parses to a Uri as the key of its map.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/** An item of a feed, with its read, star, deleted and playback state. */
public class FeedItem {
    public enum FlagEnum { None }

    /** The state of the item's media download as the list last drew it; -1 when none is known. */
    public int DownloadState = -1;
    /**
     * Percentage of the media download as the list last drew it. The download library's unset
     * value stands for an unknown size, and a row then shows the plain downloading text with no
     * number.
     */
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    /**
     * Boxed, so an unsaved item can have no id. The media downloads use its text form as their id,
     * so a null id makes pausing, resuming or removing a download throw a NullPointerException.
     */
    private Long feedItemId;
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    private Date pubDate;
    private String imageLink;
    private String enclosureLink;
    /**
     * Duration and position are boxed and may be null. compare goes by Objects.equals, so a null
     * position and a position of 0 count as different and make the row differ.
     */
    private Integer enclosureDuration;
    private Integer enclosureCurrentPosition;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    private FlagEnum flag = FlagEnum.None;

    public Long getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        this.feedItemId = feedItemId;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public String getEnclosureLink() {
        return enclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        this.enclosureLink = enclosureLink;
    }

    /** The URL that the media player and the downloads use: the enclosure. */
    public String getMediaUrl() {
        // Returns the enclosure link unchanged; a null link gives null, which
        // DownloadTracker.getDownload answers with null rather than parsing it.
        return enclosureLink;
    }

    public Integer getEnclosureDuration() {
        return enclosureDuration;
    }

    public void setEnclosureDuration(Integer enclosureDuration) {
        this.enclosureDuration = enclosureDuration;
    }

    public Integer getEnclosureCurrentPosition() {
        return enclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        this.enclosureCurrentPosition = enclosureCurrentPosition;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public FlagEnum getFlag() {
        return flag;
    }

    public void setFlag(FlagEnum flag) {
        this.flag = flag;
    }

    /** True when nothing that a row shows differs between this item and the other. */
    public boolean compare(FeedItem other, ApplicationContext context) {
        // Checks exactly the five fields that applyChange copies, so after applyChange the two
        // items compare equal. A field added to one method needs adding to the other.
        // Objects.equals makes two null titles, or two null positions, equal.
        return Objects.equals(title, other.title) && isRead == other.isRead && isStar == other.isStar
                && isDeleted == other.isDeleted && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
    }

    /** Copies what a row shows from the newer copy of this item. */
    public void applyChange(FeedItem newer) {
        // Only the compared fields are copied. The id, links, dates and the list-only download
        // fields stay as they were, so the download state a row already holds survives the update.
        title = newer.title;
        isRead = newer.isRead;
        isStar = newer.isStar;
        isDeleted = newer.isDeleted;
        enclosureCurrentPosition = newer.enclosureCurrentPosition;
    }
}
