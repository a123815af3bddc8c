package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.appyet.data.DbAdapter;
import com.appyet.manager.MediaManager;
import com.appyet.manager.ThemeManager;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataSetting;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import app.service.forum.CredentialStore;
import app.service.forum.ForumManager;
import app.service.forum.ForumSession;

/**
 * The application: reads assets/metadata.json and holds the app-wide managers.
 */
public class ApplicationContext extends Application {
    public Metadata metadata;
    public MetadataSetting layoutConfig;
    public DbAdapter dbAdapter;
    public ThemeManager themeManager;
    public MediaManager mediaManager;
    public ForumManager forumManager;
    public CredentialStore credentialStore;
    public ForumSession forumSession;

    @Override
    public void onCreate() {
        super.onCreate();
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        layoutConfig = metadata.MetadataSetting;
        dbAdapter = new DbAdapter(this, metadata);
        themeManager = new ThemeManager(metadata.MetadataTheme);
        mediaManager = new MediaManager();
        forumManager = new ForumManager(this);
        credentialStore = new CredentialStore(this);
        forumSession = new ForumSession();
        Fresco.initialize(this);
    }

    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Activities started from the application context get a task of their own. */
    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
