/*
 * Mirrors the download manager's state in a map from media Uri to the latest Download. This lets
 * list rows and item sheets find a feed item's download by its enclosure URL. The constructor
 * fills the map once from the stored download index. After that, a listener overwrites an entry on
 * each change and drops it on removal. Downloads are started under the feed item's id but looked
 * up by URL, so both keys refer to the same download.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.util.AppLog;

/** Knows every media download by its URL and keeps up with the download manager's changes. */
public class DownloadTracker {
    private final DownloadManager downloadManager;
    /**
     * Keyed by the request's Uri, so a lookup only succeeds when its URL parses to the same Uri
     * the request was built from. getDownloads returns this live map itself.
     */
    private final HashMap<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        // try-with-resources closes the cursor. An IOException is logged, and the map keeps
        // whatever rows were read before it.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException ex) {
            AppLog.log(ex);
        }
        // Registered after the initial load, so each later change replaces the entry loaded from
        // the index.
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
    }

    public Download getDownload(String url) {
        // A null URL gives null here instead of reaching Uri.parse.
        return url == null ? null : downloads.get(Uri.parse(url));
    }

    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    /** Starts downloading a progressive media file; id is the feed item's id as text. */
    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension,
                         RenderersFactory renderersFactory) {
        // The request carries the title as UTF-8 bytes in its data. The tracker only learns of it
        // once the manager reports a change, which is why the test waits for getDownload to turn
        // non-null.
        DownloadRequest request = new DownloadRequest.Builder(id, Uri.parse(url))
                .setData(title.getBytes(StandardCharsets.UTF_8))
                .build();
        downloadManager.addDownload(request);
    }
}
