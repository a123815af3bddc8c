package app.feed.parser.xml;

import android.content.Context;

/** Reads ATOM feeds: root element <feed>, items <entry>. */
public class AtomParser extends XmlFeedParser {

    public AtomParser(Context context) {
        super(context, "feed", "entry");
    }
}
