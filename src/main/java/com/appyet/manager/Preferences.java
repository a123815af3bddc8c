/*
 * Reads and writes list settings in the app's private shared preferences file. Each getter
 * supplies its own default when the key is absent. Setters use apply, which writes to disk in the
 * background but updates the in-memory values at once, so a read right after a set sees the new
 * value.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's list settings. */
public class Preferences {
    private final SharedPreferences prefs;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public int getViewMode() {
        return prefs.getInt("ViewMode", 0);
    }

    /** The layout of a module that names none. */
    public String getDefaultLayout() {
        // "LIST" when no default has been stored.
        return prefs.getString("DefaultLayout", "LIST");
    }

    public boolean isHideRead() {
        return prefs.getBoolean("HideRead", false);
    }

    public void setHideRead(boolean hideRead) {
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    public boolean isConfirmMarkAllRead() {
        // Defaults to true, so mark-all-read asks for confirmation unless the user has turned this
        // off.
        return prefs.getBoolean("ConfirmMarkAllRead", true);
    }

    /** An index into R.array.sortarticleby_entries: newest first, oldest first, by title. */
    public int getSortOrder() {
        // Defaults to 0, the first entry. A stored value is returned as is, without any range
        // check.
        return prefs.getInt("SortOrder", 0);
    }

    public void setSortOrder(int sortOrder) {
        prefs.edit().putInt("SortOrder", sortOrder).apply();
    }

    public boolean isUnreadOnStar() {
        return prefs.getBoolean("UnreadOnStar", false);
    }
}
