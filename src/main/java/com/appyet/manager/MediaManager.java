package com.appyet.manager;

import android.view.View;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The media player sheet at the bottom of the main screen, and the items' media downloads (whose
 * ids are the feed item ids).
 */
public class MediaManager {
    /** The behavior of MainActivity's bottom_sheet_frame. */
    public BottomSheetBehavior<View> playerSheet;

    public void hidePlayer() {
        if (playerSheet != null) playerSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public void showPlayer() {
        if (playerSheet != null) playerSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void pauseDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getDownloadManager().setStopReason(item.getFeedItemId().toString(), 1);
    }

    /** Takes a stopped download up again; a failed one starts again. */
    public void resumeDownload(FeedItem item) {
        Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
        if (download != null && download.state == Download.STATE_FAILED) {
            ExoDownLoadManger.getSingle().getDownloadManager().addDownload(download.request);
        } else {
            ExoDownLoadManger.getSingle().getDownloadManager().setStopReason(item.getFeedItemId().toString(), Download.STOP_REASON_NONE);
        }
    }

    public void removeDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getDownloadManager().removeDownload(item.getFeedItemId().toString());
    }
}
