package com.appyet.activity;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.context.ApplicationContext;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.malayalam.songs.lyrics.R;

import app.feed.list.HomeTabsFragment;
import app.forum.ui.ForumBrowseFragment;
import app.forum.ui.ForumConversationBoxFragment;
import app.handler.ActivityFragmentHandler;

/**
 * The main screen: a toolbar with the home tabs over the content frame, and the player sheet.
 */
public class MainActivity extends AppCompatActivity implements ForumBrowseFragment.FragmentCallbacks,
        ForumConversationBoxFragment.ConversationSelectedListener {
    public ApplicationContext appContext;
    public AppBarLayout appBarLayout;
    public ActivityFragmentHandler fragmentHandler;
    public boolean toolbarVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appContext = (ApplicationContext) getApplicationContext();
        setTheme(appContext.themeManager.isDarkTheme() ? R.style.AppTheme_Dark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appBarLayout = findViewById(R.id.appBarLayout);
        appBarLayout.setBackgroundColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor));
        appContext.mediaManager.playerSheet = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_frame));

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content_frame, new HomeTabsFragment(), "HomeTabsFragment")
                    .commit();
        }
    }

    public void setFragmentHandler(ActivityFragmentHandler fragmentHandler) {
        this.fragmentHandler = fragmentHandler;
    }

    @Override
    public void onBackPressed() {
        if (fragmentHandler != null && fragmentHandler.onBackPressed()) return;
        super.onBackPressed();
    }

    /** Opens the messages of the conversation on appContext.forumSession. */
    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        startActivity(new Intent(this, ForumConversationActivity.class)
                .putExtra("ARG_MODULE_ID", (long) moduleId)
                .putExtra("ARG_CONVERSATION_ID", conversationId));
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    /** Slides the app bar up out of sight; the listener hears the animation. */
    public void hideToolbar(Animator.AnimatorListener listener) {
        toolbarVisible = false;
        appBarLayout.animate().translationY(-appBarLayout.getHeight()).setListener(listener);
    }

    public void showToolbar(Animator.AnimatorListener listener) {
        toolbarVisible = true;
        appBarLayout.animate().translationY(0).setListener(listener);
    }
}
