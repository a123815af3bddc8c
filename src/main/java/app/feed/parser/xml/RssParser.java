package app.feed.parser.xml;

import android.content.Context;

/** Reads RSS feeds: root element <rss>, items <item>. */
public class RssParser extends XmlFeedParser {

    public RssParser(Context context) {
        super(context, "rss", "item");
    }
}
