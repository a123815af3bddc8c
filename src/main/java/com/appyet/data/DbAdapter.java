package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite store. The modules are seeded from the metadata when the database is made.
 */
public class DbAdapter extends SQLiteOpenHelper {
    private static final String MODULE_COLUMNS = "ModuleId, Guid, Name, Type, Layout, Link, JsonData, IsActive";
    private final Metadata metadata;

    public DbAdapter(Context context, Metadata metadata) {
        super(context, "app.db", null, 1);
        this.metadata = metadata;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT,"
                + " Layout TEXT, Link TEXT, JsonData TEXT, IsActive INTEGER NOT NULL DEFAULT 1)");
        for (MetadataModule module : metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", module.Id);
            values.put("Guid", module.Guid);
            values.put("Name", module.Name);
            values.put("Type", module.Type);
            values.put("Layout", module.Layout);
            values.put("Link", module.Link);
            values.put("JsonData", module.JsonData);
            db.insert("Module", null, values);
        }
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
        return modules.isEmpty() ? null : modules.get(0);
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
