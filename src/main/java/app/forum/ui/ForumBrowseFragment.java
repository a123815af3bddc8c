/*
 * Shows one level of a module's forum tree as a tappable list and opens deeper levels or topic
 * lists inside the parent fragment's frame. onCreate caches the host activity and application
 * context, onViewCreated sets up swipe refresh, and onActivityCreated reads the module and forum
 * ids, builds the list and starts LoadTopicsTask unless an earlier load exists. The task fetches
 * forums through forumManager when none are cached, then fills the shared topics list and a fresh
 * ForumAdapter. A row tap goes through openItem to a URL or to navigateToForum, while swipe or
 * menu refresh clears the cached forums and reruns the task. Scroll callbacks hide or show the
 * toolbar and media player, and a submitted search opens ForumSearchActivity.
 */
package app.forum.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.malayalam.songs.lyrics.R;

import java.util.ArrayList;
import java.util.List;

import app.data.forum.ForumData;
import app.data.forum.ForumItem;
import app.core.model.types.DisplayMode;
import app.common.BackgroundTask;
import app.common.IconTinter;
import app.common.TextUtils2;
import app.util.AppLog;
import app.util.ColorUtils;
import app.util.DensityUtils;

/**
 * Acts as its own listener for search, search close, swipe refresh and list scroll events,
 * registering this with the SearchView, the swipe layout and the list view. The shared fields
 * below are filled in onCreate and onActivityCreated before the task, adapter and handlers read
 * them.
 */
public class ForumBrowseFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

	/**
	 * Has no methods; onAttach only checks that the host activity implements it, and the cast
	 * there throws ClassCastException when it does not.
	 */
	public interface FragmentCallbacks
	{
	}

	/**
	 * A Handler built with no arguments binds to the looper of the thread that constructs the
	 * fragment, which is where onRefresh's delayed runnable runs.
	 */
	public final Handler handler = new Handler();

	public ApplicationContext appContext;
    /**
     * Read by the task and the adapter; both refresh handlers set its forums list to null so that
     * doInBackground fetches again.
     */
    public ForumData forumData;
    /**
     * Rows for the adapter: the current forum first when it is not a category, then every forum
     * whose parentId equals forumId. The task reuses this list and clears it on each load.
     */
    public List<ForumItem> topics;
    public ObservableListView listView;
    public ForumAdapter adapter;
    public TextView emptyView;
    public View headerSpacer;
    public Module module;
    public long moduleId;
    /**
     * "-1" marks the root; onActivityCreated keeps it when no ForumId argument is given, and
     * onPostExecute may replace it with the parent id of the top-level forums.
     */
    public String forumId = "-1";
    public ForumItem forum = null;
    /**
     * Adapter index of the last tapped row, already moved back by one for the header spacer.
     */
    public int selectedIndex;
    public MainActivity mainActivity;
    public SearchView searchView;
    public MenuItem searchMenuItem = null;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Null until the first load. Each handler that replaces it first checks that the previous task
     * has finished, so this fragment starts no second load while one is still running.
     */
    public LoadTopicsTask loadTask;

    /**
     * Resolves the theme's actionBarSize attribute against the activity theme and returns it in
     * pixels. tv.data is 0 for a fresh TypedValue, so no extra style is applied. Both the list
     * header spacer and the swipe spinner offset use it.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] abSzAttr = new int[] {
                R.attr.actionBarSize
        };

        final TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        // The result is -1 when actionBarSize is not defined, which shrinks the header spacer by
        // one pixel instead of failing.
        final int actionBarSize = a.getDimensionPixelSize(0, -1);
        // The TypedArray is recycled only after the size has been copied out into actionBarSize.
        a.recycle();
        return actionBarSize;
    }

    /**
     * Fades the progress spinner out, and ProgressFadeListener sets it to GONE when the fade ends.
     * Nothing happens once the view is destroyed, and any error, such as a missing progress view,
     * is logged and swallowed.
     */
    public final void fadeOutProgressBar()
    {
        try {
            if(getView() != null)
            {
                final ProgressBar progressBar = getView().findViewById(R.id.progress);

                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                // A finished Animation does not keep its end state, so without this listener the
                // spinner would show again after fading.
                fadeOut.setAnimationListener(new ProgressFadeListener(progressBar));

                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Replaces forum_browse_root_frame in the parent fragment's child manager and adds the change
     * to the back stack, so Back returns to this list. Returns without doing anything when forumId
     * names no known forum. fromForumId is the forum this list is showing; openItem passes the
     * current forumId.
     */
    public void navigateToForum(final Long moduleId, final String forumId, final String fromForumId) {
        final ForumData forumData = appContext.forumManager.getForumData(moduleId);
        final ForumItem forum = appContext.forumManager.getForum(moduleId, forumId);

        if (forum == null) return;

        // Categories skip the scan and open as a nested browse list unless they are the forum
        // already being browsed.
        boolean hasSubForum = false;
        if (!forum.isCategory) {
            for (ForumItem item : forumData.forums) {
                if (item.parentId.equals(forumId)) {
                    hasSubForum = true;
                    break;
                }
            }
        }

        // A leaf forum, or the current forum listed among its own children, opens its topics
        if (!forum.isCategory && !hasSubForum || (forumId != null && forumId.equals(fromForumId))) {
            // Example: while browsing "12", tapping the row for forum 12 itself passes fromForumId
            // "12" and lands here even if 12 has children. Tapping child "15", which is not a
            // category but has children, goes to the else branch.
            Fragment fragment = new ForumTopicFragment();

            Bundle args = new Bundle();
            // ForumTopicFragment receives ARG_-prefixed keys, while a nested ForumBrowseFragment
            // reads "ForumId" and "ModuleId" in onActivityCreated, so the two key sets must stay
            // as they are.
            args.putString("ARG_FORUM_ID", forumId);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            fragment.setArguments(args);

            FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumTopicFragment");
            transaction.addToBackStack("ForumTopicFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // commitAllowingStateLoss lets the navigation run even after the activity has saved
            // its state, at the cost that the change can be lost on restore.
            transaction.commitAllowingStateLoss();
        }
        else {
            Fragment fragment = new ForumBrowseFragment();

            Bundle args = new Bundle();
            // Same keys that onActivityCreated reads; without ForumId the new list would start at
            // the root "-1".
            args.putString("ForumId", forumId);
            args.putLong("ModuleId", moduleId);
            fragment.setArguments(args);

            FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
            transaction.addToBackStack("ForumBrowseFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Only the end of the animation matters here: it hides the spinner that fadeOutProgressBar
     * animated.
     */
    public class ProgressFadeListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressFadeListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Caches one row's title and icon views in the row's tag, so a recycled row is bound without
     * new lookups.
     */
    public class ViewHolder {
        public TextView titleView;
        public ImageView iconView;
    }

    /**
     * Binds each ForumItem to a title and an icon, tinting both with a single theme colour. The
     * resource given to ArrayAdapter goes unused for rows, because getView inflates
     * itemLayoutResource instead. It reads the enclosing fragment's forumData to decide on
     * dimming.
     */
    public class ForumAdapter extends ArrayAdapter<ForumItem> {

        public ApplicationContext appContext;
        public List<ForumItem> items;
        public int itemLayoutResource;
        public LayoutInflater inflater;

        public ForumAdapter(Context context, int resource, List<ForumItem> items, int itemLayoutResource) {
            super(context, resource, items);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.items = items;
            this.itemLayoutResource = itemLayoutResource;

            inflater = (LayoutInflater) this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            try {
                ViewHolder holder;
                if (view == null) {
                    view = inflater.inflate(this.itemLayoutResource, null, false);
                    holder = new ViewHolder();

                    holder.iconView = view.findViewById(R.id.icon);
                    holder.titleView = view.findViewById(R.id.title);

                    view.setTag(holder);
                } else {
                    // Recycled rows carry the holder set above, so findViewById runs once per row
                    // view.
                    holder = (ViewHolder) view.getTag();
                }

                // position is an adapter index; the list view removes the header offset before it
                // calls getView.
                ForumItem item = items.get(position);

                holder.titleView.setText(item.name);

                // The footer colour dims a row only when the forum is restricted, a session exists
                // and the item is not accessible. Every other case gets the normal title colour,
                // and text and icon always share the same colour.
                if (appContext.themeManager.isDarkTheme()) {

                    if (forumData.isRestricted() && forumData.hasSession() && !item.accessible) {
                        holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                    }
                } else {
                    if (forumData.isRestricted() && forumData.hasSession() && !item.accessible) {
                        holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                    } else {
                        holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            } catch (Exception ex) {
                // A binding error is logged, and the row is returned as far as it was built.
                AppLog.error(ex);
            }

            return view;
        }
    }

    /**
     * Sets the action bar title to the current forum's name, or to the module name at the root,
     * after formatting it with TextUtils2. onResume calls it, so the title is set again each time
     * this list resumes.
     */
    public void updateTitle()
    {
        try {
            SpannableString s;
            if (forum == null) {
                s = new SpannableString(TextUtils2.format(appContext, module.getName()));
            } else {
                s = new SpannableString(TextUtils2.format(appContext, forum.name));
            }
            // The theme's ActionBarBgColor string is parsed to a colour, and
            // ColorUtils.getTextColor picks a readable text colour for it. The span covers the
            // whole title.
            s.setSpan(new ForegroundColorSpan(ColorUtils.getTextColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor))), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(s);
        } catch (Exception ex) {
            // Exceptions without a message are dropped without being logged.
            if (ex.getMessage() != null)
                AppLog.error(ex);
        }
    }

    /**
     * onPreExecute hides the empty view and shows the spinner, and doInBackground fills the forum
     * data through forumManager. onPostExecute then turns forumData.forums into the rows for this
     * level and picks the list or the empty view.
     */
    public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgressBar();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Fetches only when no forums are cached. The steps run in this order: prepare the
                // module, then log in and load the config if there is no config yet, then load the
                // forums.
                if (forumData.forums == null || forumData.forums.size() == 0) {
                    appContext.forumManager.prepare(moduleId);
                    if (forumData.config == null) {
                        // Login is tried only when the config is missing and nobody is logged in,
                        // with the credentials stored for this forum.
                        if (!appContext.forumManager.isLoggedIn()) {
                            String username = appContext.credentialStore.getUsername(forumData);
                            String password = appContext.credentialStore.getPassword(forumData);
                            appContext.forumManager.login(username, password);
                        }
                        appContext.forumManager.loadForumConfig(moduleId);
                    }
                    appContext.forumManager.loadForums(moduleId);
                }
            } catch (Exception ex) {
                // Any failure returns false, which makes onPostExecute show the empty view and an
                // error toast.
                AppLog.error(ex);
                return false;
            }

            return true;
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            // result is a Boolean object, so it is checked for null before it is unboxed.
            if (result != null && result == true) {
                try {
                    if (topics == null) topics = new ArrayList<>();
                    else topics.clear();

                    // Putting the current non-category forum first lets its own topics open from
                    // this list. navigateToForum recognises that row because its id equals
                    // forumId.
                    if (forum != null && !forum.isCategory) topics.add(forum);

                    for (ForumItem item : forumData.forums) {
                        // Children are matched by String equals on parentId, so an item with a
                        // null parentId throws here and ends in the catch below, which shows the
                        // error state.
                        if (item.parentId.equals(forumId))
                            topics.add(item);
                    }

                    // No forum matched: browse the children of the first forum whose parent is not in the list
                    if (forumId.equals("-1") && forumData.forums.size() > 0 && topics.size() == 0)
                    {
                        // A forum whose parentId matches no forum id is top level, and its
                        // parentId becomes forumId for later taps. Example: A (id 1, parent 0) and
                        // B (id 2, parent 1), with no forum 0. A's parent is not found, so forumId
                        // becomes "0" and A is listed.
                        outerloop:
                        for (ForumItem item : forumData.forums) {
                            boolean found = false;
                            for(ForumItem item2 : forumData.forums)
                            {
                                if (item.parentId.equals(item2.id))
                                {
                                    found = true;
                                    break;
                                }
                            }
                            if(found == false) {
                                forumId = item.parentId;
                                for (ForumItem item2 : forumData.forums) {
                                    if (item2.parentId.equals(forumId))
                                        topics.add(item2);
                                }
                                // The labelled break leaves both loops after the first top-level
                                // parent is found, so the list shows the children of only that one
                                // root.
                                break outerloop;
                            }
                        }
                    }
                    // Each load builds a new adapter over the same topics list; rows use
                    // forum_browse_item.
                    adapter = new ForumAdapter(appContext, R.layout.forum_browse, topics, R.layout.forum_browse_item);

                    listView.setAdapter(adapter);

                    // The row count decides whether the list or the empty view is shown.
                    if (adapter == null || adapter.getCount() == 0)
                    {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    else {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
            else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }

            // Runs after both success and failure, so the spinner is faded once the load ends.
            fadeOutProgressBar();
        }
    }

    /**
     * position is an adapter index. An item with a non-empty, valid URL opens through
     * appContext.openUrl. Any other item moves through the forum tree, with the current forumId
     * passed as its origin.
     */
    public final void openItem(int position) {
        ForumItem item = adapter.getItem(position);
        try {
            if (item.url != null && item.url.length() > 0 && URLUtil.isValidUrl(item.url)) {
                appContext.openUrl(item.url);
            }
            else {
                navigateToForum(moduleId, item.id, forumId);
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Swipe refresh: the swipe spinner is cleared after one second whatever the load does.
     * Progress is shown by the separate progress bar that the task controls.
     */
    @Override
    public void onRefresh() {
        //refresh
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1 * 1000);

        try {
            // Clearing the manager's cached forums and topics and nulling forumData.forums makes
            // doInBackground fetch again.
            appContext.forumManager.resetForums(moduleId);
            appContext.forumManager.resetTopics(moduleId);
            forumData.forums = null;

            // A new task starts only when one exists and has finished. The menu refresh also
            // starts one when none exists.
            if(loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {

                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * setHasOptionsMenu makes onCreateOptionsMenu run for this fragment. The cast to MainActivity
     * throws for any other host, and the cached activity and context are read by the scroll and
     * load code.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mainActivity = (MainActivity) getActivity();
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            FragmentCallbacks callbacks = (FragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentCallbacks");
        }
    }

    /**
     * Reads the ModuleId argument and the optional ForumId argument, then builds the list with a
     * header spacer. It starts the first load, or, when a finished task exists (such as on return
     * from the back stack), puts the earlier adapter back without fetching again.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try
        {
            Bundle args = getArguments();

            // With no arguments bundle, this line throws and the whole setup is skipped with a
            // logged error. getLong yields 0 when ModuleId is absent.
            moduleId= args.getLong("ModuleId");
            module = appContext.dbAdapter.getModule(moduleId);
            forumData = appContext.forumManager.getForumData(moduleId);

            if(args.containsKey("ForumId")) {
                forumId = args.getString("ForumId");
                forum = appContext.forumManager.getForum(moduleId, forumId);
            } else {
                forumId = "-1";
                forum = null;
            }

            View view = getView();
            listView = view.findViewById(R.id.list);
            headerSpacer = new View(getActivity());
            // The spacer is the action bar height plus 54 dp tall, so the first row starts below
            // the overlaid bars. Its minimum height is the bare action bar.
            headerSpacer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DensityUtils.dpToPx(appContext, 54)));
            headerSpacer.setMinimumHeight(getActionBarHeight());
            headerSpacer.setClickable(true);
            listView.addHeaderView(headerSpacer);
            // The list stays hidden until a load, or a finished earlier task, picks between it and
            // the empty view.
            listView.setVisibility(View.GONE);
            listView.setScrollViewCallbacks(this);

            emptyView = view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            }
            else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The header spacer added above occupies list position 0, so list positions
                    // are one ahead of adapter indexes. Row 3 in the list is adapter item 2.
                    selectedIndex = position - 1;
                    openItem(selectedIndex);
                }
            });

            // A task that is still running is left alone; its onPostExecute sets the adapter on
            // the listView field, which was just reassigned above.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
                {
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
                    }
                    else
                    {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }

            this.setUserVisibleHint(true);
            }
        catch(Exception ex)
        {
            AppLog.error(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a container. The layout must contain the list, empty, progress and
        // swipe_container views that later methods look up.
        View view = inflater.inflate(R.layout.forum_browse, null);
        return view;
    }

	/**
	 * The search item is shown only when the forum supports search or has a session. Search bar
	 * mode 1 makes it visible first, but the check that follows decides in the end. Icons are
	 * tinted white or grey600, matching the text colour that suits the action bar background.
	 */
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu resource
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try
		{
            MenuItem reloadItem = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);

            if(appContext.layoutConfig.getSearchBarMode() == 1){
                searchMenuItem.setVisible(true);
            }

            if(forumData.isSearchSupported() || forumData.hasSession()) {
                searchMenuItem.setVisible(true);
                // searchView is assigned only in this branch, and setupSearchView depends on it.
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();
            } else {
                searchMenuItem.setVisible(false);
            }

            if(ColorUtils.getTextColorFor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE)
            {
                reloadItem.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, reloadItem, R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.white);
            }
            else
            {
                reloadItem.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, reloadItem, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

		} catch(Exception ex)
		{
            AppLog.error(ex);
		}
    }

    /**
     * Needs searchView to be set already. It registers this fragment as the query and close
     * listener, and takes the searchable info from the host activity's component when the search
     * service is available.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Starts ForumSearchActivity with the module id and the query under ARG_ keys, and collapses
     * the expanded search view. Returning true tells SearchView that the submit is handled, so its
     * default action does not run.
     */
    @Override
    public boolean onQueryTextSubmit(String s) { // SearchView
        Intent i = new Intent(appContext, ForumSearchActivity.class);
        i.putExtra("ARG_MODULE_ID", moduleId);
        i.putExtra("ARG_SEARCH_QUERY", s);
        appContext.startActivity(i);
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) { //SearchView
        // false leaves text changes to SearchView's default handling.
        return false;
    }

    @Override
    public boolean onClose() { //SearchView
        // false lets SearchView clear and collapse itself as usual.
        return false;
    }

	/**
	 * The menu refresh does the same reset as swipe refresh, but it also starts a load when no
	 * task exists yet; a running task is left alone. The call still goes to super, so this method
	 * does not itself report the item as handled.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.menu_refresh) {
            appContext.forumManager.resetForums(moduleId);
            appContext.forumManager.resetTopics(moduleId);
            forumData.forums = null;

            if(loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {

                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } 
        return super.onOptionsItemSelected(item);
    }

	@Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Restores the menu and the title, and makes the activity's app_bar_search view expand this
     * fragment's search item. That view is shown only in search bar mode 2, and a missing view
     * throws and is logged.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);
            updateTitle();

            TextView appBarSearch = getActivity().findViewById(R.id.app_bar_search);

            appBarSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.layoutConfig.getSearchBarMode() == 2) {
                appBarSearch.setVisibility(View.VISIBLE);
            }
            else {
                appBarSearch.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {
            AppLog.error(ex);
        }
    }

	@Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Scrolling up hides the main toolbar and the media player, and scrolling down shows both. The
     * visibility check skips the call when the toolbar is already in that state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                appContext.mediaManager.hidePlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarVisible()) {
                mainActivity.showToolbar(null);
                appContext.mediaManager.showPlayer();
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * Called from onPreExecute. When the view or the progress bar is missing, the error is logged
     * and the load goes on.
     */
    public final void showProgressBar()
    {
        try
        {
            ProgressBar progress = getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        }
        catch(Exception ex)
        {
            AppLog.error(ex);
        }
    }

    /**
     * Runs before onActivityCreated, so swipeRefresh is set before any refresh can fire.
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);

        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);

        // Set the views used for swipe-up detection.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        //Progress Bar distance from actionBar
        int swipeAdjustStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeAdjustEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int totalTopMarginToPx = DensityUtils.dpToPx(getContext(), 50.0f);
        // Both offsets add the action bar height and 50 dp to their margin. Example: margins of 0,
        // an action bar of 168 px and 50 dp at 150 px give 318 px for the start and the end.
        swipeRefresh.setProgressViewOffset(false, (swipeAdjustStart + (getActionBarHeight() + totalTopMarginToPx)), (swipeAdjustEnd + (getActionBarHeight() + totalTopMarginToPx)));

        // The swipe layout's background follows the theme, dark or light.
        if(appContext.themeManager.isDarkTheme())
        {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }
}
