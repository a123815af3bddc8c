/*
 * Asks for a username and password and signs in to a forum module through forumManager.signIn
 * inside a BackgroundTask. The button runs signIn(), which checks the fields. The task then
 * reports true only if the call returned without throwing, and the activity either finishes or
 * shows a failure toast.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.malayalam.songs.lyrics.R;

import app.common.BackgroundTask;
import app.util.AppLog;

/**
 * Signs in to a forum module ("ARG_MODULE_ID"): the credentials are kept and the session marked,
 * then the screen closes. An empty field or a refused login shows a message and stays.
 */
public class ForumSignInActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        setTitle(R.string.sign_in);
        findViewById(R.id.sign_in).setOnClickListener(view -> signIn());
    }

    public void signIn() {
        final ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        // The username is trimmed, so one made only of spaces is rejected as empty.
        final String username = ((EditText) findViewById(R.id.username)).getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces stay part of it; only a
        // completely empty password is refused here.
        final String password = ((EditText) findViewById(R.id.password)).getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.fill_all_fields, Toast.LENGTH_LONG).show();
            return;
        }
        new BackgroundTask<Void, Void, Boolean>() {
            @Override
            public Boolean doInBackground(Void... params) {
                try {
                    // Success is judged only by the absence of an exception; no return value is
                    // checked.
                    appContext.forumManager.signIn(moduleId, username, password);
                    return true;
                } catch (Exception ex) {
                    // The exception is logged and reported as false, so the user sees the generic
                    // sign-in failure text rather than its details.
                    AppLog.log(ex);
                    return false;
                }
            }

            @Override
            public void onPostExecute(Boolean signedIn) {
                if (signedIn) {
                    // No result code is set; the screen just closes.
                    finish();
                } else {
                    Toast.makeText(ForumSignInActivity.this, R.string.sign_in_failed, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
