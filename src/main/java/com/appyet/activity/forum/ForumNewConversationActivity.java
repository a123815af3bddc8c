/*
 * Collects a recipient, subject and message and creates a forum conversation through
 * forumManager.newConversation inside a BackgroundTask. The send button calls send(), which checks
 * the fields first. The task's result then decides between closing with result code 1 and showing
 * an error toast that keeps the screen open.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.malayalam.songs.lyrics.R;

import app.common.BackgroundTask;
import app.service.forum.ServiceResult;
import app.util.AppLog;

/**
 * Starts a conversation in a forum module ("ARG_MODULE_ID"). Once the server has it, the result
 * is 1 and the screen closes; an empty field or a refusal shows a message and stays.
 */
public class ForumNewConversationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_conversation);
        setTitle(R.string.new_conversation);
        findViewById(R.id.send).setOnClickListener(view -> send());
    }

    /**
     * Returns the text of an EditText, trimmed, so a field holding only spaces counts as empty.
     */
    private String field(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    public void send() {
        final ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        final String recipient = field(R.id.recipient);
        final String subject = field(R.id.subject);
        final String message = field(R.id.message);
        // All three fields are required; nothing is sent if any is empty.
        if (recipient.isEmpty() || subject.isEmpty() || message.isEmpty()) {
            Toast.makeText(this, R.string.fill_all_fields, Toast.LENGTH_LONG).show();
            return;
        }
        // doInBackground makes the request, and onPostExecute receives its return value and
        // updates the screen.
        new BackgroundTask<Void, Void, ServiceResult<String>>() {
            @Override
            public ServiceResult<String> doInBackground(Void... params) {
                try {
                    return appContext.forumManager.newConversation(moduleId, recipient, subject, message);
                } catch (Exception ex) {
                    AppLog.log(ex);
                    return null;
                }
            }

            @Override
            public void onPostExecute(ServiceResult<String> result) {
                if (result != null && result.success) {
                    // Result code 1 tells the starting activity that the conversation was created.
                    setResult(1);
                    finish();
                } else {
                    // The server's message is shown when there is one; a null result or a null
                    // message falls back to the standard error string.
                    String error = result != null && result.message != null ? result.message : getString(R.string.standard_error_message);
                    Toast.makeText(ForumNewConversationActivity.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
