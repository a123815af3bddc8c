package app.feed.sync;

import android.content.Intent;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.feed.parser.xml.AtomParser;
import app.feed.parser.xml.ParseResult;
import app.feed.parser.xml.RdfParser;
import app.feed.parser.xml.RssParser;
import app.util.AppLog;

/**
 * Fetches the feeds of the active modules off the main thread, one sync after another, stores
 * their new items and then sends the appContext.syncAction broadcast.
 */
public class SyncManager {
    private static final Pattern IMAGE = Pattern.compile("<img[^>]+src=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private final ApplicationContext app;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicInteger running = new AtomicInteger();

    public SyncManager(ApplicationContext app) {
        this.app = app;
    }

    /** The syncs that are queued or running. */
    public int getSyncCount() {
        return running.get();
    }

    public void syncAll(boolean notify) {
        sync(null, notify);
    }

    public void syncModule(Long moduleId, boolean notify) {
        sync(moduleId, notify);
    }

    /** Syncs one active module, or all of them when moduleId is null. */
    private void sync(Long moduleId, boolean notify) {
        running.incrementAndGet();
        executor.execute(() -> {
            try {
                for (Module module : app.dbAdapter.getModules()) {
                    if (!module.getIsActive() || (moduleId != null && !moduleId.equals(module.getModuleId()))) continue;
                    for (Feed feed : app.dbAdapter.getFeeds()) {
                        if (module.getModuleId().equals(feed.getModuleId())) syncFeed(feed);
                    }
                }
            } catch (RuntimeException ex) {
                AppLog.log(ex);
            } finally {
                running.decrementAndGet();
            }
            if (notify) app.sendBroadcast(new Intent(app.syncAction).setPackage(app.getPackageName()));
        });
    }

    private void syncFeed(Feed feed) {
        ParseResult result = new RssParser(app).parse(feed);
        if (result.getStatus() == ParseResult.Status.Failed) result = new AtomParser(app).parse(feed);
        if (result.getStatus() == ParseResult.Status.Failed) result = new RdfParser(app).parse(feed);
        if (result.getStatus() != ParseResult.Status.Success) return;
        for (FeedItem item : feed.getFeedItems()) {
            item.setFeed(feed);
            prepareFeedItem(feed, item);
        }
        prepareFeedItems(feed.getFeedItems(), true);
        app.dbAdapter.updateFeed(feed);
    }

    /** Fills what the feed left out: an id from the link, and an image from the text. */
    public void prepareFeedItem(Feed feed, FeedItem item) {
        if (item.getGuid() == null) item.setGuid(item.getLink() != null ? item.getLink() : item.getTitle());
        if (item.getImageLink() == null && item.getDescription() != null) {
            Matcher image = IMAGE.matcher(item.getDescription());
            if (image.find()) item.setImageLink(image.group(1));
        }
    }

    /** Puts the items newest first and, with save, stores those the database lacks. */
    public void prepareFeedItems(List<FeedItem> items, boolean save) {
        items.sort(Comparator.comparing(FeedItem::getPubDate, Comparator.nullsLast(Comparator.reverseOrder())));
        if (save) app.dbAdapter.addFeedItems(items);
    }
}
