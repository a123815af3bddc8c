package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.google.gson.Gson;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import app.feed.model.FeedGroup;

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
        String query = getQuery(module);
        return query == null ? Collections.emptyList() : app.dbAdapter.getFeedItems(query, Collections.emptyList(), limit, offset);
    }

    /** The metadata query of a FeedQuery module, or null. */
    public String getQuery(Module module) {
        for (MetadataModuleFeedSql feedSql : app.metadata.MetadataModuleFeedSqls) {
            for (MetadataModule metadataModule : app.metadata.MetadataModules) {
                if (metadataModule.Id == feedSql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                    return feedSql.Query;
                }
            }
        }
        return null;
    }

    /** The unread items of a module's list: its feeds', its group's feeds' or its query's. */
    public int getUnreadCount(Module module) {
        if ("FeedGroup".equals(module.getType())) {
            FeedGroup group = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
            return group == null || group.feeds == null ? 0 : app.dbAdapter.getFeedGroupUnreadCount(group);
        }
        if ("FeedQuery".equals(module.getType())) {
            String query = getQuery(module);
            return query == null ? 0 : app.dbAdapter.countUnread(query, Collections.emptyList());
        }
        return app.dbAdapter.getUnreadCount(module.getModuleId());
    }
}
