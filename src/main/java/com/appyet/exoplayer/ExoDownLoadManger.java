/*
 * Builds and owns the download stack in a fixed order: a database provider, then a cache in a
 * "downloads" folder under the app's files. Next come a download manager that fetches over plain
 * HTTP on one worker thread, and finally the tracker that listens to it. init sets the static
 * instance and getSingle reads it, so getSingle gives null before init. release closes the parts,
 * after which only a new init gives a usable instance; the test does this to rebuild the manager
 * with a new network state.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * The app's one ExoPlayer download manager: media kept in a cache under the app's files.
 */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;

    private final StandaloneDatabaseProvider databaseProvider;
    private final SimpleCache cache;
    private final DownloadManager downloadManager;
    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        databaseProvider = new StandaloneDatabaseProvider(context);
        // The no-op evictor means downloaded media stay in the cache until their download is
        // removed, however much space they take.
        cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        downloadManager = new DownloadManager(context, databaseProvider, cache, new DefaultHttpDataSource.Factory(),
                Executors.newSingleThreadExecutor());
        // Resumes downloads left in the index from an earlier run. The test can still hold them
        // back with pauseDownloads.
        downloadManager.resumeDownloads();
        // Built last, once the manager exists, so the tracker reads the stored index and then
        // hears every later change.
        downloadTracker = new DownloadTracker(downloadManager);
    }

    /** Makes the single instance. */
    public static synchronized void init(Context context) {
        // Each call builds a fresh stack and replaces the stored one. The test releases the old
        // stack first, so its cache folder and database are closed before a new one opens them.
        single = new ExoDownLoadManger(context);
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public void release() {
        // The manager is released first since it writes into the cache and index. The cache goes
        // next, and the database provider it uses is closed last.
        downloadManager.release();
        cache.release();
        databaseProvider.close();
    }
}
