/*
 * Keeps one username and one password for each forum module in a private preferences file, under
 * keys built from the module id. Writes go through apply, so they finish asynchronously.
 */
package app.service.forum;

import android.content.Context;
import android.content.SharedPreferences;

import app.data.forum.ForumData;

/**
 * The username and password saved for each forum module.
 */
public class CredentialStore {
    private final SharedPreferences prefs;

    public CredentialStore(Context context) {
        prefs = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
    }

    public String getUsername(ForumData forumData) {
        // Null until setCredentials has run for this module; module 7 is read from the key
        // username_7.
        return prefs.getString("username_" + forumData.moduleId, null);
    }

    public String getPassword(ForumData forumData) {
        return prefs.getString("password_" + forumData.moduleId, null);
    }

    public void setCredentials(long moduleId, String username, String password) {
        prefs.edit().putString("username_" + moduleId, username)
                .putString("password_" + moduleId, password).apply();
    }
}
