/*
 * Builds the app-wide objects once at process start and exposes them as public fields, which
 * activities reach by casting getApplicationContext(). onCreate parses metadata.json with Gson
 * first, because the layout settings, database seed and theme manager are all built from it. It
 * then creates the preferences before the DbAdapter that reads them. The class also carries shared
 * mutable state such as the playing item and the ad flag, and its startActivity(Intent) override
 * adds FLAG_ACTIVITY_NEW_TASK to each intent it is given.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.DbAdapter;
import com.appyet.data.FeedCache;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.MediaManager;
import com.appyet.manager.Preferences;
import com.appyet.manager.ScreenTracker;
import com.appyet.manager.ThemeManager;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataSetting;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import app.feed.sync.SyncManager;
import app.service.forum.CredentialStore;
import app.service.forum.ForumManager;
import app.service.forum.ForumSession;
import stubs.sdk.Analytics;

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
    public Preferences preferences;
    public FeedCache feedCache;
    public SyncManager syncManager;
    public Analytics analytics;
    public ScreenTracker screenTracker;
    /**
     * A single view pool that RecyclerViews on different screens can share, so item views of the
     * same type are reused across them.
     */
    public final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    /** The broadcast that a finished sync sends. */
    public String syncAction;
    public boolean adsDisabled;
    /** The feed item the player has, and the player's state. */
    public Long playingFeedItemId;
    public int playState;

    @Override
    public void onCreate() {
        super.onCreate();
        // Try-with-resources closes the asset stream whether or not parsing succeeds.
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (IOException ex) {
            // The I/O error is rethrown unchecked, so the app fails at start rather than running
            // with null metadata.
            throw new IllegalStateException(ex);
        }
        layoutConfig = metadata.MetadataSetting;
        // Preferences is created before DbAdapter because the adapter uses it for its hide-read
        // filter and sort order.
        preferences = new Preferences(this);
        dbAdapter = new DbAdapter(this, metadata, preferences);
        feedCache = new FeedCache(this);
        syncManager = new SyncManager(this);
        // Derived from the package name; for a package a.b the action is "a.b.SYNC".
        syncAction = getPackageName() + ".SYNC";
        analytics = new Analytics();
        screenTracker = new ScreenTracker(analytics);
        themeManager = new ThemeManager(metadata.MetadataTheme);
        mediaManager = new MediaManager();
        forumManager = new ForumManager(this);
        credentialStore = new CredentialStore(this);
        forumSession = new ForumSession();
        // Fresco is initialized here so its image pipeline exists before releaseMemory or any
        // image view uses it.
        Fresco.initialize(this);
        ExoDownLoadManger.init(this);
    }

    public int getSyncCount() {
        return syncManager.getSyncCount();
    }

    /** Frees the images held in memory. */
    public void releaseMemory() {
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    public void openUrl(String url) {
        // This goes through the startActivity override below, so the view intent gets
        // FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is started from a
        // non-activity context.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Activities started from the application context get a task of their own. */
    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
