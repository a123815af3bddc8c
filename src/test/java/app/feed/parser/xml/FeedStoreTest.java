/*
 * Tests of the layers beneath the feed lists, run against the shared local feed server without
 * opening any activity. The parser tests fetch a single Feed and check the parse status, the
 * stored title and date handling. The store tests run syncAll first and then query dbAdapter
 * directly, changing read and deleted flags and preferences to see how the lists are filtered,
 * ordered, searched and reloaded.
 */
package app.feed.parser.xml;

import static com.appyet.TestSupport.syncAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.WebServer;

/** The rules under the feed lists: fetching and parsing, and the store's queries. */
@RunWith(RobolectricTestRunner.class)
public class FeedStoreTest {
    private ApplicationContext app;

    @Before
    public void setUp() throws Exception {
        WebServer.startShared();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        ExoDownLoadManger.getSingle().release();
        Fresco.shutDown();
    }

    /**
     * Sets only the link, pointing at a file on the shared server; parsing fills in the rest, such
     * as the title.
     */
    private static Feed feed(String path) {
        Feed feed = new Feed();
        feed.setLink("http://127.0.0.1:" + WebServer.PORT + "/" + path);
        return feed;
    }

    @Test
    public void anUnchangedFeedIsNoChangeAndAMissingOrForeignOneFails() {
        Feed film = feed("film.rss");
        assertEquals(ParseResult.Status.Success, new RssParser(app).parse(film).getStatus());
        assertEquals("Film Songs", film.getTitle());
        // Parsing the same Feed object a second time reports NoChange, while a fresh Feed for the
        // same file would fetch it as new.
        assertEquals(ParseResult.Status.NoChange, new RssParser(app).parse(film).getStatus());
        // A parser given another format's file fails, as does a missing file.
        assertEquals(ParseResult.Status.Failed, new AtomParser(app).parse(feed("film.rss")).getStatus());
        assertEquals(ParseResult.Status.Failed, new RdfParser(app).parse(feed("missing.rdf")).getStatus());
    }

    @Test
    public void datesAreReadInTheirFeedsFormat() {
        assertEquals(1764576000000L, XmlFeedParser.parseDate("Mon, 01 Dec 2025 08:00:00 +0000").getTime());
        // This is the same instant as the RSS date above, because 10:00 at +02:00 is 08:00 UTC.
        assertEquals(1764576000000L, XmlFeedParser.parseDate("2025-12-01T10:00:00+02:00").getTime());
        // Unreadable text yields null rather than an exception.
        assertNull(XmlFeedParser.parseDate("yesterday"));
    }

    @Test
    public void aSecondSyncAddsNothingTwice() throws Exception {
        syncAll(app);
        syncAll(app);
        // The second sync adds no rows, so module 2 still holds the film feed's 60 items.
        assertEquals(60, app.dbAdapter.getModuleFeedItems(2L, 100, 0).size());
    }

    @Test
    public void listsHonourHideReadSortOrderAndDeletionAndSearchLooksAtTitleAndText() throws Exception {
        syncAll(app);
        List<FeedItem> blog = app.dbAdapter.getModuleFeedItems(3L, 100, 0);
        assertEquals("Lyrics post 1", blog.get(0).getTitle());
        app.dbAdapter.updateRead(blog.get(0), true);
        app.dbAdapter.updateDeleted(blog.get(1), true);
        app.preferences.setHideRead(true);
        app.preferences.setSortOrder(1);
        // Module 3 first lists Lyrics post 1. With read items hidden and the deleted item gone, 7
        // items remain, and sort order 1 puts Classic 4 first.
        List<FeedItem> shown = app.dbAdapter.getModuleFeedItems(3L, 100, 0);
        assertEquals(7, shown.size());
        assertEquals("Classic 4", shown.get(0).getTitle());

        // Search matches body text as well as titles, and the second query shows that case does
        // not matter.
        assertEquals("Classic 3", app.dbAdapter.searchFeedItems("number 3", 10, 0).get(0).getTitle());
        assertEquals("Classic 1", app.dbAdapter.searchFeedItems("classic 1", 10, 0).get(0).getTitle());
        assertTrue(app.dbAdapter.getDownloadedFeedItems("EnclosureLink is not null AND IsDeleted = 0", Collections.emptyList(), 10, 0).isEmpty());
        List<FeedItem> withHeader = new ArrayList<>(Arrays.asList(null, blog.get(0), null));
        // Null rows such as headers are skipped, so a list of three entries reloads one item.
        assertEquals(1, app.dbAdapter.reloadFeedItems(withHeader).size());
    }
}
