package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/** The feeds that the lists last loaded, and their metadata entries. */
public class FeedCache {
    private final ApplicationContext app;
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById;

    public FeedCache(ApplicationContext app) {
        this.app = app;
    }

    /** The items that the metadata query of a FeedQuery module selects. */
    public List<FeedItem> queryFeedItems(Module module, long limit, long offset) {
        for (MetadataModuleFeedSql feedSql : app.metadata.MetadataModuleFeedSqls) {
            for (MetadataModule metadataModule : app.metadata.MetadataModules) {
                if (metadataModule.Id == feedSql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                    return app.dbAdapter.getFeedItems(feedSql.Query, Collections.emptyList(), limit, offset);
                }
            }
        }
        return Collections.emptyList();
    }
}
