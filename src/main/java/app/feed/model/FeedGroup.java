package app.feed.model;

import java.util.List;

/** The feeds of a FeedGroup module, read from the module's JSON data. */
public class FeedGroup {
    public List<Long> feeds;
}
