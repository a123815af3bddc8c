/*
 * Receives the intent of each sync broadcast that SyncReceiver passes on.
 */
package app.feed.sync;

import android.content.Intent;

public interface SyncListener {
    void onSyncBroadcast(Intent intent);
}
