/*
 * Everything shown comes from the launching intent's extras rather than the store, so the screen
 * shows exactly what the list passed in. The only contact with the store is one background write
 * of the read flag. Nothing reads its result, and the screen does not wait for it.
 */
package com.appyet.activity;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.malayalam.songs.lyrics.R;

import java.text.DateFormat;
import java.util.Date;

import app.common.BackgroundTask;

/**
 * One feed item ("FeedItemId", "Title", "PubDate", "Text"): its title, date and text. With
 * "MarkRead" it is marked read in the store, which the list picks up when it resumes.
 */
public class FeedItemActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feeditem_view);
        String text = getIntent().getStringExtra("Text");
        // A value of 0 means no date: MainActivity sends 0 for an item without one, and the date
        // line is then left empty.
        long date = getIntent().getLongExtra("PubDate", 0);
        ((TextView) findViewById(R.id.feeditem_view_title)).setText(getIntent().getStringExtra("Title"));
        ((TextView) findViewById(R.id.feeditem_view_date)).setText(date == 0 ? null
                : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(date)));
        ((TextView) findViewById(R.id.feeditem_view_text)).setText(text == null ? null : Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        // Without the flag, as for a preview whose items are not stored, nothing is written.
        if (!getIntent().getBooleanExtra("MarkRead", false)) return;
        final ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        final FeedItem read = new FeedItem();
        // Only the id is set on this FeedItem before it is handed to updateRead; it is -1 when the
        // extra is missing.
        read.setFeedItemId(getIntent().getLongExtra("FeedItemId", -1));
        new BackgroundTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                // Runs off the main thread, so opening the item is not held up by the database.
                appContext.dbAdapter.updateRead(read, true);
                return null;
            }
        }.execute();
    }
}
