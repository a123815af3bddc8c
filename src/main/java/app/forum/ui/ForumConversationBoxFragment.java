/*
 * Shows a forum module's conversations as a paged list with infinite scroll. onActivityCreated
 * reads the module id and adds a spacer header, plus a loading footer while more pages are
 * expected. It then either starts the first LoadConversationsTask or reattaches an adapter left
 * from an earlier load. Each task fetches the page after `page`; on success it appends the rows,
 * advances `page` and drops the footer after a short page. The scroll listener starts the next
 * task when the last row shows. Refresh and a successful new-conversation result clear the
 * adapter, call restartPaging and load again. Tapping a row stores it in the forum session and
 * notifies the host activity, which onAttach requires to implement ConversationSelectedListener.
 */
package app.forum.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.malayalam.songs.lyrics.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.common.BackgroundTask;
import app.common.IconTinter;
import app.data.forum.Conversation;
import app.data.forum.ConversationPage;
import app.data.forum.ForumData;
import app.service.forum.ServiceResult;
import app.util.AppLog;
import app.util.ColorUtils;
import app.util.DateUtils;
import app.util.DensityUtils;

public class ForumConversationBoxFragment extends Fragment {

    /**
     * Assigned in onAttach from the host activity; openConversation reports each tapped
     * conversation through it.
     */
    public ConversationSelectedListener listener;
    public ApplicationContext app;

    public View footerView;
    public ListView listView;
    public ConversationAdapter adapter;
    public TextView emptyView;
    /**
     * Index of the last page loaded successfully, so -1 means none yet and the next request asks
     * for page 0. Example: after two successful loads page is 1, and the next task requests page
     * 2.
     */
    public int page = -1;
    /**
     * Requested page size, and also the threshold for the end of data: a reply with fewer rows
     * clears hasMore.
     */
    public int pageSize = 20;
    /**
     * Cleared once a page returns fewer than pageSize items; a reload from page 0 sets it again.
     */
    public boolean hasMore = true;
    /**
     * The scroll listener starts a new load only while this is false.
     */
    public boolean loading = false;
    /**
     * Doubles as a gate. Null means nothing has been loaded, so onActivityCreated starts the first
     * load. Otherwise scrolling and refresh only start a new task once this one reports FINISHED.
     */
    public LoadConversationsTask loadTask;
    public long moduleId;
    /**
     * Looked up in onActivityCreated; the new-conversation menu item checks its sign-in state.
     */
    public ForumData forumModule;

    public final void showProgress() {
        try {
            // If the view is gone, getView() is null and the resulting exception is caught and
            // logged.
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            AppLog.log(ex);
        }
    }


    /**
     * Positions come from the ListView, where the spacer header occupies position 0, so row n maps
     * to adapter item n-1. Example: the first conversation is at position 1, which is adapter item
     * 0.
     */
    public final void openConversation(int position) {
        // Skip the header view
        Conversation conversation = adapter.getItem(position - 1);

        // Open
        app.forumSession.currentConversation = conversation;
        // The session is updated before the listener fires, so whatever the host opens can read
        // the conversation there.
        listener.onConversationSelected(moduleId, conversation.id);
    }

    /**
     * Fades the progress bar with fade_out_fast; FadeOutListener then sets it to GONE, so the bar
     * stays hidden after the animation.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                FadeOutListener fadeOutListener = new FadeOutListener(progressBar);
                anim.setAnimationListener(fadeOutListener);
                progressBar.startAnimation(anim);
            }
        } catch (Exception ex) {
            AppLog.log(ex);
        }
    }


    /**
     * Loads one page per run. onPreExecute hides the empty view and shows progress, doInBackground
     * only fetches, and onPostExecute updates the adapter, the paging fields and the views.
     */
    public class LoadConversationsTask extends BackgroundTask<Void, Void, ServiceResult<ConversationPage>> {
        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        @Override
        public ServiceResult<ConversationPage> doInBackground(Void... params) {
            try {
                // page is read but not changed here; it advances only in onPostExecute on success,
                // so a failed request is retried for the same page.
                int nextPage = page + 1;
                return app.forumManager.getConversations(moduleId, nextPage, pageSize);
            } catch (Exception ex) {
                AppLog.log(ex);
                // A null result sends onPostExecute into its error branch, just like an
                // unsuccessful ServiceResult.
                return null;
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(ServiceResult<ConversationPage> result) {
            // The result can arrive after the fragment is detached, and then touching views or
            // resources would fail.
            if (!isAdded()) {
                return;
            }

            if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
                // Incremented before the view updates, so the page == 0 check below is true only
                // after the first page of a load sequence.
                page++;

                // The first successful load wraps the returned list in a new adapter, with the
                // card layout picked by theme. Later loads append to the same adapter.
                if (adapter == null) {
                    if (app.themeManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(app, R.layout.forum_conversation_box,
                                result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(app, R.layout.forum_conversation_box,
                                result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);

                } else {
                    adapter.addAll(result.data.conversations);
                    // The adapter outlives a rebuilt view: a task that finishes after
                    // onActivityCreated made a new ListView must still attach the adapter to it.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // A short page marks the end. Example: with pageSize 20, a reply of 13 rows clears
                // hasMore, the footer is removed and scrolling stops requesting. Exactly 20 rows
                // still allows one more request, which may return none.
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }

                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }

                // Set result
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // JumpTo
                if (page == 0) {
                    // After the first page the list jumps to the first row below the spacer
                    // header.
                    listView.setSelectionAfterHeaderView();
                }

                loading = false;
                fadeOutProgress();

            } else {
                // Set error; conversations already loaded stay shown, and the next scroll retries.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                // Display error message
                String errMsg = "";
                // A non-empty server message is shown as is; otherwise the generic error string
                // from resources is used.
                if (result != null && result.message != null && result.message.length() > 0) {
                    errMsg = result.message;
                } else {
                    errMsg = getString(R.string.standard_error_message);
                }
                Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
            }

            // Reached on both branches, so the progress bar fades out whether the load worked or
            // not.
            fadeOutProgress();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The application context is cast to ApplicationContext, which holds the forum manager,
        // the session and the theme manager used throughout this fragment.
        app = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout params are not applied by a
        // container.
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        try {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            Bundle args = getArguments();
            // The arguments must carry ARG_MODULE_ID. A missing bundle throws inside the try, and
            // the remaining list setup is skipped after logging.
            moduleId = args.getLong("ARG_MODULE_ID");
            forumModule = app.forumManager.getForumData(moduleId);

            // List
            emptyView = view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (app.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView = view.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            View spaceView = new View(getActivity());
            // The spacer is the action bar height plus 2dp, which pushes the first row down by
            // that amount. It takes list position 0, which is why openConversation subtracts one.
            spaceView.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DensityUtils.dpToPx(app, 2.0F)));
            spaceView.setMinimumHeight(getActionBarHeight());
            spaceView.setClickable(true);
            listView.addHeaderView(spaceView);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
                    openConversation(position);
                }
            });


            // ScrollListener for Infinite Scroll
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Check if we need to add more items
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                        // Requires an existing, finished task, so scrolling never starts the first
                        // load and never overlaps a running one.
                        if (loading == false && loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadTask = new LoadConversationsTask();
                            loadTask.execute();
                        }
                    }
                }
            });

            // Load footer view
            if (hasMore) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                footerView = inflater.inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // Restore the loaded list or start loading
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A finished task with no adapter means the earlier load failed, so the
                        // list stays hidden and the empty view shows.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }

        } catch (Exception ex) {
            AppLog.log(ex);
        }
    }

    /** The next load fetches page 0, and paging goes on from there with the footer back. */
    public final void restartPaging() {
        page = -1;
        // The footer is re-added only if it was removed, which keeps the list from holding two
        // loading footers.
        if (!hasMore) {
            hasMore = true;
            footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
            listView.addFooterView(footerView);
        }
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels; if it cannot be resolved the default
     * of -1 is returned.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] attrs = new int[]{R.attr.actionBarSize};
        TypedArray ta = getActivity().obtainStyledAttributes(tv.data, attrs);
        int height = ta.getDimensionPixelSize(0, -1);
        ta.recycle();
        return height;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem newItem = menu.findItem(R.id.menu_new_conversation);

            // Icons are tinted white when white text suits the configured action bar background,
            // and grey otherwise.
            if (ColorUtils.getTextColorFor(app.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                IconTinter.tint(app, refreshItem, R.color.white);
                newItem.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(app, newItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                IconTinter.tint(app, refreshItem, R.color.grey600);
                newItem.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(app, newItem, R.color.grey600);
            }
        } catch (Exception ex) {
            AppLog.log(ex);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_refresh);
        item.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Without a sign-in the sign-in screen opens through the application context, and no
            // result comes back. With one, the new-conversation screen opens with request code 8,
            // which onActivityResult handles.
            case R.id.menu_new_conversation:
                if (!forumModule.isSignedIn()) {
                    Intent intent = new Intent(app, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    app.startActivity(intent);
                } else {
                    Intent intent = new Intent(app, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    startActivityForResult(intent, 8);
                }
                break;
            case R.id.menu_refresh:
                // Refresh is ignored while a load runs, so two tasks never append pages to the
                // same adapter.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        // Clearing the rows before restartPaging keeps page 0 from being appended
                        // after the old pages.
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    restartPaging();
                    loadTask = new LoadConversationsTask();
                    loadTask.execute();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (requestCode == 8) {
            // Only result code 1 from request 8 triggers the reload, using the same clear,
            // restartPaging and new-task steps as refresh.
            if (resultCode == 1) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                restartPaging();
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        }
    }

    /**
     * Holds one row's child views and is stored in the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    public class ConversationViewHolder {
        public TextView titleView;
        public TextView authorView;
        public SimpleDraweeView avatarView;
        public TextView shortContentView;
        public TextView timeView;
    }

    /**
     * getView reads rows from `conversations`, the same list handed to super. It relies on
     * ArrayAdapter keeping that list as its backing store, so addAll and clear affect what getView
     * sees.
     */
    public class ConversationAdapter extends ArrayAdapter<Conversation> {

        public ApplicationContext appContext;
        public LayoutInflater inflater;
        public List<Conversation> conversations;
        public int layoutResId;

        /**
         * textViewResourceId only goes to super; rows are inflated from layoutResId, because
         * getView is overridden.
         */
        public ConversationAdapter(Context context, int textViewResourceId, List<Conversation> conversations, int layoutResId) {
            super(context, textViewResourceId, conversations);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.conversations = conversations;
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater) this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ConversationViewHolder viewHolder;
                if (convertView == null) {
                    convertView = inflater.inflate(layoutResId, null, false);
                    viewHolder = new ConversationViewHolder();

                    viewHolder.authorView = convertView.findViewById(R.id.conversationauthor);
                    viewHolder.timeView = convertView.findViewById(R.id.conversationtime);
                    viewHolder.titleView = convertView.findViewById(R.id.conversationtitle);
                    viewHolder.shortContentView = convertView.findViewById(R.id.shortcontent);
                    viewHolder.avatarView = convertView.findViewById(R.id.usericon);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ConversationViewHolder) convertView.getTag();
                }

                Conversation conversation = conversations.get(position);

                String authorName = null;
                if (conversation.users != null) {
                    String iconUrl = null;
                    // The users map is keyed by the author field, and each entry is a map that may
                    // hold icon_url and a username.
                    if (conversation.users.containsKey(conversation.author)) {
                        HashMap<String, Object> user = (HashMap<String, Object>) conversation.users.get(conversation.author);
                        if (user.containsKey("icon_url")) {
                            iconUrl = (String) user.get("icon_url");
                        }
                        if (user.containsKey("username")) {
                            // The username arrives as bytes and is decoded with the platform
                            // default charset.
                            authorName = new String((byte[]) user.get("username"));
                        }
                    }

                    // Set icon
                    if (iconUrl != null && iconUrl.length() > 0) {
                        Uri uri = Uri.parse(iconUrl);
                        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(uri);
                        builder.setAutoPlayAnimations(true);
                        // Handing over the recycled view's old controller lets Fresco reuse it
                        // instead of building a new one for each bind.
                        builder.setOldController(viewHolder.avatarView.getController());
                        AbstractDraweeController controller = builder.build();
                        viewHolder.avatarView.setController(controller);
                    } else {
                        // The default avatar is set explicitly so a recycled row never keeps the
                        // previous conversation's image.
                        if (appContext.themeManager.isDarkTheme()) {
                            viewHolder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            viewHolder.avatarView.setImageResource(R.drawable.default_avatar_light);
                        }
                    }
                } else {
                    // With no users map the row shows the default avatar, not a recycled row's.
                    viewHolder.avatarView.setImageResource(appContext.themeManager.isDarkTheme() ? R.drawable.default_avatar_dark : R.drawable.default_avatar_light);
                }

                // Fall back to the author field when no username is known
                if (authorName == null) {
                    authorName = conversation.author;
                }

                // Set author name
                viewHolder.authorView.setText(authorName);

                // Set time
                if (conversation.date != null) {
                    viewHolder.timeView.setVisibility(View.VISIBLE);
                    Date now = new Date();
                    // Today's conversations show only a time and older ones only a date, both in
                    // the device time zone. Example: a conversation from earlier today shows its
                    // time, and one from yesterday shows its date.
                    if (DateUtils.isSameDay(conversation.date, now)) {
                        viewHolder.timeView.setText(DateUtils.formatTime(appContext, conversation.date, TimeZone.getDefault()));
                    } else {
                        viewHolder.timeView.setText(DateUtils.formatDate(appContext, conversation.date, TimeZone.getDefault()));
                    }
                } else {
                    // The time is blanked rather than hidden so a recycled row does not keep the
                    // old time.
                    viewHolder.timeView.setVisibility(View.VISIBLE);
                    viewHolder.timeView.setText("");
                }

                // text color
                if (appContext.themeManager.isDarkTheme()) {
                    viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    viewHolder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    viewHolder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }
                // Set title
                if (conversation.title != null && conversation.title.length() > 0) {
                    viewHolder.titleView.setVisibility(View.VISIBLE);
                    viewHolder.titleView.setText(conversation.title);
                } else {
                    // An empty or null title collapses the title view, and the non-empty branch
                    // makes it visible again on recycled rows.
                    viewHolder.titleView.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                // A failed bind is only logged, so the row may be returned partly filled with a
                // recycled row's data.
                AppLog.log(ex);
            }

            return convertView;
        }

    }

    /**
     * Keeps a reference to the progress bar it was created for and sets it to GONE when the fade
     * ends.
     */
    public class FadeOutListener implements Animation.AnimationListener {
        public ProgressBar _progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            _progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            _progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    public interface ConversationSelectedListener {
        /**
         * Implemented by the host activity and receives the module id and the tapped
         * conversation's id.
         */
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            // The exception is rethrown with a message that names the activity lacking the
            // interface, so attaching fails at once.
            throw new ClassCastException(activity.toString() + " must implement ConversationSelectedListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The menu is made visible again on each resume.
        setMenuVisibility(true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
