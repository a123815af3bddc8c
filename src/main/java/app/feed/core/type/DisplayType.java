package app.feed.core.type;

/** What a feed list shows. */
public enum DisplayType {
    Module, Search, FeedQuery, FeedGroup, Preview, Download, Media, All
}
