/*
 * Downloads a feed over HTTP and reads it with a pull parser in one pass, leaving the results on
 * the Feed it was given. parse opens the connection, handles a not-modified reply and checks the
 * root element, then hands the parser to readItems. readItems starts an item at each item element,
 * routes every start tag inside it to readField, and closes the item at its end tag; readField
 * calls readText to consume an element's text. Any IOException or XmlPullParserException along the
 * way ends as Failed.
 */
package app.feed.parser.xml;

import android.content.Context;
import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fetches a feed's link and reads it when its root element is this format's. The RSS, Atom and
 * RDF element names of an item's title, link, text, date, id, enclosure and image are all known;
 * the formats differ in their root and item elements. An unchanged feed (HTTP 304 for the entity
 * tag of the last fetch) is NoChange; a fetch that fails or a document of another format is Failed.
 */
public abstract class XmlFeedParser {
    protected final Context context;
    private final String rootName;
    private final String itemName;

    protected XmlFeedParser(Context context, String rootName, String itemName) {
        this.context = context;
        this.rootName = rootName;
        this.itemName = itemName;
    }

    public ParseResult parse(Feed feed) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            // Both timeouts are in milliseconds; hitting either throws an IOException and so gives
            // Failed.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Sends the entity tag from the last successful parse so the server can answer 304.
            if (feed.getETag() != null) connection.setRequestProperty("If-None-Match", feed.getETag());
            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    return new ParseResult(ParseResult.Status.NoChange, feed);
                }
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // Prefixed names such as rdf:RDF and dc:date are matched as written.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(in, null);
                    // nextTag skips whitespace up to the first element and throws on other text,
                    // which also ends as Failed. A different root means another format, such as an
                    // Atom feed given to the RSS parser.
                    if (parser.nextTag() != XmlPullParser.START_TAG || !parser.getName().equals(rootName)) {
                        return new ParseResult(ParseResult.Status.Failed, feed);
                    }
                    feed.setFeedItems(readItems(parser, feed));
                    // The tag is stored only after the items are read, so a failed parse keeps the
                    // old one; a reply without an ETag header clears it.
                    feed.setETag(connection.getHeaderField("ETag"));
                    return new ParseResult(ParseResult.Status.Success, feed);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | XmlPullParserException ex) {
            return new ParseResult(ParseResult.Status.Failed, feed);
        }
    }

    private List<FeedItem> readItems(XmlPullParser parser, Feed feed) throws IOException, XmlPullParserException {
        List<FeedItem> items = new ArrayList<>();
        FeedItem item = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals(itemName)) {
                items.add(item);
                item = null;
            } else if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals(itemName)) {
                    item = new FeedItem();
                    // RDF items name themselves in rdf:about; a guid or id element read later
                    // replaces that value.
                    item.setGuid(parser.getAttributeValue(null, "rdf:about"));
                } else if (item != null) {
                    readField(parser, name, item);
                } else if (name.equals("title") && feed.getTitle() == null) {
                    feed.setTitle(readText(parser));
                }
            }
        }
        return items;
    }

    private static void readField(XmlPullParser parser, String name, FeedItem item) throws IOException, XmlPullParserException {
        // Read before any text is consumed, while the parser still sits on the start tag.
        String url = parser.getAttributeValue(null, "url");
        switch (name) {
            case "title":
                item.setTitle(readText(parser).trim());
                break;
            case "link":
                String href = parser.getAttributeValue(null, "href");
                // Atom links carry href: one with rel enclosure becomes the enclosure, and the
                // first other one becomes the item link. An RSS link has no href, so its text is
                // the link.
                if ("enclosure".equals(parser.getAttributeValue(null, "rel"))) {
                    item.setEnclosureLink(href);
                } else if (item.getLink() == null) {
                    item.setLink(href != null ? href : readText(parser).trim());
                }
                break;
            case "description":
            case "summary":
            case "content":
            case "content:encoded":
                // The first text element wins, so a summary that comes before the full content
                // keeps the summary.
                if (item.getDescription() == null) item.setDescription(readText(parser).trim());
                break;
            case "pubDate":
            case "published":
            case "updated":
            case "dc:date":
                // The first date that parses is kept; one that parses to null leaves the date
                // empty, so a later date element is still tried.
                if (item.getPubDate() == null) item.setPubDate(parseDate(readText(parser).trim()));
                break;
            case "guid":
            case "id":
                item.setGuid(readText(parser).trim());
                break;
            case "enclosure":
                item.setEnclosureLink(url);
                break;
            case "media:thumbnail":
                item.setImageLink(url);
                break;
            // Other elements are ignored here; elements nested inside them still reach readField
            // as readItems walks on.
            default:
                break;
        }
    }

    /** The text inside the current element, nested elements included. */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        // Starts at 1 for the element already open and returns on its matching end tag, so
        // <title>A<b>B</b>C</title> gives ABC.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) depth++;
            else if (event == XmlPullParser.END_TAG) depth--;
            else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) text.append(parser.getText());
        }
        return text.toString();
    }

    /** RFC 822 dates (RSS) or ISO 8601 ones (Atom, RDF); null when neither fits. */
    public static Date parseDate(String text) {
        try {
            // First the RSS form: day name, day, month name, year, time and a numeric zone, with
            // English names whatever the device locale.
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(text);
        } catch (ParseException ex) {
            try {
                // Then an ISO 8601 date-time with an offset, as Atom uses; any other text gives
                // null.
                return Date.from(OffsetDateTime.parse(text).toInstant());
            } catch (RuntimeException ex2) {
                return null;
            }
        }
    }
}
