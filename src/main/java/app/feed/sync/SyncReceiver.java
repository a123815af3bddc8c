/*
 * Forwards every broadcast it receives, unchanged, to the single SyncListener it was built with.
 * It does no filtering of its own.
 */
package app.feed.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the sync broadcast on to its listener. */
public class SyncReceiver extends BroadcastReceiver {
    /**
     * Set once in the constructor and called without a null check, so it must not be null.
     */
    private final SyncListener listener;

    public SyncReceiver(SyncListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onSyncBroadcast(intent);
    }
}
