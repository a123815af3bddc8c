/*
 * Pairs the outcome of one fetch with its feed; XmlFeedParser returns the feed it was given with
 * every status, Failed and NoChange included.
 */
package app.feed.parser.xml;

import com.appyet.data.Feed;

/** The outcome of fetching and parsing a feed. */
public class ParseResult {
    public enum Status { Success, Failed, NoChange }

    private final Status status;
    private final Feed feed;

    public ParseResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
