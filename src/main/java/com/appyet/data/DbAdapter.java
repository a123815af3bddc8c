/*
 * Keeps modules, feeds and feed items in one SQLite file, app.db at version 1. Its tables are
 * created and seeded from the metadata in onCreate. Item lists are built through getFeedItems,
 * which wraps a caller's condition with the deleted, hide-read and sort rules; queryItems then
 * maps each row by column position to a FeedItem that carries a bare Feed with only its ids. Sync
 * code stores items through addFeedItems, which relies on the UNIQUE (FeedId, Guid) constraint to
 * skip rows already present. Most other writes are single UPDATE statements on one flag or value.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.manager.Preferences;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.feed.model.FeedGroup;

/**
 * The app's SQLite store of modules, feeds and feed items. The modules and feeds are seeded from
 * the metadata when the database is made. Item lists leave out deleted items, and read ones while
 * the preferences hide them, in the preferred order.
 */
public class DbAdapter extends SQLiteOpenHelper {
    /**
     * queryModules reads these columns by index, 0 to 7, so their order must not change.
     */
    private static final String MODULE_COLUMNS = "ModuleId, Guid, Name, Type, Layout, Link, JsonData, IsActive";
    /**
     * queryItems reads the first fourteen columns as indexes 0 to 13; the trailing subquery looks
     * up the item's module through its feed and lands at index 14.
     */
    private static final String ITEM_COLUMNS = "FeedItemId, FeedId, Guid, Title, Link, Description, PubDate, ImageLink,"
            + " EnclosureLink, EnclosureDuration, EnclosureCurrentPosition, IsRead, IsStar, IsDeleted,"
            + " (SELECT ModuleId FROM Feed WHERE Feed.FeedId = FeedItem.FeedId)";
    /**
     * Indexed by preferences.getSortOrder(), so that value must be 0, 1 or 2; for example, 1 lists
     * the oldest items first.
     */
    private static final String[] ORDERS = {"PubDate DESC", "PubDate ASC", "Title COLLATE NOCASE"};
    /**
     * Has one placeholder, which is bound to the module id.
     */
    private static final String MODULE_FEEDS = "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)";
    private final Metadata metadata;
    private final Preferences preferences;

    public DbAdapter(Context context, Metadata metadata, Preferences preferences) {
        // SQLiteOpenHelper runs onCreate only when the file does not exist yet, so the seeding
        // from metadata happens once per install.
        super(context, "app.db", null, 1);
        this.metadata = metadata;
        this.preferences = preferences;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IsActive defaults to 1, and the seed inserts below do not set it, so every seeded module
        // starts active.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT,"
                + " Layout TEXT, Link TEXT, JsonData TEXT, IsActive INTEGER NOT NULL DEFAULT 1)");
        for (MetadataModule module : metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            // The metadata id becomes the primary key, which lets the seeded feeds' ModuleId
            // values point at it.
            values.put("ModuleId", module.Id);
            values.put("Guid", module.Guid);
            values.put("Name", module.Name);
            values.put("Type", module.Type);
            values.put("Layout", module.Layout);
            values.put("Link", module.Link);
            values.put("JsonData", module.JsonData);
            db.insert("Module", null, values);
        }
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT,"
                + " ImageLink TEXT, ETag TEXT)");
        for (MetadataModuleFeed feed : metadata.MetadataModuleFeeds) {
            // Feeds are seeded without ImageLink and ETag; those arrive later through updateFeed.
            db.execSQL("INSERT INTO Feed (FeedId, ModuleId, Guid, Title, Link) VALUES (?, ?, ?, ?, ?)",
                    new Object[] {feed.Id, feed.ModuleId, feed.Guid, feed.Title, feed.Link});
        }
        // The UNIQUE (FeedId, Guid) constraint is what lets addFeedItems skip stored items, and
        // the zero defaults make new items unread, unstarred and not deleted.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT,"
                + " Title TEXT, Link TEXT, Description TEXT, PubDate INTEGER, ImageLink TEXT, EnclosureLink TEXT,"
                + " EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, IsRead INTEGER NOT NULL DEFAULT 0,"
                + " IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0, UNIQUE (FeedId, Guid))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Module> getModules() {
        return queryModules("SELECT " + MODULE_COLUMNS + " FROM Module ORDER BY ModuleId");
    }

    public Module getModule(long moduleId) {
        List<Module> modules = queryModules("SELECT " + MODULE_COLUMNS + " FROM Module WHERE ModuleId = ?",
                String.valueOf(moduleId));
        // Returns null when no row has that id.
        return modules.isEmpty() ? null : modules.get(0);
    }

    public void updateModuleActive(Long moduleId, boolean active) {
        // Booleans are stored as 1 or 0, matching the != 0 test in queryModules.
        getWritableDatabase().execSQL("UPDATE Module SET IsActive = ? WHERE ModuleId = ?", new Object[] {active ? 1 : 0, moduleId});
    }

    public void updateModuleLayout(Long moduleId, String layout) {
        getWritableDatabase().execSQL("UPDATE Module SET Layout = ? WHERE ModuleId = ?", new Object[] {layout, moduleId});
    }

    /** Removes the items of the modules that are no longer active. */
    public void cleanUp() {
        // Only item rows are removed; the modules and feeds of inactive modules stay in their
        // tables.
        getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN"
                + " (SELECT ModuleId FROM Module WHERE IsActive = 0))");
    }

    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT FeedId, ModuleId, Guid, Title, Link, ImageLink, ETag FROM Feed", null)) {
            while (cursor.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(cursor.getLong(0));
                feed.setModuleId(cursor.getLong(1));
                feed.setGuid(cursor.getString(2));
                feed.setTitle(cursor.getString(3));
                feed.setLink(cursor.getString(4));
                feed.setImageLink(cursor.getString(5));
                feed.setETag(cursor.getString(6));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    /** Keeps what a sync learnt of the feed: title, image and entity tag. */
    public void updateFeed(Feed feed) {
        getWritableDatabase().execSQL("UPDATE Feed SET Title = ?, ImageLink = ?, ETag = ? WHERE FeedId = ?",
                new Object[] {feed.getTitle(), feed.getImageLink(), feed.getETag(), feed.getFeedId()});
    }

    /** Stores the items that the feed does not hold yet; returns how many were new. */
    public int addFeedItems(List<FeedItem> items) {
        int added = 0;
        SQLiteDatabase db = getWritableDatabase();
        for (FeedItem item : items) {
            ContentValues values = new ContentValues();
            values.put("FeedId", item.getFeed().getFeedId());
            values.put("Guid", item.getGuid());
            values.put("Title", item.getTitle());
            values.put("Link", item.getLink());
            values.put("Description", item.getDescription());
            // PubDate is stored as epoch milliseconds from Date.getTime, or NULL when the item has
            // no date; queryItems turns it back into a Date.
            values.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
            values.put("ImageLink", item.getImageLink());
            values.put("EnclosureLink", item.getEnclosureLink());
            values.put("EnclosureDuration", item.getEnclosureDuration());
            // With CONFLICT_IGNORE, a duplicate (FeedId, Guid) returns -1 instead of failing, so
            // only new rows are counted; for example, 10 items of which 7 are stored give 3.
            // Existing rows keep their read, star, deleted and position values.
            if (db.insertWithOnConflict("FeedItem", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1) added++;
        }
        return added;
    }

    public List<FeedItem> getModuleFeedItems(Long moduleId, long limit, long offset) {
        // The module id is bound as a string to the single placeholder in MODULE_FEEDS.
        return getFeedItems(MODULE_FEEDS, Collections.singletonList(String.valueOf(moduleId)), limit, offset);
    }

    public List<FeedItem> getFeedGroupItems(FeedGroup group, long limit, long offset) {
        List<String> ids = feedIds(group);
        // The same id list builds the IN placeholders and supplies their values, so the two always
        // match in count.
        return getFeedItems(inFeeds(ids), ids, limit, offset);
    }

    /** The items of every active module. */
    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        return getFeedItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsActive = 1))",
                Collections.emptyList(), limit, offset);
    }

    /** The items whose title or text holds the term. */
    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term is bound rather than spliced into the SQL, but any % or _ inside it still acts
        // as a LIKE wildcard; for example, "a_c" also matches "abc".
        String like = "%" + term + "%";
        return getFeedItems("(Title LIKE ? OR Description LIKE ?)", Arrays.asList(like, like), limit, offset);
    }

    /** The items matching whereSql among those with the given ids. */
    public List<FeedItem> getDownloadedFeedItems(String whereSql, List<Long> ids, long limit, long offset) {
        List<String> args = new ArrayList<>();
        for (Long id : ids) args.add(String.valueOf(id));
        // whereSql is spliced in as it is and must carry no placeholders of its own, because args
        // hold only the ids for the IN list.
        return getFeedItems(whereSql + " AND FeedItemId IN (" + placeholders(args.size()) + ")", args, limit, offset);
    }

    /** Items matching a condition on FeedItem rows, as the lists show them. */
    public List<FeedItem> getFeedItems(String where, List<String> args, long limit, long offset) {
        // Copies the caller's args so their list is not changed. Limit and offset are appended
        // last to fill the trailing LIMIT ? OFFSET ?, after the args that fill the condition's
        // placeholders in order.
        List<String> all = new ArrayList<>(args);
        all.add(String.valueOf(limit));
        all.add(String.valueOf(offset));
        // The caller's condition is parenthesised, so an OR inside it cannot get around the
        // deleted and read filters. FeedItemId breaks ties between equal dates or titles, which
        // keeps pages from overlapping; for example, limit 20 with offset 40 returns the third
        // page.
        return queryItems("SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE IsDeleted = 0"
                + (preferences.isHideRead() ? " AND IsRead = 0" : "") + " AND (" + where + ") ORDER BY "
                + ORDERS[preferences.getSortOrder()] + ", FeedItemId LIMIT ? OFFSET ?", all);
    }

    /** Fresh copies of the listed items, whatever their state; null rows are skipped. */
    public List<FeedItem> reloadFeedItems(List<FeedItem> current) {
        List<String> ids = new ArrayList<>();
        for (FeedItem item : current) {
            // Items without an id are skipped as well as null entries. The query has no ORDER BY,
            // so the result need not follow the order of current, and rows that no longer exist
            // are simply absent.
            if (item != null && item.getFeedItemId() != null) ids.add(String.valueOf(item.getFeedItemId()));
        }
        return queryItems("SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE FeedItemId IN (" + placeholders(ids.size()) + ")", ids);
    }

    public int getUnreadCount(Long moduleId) {
        // Counts ignore the hide-read preference and the module's active flag; deleted items are
        // never counted.
        return countUnread(MODULE_FEEDS, Collections.singletonList(String.valueOf(moduleId)));
    }

    public int getFeedGroupUnreadCount(FeedGroup group) {
        List<String> ids = feedIds(group);
        return countUnread(inFeeds(ids), ids);
    }

    /** The unread items among those matching a condition on FeedItem rows. */
    public int countUnread(String where, List<String> args) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM FeedItem WHERE IsDeleted = 0 AND IsRead = 0 AND ("
                + where + ")", args.toArray(new String[0]))) {
            // COUNT(*) always yields exactly one row, so moveToFirst succeeds even when nothing
            // matches.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    public void markModuleRead(Long moduleId) {
        // Unlike countUnread, this also sets deleted items to read.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + MODULE_FEEDS, new Object[] {moduleId});
    }

    /** Marks read the items of the group's feeds. */
    public void markFeedGroupRead(FeedGroup group) {
        List<String> ids = feedIds(group);
        // toArray gives the string ids as an Object[] of bind values, one for each placeholder
        // built by inFeeds.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + inFeeds(ids), ids.toArray());
    }

    /** Marks read the items that the metadata query selects. */
    public void markReadByQuery(String sql) {
        // sql is appended as raw SQL with no bind values.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + sql);
    }

    public void markFeedItemsRead(List<FeedItem> items) {
        for (FeedItem item : items) {
            // Each item gets its own UPDATE statement, and null entries are skipped.
            if (item != null) updateRead(item, true);
        }
    }

    public void updateRead(FeedItem item, boolean read) {
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = ? WHERE FeedItemId = ?", new Object[] {read ? 1 : 0, item.getFeedItemId()});
    }

    public void updateStar(Long feedItemId, boolean star) {
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsStar = ? WHERE FeedItemId = ?", new Object[] {star ? 1 : 0, feedItemId});
    }

    public void updateDeleted(FeedItem item, boolean deleted) {
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsDeleted = ? WHERE FeedItemId = ?", new Object[] {deleted ? 1 : 0, item.getFeedItemId()});
    }

    /** Sets the deleted flag of the items; returns how many there were. */
    public int updateDeletedItems(List<FeedItem> items, boolean deleted) {
        for (FeedItem item : items) updateDeleted(item, deleted);
        // Returns the size of the list, not the number of rows changed, so items missing from the
        // table still count.
        return items.size();
    }

    public void updateEnclosurePosition(Long feedItemId, Integer position) {
        // A null position stores NULL, which queryItems reads back as null.
        getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureCurrentPosition = ? WHERE FeedItemId = ?", new Object[] {position, feedItemId});
    }

    private static List<String> feedIds(FeedGroup group) {
        List<String> ids = new ArrayList<>();
        // Ids are turned into strings because they are used as rawQuery bind arguments.
        for (Long id : group.feeds) ids.add(String.valueOf(id));
        return ids;
    }

    private static String inFeeds(List<String> ids) {
        return "FeedId IN (" + placeholders(ids.size()) + ")";
    }

    private static String placeholders(int count) {
        // For example, a count of 3 gives "?,?,?" and 0 gives an empty string.
        return String.join(",", Collections.nCopies(count, "?"));
    }

    private List<FeedItem> queryItems(String sql, List<String> args) {
        List<FeedItem> items = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(cursor.getLong(0));
                // The Feed carries only FeedId and ModuleId; its title, link and other fields stay
                // null.
                Feed feed = new Feed();
                feed.setFeedId(cursor.getLong(1));
                feed.setModuleId(cursor.getLong(14));
                item.setFeed(feed);
                item.setGuid(cursor.getString(2));
                item.setTitle(cursor.getString(3));
                item.setLink(cursor.getString(4));
                item.setDescription(cursor.getString(5));
                // isNull is checked first so that a missing date, duration or position stays null
                // instead of becoming a number.
                item.setPubDate(cursor.isNull(6) ? null : new Date(cursor.getLong(6)));
                item.setImageLink(cursor.getString(7));
                item.setEnclosureLink(cursor.getString(8));
                item.setEnclosureDuration(cursor.isNull(9) ? null : cursor.getInt(9));
                item.setEnclosureCurrentPosition(cursor.isNull(10) ? null : cursor.getInt(10));
                // Flags are stored as 0 or 1; any non-zero value reads as true.
                item.setIsRead(cursor.getInt(11) != 0);
                item.setIsStar(cursor.getInt(12) != 0);
                item.setIsDeleted(cursor.getInt(13) != 0);
                items.add(item);
            }
        }
        return items;
    }

    private List<Module> queryModules(String sql, String... args) {
        List<Module> modules = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                Module module = new Module();
                module.setModuleId(cursor.getLong(0));
                module.setGuid(cursor.getString(1));
                module.setName(cursor.getString(2));
                module.setType(cursor.getString(3));
                module.setLayout(cursor.getString(4));
                module.setLink(cursor.getString(5));
                module.setJsonData(cursor.getString(6));
                module.setIsActive(cursor.getInt(7) != 0);
                modules.add(module);
            }
        }
        return modules;
    }
}
