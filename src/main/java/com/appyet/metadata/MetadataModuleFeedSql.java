package com.appyet.metadata;

/** The condition on FeedItem rows that makes up a FeedQuery module. */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
