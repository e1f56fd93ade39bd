/*
 * Runs the app's main screen: a start-side drawer lists subscriptions and tags in an expandable
 * list, an end-side drawer holds quick settings radio groups, and the content area shows articles
 * as either a pull-to-refresh list or a grid. Three CursorLoaders query the app's content
 * provider, all keyed by the shared fields mSubscriptionId and mUserId, and onLoadFinished hands
 * each result to its adapter. Taps, context menus and pull gestures start async tasks that talk to
 * the server or the local state database, and their callbacks end refresh spinners or redraw the
 * drawer. On a fresh start after OAuth, initialize() downloads subscriptions, tags, counts and the
 * first articles on a background thread before the loaders start. Any other start runs the loaders
 * directly. The current subscription and the drawer selection positions survive recreation through
 * onSaveInstanceState.
 */
package net.soltedex.readable;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;

import com.handmark.pulltorefresh.extras.listfragment.PullToRefreshListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

import net.soltedex.readable.aolreader.AolReaderApi;
import net.soltedex.readable.aolreader.AolReaderJson;
import net.soltedex.readable.article.ArticleStateDatabase;
import net.soltedex.readable.asynctask.CancelledCallbackInterface;
import net.soltedex.readable.asynctask.ContinueArticleGridViewAsyncTask;
import net.soltedex.readable.asynctask.ContinueArticleListViewAsyncTask;
import net.soltedex.readable.asynctask.DeleteTagAsyncTask;
import net.soltedex.readable.asynctask.MarkAllAsReadAsyncTask;
import net.soltedex.readable.asynctask.MarkReadByArticleIdAsyncTask;
import net.soltedex.readable.asynctask.MarkReadBySubscriptionIdAsyncTask;
import net.soltedex.readable.asynctask.MarkStarredByArticleIdAsyncTask;
import net.soltedex.readable.asynctask.PostExecuteCallbackInterface;
import net.soltedex.readable.asynctask.RemoveReadByArticleIdAsyncTask;
import net.soltedex.readable.asynctask.RemoveStarredByArticleIdAsyncTask;
import net.soltedex.readable.asynctask.UnsubscribeFeedAsyncTask;
import net.soltedex.readable.asynctask.UpdateArticleGridViewAsyncTask;
import net.soltedex.readable.asynctask.UpdateArticleListViewAsyncTask;
import net.soltedex.readable.asynctask.UpdateSubscriptionListViewAsyncTask;
import net.soltedex.readable.asynctask.UpdateSubscriptionUnreadCountAsyncTask;
import net.soltedex.readable.oauth.OAuth;
import net.soltedex.readable.oauth.OAuthParams;
import net.soltedex.readable.settings.Settings;
import net.soltedex.readable.subscription.Subscription;
import net.soltedex.readable.sync.AolReaderSyncReceiver;
import net.soltedex.readable.sync.AolReaderSyncService;
import net.soltedex.readable.tag.EditTagDialogFragment;

/**
 * Implements every listener interface itself and registers itself with many views, so handlers
 * such as onItemClick, onClick and onCreateContextMenu tell their sources apart by view id. Each
 * of those ids is assigned in onCreate.
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class MainActivity extends FragmentActivity
                          implements LoaderManager.LoaderCallbacks<Cursor>,
                                     OnClickListener,
                                     OnItemClickListener,
                                     OnItemSelectedListener,
                                     OnCheckedChangeListener,
                                     OnQueryTextListener,
                                     OnPullEventListener<ListView>,
                                     OnGroupClickListener,
                                     OnChildClickListener,
                                     OnGroupCollapseListener,
                                     OnGroupExpandListener,
                                     DialogInterface.OnClickListener
{
	/**
	 * Loader ids passed to LoaderManager and switched on in onLoadFinished; they must stay
	 * distinct, or one loader's restart would replace another's.
	 */
	private static final int SUBSCRIPTION_LISTVIEW_LOADER_ID = 0x00;
	private static final int ARTICLE_LISTVIEW_LOADER_ID      = 0x01;
	private static final int ARTICLE_GRIDVIEW_LOADER_ID      = 0x02;
	/**
	 * Request codes for startActivityForResult. onActivityResult acts only on the pager and search
	 * codes with RESULT_OK; a settings result gets only the common article-list notify.
	 */
	private static final int  FROM_ARTICLE_PAGER_ACTIVITY    = 0x00;
	private static final int  FROM_SEARCH_ACTIVITY           = 0x01;
	private static final int  FROM_SETTINGS_ACTIVITY         = 0x02;
	/**
	 * Row cap kept as a string and parsed with Integer.valueOf in both pull-up handlers; once the
	 * article cursor holds 2000 or more rows, pulling up only ends the spinner and fetches
	 * nothing.
	 */
	private static final String  ARTICLE_MAX_NUMBER          = "2000";
	
	/**
	 * Holds the colors and icons of the active theme; they are read from the activity by parse()
	 * after the layout is set, and later used for the list background, drawer icon and star icons.
	 */
	private Theme mTheme;
	private Handler mHandler;
	/**
	 * Cursor most recently delivered by either article loader; context menus, star taps and
	 * pull-up handlers move it to a row to read that article's columns, so it must be non-null and
	 * open before those paths run.
	 */
	private Cursor mArticleCursor;
	/**
	 * User id from Settings, replaced in initialize() when the server returns one; it goes into
	 * every loader bundle, content URI and async task.
	 */
	private String mUserId;
	/**
	 * Null until onCreateOptionsMenu runs, which is why onPause checks it with instanceof before
	 * collapsing.
	 */
	private MenuItem mSearchMenuItem;
	/**
	 * Loading indicators; they are hidden once a loader finishes, after initialize() posts its
	 * results, or when a drawer tap reselects the current subscription.
	 */
	private View mSubscriptionLoadingView = null;
	private View mArticleLoadingView = null;

	private DrawerLayout mDrawerLayout = null;
	private ActionBarDrawerToggle mDrawerToggle = null;

	/**
	 * Adapters start with null cursors and are filled by swapCursor or setGroupCursor in
	 * onLoadFinished; initialize() replaces the subscription adapter with a fresh instance.
	 */
	private SubscriptionListViewAdapter mSubscriptionListViewAdapter = null;
	private ArticleListViewAdapter mArticleListViewAdapter = null;
	private ArticleGridViewAdapter mArticleGridViewAdapter = null;
	/**
	 * The list view comes from the pull-to-refresh fragment and the grid from the layout; only one
	 * of the two wrappers is visible at a time, chosen by the layout setting.
	 */
	private PullToRefreshListFragment mPullToRefreshListFragment = null;
	private PullToRefreshListView mPullToRefreshListView = null;
	private ListView mArticleListView = null;
	private PullToRefreshGridView mPullToRefreshGridView = null;
	private GridView mArticleGridView = null;
	private ExpandableListView mSubscriptionListView;
	/**
	 * Stream shown in the article area: its id builds the article loader URI, its title is the
	 * action bar title, and its url only travels in loader bundles. onCreate defaults it to the
	 * user's reading list, and drawer taps change it.
	 */
	private String mSubscriptionId = "";
	private String mSubscriptionTitle = "";
	private String mSubscriptionUrl = "";
	/**
	 * Drawer selection: a child value of -1 means the group itself is selected, and a group value
	 * of -1 means nothing is selected; setSubscriptionSelection maps both to checked rows.
	 */
	private int mSubscriptionCurrentGroupPosition;
	private int mSubscriptionCurrentChildPosition;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is applied before setContentView so the layout inflates with its attributes;
		// Window.requestFeature below must also come before setContentView, or the framework
		// throws.
		super.onCreate(savedInstanceState);

		/*
		 * Set up theme
		 */
		mTheme = new Theme();
		setTheme(Theme.getCurrentThemeResourceId(getApplicationContext()));
		/*
		 * Enable action bar
		 */
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		/*
		 * Keep soft keyboard hidden
		 */
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		/*
		 * Set layout
		 */
		setContentView(R.layout.main_activity);
		/*
		 * Get theme
		 */
		mTheme.parse(this);
		/*
		 * Set up screen orientation
		 */
		int orientation = Settings.getOrientation(getApplicationContext());
		// ORIENTATION_AUTO follows the sensor, ORIENTATION_PORTRAIT locks portrait, and any other
		// value locks landscape. These match the quick settings values.
		if(orientation == Settings.ORIENTATION_AUTO) {
			// The sensor setting lets the screen rotate freely; the two fixed settings lock it
			// regardless of how the device is held.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if(orientation == Settings.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		/*
		 * Get LinearLayout object for loading message
		 */
		mSubscriptionLoadingView = (LinearLayout)findViewById(R.id.subscription_loading);
		mArticleLoadingView = (LinearLayout)findViewById(R.id.article_loading);
		/*
		 * Get `UserId`
		 */
		mUserId = Settings.getUserId(getApplicationContext());
		/*
		 * Create Handler
		 */
		mHandler = new Handler();
		/*
		 * Get DrawerLayout object
		 */
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		/*
		 * Set a custom shadow that overlays the main content when the drawer
		 * opens
		 */
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		/*
		 * Enable ActionBar app icon to behave as action to toggle nav drawer
		 */
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Together with the call above, this makes the action bar home icon clickable, so taps
		// reach onOptionsItemSelected, where mDrawerToggle handles them.
		getActionBar().setHomeButtonEnabled(true);
		/*
		 * ActionBarDrawerToggle ties together the proper interactions
		 * between the navigation drawer and the action bar app icon.
		 */
		mDrawerToggle = new ActionBarDrawerToggle(
			this,
			mDrawerLayout,
			mTheme.getDrawerIcon(),
			R.string.drawer_open,
			R.string.drawer_close
		) {
			// Both drawer callbacks call invalidateOptionsMenu so onPrepareOptionsMenu runs again
			// and swaps the visible action items and the title for the new drawer state.
			public void onDrawerClosed(View view) {
				/*
				 * Call `onPrepareOptionsMenu()`
				 */
				invalidateOptionsMenu();
				// Redraws the subscription rows, so unread counts changed while the drawer was
				// shut or open are shown.
				mSubscriptionListViewAdapter.notifyDataSetChanged();
			}
			public void onDrawerOpened(View drawerView) {
				/*
				 * Call `onPrepareOptionsMenu()`
				 */
				invalidateOptionsMenu();
				mSubscriptionListViewAdapter.notifyDataSetChanged();
			}
		};
		// Registering the toggle as the drawer listener animates the home indicator and delivers
		// the open and close callbacks defined above.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// Shows the drawer indicator instead of the plain up arrow on the home icon.
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		/*
		 * Use PullToRefreshListView library
		 * Get PullToRefreshListFragment
		 */
		mPullToRefreshListFragment = (PullToRefreshListFragment)getSupportFragmentManager().findFragmentById(R.id.article_pull_to_frefresh_list_fragment);
		/*
		 * Get PullToRefreshListView object from PullToRefreshListFragment
		 */
		mPullToRefreshListView = mPullToRefreshListFragment.getPullToRefreshListView();
		/*
		 * Set handling pull event TOP/BOTTOM for PullToRefreshListView object
		 */
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// This activity's onPullEvent is empty, so pull state changes are ignored; refresh work
		// happens only in the OnRefreshListener2 set below.
		mPullToRefreshListView.setOnPullEventListener(this);
		/*
		 * Set ListViewShown() to No animation
		 */
		mPullToRefreshListFragment.setListShownNoAnimation(true);
		// Shown by the wrapper when the adapter has no rows, for example before the first load or
		// when the chosen stream is empty.
		mPullToRefreshListView.setEmptyView(getLayoutInflater().inflate(R.layout.empty_view, null));
		/*
		 * Set up string message for PullToRefreshListView
		 */
		mPullToRefreshListView.getLoadingLayoutProxy(true, false).setPullLabel(getString(R.string.article_listview_top_pull_label));
		// The (true, false) proxy labels the top (pull-down) indicator and (false, true) the
		// bottom (pull-up) one; the grid below gets the same six string resources.
		mPullToRefreshListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.article_listview_top_release_label));
		mPullToRefreshListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.article_listview_top_refreshing_label));
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.article_listview_bottom_pull_label));
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.article_listview_bottom_release_label));
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.article_listview_bottom_refreshing_label));

		// Lets the list take focus, which the volume key paging in dispatchKeyEvent works with
		// through setSelection.
		mPullToRefreshListView.setFocusable(true);
		/*
		 * OnRefreshListener for pull down, pull up
		 */
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			// Pull-down refreshes the stream in mSubscriptionId as it stands at the moment of the
			// pull. Success ends the spinner and redraws the drawer so new unread counts appear;
			// cancellation only ends the spinner.
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				String authority = Settings.getAuthority(getApplicationContext());
				UpdateArticleListViewAsyncTask updateArticleListViewAsyncTask
					= new UpdateArticleListViewAsyncTask(MainActivity.this, mSubscriptionId, authority, mUserId);
				updateArticleListViewAsyncTask.setPostExecuteCallback(new PostExecuteCallbackInterface() {
					@Override
					public void onUpdateUi(Bundle bundle)
					{
						stopArticleListViewUpdating();

						if(mSubscriptionListViewAdapter instanceof SubscriptionListViewAdapter) {
							mSubscriptionListViewAdapter.notifyDataSetChanged(true);
						}
					}
				});
				updateArticleListViewAsyncTask.setCancelledCallback(new CancelledCallbackInterface() {
					@Override
					public void onUpdateUi()
					{
						stopArticleListViewUpdating();
					}
				});
				updateArticleListViewAsyncTask.execute("");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Pull-up needs an open cursor with at least one row, because the last row's id is
				// the starting point for the next batch; a null, closed or empty cursor falls to
				// the else branch.
				if((mArticleCursor instanceof Cursor) && !mArticleCursor.isClosed() && (mArticleCursor.getCount() >= 0x01)) {
					int cursorCount = mArticleCursor.getCount();
					// For example, with 2000 rows loaded, 2000 >= 2000, so the spinner stops and
					// no task starts.
					if(cursorCount >= Integer.valueOf(ARTICLE_MAX_NUMBER)) {
						stopArticleListViewUpdating();
					} else {
						/*
						 * Get the last `$streamId/$articleId`
						 * That is, `$streamId/` is removed from `$streamId/$articleId`
						 */
						mArticleCursor.moveToLast();
						// Reads the full id of the last loaded row, which is expected to hold a
						// stream part and an article part joined by a slash.
						String articleLongId = mArticleCursor.getString(mArticleCursor.getColumnIndex("id"));
						String[] splitArticleId = articleLongId.split("/", 0);
						// Element 1 is the text between the first and second slash: "s/42" gives
						// "42". The id must therefore contain at least one slash, or this index is
						// out of range.
						String articleId = splitArticleId[0x01];
						String authority = Settings.getAuthority(getApplicationContext());
						// Takes the current stream and the bare id of the last row; its callbacks
						// match the pull-down ones: end the spinner, and redraw the drawer on
						// success.
						ContinueArticleListViewAsyncTask continueArticleListViewAsyncTask
							= new ContinueArticleListViewAsyncTask(MainActivity.this, mSubscriptionId, articleId, authority, mUserId);
						continueArticleListViewAsyncTask.setPostExecuteCallback(new PostExecuteCallbackInterface() {
							@Override
							public void onUpdateUi(Bundle bundle)
							{
								stopArticleListViewUpdating();

								if(mSubscriptionListViewAdapter instanceof SubscriptionListViewAdapter) {
									mSubscriptionListViewAdapter.notifyDataSetChanged(true);
								}
							}
						});
						continueArticleListViewAsyncTask.setCancelledCallback(new CancelledCallbackInterface() {
							@Override
							public void onUpdateUi()
							{
								stopArticleListViewUpdating();
							}
						});
						continueArticleListViewAsyncTask.execute("");
					}
				} else {
					// With nothing to continue from, the spinner is stopped at once so the bottom
					// indicator does not keep spinning.
					stopArticleListViewUpdating();
				}
			}
		});

		/* 
		 * PULL_FROM_START enables only the pull down gesture at the top of the list.
		 */
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		/*
		 * Set up handling event for item clicking of ArticleListView
		 */
		mArticleListView = mPullToRefreshListView.getRefreshableView();
		// The refreshable list gets an app id so onItemClick and onCreateContextMenu can tell it
		// from the grid by parent.getId() and view.getId().
		mArticleListView.setId(R.id.article_listview);
		mArticleListView.setBackgroundColor(mTheme.getWindowBackgroundColor());
		// Divider height is zero, so only the row layouts separate items.
		mArticleListView.setDividerHeight(0x00);
		mArticleListView.setOnItemClickListener(this);
		/*
		 * Set up adapter for `ArticleListView`
		 */
		mArticleListViewAdapter = new ArticleListViewAdapter(this, null);
		// Star taps in list rows arrive in onClick under article_listview_item_square_layout.
		mArticleListViewAdapter.setOnStarClickListener(this);
		mArticleListView.setAdapter(mArticleListViewAdapter);
		/*
		 * Show the list
		 */
		mPullToRefreshListFragment.setListShown(true);
		/*
		 * Register for Context Menu
		 */
		registerForContextMenu(mArticleListView);
		/*
		 * Use `PullToRefreshGridView` library
		 */
		mPullToRefreshGridView = (PullToRefreshGridView)findViewById(R.id.article_pull_to_refresh_gridview);
		// The grid's pull events are ignored on purpose; its refresh work is in the
		// OnRefreshListener2 below.
		mPullToRefreshGridView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<GridView>() {
			public void onPullEvent(final PullToRefreshBase<GridView> refreshView, final State state, final Mode direction) {}
		});
		// Lets the user keep scrolling the grid while a refresh spinner is running.
		mPullToRefreshGridView.setScrollingWhileRefreshingEnabled(true);
		mPullToRefreshGridView.setEmptyView(getLayoutInflater().inflate(R.layout.empty_view, null));
		mArticleGridView = mPullToRefreshGridView.getRefreshableView();
		// The app id lets onItemClick and the context menu code treat grid positions as direct
		// cursor rows, without the list's offset of one.
		mArticleGridView.setId(R.id.article_gridview);
		/*
		 * Set up string message for PullToRefreshGridView
		 */
		mPullToRefreshGridView.getLoadingLayoutProxy(true, false).setPullLabel(getString(R.string.article_listview_top_pull_label));
		mPullToRefreshGridView.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.article_listview_top_release_label));
		mPullToRefreshGridView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.article_listview_top_refreshing_label));
		mPullToRefreshGridView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.article_listview_bottom_pull_label));
		mPullToRefreshGridView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.article_listview_bottom_release_label));
		mPullToRefreshGridView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.article_listview_bottom_refreshing_label));
		// Grid taps go to the same onItemClick as list taps; the branch on parent id decides the
		// position mapping.
		mArticleGridView.setOnItemClickListener(this);
		/*
		 * OnRefreshListener for pull down, pull up
		 */
		mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			// Mirrors the list refresh listener, with the grid's async tasks and
			// stopArticleGridViewUpdating in every callback; its pull-up uses the same 2000-row
			// cap and last-row id split.
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView)
			{
				String authority = Settings.getAuthority(getApplicationContext());
				UpdateArticleGridViewAsyncTask updateGridViewAsyncTask
					= new UpdateArticleGridViewAsyncTask(MainActivity.this, mSubscriptionId, authority, mUserId);
				updateGridViewAsyncTask.setPostExecuteCallback(new PostExecuteCallbackInterface() {
					@Override
					public void onUpdateUi(Bundle bundle)
					{
						stopArticleGridViewUpdating();

						if(mSubscriptionListViewAdapter instanceof SubscriptionListViewAdapter) {
							mSubscriptionListViewAdapter.notifyDataSetChanged(true);
						}
					}
				});
				updateGridViewAsyncTask.setCancelledCallback(new CancelledCallbackInterface() {
					@Override
					public void onUpdateUi()
					{
						stopArticleGridViewUpdating();
					}
				});
				updateGridViewAsyncTask.execute("");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView)
			{
				// Same precondition as the list pull-up: an open, non-empty cursor is needed to
				// find the last row.
				if((mArticleCursor instanceof Cursor) && !mArticleCursor.isClosed() && (mArticleCursor.getCount() >= 0x01)) {
					int cursorCount = mArticleCursor.getCount();
					if(cursorCount >= Integer.valueOf(ARTICLE_MAX_NUMBER)) {
						stopArticleGridViewUpdating();
					} else {
						/*
						 * Get the last `$streamId/$articleId`
						 * That is, `$streamId/` is removed from `$streamId/$articleId`
						 */
						mArticleCursor.moveToLast();
						String articleLongId = mArticleCursor.getString(mArticleCursor.getColumnIndex("id"));
						String[] splitArticleId = articleLongId.split("/", 0);
						String articleId = splitArticleId[0x01];
						String authority = Settings.getAuthority(getApplicationContext());
						ContinueArticleGridViewAsyncTask continueGridViewAsyncTask
							= new ContinueArticleGridViewAsyncTask(MainActivity.this, mSubscriptionId, articleId, authority, mUserId);
						continueGridViewAsyncTask.setPostExecuteCallback(new PostExecuteCallbackInterface() {
							@Override
						    public void onUpdateUi(Bundle bundle)
							{
								stopArticleGridViewUpdating();

								if(mSubscriptionListViewAdapter instanceof SubscriptionListViewAdapter) {
									mSubscriptionListViewAdapter.notifyDataSetChanged(true);
								}
						    }
						});
						continueGridViewAsyncTask.setCancelledCallback(new CancelledCallbackInterface() {
							@Override
						    public void onUpdateUi()
							{
								stopArticleGridViewUpdating();
						    }
						});
						continueGridViewAsyncTask.execute("");
					}
				} else {
					stopArticleGridViewUpdating();
				}
			}
		});
		// The grid adapter gets no star listener; star toggling through onClick exists only for
		// list rows.
		mArticleGridViewAdapter = new ArticleGridViewAdapter(this, null);
		mArticleGridView.setAdapter(mArticleGridViewAdapter);
		/*
		 * Register for Context Menu
		 */
		registerForContextMenu(mArticleGridView);
		/*
		 * Switch ArticleListView and ArticleGridView from Settings
		 * (rich list, simple list, otherwise grid)
		 */
		int layout = Settings.getLayout(getApplicationContext());
		// Rich and simple list are list styles and anything else is the grid. Only one of the two
		// views is visible at a time.
		if((layout == Settings.LAYOUT_RICH_LIST) || (layout == Settings.LAYOUT_SIMPLE_LIST)) {
			// Visibility is also what dispatchKeyEvent checks to decide which view the volume keys
			// page.
			mPullToRefreshListView.setVisibility(View.VISIBLE);
			mPullToRefreshGridView.setVisibility(View.GONE);
		} else {
			mPullToRefreshListView.setVisibility(View.GONE);
			mPullToRefreshGridView.setVisibility(View.VISIBLE);
		}
		/*
		 * Set up handling event for item clicking of SubscriptionListView
		 */
		mSubscriptionListView = (ExpandableListView)findViewById(R.id.subscription_listview);
		// Group and child taps both select a stream and close the drawer; onGroupClick returns
		// true, so a group tap does not expand or collapse the group.
		mSubscriptionListView.setOnGroupClickListener(this);
		mSubscriptionListView.setOnChildClickListener(this);
		mSubscriptionListView.setDividerHeight(0x00);
		// Null indicators remove the default expand arrows; groups are expanded and collapsed by
		// the favicon tap in onClick.
		mSubscriptionListView.setGroupIndicator(null);
		mSubscriptionListView.setChildIndicator(null);
		// Only expand is acted on, in onGroupExpand, to restore a child selection; the collapse
		// callback is empty.
		mSubscriptionListView.setOnGroupCollapseListener(this);
		mSubscriptionListView.setOnGroupExpandListener(this);
		/*
		 * Set up Context Menu
		 */
		registerForContextMenu(mSubscriptionListView);
		/*
		 * Set up adapter for `SubscriptionListView`
		 */
		mSubscriptionListViewAdapter = new SubscriptionListViewAdapter(null, this);
		// Favicon taps arrive in onClick under group_subscription_listview_item_square_layout and
		// toggle that group's expansion.
		mSubscriptionListViewAdapter.setOnFaviconClickListener(this);
		mSubscriptionListView.setAdapter(mSubscriptionListViewAdapter);
		/*
		 * Set up `QuickSettings`
		 */
		/* View settings */
		RadioGroup quickSettingsView = (RadioGroup)findViewById(R.id.quick_settings_view);
		// Any stored value other than VIEW_ALL checks the unread-only button.
		int view = Settings.getView(getApplicationContext());
		if(view == Settings.VIEW_ALL) {
			quickSettingsView.check(R.id.quick_settings_view_all);
		} else {
			quickSettingsView.check(R.id.quick_settings_view_unread);
		}
		// The listener is attached only after check(), so setting the initial buttons does not
		// call onCheckedChanged; otherwise the font and theme groups would call recreate() on
		// every creation.
		quickSettingsView.setOnCheckedChangeListener(this);
		/* Layout settings */
		RadioGroup quickSettingsLayout = (RadioGroup)findViewById(R.id.quick_settings_layout);
		// Same three-way split as the layout choice above: rich list, simple list, or the grid for
		// any other value.
		int currentLayout = Settings.getLayout(getApplicationContext());
		if(currentLayout == Settings.LAYOUT_RICH_LIST) {
			quickSettingsLayout.check(R.id.quick_settings_layout_rich_list);
		} else if(currentLayout == Settings.LAYOUT_SIMPLE_LIST) {
			quickSettingsLayout.check(R.id.quick_settings_layout_simple_list);
		} else {
			quickSettingsLayout.check(R.id.quick_settings_layout_grid);
		}
		quickSettingsLayout.setOnCheckedChangeListener(this);
		/* Font size settings */
		RadioGroup quickSettingsFont = (RadioGroup)findViewById(R.id.quick_settings_font);
		// Any stored size other than small or medium checks the large button.
		int fontSize = Theme.getFontSize(getApplicationContext());
		if(fontSize == Theme.FONT_SIZE_SMALL) {
			quickSettingsFont.check(R.id.quick_settings_font_small);
		} else if(fontSize == Theme.FONT_SIZE_MEDIUM) {
			quickSettingsFont.check(R.id.quick_settings_font_medium);
		} else {
			quickSettingsFont.check(R.id.quick_settings_font_large);
		}
		quickSettingsFont.setOnCheckedChangeListener(this);
		/* Theme settings */
		RadioGroup quickSettingsTheme = (RadioGroup)findViewById(R.id.quick_settings_theme);
		// Any stored theme other than light checks the dark button.
		int theme = Theme.getTheme(getApplicationContext());
		if(theme == Theme.THEME_LIGHT) {
			quickSettingsTheme.check(R.id.quick_settings_light);
		} else {
			quickSettingsTheme.check(R.id.quick_settings_dark);
		}
		quickSettingsTheme.setOnCheckedChangeListener(this);
		/* Screen orientation settings */
		RadioGroup quickSettingsOrientation = (RadioGroup)findViewById(R.id.quick_settings_orientation);
		// Mirrors the orientation chosen above, so the radio buttons match the requested
		// orientation.
		int currentOrientation = Settings.getOrientation(getApplicationContext());
		if(currentOrientation == Settings.ORIENTATION_AUTO) {
			quickSettingsOrientation.check(R.id.quick_settings_orientation_auto);
		} else if(currentOrientation == Settings.ORIENTATION_PORTRAIT) {
			quickSettingsOrientation.check(R.id.quick_settings_orientation_portrait);
		} else {
			quickSettingsOrientation.check(R.id.quick_settings_orientation_landscape);
		}
		quickSettingsOrientation.setOnCheckedChangeListener(this);
		/*
		 * OAuth initialization if necessary
		 */
		mSubscriptionId = "user/" + mUserId + "/state/reading-list";
		// Defaults for the reading list; child position -1 marks group 0 as the selection, and a
		// restored state overwrites these values.
		mSubscriptionUrl = "";
		mSubscriptionTitle = getResources().getString(R.string.subscription_reading_list_name);
		mSubscriptionCurrentGroupPosition = 0x00;
		mSubscriptionCurrentChildPosition = -0x01;
		
		// A fresh start from the OAuth flow syncs from the server first; a plain fresh start
		// queries local data at once; a recreation reconnects to the loaders it had.
		if((savedInstanceState == null) && getIntent().getBooleanExtra("FROM_OAUTH", false)) {
			initialize();
		} else if(savedInstanceState == null) {
			/*
			 * Set up `Bundle`
			 */
			Bundle arguments = new Bundle();
			// onCreateLoader reads only subscription_id and user_id from this bundle, and an empty
			// value of either makes it return no loader; url and title travel along unused there.
			arguments.putString("subscription_id", mSubscriptionId);
			arguments.putString("subscription_url", mSubscriptionUrl);
			arguments.putString("subscription_title", mSubscriptionTitle);
			arguments.putString("user_id", mUserId);

			/* 
			 * Initialize Loader
			 */ 
			getSupportLoaderManager().restartLoader(ARTICLE_LISTVIEW_LOADER_ID, arguments, MainActivity.this);
			// restartLoader drops any earlier loader with the same id and runs a new query.
			getSupportLoaderManager().restartLoader(ARTICLE_GRIDVIEW_LOADER_ID, arguments, MainActivity.this);
			getSupportLoaderManager().restartLoader(SUBSCRIPTION_LISTVIEW_LOADER_ID, arguments, MainActivity.this);
		} else {
			/*
			 * Restore value of members from savedInstanceState
			 */
			mSubscriptionId = savedInstanceState.getString("subscription_id");
			// Values written by onSaveInstanceState are read back under the same keys.
			mSubscriptionUrl = savedInstanceState.getString("subscription_url");
			mSubscriptionTitle = savedInstanceState.getString("subscription_title");
			mSubscriptionCurrentGroupPosition = savedInstanceState.getInt("subscription_current_group_position");
			mSubscriptionCurrentChildPosition = savedInstanceState.getInt("subscription_current_child_position");
			
			/*
			 * Set up `Bundle`
			 */
			Bundle arguments = new Bundle();
			arguments.putString("subscription_id", mSubscriptionId);
			arguments.putString("subscription_url", mSubscriptionUrl);
			arguments.putString("subscription_title", mSubscriptionTitle);
			arguments.putString("user_id", mUserId);

			/* 
			 * Initialize Loader
			 */ 
			getSupportLoaderManager().initLoader(ARTICLE_LISTVIEW_LOADER_ID, arguments, MainActivity.this);
			// initLoader reuses a loader that survived the recreation together with its last
			// cursor, and calls onCreateLoader only when none exists.
			getSupportLoaderManager().initLoader(ARTICLE_GRIDVIEW_LOADER_ID, arguments, MainActivity.this);
			getSupportLoaderManager().initLoader(SUBSCRIPTION_LISTVIEW_LOADER_ID, arguments, MainActivity.this);
		}
		
		// The restored or default title; while the drawer is open, onPrepareOptionsMenu replaces
		// it.
		setTitle(mSubscriptionTitle);
		
		/*
		 * Set up Alarm for `AolReaderSyncService`
		 */
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(getApplicationContext(), AolReaderSyncReceiver.class);
		// With FLAG_NO_CREATE this returns null when no matching broadcast PendingIntent exists,
		// so the alarm is scheduled only when none is registered yet.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0x00, intent, PendingIntent.FLAG_NO_CREATE);
		if(pendingIntent == null) {
			// Flags of 0 create the PendingIntent; cancel first removes any alarm still tied to an
			// equal intent before a new repeating one is set.
			pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0x00, intent, 0x00);
			alarmManager.cancel(pendingIntent);
			
			/* Once a day needs to adjust synchronize time. */
			if("86400".equals(Settings.getAutoSyncInterval(getApplicationContext()))) {
				Calendar setcalendar = new GregorianCalendar();
				// Only the hour and minute of the stored time are copied onto today's date. For
				// example, a stored 07:30 with the clock at 09:00 gives today 07:30, which is
				// already past, so one day is added and the first run is tomorrow at 07:30.
				setcalendar.setTimeInMillis(Settings.getAutoSyncTime(getApplicationContext()));
				Calendar calendar = new GregorianCalendar();
				calendar.set(Calendar.HOUR_OF_DAY, setcalendar.get(Calendar.HOUR_OF_DAY));
				calendar.set(Calendar.MINUTE, setcalendar.get(Calendar.MINUTE));
				Calendar now = new GregorianCalendar();
				if(now.after(calendar)) {
					calendar.add(Calendar.DATE, 0x01);
				}
				// Wall-clock alarm that wakes the device and then repeats every 24 hours from that
				// first time.
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
			} else {
				// Other intervals count from boot time: "3600" becomes 3,600,000 ms between runs,
				// and the first run is 300,000 ms after now.
				long firstTime = SystemClock.elapsedRealtime();
				/*
				 * Wait 5 min. before the first run
				 */
				firstTime += (5 * 60 * 1000L);
				/*
				 * Repeats every auto-sync interval (the setting is in seconds).
				 */
				alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 
					Long.valueOf(Settings.getAutoSyncInterval(getApplicationContext())) * 1000L, pendingIntent);
			}
		}
		
		/*
		 * Get intent from share menu on other application
		 */
		String receivedText = getIntent().getStringExtra("received_text");
		// Text shared from another app opens the subscribe screen with that text, after the main
		// screen is set up.
		if(!TextUtils.isEmpty(receivedText)) {
			Intent subscribeActivityIntent = new Intent(getApplication(), SubscribeActivity.class);
			/*
			 * FLAG_ACTIVITY_REORDER_TO_FRONT - Do not use
			 */
			subscribeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The shared text is passed on under the same "received_text" key.
			subscribeActivityIntent.putExtra("received_text", receivedText);
			startActivity(subscribeActivityIntent);
		}
	}
	
	
	@Override
	protected void onStart()
	{
		// Notifications from an earlier sync are cleared only when the sync service is not
		// running, so a running sync keeps its notification.
		super.onStart();
		
		/*
		 * Check `AolReaderSyncService` status and clear notification if necessary
		 */
		if(!Utils.isServiceRunning(getApplicationContext(), AolReaderSyncService.class.getCanonicalName())) {
			/*
			 * Cancel notification
			 */
			ReadableNotification.clearSyncNotification(getApplicationContext(), ReadableNotification.SYNC_UPDATE_ID);
			ReadableNotification.clearSyncNotification(getApplicationContext(), ReadableNotification.SYNC_FINISH_ID);
		}
	}
	
	
	@Override
	public void onResume()
	{
		// Runs on every return to the screen, so read and starred changes made elsewhere reach the
		// current stream's article list.
		super.onResume();
		/*
		 * Notify the article list to refresh
		 */
		ArticleStateDatabase.notifyChangeForArticleList(getApplicationContext(), mSubscriptionId,
			Settings.getAuthority(getApplicationContext()), mUserId);
	}

	
	@Override
	public void onPause()
	{
		super.onPause();
		// Collapses the search view so the screen does not come back with the search field open.
		if(mSearchMenuItem instanceof MenuItem) {
			mSearchMenuItem.collapseActionView();
		}
	}
	
	
	@Override
	public void onStop()
	{
		super.onStop();
	}

	
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		/*
		 * Save Instance. e.g. rotate android device
		 */
		bundle.putString("subscription_id", mSubscriptionId);
		// These keys are the ones read in onCreate's restore branch; a rename must change both
		// places.
		bundle.putString("subscription_url", mSubscriptionUrl);
		bundle.putString("subscription_title", mSubscriptionTitle);
		bundle.putInt("subscription_current_group_position", mSubscriptionCurrentGroupPosition);
		bundle.putInt("subscription_current_child_position", mSubscriptionCurrentChildPosition);
		// The superclass call comes after the puts, with the same bundle.
		super.onSaveInstanceState(bundle);
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The toggle must see configuration changes to redraw its indicator.
		super.onConfigurationChanged(newConfig);
		/*
		 * Pass any configuration change to the drawer toggles
		 */
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		// Inflating first is required before findItem can return the search item.
		inflater.inflate(R.menu.main_activity_menu, menu);
		/*
		 * Get MenuItem object
		 */
		mSearchMenuItem = menu.findItem(R.id.main_activity_menu_search);
		// The search item shows in the action bar and expands in place into its SearchView.
		mSearchMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
		/*
		 * Set up callback function for SearchView object
		 * Get SearchView object
		 */
		SearchView searchView = (SearchView)mSearchMenuItem.getActionView();
		// Shows a submit button; queries go to the searchable activity set below, while this
		// class's query callbacks return false and leave them to SearchView.
		searchView.setSubmitButtonEnabled(true);
		/*
		 * This sets up the callback function when the query field gets focus.
		 * Collapse SearchView object
		 */
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Any focus change on the query field, gained or lost, collapses the search view.
				mSearchMenuItem.collapseActionView();
			}
		});
		/* 
		 * Get SearchManager object for searching articles by keywords.
		 */
		SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		// Links the SearchView to this activity's searchable configuration so submitted queries
		// start the search activity set there.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		/*
		 * If the NavigationDrawer is open, hide action items related to the
		 * content view
		 */
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(Gravity.START);
		// With the start drawer open, search and quick settings are hidden and add-subscription is
		// shown; with it shut, the reverse.
		MenuItem searchMenuItem = menu.findItem(R.id.main_activity_menu_search);
		searchMenuItem.setVisible(!drawerOpen);
		MenuItem quickSettingsMenuItem = menu.findItem(R.id.main_activity_menu_quick_settings);
		quickSettingsMenuItem.setVisible(!drawerOpen);
		MenuItem addSubscriptionItem = menu.findItem(R.id.main_activity_menu_add_subscription);
		addSubscriptionItem.setVisible(drawerOpen);
		/*
		 * Set up the title of ActionBar
		 */
		if(drawerOpen) {
			/* "Subscriptions" */
			setTitle(getResources().getString(R.string.title_subscriptions));
		} else {
			/* Tag name or Subscription name */
			setTitle(mSubscriptionTitle);
		}
		/*
		 * Toggle "Start sync. feed" or "Cancel sync. feed" sub menu item 
		 */
		if(Utils.isServiceRunning(getApplicationContext(), AolReaderSyncService.class.getCanonicalName())) {
			// Only one of start sync and cancel sync is visible, chosen by whether the sync
			// service is running at the moment the menu is prepared.
			MenuItem startSyncMenuItem = menu.findItem(R.id.main_activity_menu_start_sync);
			startSyncMenuItem.setVisible(false);
			MenuItem cancelSyncMenuItem = menu.findItem(R.id.main_activity_menu_cancel_sync);
			cancelSyncMenuItem.setVisible(true);
		} else {
			MenuItem startSyncMenuItem = menu.findItem(R.id.main_activity_menu_start_sync);
			startSyncMenuItem.setVisible(true);
			MenuItem cancelSyncMenuItem = menu.findItem(R.id.main_activity_menu_cancel_sync);
			cancelSyncMenuItem.setVisible(false);
		}
		
		// Returning true keeps the menu shown after these changes.
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Starts as true, so only the default branch asks the superclass whether it handled the
		// item.
		boolean handled = true;

		/*
		 * Let the drawer toggle handle the app icon
		 */
		if(mDrawerToggle.onOptionsItemSelected(item)) {
			/*
			 * Close QuickSettings layout
			 */
			if(mDrawerLayout.isDrawerOpen(Gravity.END)) {
				// A home tap that toggles the start drawer also shuts the quick settings drawer,
				// so both are never open from this path.
				mDrawerLayout.closeDrawer(Gravity.END);
			}
		} else {
			switch(item.getItemId()) {
			case R.id.main_activity_menu_settings:
				// Started for a result; on return, onActivityResult signals the article list
				// change like any other result.
				Intent menuSettingsIntent = new Intent(this, SettingsActivity.class);
				startActivityForResult(menuSettingsIntent, FROM_SETTINGS_ACTIVITY);
				break;
			case R.id.main_activity_menu_add_subscription:
				Intent addSubscriptionActivityIntent = new Intent(getApplication(), SubscribeActivity.class);
				/*
				 * FLAG_ACTIVITY_REORDER_TO_FRONT - Do not use
				 */
				addSubscriptionActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Single-top flag as used for the other activities started here.
				startActivity(addSubscriptionActivityIntent);
				break;
			case R.id.main_activity_menu_start_sync:
				/*
				 * Start AolReaderSyncService with the following keywords `manual`
				 */
				if(!Utils.isServiceRunning(getApplicationContext(), AolReaderSyncService.class.getCanonicalName())) {
					Intent serviceIntent = new Intent(getApplicationContext(), AolReaderSyncService.class);
					// Marks the sync as manual through the SYNC_TYPE extra.
					serviceIntent.putExtra("SYNC_TYPE", AolReaderSyncService.TYPE_MANUAL);
					// startService returns null when the service cannot be found, so the toast
					// shows only when the start request went through.
					if(getApplicationContext().startService(serviceIntent) != null) {
						Utils.toast(getApplicationContext(), getString(R.string.message_sync_started));
					}
				}
				break;
			case R.id.main_activity_menu_cancel_sync:
				// Asks for confirmation before stopping a running sync.
				AlertDialog.Builder cancelSyncDialogBuilder = new AlertDialog.Builder(MainActivity.this);  
				cancelSyncDialogBuilder.setTitle(getResources().getString(R.string.title_cancel_sync))
					.setMessage(getResources().getString(R.string.message_cancel_sync))
					.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Off the main thread, the service is checked again and, if still
							// running, sent the stop broadcast that it is expected to listen for.
							Thread cancelSyncInBackground = new Thread(new Runnable() {
								@Override
								public void run()
								{
									if(Utils.isServiceRunning(getApplicationContext(), AolReaderSyncService.class.getCanonicalName())) {
										Intent intent = new Intent("net.soltedex.readable.SYNC_STOP");
										sendBroadcast(intent);
									}
								}
							});
							cancelSyncInBackground.start();
						}
					})
					.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					})
					.create()
					.show();
				break;
			/*
			 * Update `SubscriptionList`
			 */
			case R.id.main_activity_menu_update_subscription_list:
				/*
				 * Update Subscription list view from the content provider
				 */
				String authority = Settings.getAuthority(getApplicationContext());
				// Reloads the subscription data through the async task; on completion the drawer
				// is redrawn. No cancel callback is set because no spinner depends on it.
				UpdateSubscriptionListViewAsyncTask updateSubscriptionListViewAsyncTask
					= new UpdateSubscriptionListViewAsyncTask(MainActivity.this, authority, mUserId);
				updateSubscriptionListViewAsyncTask.setPostExecuteCallback(new PostExecuteCallbackInterface() {
					@Override
				    public void onUpdateUi(Bundle bundle) {
				    	if(mSubscriptionListViewAdapter instanceof SubscriptionListViewAdapter) {
				    		mSubscriptionListViewAdapter.notifyDataSetChanged(true);
				    	}
				    }
				});
				updateSubscriptionListViewAsyncTask.execute("");
				break;
			case R.id.main_activity_menu_mark_all_as_read:
				// Confirms first; the task then marks everything read for this user and redraws
				// the drawer counts.
				AlertDialog.Builder markAllAsReadDialogBuilder = new AlertDialog.Builder(MainActivity.this);
				markAllAsReadDialogBuilder.setTitle(getResources().getString(R.string.menu_mark_all_as_read))
					.setMessage(getResources().getString(R.string.message_mark_all_as_read))
					.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							String authority = Settings.getAuthority(getApplicationContext());
							MarkAllAsReadAsyncTask markAllAsReadAsyncTask
								= new MarkAllAsReadAsyncTask(MainActivity.this, authority, mUserId);
							markAllAsReadAsyncTask.setPostExecuteCallback(new PostExecuteCallbackInterface() {
								@Override
								public void onUpdateUi(Bundle bundle)
								{
									if(mSubscriptionListViewAdapter instanceof SubscriptionListViewAdapter) {
										mSubscriptionListViewAdapter.notifyDataSetChanged(true);
									}
								}
							});
							markAllAsReadAsyncTask.execute("");
						}
					})
					.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					})
					.create()
					.show();
				break;
			case R.id.main_activity_menu_clear_search_history:
				AlertDialog.Builder clearHistoryDialogBuilder = new AlertDialog.Builder(MainActivity.this);
				clearHistoryDialogBuilder.setTitle(getResources().getString(R.string.title_clear_search_history))
					.setMessage(getResources().getString(R.string.message_clear_search_history))
					.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							/*
					         * Start deleting database in background
					         */
							Thread deleteDatabaseThread = new Thread(new Runnable() {
								@Override
								public void run()
								{
									// The authority string and mode must match the app's
									// recent-suggestions provider, or clearHistory works on a
									// different store.
									final SearchRecentSuggestions searchRecentSuggestions =
											new SearchRecentSuggestions(MainActivity.this.getApplicationContext(),
											"net.soltedex.readable.keywordhistory",
											SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
									searchRecentSuggestions.clearHistory();
								}
							});
							deleteDatabaseThread.start();
						}
					})
					.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					})
					.create()
					.show();
				break;
			case R.id.main_activity_menu_logout:
				AlertDialog.Builder logoutDialogBuilder = new AlertDialog.Builder(MainActivity.this);
				logoutDialogBuilder.setTitle(getResources().getString(R.string.title_logout))
					.setMessage(getResources().getString(R.string.message_logout))
					.setPositiveButton(getResources().getString(R.string.button_logout), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Off the main thread, the refresh token and user id are removed, the
							// OAuth screen is started, and this activity finishes; the order makes
							// the OAuth screen replace this one.
							Thread deleteSettingsThread = new Thread(new Runnable() {
								@Override
								public void run()
								{
									/*
									 * Remove `refresh_token`
									 */
									OAuth.invalidateRefreshToken(getApplicationContext());
									/*
									 * Remove `UserId`
									 */
									Settings.invalidateUserId(getApplicationContext());
									/*
									 * Move to `OAuthWebViewActivity` class for OAuth authorization
									 */
									Intent oauthIntent = new Intent(getApplication(), OAuthWebViewActivity.class);
									/*
									 * FLAG_ACTIVITY_REORDER_TO_FRONT - Do not use
									 */
									oauthIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									startActivity(oauthIntent);
									/*
									 * Finish `MainActivity` class
									 */
									finish();
								}
							});
							deleteSettingsThread.start();
						}
					})
					.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					})
					.create()
					.show();
				break;
			case R.id.main_activity_menu_quick_settings:
				// Toggles the end drawer; opening it also shuts the start drawer so the two never
				// overlap.
				if(mDrawerLayout.isDrawerOpen(Gravity.END)) {
					mDrawerLayout.closeDrawer(Gravity.END);
				} else {
					mDrawerLayout.openDrawer(Gravity.END);
					/*
					 * Close drawer
					 */
					if(mDrawerLayout.isDrawerOpen(Gravity.START)) {
						mDrawerLayout.closeDrawer(Gravity.START);
					}
				}
				break;
			default:
				// Items not listed here go to the superclass, whose result is returned.
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		MenuInflater inflater = getMenuInflater();
		// Context menus are registered for the drawer list, the article list and the grid; the
		// branches rely on the ids set in onCreate.
		int id = view.getId();
		
		if(id == R.id.subscription_listview) {
			ExpandableListContextMenuInfo expandableListContextMenuInfo = (ExpandableListContextMenuInfo)menuInfo;
			
			// The packed position holds the row kind and the group and child indexes; for a group
			// row the child part is not a real index.
			int type = ExpandableListView.getPackedPositionType(expandableListContextMenuInfo.packedPosition);
			int groupPosition = ExpandableListView.getPackedPositionGroup(expandableListContextMenuInfo.packedPosition);
			int childPosition = ExpandableListView.getPackedPositionChild(expandableListContextMenuInfo.packedPosition);
			
			// The full menu is inflated first; each case below then hides what does not apply to
			// the row's type.
			inflater.inflate(R.menu.subscription_listview_context_menu, menu);
			
			if(type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
				Cursor cursor = mSubscriptionListViewAdapter.getGroup(groupPosition);
				// The row type comes from the "type" column. Of the items named here, type 1
				// leaves only mark all as read, type 2 only mark read, type 3 delete tag and mark
				// read, and type 9 hides only mark all as read and delete tag; other types show
				// all of them.
				int cur_type = cursor.getInt(cursor.getColumnIndex("type"));
				switch(cur_type) {
				case 1:
					{
				   		MenuItem unsubscribeFeedMenuItem = menu.findItem(R.id.subscription_listview_context_menu_unsubscribe);
				   		unsubscribeFeedMenuItem.setVisible(false);
				   		MenuItem deleteTagMenuItem = menu.findItem(R.id.subscription_listview_context_menu_delete_tag);
				   		deleteTagMenuItem.setVisible(false);
				   		MenuItem changeTagsMenuItem = menu.findItem(R.id.subscription_listview_context_menu_change_tags);
				   		changeTagsMenuItem.setVisible(false);
				   		MenuItem markReadMenuItem = menu.findItem(R.id.subscription_listview_context_menu_mark_read);
				   		markReadMenuItem.setVisible(false);
				   		MenuItem openInBrowserMenuItem = menu.findItem(R.id.subscription_listview_context_menu_open_in_browser);
				   		openInBrowserMenuItem.setVisible(false);
				   		MenuItem shareMenuItem = menu.findItem(R.id.subscription_listview_context_menu_share);
				   		shareMenuItem.setVisible(false);
					}
					break;
				case 2:
					{
						MenuItem unsubscribeFeedMenuItem = menu.findItem(R.id.subscription_listview_context_menu_unsubscribe);
						unsubscribeFeedMenuItem.setVisible(false);
						MenuItem deleteTagMenuItem = menu.findItem(R.id.subscription_listview_context_menu_delete_tag);
						deleteTagMenuItem.setVisible(false);
						MenuItem changeTagsMenuItem = menu.findItem(R.id.subscription_listview_context_menu_change_tags);
						changeTagsMenuItem.setVisible(false);
						MenuItem markAllAsReadMenuItem = menu.findItem(R.id.subscription_listview_context_menu_mark_all_as_read);
						markAllAsReadMenuItem.setVisible(false);
						MenuItem openInBrowserMenuItem = menu.findItem(R.id.subscription_listview_context_menu_open_in_browser);
						openInBrowserMenuItem.setVisible(false);
						MenuItem shareMenuItem = menu.findItem(R.id.subscription_listview_context_menu_share);
						shareMenuItem.setVisible(false);
					}
					break;
				case 3:
					{
						MenuItem unsubscribeFeedMenuItem = menu.findItem(R.id.subscription_listview_context_menu_unsubscribe);
						unsubscribeFeedMenuItem.setVisible(false);
						MenuItem changeTagsMenuItem = menu.findItem(R.id.subscription_listview_context_menu_change_tags);
						changeTagsMenuItem.setVisible(false);
						MenuItem markAllAsReadMenuItem = menu.findItem(R.id.subscription_listview_context_menu_mark_all_as_read);
						markAllAsReadMenuItem.setVisible(false);
						MenuItem openInBrowserMenuItem = menu.findItem(R.id.subscription_listview_context_menu_open_in_browser);
						openInBrowserMenuItem.setVisible(false);
						MenuItem shareMenuItem = menu.findItem(R.id.subscription_listview_context_menu_share);
						shareMenuItem.setVisible(false);
					}
					break;
				case 9:
					{
						MenuItem markAllAsReadMenuItem = menu.findItem(R.id.subscription_listview_context_menu_mark_all_as_read);
						markAllAsReadMenuItem.setVisible(false);
						MenuItem deleteTagMenuItem = menu.findItem(R.id.subscription_listview_context_menu_delete_tag);
						deleteTagMenuItem.setVisible(false);
					}
					break;
				default:
					break;
				}
			} else if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				// Child rows are pruned only for type 9; children of other types keep every item
				// of the menu.
				Cursor cursor = mSubscriptionListViewAdapter.getChild(groupPosition, childPosition);
				int cur_type = cursor.getInt(cursor.getColumnIndex("type"));
				switch(cur_type) {
				case 9:
					{
                   		MenuItem markAllAsReadMenuItem = menu.findItem(R.id.subscription_listview_context_menu_mark_all_as_read);
                   		markAllAsReadMenuItem.setVisible(false);
                   		MenuItem deleteTagMenuItem = menu.findItem(R.id.subscription_listview_context_menu_delete_tag);
                   		deleteTagMenuItem.setVisible(false);
					}
					break;
				default:
					break;
				}
			}
		} else if(id == R.id.article_listview) {
			inflater.inflate(R.menu.article_listview_context_menu, menu);

			AdapterContextMenuInfo adapterContextMenuInfo = (AdapterContextMenuInfo)menuInfo;
			// List positions are one ahead of cursor rows: onItemClick skips position 0 and
			// subtracts one, so list position 3 reads cursor row 2.
			mArticleCursor.moveToPosition(adapterContextMenuInfo.position - 0x01);

			String authority = Settings.getAuthority(getApplicationContext());
			String articleId = mArticleCursor.getString(mArticleCursor.getColumnIndex("id"));
	
			/*
			 * If the item is already read, then disable "Mark as read" menu
			 * Otherwise disable "Remove read marker"
			 */
			if(ArticleStateDatabase.isRead(getApplicationContext(), articleId, authority, mUserId)) {
				MenuItem markReadMenuItem = menu.findItem(R.id.article_listview_context_menu_mark_read);
				markReadMenuItem.setVisible(false);
			} else {
				MenuItem removeReadMenuItem = menu.findItem(R.id.article_listview_context_menu_remove_read);
				removeReadMenuItem.setVisible(false);
			}
			/*
			 * If the item is already starred, then disable "Mark as starred" menu
			 * Otherwise disable "Remove starred marker"
			 */
			if(ArticleStateDatabase.isStarred(getApplicationContext(), articleId, authority, mUserId)) {
				MenuItem markStarMenuItem = menu.findItem(R.id.article_listview_context_menu_mark_starred);
				markStarMenuItem.setVisible(false);
			} else {
				MenuItem removeStarMenuItem = menu.findItem(R.id.article_listview_context_menu_remove_starred);
				removeStarMenuItem.setVisible(false);
			}
			/*
			 * Some subscription did NOT have podcast
			 */
			String audioPodcastHref = mArticleCursor.getString(mArticleCursor.getColumnIndex("enclosure_audio_href"));
			String videoPodcastHref = mArticleCursor.getString(mArticleCursor.getColumnIndex("enclosure_video_href"));
			// The podcast item is shown when either enclosure link is non-empty; the menu handler
			// prefers the audio one.
			if(TextUtils.isEmpty(audioPodcastHref) && (TextUtils.isEmpty(videoPodcastHref))) {
				MenuItem podcastMenuItem = menu.findItem(R.id.article_listview_context_menu_podcast);
				podcastMenuItem.setVisible(false);
			}
		} else if(id == R.id.article_gridview) {
			inflater.inflate(R.menu.article_gridview_context_menu, menu);

			AdapterContextMenuInfo adapterContextMenuInfo = (AdapterContextMenuInfo)menuInfo;
			// Grid positions equal cursor rows, so no offset is applied here.
			mArticleCursor.moveToPosition(adapterContextMenuInfo.position);

			String authority = Settings.getAuthority(getApplicationContext());
			String articleId = mArticleCursor.getString(mArticleCursor.getColumnIndex("id"));
			
			/*
			 * If the item is already read, then disable "Mark as read" menu
			 * Otherwise disable "Remove read marker"
			 */
			if(ArticleStateDatabase.isRead(getApplicationContext(), articleId, authority, mUserId)) {
				MenuItem markReadMenuItem = menu.findItem(R.id.article_gridview_context_menu_mark_read);
				markReadMenuItem.setVisible(false);
			} else {
				MenuItem removeReadMenuItem = menu.findItem(R.id.article_gridview_context_menu_remove_read);
				removeReadMenuItem.setVisible(false);
			}
			/*
			 * If the item is already starred, then disable "Mark as starred" menu
			 * Otherwise disable "Remove starred marker"
			 */
			if(ArticleStateDatabase.isStarred(getApplicationContext(), articleId, authority, mUserId)) {
				MenuItem markStarMenuItem = menu.findItem(R.id.article_gridview_context_menu_mark_starred);
				markStarMenuItem.setVisible(false);
			} else {
				MenuItem removeStarMenuItem = menu.findItem(R.id.article_gridview_context_menu_remove_starred);
				removeStarMenuItem.setVisible(false);
			}
			/*
			 * Some subscription did NOT have podcast
			 */
			String audioPodcastHref = mArticleCursor.getString(mArticleCursor.getColumnIndex("enclosure_audio_href"));
			String videoPodcastHref = mArticleCursor.getString(mArticleCursor.getColumnIndex("enclosure_video_href"));
			if(TextUtils.isEmpty(audioPodcastHref) && (TextUtils.isEmpty(videoPodcastHref))) {
				MenuItem podcastMenuItem = menu.findItem(R.id.article_gridview_context_menu_podcast);
				podcastMenuItem.setVisible(false);
			}
		}
		
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Starts as false; every case listed here sets it to true, and anything else is passed to
		// the superclass.
		boolean handled = false;

		switch(item.getItemId()) {
		case R.id.article_listview_context_menu_open_in_browser:
			{
				// Each list case repeats the position minus one mapping from onCreateContextMenu
				// to reach the same row.
				AdapterContextMenuInfo adapterContextMenuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
				mArticleCursor.moveToPosition(adapterContextMenuInfo.position - 0x01);

				String url = mArticleCursor.getString(mArticleCursor.getColumnIndex("href"));

				// Opens the article's "href" column in a browser.
				Utils.startBrowser(this, url);
				
				handled= true;
				break;
			}
		case R.id.article_listview_context_menu_share:
			{
				AdapterContextMenuInfo adapterContextMenuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
				mArticleCursor.moveToPosition(adapterContextMenuInfo.position - 0x01);

				String title = mArticleCursor.getString(mArticleCursor.getColumnIndex("title"));
				String url = mArticleCursor.getString(mArticleCursor.getColumnIndex("href"));

				// Shares the row's title and href under the share chooser title.
				Utils.startShare(this, title, url, getResources().getString(R.string.title_share));
				
				handled = true;
				break;
			}
		case R.id.article_listview_context_menu_mark_read:
			{
				AdapterContextMenuInfo adapterContextMenuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
				mArticleCursor.moveToPosition(adapterContextMenuInfo.position - 0x01);

				// The full article id from the cursor, with its stream part, is passed to the task
				// with the current stream and user.
				String articleId = mArticleCursor.getString(mArticleCursor.getColumnIndex("id"));
				String authority = Settings.getAuthority(getApplicationContext());
				MarkReadByArticleIdAsyncTask markReadByArticleIdAsyncTask
					= new MarkReadByArticleIdAsyncTask(MainActivity.this, articleId, mSubscriptionId, authority, mUserId, true);
				markReadByArticleIdAsyncTask.execute("");

				handled = true;
				break;
			}
		case R.id.article_listview_context_menu_remove_read:
			{
				AdapterContextMenuInfo adapterContextMenuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
				mArticleCursor.moveToPosition(adapterContextMenuInfo.position - 0x01);
				
				String articleId = mArticleCursor.getString(mArticleCursor.getColumnIndex("id"));
				String authority = Settings.getAuthority(getApplicationContext());
				RemoveReadByArticleIdAsyncTask removeReadByArticleIdAsyncTask
					= new RemoveReadByArticleIdAsyncTask(MainActivity.this, articleId, mSubscriptionId, authority, mUserId, true);
				removeReadByArticleIdAsyncTask.execute("");

				handled = true;
				break;
			}
		case R.id.article_listview_context_menu_mark_starred:
			{
				AdapterContextMenuInfo adapterContextMenuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
				mArticleCursor.moveToPosition(adapterContextMenuInfo.position - 0x01);
				
				String articleId = mArticleCursor.getString(mArticleCursor.getColumnIndex("id"));
				String authority = Settings.getAuthority(getApplicationContext());
				MarkStarredByArticleIdAsyncTask markStarredByArticleIdAsyncTask
					= new MarkStarredByArticleIdAsyncTask(MainActivity.this, articleId, mSubscriptionId, authority, mUserId, true);
				markStarredByArticleIdAsyncTask.execute("");
				
				handled = true;
				break;
			}
		case R.id.article_listview_context_menu_remove_starred:
			{
				AdapterContextMenuInfo adapterContextMenuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
				mArticleCursor.moveToPosition(adapterContextMenuInfo.position - 0x01);
				
				String articleId = mArticleCursor.getString(mArticleCursor.getColumnIndex("id"));
				String authority = Settings.getAuthority(getApplicationContext());
				RemoveStarredByArticleIdAsyncTask removeStarredByArticleIdAsyncTask
					= new RemoveStarredByArticleIdAsyncTask(MainActivity.this, articleId, mSubscriptionId, authority, mUserId, true);
				removeStarredByArticleIdAsyncTask.execute("");
				
				handled = true;
				break;
			}
		case R.id.article_listview_context_menu_podcast:
			{
				AdapterContextMenuInfo adapterContextMenuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
				mArticleCursor.moveToPosition(adapterContextMenuInfo.position - 0x01);
				
				mArticleCursor.getString(mArticleCursor.getColumnIndex("title"));
				// All four enclosure columns are read up front and kept final, because the dialog
				// button listeners run later and use them.
				final String audioPodcastType = mArticleCursor.getString(mArticleCursor.getColumnIndex("enclosure_audio_type"));
				final String audioPodcastHref = mArticleCursor.getString(mArticleCursor.getColumnIndex("enclosure_audio_href"));
				final String videoPodcastType = mArticleCursor.getString(mArticleCursor.getColumnIndex("enclosure_video_type"));
				final String videoPodcastHref = mArticleCursor.getString(mArticleCursor.getColumnIndex("enclosure_video_href"));
				
				// Audio wins when both links exist; video is offered only when the audio link is
				// empty, and with neither nothing is shown.
				if(!TextUtils.isEmpty(audioPodcastHref)) {
					/*
					 * Guess file name from URLs
					 */
					String filename = URLUtil.guessFileName(audioPodcastHref, null, null);
					if(TextUtils.isEmpty(filename)) {
						filename = "no_name";
					}
					
					AlertDialog.Builder podcastAudioDialogBuilder = new AlertDialog.Builder(MainActivity.this);
					podcastAudioDialogBuilder.setTitle(getResources().getString(R.string.title_podcast))
						.setMessage(filename)
						.setPositiveButton(getResources().getString(R.string.button_podcast_download), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Download saves the file into the public Downloads directory
								// name.
								Utils.downloader(getApplicationContext(), audioPodcastHref, Environment.DIRECTORY_DOWNLOADS);
							}
						})
						.setNeutralButton(getResources().getString(R.string.button_podcast_play), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Uri uri = Uri.parse(audioPodcastHref);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								// The feed's enclosure type is mapped through MimeType; when the
								// mapping is empty, Play does nothing.
								String mimeType = new MimeType().getAndroidMimeType(audioPodcastType);
								if(!TextUtils.isEmpty(mimeType)) {
									intent.setDataAndType(uri, mimeType);
									// NEW_TASK is set on the view intent before it is started.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									// With no app able to play the type, the exception is printed
									// and the dialog simply closes.
									try {
										startActivity(intent);
									} catch(ActivityNotFoundException ae) {
										ae.printStackTrace();
									}
								}
							}
						})
						.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						})
						.create()
						.show();
				}
				else if(!TextUtils.isEmpty(videoPodcastHref)) {
					/*
					 * Guess file name from URLs
					 */
					String filename = URLUtil.guessFileName(videoPodcastHref, null, null);
					if(TextUtils.isEmpty(filename)) {
						filename = "no_name";
					}
					
					AlertDialog.Builder podcastVideoDialogBuilder = new AlertDialog.Builder(MainActivity.this);
					podcastVideoDialogBuilder.setTitle(getResources().getString(R.string.title_podcast))
						.setMessage(filename)
						.setPositiveButton(getResources().getString(R.string.button_podcast_download), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Utils.downloader(getApplicationContext(), videoPodcastHref, Environment.DIRECTORY_DOWNLOADS);
							}
						})
						.setNeutralButton(getResources().getString(R.string.button_podcast_play), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Uri uri = Uri.parse(videoPodcastHref);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								String mimeType = new MimeType().getAndroidMimeType(videoPodcastType);
								if(!TextUtils.isEmpty(mimeType)) {
									intent.setDataAndType(uri, mimeType);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									try {
										startActivity(intent);
									} catch(ActivityNotFoundException ae) {
										ae.printStackTrace();
									}
								}
							}
						})
						.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						})
						.create()
						.show();
				}

				handled = true;
				break;
			}
		case R.id.article_gridview_context_menu_open_in_browser:
			{
				AdapterContextMenuInfo adapterContextMenuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
				// The grid cases match the list cases above, except that positions map straight to
				// cursor rows.
				mArticleCursor.moveToPosition(adapterContextMenuInfo.position);

				String url = mArticleCursor.getString(mArticleCursor.getColumnIndex("href"));

				Utils.startBrowser(this, url);
				
				handled= true;
				break;
			}
		case R.id.article_gridview_context_menu_share:
			{
				AdapterContextMenuInfo adapterContextMenuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
				mArticleCursor.moveToPosition(adapterContextMenuInfo.position);

				String title = mArticleCursor.getString(mArticleCursor.getColumnIndex("title"));
				String url = mArticleCursor.getString(mArticleCursor.getColumnIndex("href"));

				Utils.startShare(this, title, url, getResources().getString(R.string.title_share));
				
				handled = true;
				break;
			}
		case R.id.article_gridview_context_menu_mark_read:
			{
				AdapterContextMenuInfo adapterContextMenuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
				mArticleCursor.moveToPosition(adapterContextMenuInfo.position);

				String articleId = mArticleCursor.getString(mArticleCursor.getColumnIndex("id"));
				String authority = Settings.getAuthority(getApplicationContext());
				MarkReadByArticleIdAsyncTask markReadByArticleIdAsyncTask
					= new MarkReadByArticleIdAsyncTask(MainActivity.this, articleId, mSubscriptionId, authority, mUserId, true);
				markReadByArticleIdAsyncTask.execute("");

				handled = true;
				break;
			}
		case R.id.article_gridview_context_menu_remove_read:
			{
				AdapterContextMenuInfo adapterContextMenuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
				mArticleCursor.moveToPosition(adapterContextMenuInfo.position);
				
				String articleId = mArticleCursor.getString(mArticleCursor.getColumnIndex("id"));
				String authority = Settings.getAuthority(getApplicationContext());
				RemoveReadByArticleIdAsyncTask removeReadByArticleIdAsyncTask
					= new RemoveReadByArticleIdAsyncTask(MainActivity.this, articleId, mSubscriptionId, authority, mUserId, true);
				removeReadByArticleIdAsyncTask.execute("");

				handled = true;
				break;
			}
		case R.id.article_gridview_context_menu_mark_starred:
			{
				AdapterContextMenuInfo adapterContextMenuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
				mArticleCursor.moveToPosition(adapterContextMenuInfo.position);
				
				String articleId = mArticleCursor.getString(mArticleCursor.getColumnIndex("id"));
				String authority = Settings.getAuthority(getApplicationContext());
				MarkStarredByArticleIdAsyncTask markStarredByArticleIdAsyncTask
					= new MarkStarredByArticleIdAsyncTask(MainActivity.this, articleId, mSubscriptionId, authority, mUserId, true);
				markStarredByArticleIdAsyncTask.execute("");
				
				handled = true;
				break;
			}
		case R.id.article_gridview_context_menu_remove_starred:
			{
				AdapterContextMenuInfo adapterContextMenuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
				mArticleCursor.moveToPosition(adapterContextMenuInfo.position);
				
				String articleId = mArticleCursor.getString(mArticleCursor.getColumnIndex("id"));
				String authority = Settings.getAuthority(getApplicationContext());
				RemoveStarredByArticleIdAsyncTask removeStarredByArticleIdAsyncTask
					= new RemoveStarredByArticleIdAsyncTask(MainActivity.this, articleId, mSubscriptionId, authority, mUserId, true);
				removeStarredByArticleIdAsyncTask.execute("");
				
				handled = true;
				break;
			}
		case R.id.article_gridview_context_menu_podcast:
			{
				AdapterContextMenuInfo adapterContextMenuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
				mArticleCursor.moveToPosition(adapterContextMenuInfo.position);
				
				// Same audio-first choice as the list podcast case.
				final String audioPodcastType = mArticleCursor.getString(mArticleCursor.getColumnIndex("enclosure_audio_type"));
				final String audioPodcastHref = mArticleCursor.getString(mArticleCursor.getColumnIndex("enclosure_audio_href"));
				final String videoPodcastType = mArticleCursor.getString(mArticleCursor.getColumnIndex("enclosure_video_type"));
				final String videoPodcastHref = mArticleCursor.getString(mArticleCursor.getColumnIndex("enclosure_video_href"));

				if(!TextUtils.isEmpty(audioPodcastHref)) {
					/*
					 * Guess file name from URLs
					 */
					String filename = URLUtil.guessFileName(audioPodcastHref, null, null);
					if(TextUtils.isEmpty(filename)) {
						filename = "no_name";
					}
					
					AlertDialog.Builder podcastAudioDialogBuilder = new AlertDialog.Builder(MainActivity.this);
					podcastAudioDialogBuilder.setTitle(getResources().getString(R.string.title_podcast))
						.setMessage(filename)
						.setPositiveButton(getResources().getString(R.string.button_podcast_download), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Utils.downloader(getApplicationContext(), audioPodcastHref, Environment.DIRECTORY_DOWNLOADS);
							}
						})
						.setNeutralButton(getResources().getString(R.string.button_podcast_play), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Uri uri = Uri.parse(audioPodcastHref);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								String mimeType = new MimeType().getAndroidMimeType(audioPodcastType);
								if(!TextUtils.isEmpty(mimeType)) {
									intent.setDataAndType(uri, mimeType);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									try {
										startActivity(intent);
									} catch(ActivityNotFoundException ae) {
										ae.printStackTrace();
									}
								}
							}
						})
						.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						})
						.create()
						.show();
				}
				else if(!TextUtils.isEmpty(videoPodcastHref)) {
					/*
					 * Guess file name from URLs
					 */
					String filename = URLUtil.guessFileName(videoPodcastHref, null, null);
					if(TextUtils.isEmpty(filename)) {
						filename = "no_name";
					}
					
					AlertDialog.Builder podcastVideoDialogBuilder = new AlertDialog.Builder(MainActivity.this);
					podcastVideoDialogBuilder.setTitle(getResources().getString(R.string.title_podcast))
						.setMessage(filename)
						.setPositiveButton(getResources().getString(R.string.button_podcast_download), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Utils.downloader(getApplicationContext(), videoPodcastHref, Environment.DIRECTORY_DOWNLOADS);
							}
						})
						.setNeutralButton(getResources().getString(R.string.button_podcast_play), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Uri uri = Uri.parse(videoPodcastHref);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								String mimeType = new MimeType().getAndroidMimeType(videoPodcastType);
								if(!TextUtils.isEmpty(mimeType)) {
									intent.setDataAndType(uri, mimeType);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									try {
										startActivity(intent);
									} catch(ActivityNotFoundException ae) {
										ae.printStackTrace();
									}
								}
							}
						})
						.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						})
						.create()
						.show();
				}

				handled = true;
				break;
			}
		case R.id.subscription_listview_context_menu_open_in_browser:
			{
				ExpandableListContextMenuInfo expandableListContextMenuInfo = (ExpandableListContextMenuInfo)item.getMenuInfo();
				
				// Stays null unless the packed position names a group or a child row, in which
				// case the instanceof check below skips the action.
				Cursor cursor = null;
				int type = ExpandableListView.getPackedPositionType(expandableListContextMenuInfo.packedPosition);
				int groupPosition = ExpandableListView.getPackedPositionGroup(expandableListContextMenuInfo.packedPosition);
				int childPosition = ExpandableListView.getPackedPositionChild(expandableListContextMenuInfo.packedPosition);
				if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					cursor = mSubscriptionListViewAdapter.getChild(groupPosition, childPosition);
				} else if(type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
					cursor = mSubscriptionListViewAdapter.getGroup(groupPosition);
				}
				
				if(cursor instanceof Cursor) {
					// Browser opens the row's "html_url", while share below uses its "url" column.
					String htmlUrl = cursor.getString(cursor.getColumnIndex("html_url"));
					Utils.startBrowser(this, htmlUrl);
				}

				handled = true;
				break;
			}
		case R.id.subscription_listview_context_menu_share:
			{
				ExpandableListContextMenuInfo expandableListContextMenuInfo = (ExpandableListContextMenuInfo)item.getMenuInfo();

				Cursor cursor = null;
				int type = ExpandableListView.getPackedPositionType(expandableListContextMenuInfo.packedPosition);
				int groupPosition = ExpandableListView.getPackedPositionGroup(expandableListContextMenuInfo.packedPosition);
				int childPosition = ExpandableListView.getPackedPositionChild(expandableListContextMenuInfo.packedPosition);
				if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					cursor = mSubscriptionListViewAdapter.getChild(groupPosition, childPosition);
				} else if(type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
					cursor = mSubscriptionListViewAdapter.getGroup(groupPosition);
				}

				if(cursor instanceof Cursor) {
					String title = cursor.getString(cursor.getColumnIndex("title"));
					String url = cursor.getString(cursor.getColumnIndex("url"));
				
					Utils.startShare(this, title, url, getResources().getString(R.string.title_share));
				}
				
				handled = true;
				break;
			}
		case R.id.subscription_listview_context_menu_unsubscribe:
			{
				ExpandableListContextMenuInfo expandableListContextMenuInfo = (ExpandableListContextMenuInfo)item.getMenuInfo();
				
				Cursor cursor = null;
				int type = ExpandableListView.getPackedPositionType(expandableListContextMenuInfo.packedPosition);
				int groupPosition = ExpandableListView.getPackedPositionGroup(expandableListContextMenuInfo.packedPosition);
				int childPosition = ExpandableListView.getPackedPositionChild(expandableListContextMenuInfo.packedPosition);
				if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					cursor = mSubscriptionListViewAdapter.getChild(groupPosition, childPosition);
				} else if(type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
					cursor = mSubscriptionListViewAdapter.getGroup(groupPosition);
				}
				
				if(cursor instanceof Cursor) {
					// Id and title are final because the confirm dialog's listener reads them
					// after this method returns.
					final String subscriptionId = cursor.getString(cursor.getColumnIndex("id"));
					final String title = cursor.getString(cursor.getColumnIndex("title"));
					
					AlertDialog.Builder unsubscribeDialogBuilder = new AlertDialog.Builder(MainActivity.this);
					unsubscribeDialogBuilder.setTitle(title)
						.setMessage(getResources().getString(R.string.message_unsurscribe))
						.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								String authority = Settings.getAuthority(getApplicationContext());
								UnsubscribeFeedAsyncTask unsubscribeFeedAsyncTask
									= new UnsubscribeFeedAsyncTask(MainActivity.this, subscriptionId, authority, mUserId);
								unsubscribeFeedAsyncTask.setPostExecuteCallback(new PostExecuteCallbackInterface() {
									@Override
								    public void onUpdateUi(Bundle bundle)
									{
								    	if(mSubscriptionListViewAdapter instanceof SubscriptionListViewAdapter) {
								    		mSubscriptionListViewAdapter.notifyDataSetChanged(true);
								    	}
								    	// Both positions become -1, so the next subscription load
								    	// calls setSubscriptionSelection(-1, -1) and clears the
								    	// choices instead of checking a row that may have moved.
								    	mSubscriptionCurrentGroupPosition = -0x01;
										mSubscriptionCurrentChildPosition = -0x01;
										mSubscriptionListView.clearChoices();
								    }
								});
								unsubscribeFeedAsyncTask.execute("");
							}
						})
						.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						})
						.create()
						.show();
				}

				handled = true;
				break;
			}
		case R.id.subscription_listview_context_menu_change_tags:
			{
				ExpandableListContextMenuInfo expandableListContextMenuInfo = (ExpandableListContextMenuInfo)item.getMenuInfo();
				
				Cursor cursor = null;
				int type = ExpandableListView.getPackedPositionType(expandableListContextMenuInfo.packedPosition);
				int groupPosition = ExpandableListView.getPackedPositionGroup(expandableListContextMenuInfo.packedPosition);
				int childPosition = ExpandableListView.getPackedPositionChild(expandableListContextMenuInfo.packedPosition);
				if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					cursor = mSubscriptionListViewAdapter.getChild(groupPosition, childPosition);
				} else if(type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
					cursor = mSubscriptionListViewAdapter.getGroup(groupPosition);
				}
				
				if(cursor instanceof Cursor) {
					final String subscriptionId = cursor.getString(cursor.getColumnIndex("id"));
					final String title = cursor.getString(cursor.getColumnIndex("title"));
				  
					// Any fragment still tagged "dialog" is removed in the same transaction, so
					// only one tag editor shows, and the back stack entry lets Back dismiss it.
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					Fragment prev = getFragmentManager().findFragmentByTag("dialog");
					if(prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack(null);
					// The editor receives the subscription adapter, so it can work with the
					// drawer's data directly.
					EditTagDialogFragment newEditTagDialogFragment = EditTagDialogFragment.newInstance(subscriptionId, title,
							mSubscriptionListViewAdapter);						
					newEditTagDialogFragment.show(ft, "dialog");
					
					// The selection is reset here at once, not in a callback, because no
					// completion callback is wired for the editor.
					mSubscriptionCurrentGroupPosition = -0x01;
					mSubscriptionCurrentChildPosition = -0x01;
				}

				handled = true;
				break;
			}
		case R.id.subscription_listview_context_menu_delete_tag:
			{
				ExpandableListContextMenuInfo expandableListContextMenuInfo = (ExpandableListContextMenuInfo)item.getMenuInfo();
				
				Cursor cursor = null;
				int type = ExpandableListView.getPackedPositionType(expandableListContextMenuInfo.packedPosition);
				int groupPosition = ExpandableListView.getPackedPositionGroup(expandableListContextMenuInfo.packedPosition);
				int childPosition = ExpandableListView.getPackedPositionChild(expandableListContextMenuInfo.packedPosition);
				if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					cursor = mSubscriptionListViewAdapter.getChild(groupPosition, childPosition);
				} else if(type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
					cursor = mSubscriptionListViewAdapter.getGroup(groupPosition);
				}
				
				if(cursor instanceof Cursor) {
					final String subscriptionId = cursor.getString(cursor.getColumnIndex("id"));
					final String title = cursor.getString(cursor.getColumnIndex("title"));

					AlertDialog.Builder deleteTagDialogBuilder = new AlertDialog.Builder(MainActivity.this);
					deleteTagDialogBuilder.setTitle(title)
					.setMessage(getResources().getString(R.string.message_delete_tag))
					.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							String authority = Settings.getAuthority(getApplicationContext());
							DeleteTagAsyncTask deleteTagAsyncTask
								= new DeleteTagAsyncTask(MainActivity.this, subscriptionId, authority, mUserId);
							deleteTagAsyncTask.setPostExecuteCallback(new PostExecuteCallbackInterface() {
								@Override
							    public void onUpdateUi(Bundle bundle)
								{
									if(mSubscriptionListViewAdapter instanceof SubscriptionListViewAdapter) {
										mSubscriptionListViewAdapter.notifyDataSetChanged(true);
									}
									mSubscriptionCurrentGroupPosition = -0x01;
									mSubscriptionCurrentChildPosition = -0x01;
									mSubscriptionListView.clearChoices();
							    }
							});
							deleteTagAsyncTask.execute("");
						}
					})
					.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					})
					.create().show();
				}

				handled = true;
				break;
			}
		case R.id.subscription_listview_context_menu_mark_all_as_read:
			{
				ExpandableListContextMenuInfo expandableListContextMenuInfo = (ExpandableListContextMenuInfo)item.getMenuInfo();
				
				Cursor cursor = null;
				int type = ExpandableListView.getPackedPositionType(expandableListContextMenuInfo.packedPosition);
				int groupPosition = ExpandableListView.getPackedPositionGroup(expandableListContextMenuInfo.packedPosition);
				int childPosition = ExpandableListView.getPackedPositionChild(expandableListContextMenuInfo.packedPosition);
				if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					cursor = mSubscriptionListViewAdapter.getChild(groupPosition, childPosition);
				} else if(type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
					cursor = mSubscriptionListViewAdapter.getGroup(groupPosition);
				}

				if(cursor instanceof Cursor) {
					String subscriptionId = cursor.getString(cursor.getColumnIndex("id"));

					AlertDialog.Builder markAllAsReadDialogBuilder = new AlertDialog.Builder(MainActivity.this);
					// This dialog has a message but no title; confirming runs
					// MarkAllAsReadAsyncTask with the authority and user id and redraws the drawer
					// counts when it finishes.
					markAllAsReadDialogBuilder.setMessage(getResources().getString(R.string.message_mark_all_as_read))
						.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								String authority = Settings.getAuthority(getApplicationContext());
								MarkAllAsReadAsyncTask markAllAsReadAsyncTask
									= new MarkAllAsReadAsyncTask(MainActivity.this, authority, mUserId);
								markAllAsReadAsyncTask.setPostExecuteCallback(new PostExecuteCallbackInterface() {
									@Override
									public void onUpdateUi(Bundle bundle)
									{
										if(mSubscriptionListViewAdapter instanceof SubscriptionListViewAdapter) {
											mSubscriptionListViewAdapter.notifyDataSetChanged(true);
										}
									}
								});
								markAllAsReadAsyncTask.execute("");
							}
						})
						.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						})
						.create()
						.show();
				}
				
				handled = true;
				break;
			}
		case R.id.subscription_listview_context_menu_mark_read:
			{
				ExpandableListContextMenuInfo expandableListContextMenuInfo = (ExpandableListContextMenuInfo)item.getMenuInfo();
				
				Cursor cursor = null;
				int type = ExpandableListView.getPackedPositionType(expandableListContextMenuInfo.packedPosition);
				int groupPosition = ExpandableListView.getPackedPositionGroup(expandableListContextMenuInfo.packedPosition);
				int childPosition = ExpandableListView.getPackedPositionChild(expandableListContextMenuInfo.packedPosition);
				if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					cursor = mSubscriptionListViewAdapter.getChild(groupPosition, childPosition);
				} else if(type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
					cursor = mSubscriptionListViewAdapter.getGroup(groupPosition);
				}

				if(cursor instanceof Cursor) {
					String subscriptionId = cursor.getString(cursor.getColumnIndex("id"));
					String authority = Settings.getAuthority(getApplicationContext());

					// Marks the chosen row's articles read without a confirmation dialog, then
					// redraws the drawer counts.
					MarkReadBySubscriptionIdAsyncTask markReadBySubscriptionIdAsyncTask
						= new MarkReadBySubscriptionIdAsyncTask(MainActivity.this, subscriptionId, authority, mUserId);
					markReadBySubscriptionIdAsyncTask.setPostExecuteCallback(new PostExecuteCallbackInterface() {
						@Override
						public void onUpdateUi(Bundle bundle)
						{
							if(mSubscriptionListViewAdapter instanceof SubscriptionListViewAdapter) {
								mSubscriptionListViewAdapter.notifyDataSetChanged(true);
							}
						}
					});
					markReadBySubscriptionIdAsyncTask.execute("");
				}
				
				handled = true;
				break;
			}
		default:
			// Unknown items go to the superclass, whose answer becomes the return value.
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	
	/*
	 * After OAuth authorization, fetch subscriptions, tags, unread counts
	 * and the reading list, then reload the views.
	 */
	private void initialize()
	{
		// Network and database work runs on a new thread; only the final view updates are posted
		// back to the main thread through mHandler.
		Thread initializeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				OAuthParams oAuthParams = new OAuthParams();
				OAuth oauth = new OAuth(getApplicationContext());
				// getAccessToken fills oAuthParams; an empty token there means the exchange failed
				// and oauth holds the message shown below.
				oauth.getAccessToken(oAuthParams);
				String access_token = oAuthParams.getAccessToken();
				/*
				 * If there is NOT `access_token`, show the error message
				 */
				if(TextUtils.isEmpty(access_token)) {
					// On failure nothing is loaded and no loaders are started.
					Utils.toast(getApplicationContext(), oauth.getErrorMessage());
				}
				/*
				 * OK, `access_token` exists.
				 */
				else {
					// The API object uses this token for the downloads below.
					AolReaderApi api = new AolReaderApi(getApplicationContext());
					/*
					 * Set `access_token` to the API
					 */
					api.setAccessToken(access_token);
					
					/*
					 * Initialize subscription are getting from the site, then make storing into database.
					 * Get `subscription.list` file from the site.
					 */
					File subscriptionListFile = api.getSubscriptions();
					/*
					 * Get `tag.list` file from the site.
					 */
					File tagListFile = api.getTags();
					/*
					 * Get `unread_count.list` file from the site.
					 */
					File unreadCountListFile = api.getUnreadCounts();
					/*
					 * Get `$userId` from the site.
					 */
					String userId = api.getUserId();
					// A null or empty user id ends the work here: nothing is stored, no loaders
					// start, and the loading views stay as they are.
					if((userId instanceof String) && !TextUtils.isEmpty(userId)) {
						mUserId = userId;
						Settings.setUserId(getApplicationContext(), userId);
	
						String authority = Settings.getAuthority(getApplicationContext());
						/*
						 * Update `UnreadCount`s all subscriptions and tags
						 */
						AolReaderJson.parseAndStoreSubscriptionUnreadCount(getApplicationContext(), unreadCountListFile, authority, userId);
						/*
						 * Update `Subscription`s and `Tag`s
						 */
						AolReaderJson.parseAndStoreSubscriptions(getApplicationContext(), subscriptionListFile, tagListFile, authority, userId);
						// The reading-list id is rebuilt from the server's user id, replacing the
						// one made in onCreate from the stored id.
						mSubscriptionId = "user/" + userId + "/state/reading-list";
						
						/*
						 * Get 50 (max) articles of the reading list
						 */
						File readingListFile = api.getArticles(mSubscriptionId, "50", false, "n", "", "");
						// The fetched batch of at most 50 reading-list articles is stored under
						// the new stream id before any loader queries it.
						AolReaderJson.parseAndStoreArticles(getApplicationContext(), readingListFile, mSubscriptionId, authority, mUserId);

						// Loader and view calls must run on the main thread; mHandler was created
						// in onCreate on that thread.
						mHandler.post(new Runnable() {
							public void run() {
								/*
								 * Set up `Bundle`
								 */
								Bundle arguments = new Bundle();
								arguments.putString("subscription_id", mSubscriptionId);
								arguments.putString("subscription_url", mSubscriptionUrl);
								arguments.putString("subscription_title", mSubscriptionTitle);
								arguments.putString("user_id", mUserId);

								// A fresh adapter replaces the one made in onCreate before the
								// subscription loader is restarted.
								mSubscriptionListViewAdapter = new SubscriptionListViewAdapter(null, MainActivity.this);
								mSubscriptionListViewAdapter.setOnFaviconClickListener(MainActivity.this);
								mSubscriptionListView.setAdapter(mSubscriptionListViewAdapter);
								
								/*
								 * Initialize Loader
								 */ 
								getSupportLoaderManager().restartLoader(ARTICLE_LISTVIEW_LOADER_ID, arguments, MainActivity.this);
								getSupportLoaderManager().restartLoader(ARTICLE_GRIDVIEW_LOADER_ID, arguments, MainActivity.this);
								getSupportLoaderManager().restartLoader(SUBSCRIPTION_LISTVIEW_LOADER_ID, arguments, MainActivity.this);

								// The loading views are hidden here as well as in onLoadFinished,
								// so they disappear even if a loader delivers nothing.
								mSubscriptionLoadingView.setVisibility(View.GONE);
								mArticleLoadingView.setVisibility(View.GONE);
							}
						});
					}
				}
			}
		});
		initializeThread.start();
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		/*
		 * Notify the article list to refresh
		 */
		String authority = Settings.getAuthority(getApplicationContext());
		// Runs for every request and result code, before the code-specific branches below.
		ArticleStateDatabase.notifyChangeForArticleList(getApplicationContext(), mSubscriptionId, authority, mUserId);
		/*
		 * Returned from `ArticleViewPagerActivity` class
		 */
		if((requestCode == FROM_ARTICLE_PAGER_ACTIVITY) && (resultCode == RESULT_OK)) {
			/*
			 * Move to `current_position` after starting the activity from ArticleListView
			 */
			if(Settings.getView(getApplicationContext()) == Settings.VIEW_ALL) {
				// Only in the all-articles view is the returned position restored. A
				// CURRENT_POSITION of 5 selects list position 6, because of the list's offset of
				// one, and grid position 5.
				int currentPosition = intent.getIntExtra("CURRENT_POSITION", 0x00);
				mArticleListView.setSelection(currentPosition + 0x01);
				mArticleGridView.setSelection(currentPosition);
			}
			/*
			 * Update subscription unread counts
			 */
			// After the pager, only the stored unread counts are updated. Its callback does not
			// redraw the drawer.
			UpdateSubscriptionUnreadCountAsyncTask updateSubscriptionUnreadCountAsyncTask
				= new UpdateSubscriptionUnreadCountAsyncTask(MainActivity.this, authority, mUserId);
			// The empty callback leaves the drawer as it is after the counts are stored.
			updateSubscriptionUnreadCountAsyncTask.setPostExecuteCallback(new PostExecuteCallbackInterface() {
				@Override
				public void onUpdateUi(Bundle bundle) {
			    }
			});
			updateSubscriptionUnreadCountAsyncTask.execute("");
		}
		/*
		 * Returned from `SearchActivity` class
		 */
		else if((requestCode == FROM_SEARCH_ACTIVITY) && (resultCode == RESULT_OK)) {
			/*
			 * Update subscription unread counts
			 */
			// After a search, the drawer adapter is redrawn once the counts have been updated.
			UpdateSubscriptionUnreadCountAsyncTask updateSubscriptionUnreadCountAsyncTask
				= new UpdateSubscriptionUnreadCountAsyncTask(MainActivity.this, authority, mUserId);
			// Same count update as after the pager, but this callback redraws the drawer when it
			// is done.
			updateSubscriptionUnreadCountAsyncTask.setPostExecuteCallback(new PostExecuteCallbackInterface() {
				@Override
			    public void onUpdateUi(Bundle bundle) {
			    	if(mSubscriptionListViewAdapter instanceof SubscriptionListViewAdapter) {
			    		mSubscriptionListViewAdapter.notifyDataSetChanged(true);
			    	}
			    }
			});
			updateSubscriptionUnreadCountAsyncTask.execute("");
		}
	}

	
	@Override
	public void onPullEvent(PullToRefreshBase<ListView> refreshView, State state, Mode direction)
	{
	}

	
	@Override
	public boolean onQueryTextChange(String newText)
	{
		return false;
	}

	
	@Override
	public boolean onQueryTextSubmit(String query)
	{
		return false;
	}

	
	/**
	 * One handler serves all five quick settings radio groups; the checked button's id alone says
	 * which setting changed.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		/*
		 * Set up `Bundle`
		 */
		Bundle arguments = new Bundle();
		// Every case builds the same bundle, which only the view and list layout cases use to
		// restart loaders.
		arguments.putString("subscription_id", mSubscriptionId);
		arguments.putString("subscription_url", mSubscriptionUrl);
		arguments.putString("subscription_title", mSubscriptionTitle);
		arguments.putString("user_id", mUserId);
		
		switch(checkedId) {
		case R.id.quick_settings_view_all:
			/*
			 * Save View Mode to Settings Database as Integer.
			 */
			Settings.setView(getApplicationContext(), Settings.VIEW_ALL);
			// The setting is stored before the restarts, so the new queries run after it is saved;
			// the drawer is redrawn for the changed counts.
			getSupportLoaderManager().restartLoader(ARTICLE_LISTVIEW_LOADER_ID, arguments, MainActivity.this);
			getSupportLoaderManager().restartLoader(ARTICLE_GRIDVIEW_LOADER_ID, arguments, MainActivity.this);
			getSupportLoaderManager().restartLoader(SUBSCRIPTION_LISTVIEW_LOADER_ID, arguments, MainActivity.this);
			/*
			 * For notifying changing No.unread, No.read
			 */
			if(mSubscriptionListViewAdapter instanceof SubscriptionListViewAdapter) {
				mSubscriptionListViewAdapter.notifyDataSetChanged(true);
			}
			break;
		case R.id.quick_settings_view_unread:
			/*
			 * Save View Mode to Settings Database as Integer.
			 */
			Settings.setView(getApplicationContext(), Settings.VIEW_UNREAD_ONLY);
			getSupportLoaderManager().restartLoader(ARTICLE_LISTVIEW_LOADER_ID, arguments, MainActivity.this);
			getSupportLoaderManager().restartLoader(ARTICLE_GRIDVIEW_LOADER_ID, arguments, MainActivity.this);
			getSupportLoaderManager().restartLoader(SUBSCRIPTION_LISTVIEW_LOADER_ID, arguments, MainActivity.this);
			/*
			 * For notifying changing No.unread, No.read
			 */
			if(mSubscriptionListViewAdapter instanceof SubscriptionListViewAdapter) {
				mSubscriptionListViewAdapter.notifyDataSetChanged(true);
			}
			break;
		case R.id.quick_settings_layout_rich_list:
			// The list loader is restarted so its adapter rebinds rows in the chosen list style.
			Settings.setLayout(getApplicationContext(), Settings.LAYOUT_RICH_LIST);
			mPullToRefreshListView.setVisibility(View.VISIBLE);
			mPullToRefreshGridView.setVisibility(View.GONE);
			getSupportLoaderManager().restartLoader(ARTICLE_LISTVIEW_LOADER_ID, arguments, MainActivity.this);
			break;
		case R.id.quick_settings_layout_simple_list:
			Settings.setLayout(getApplicationContext(), Settings.LAYOUT_SIMPLE_LIST);
			mPullToRefreshListView.setVisibility(View.VISIBLE);
			mPullToRefreshGridView.setVisibility(View.GONE);
			getSupportLoaderManager().restartLoader(ARTICLE_LISTVIEW_LOADER_ID, arguments, MainActivity.this);
			break;
		case R.id.quick_settings_layout_grid:
			// Switching to the grid only swaps visibility; the grid loader keeps its current
			// cursor.
			Settings.setLayout(getApplicationContext(), Settings.LAYOUT_GRID);
			mPullToRefreshListView.setVisibility(View.GONE);
			mPullToRefreshGridView.setVisibility(View.VISIBLE);
			break;
		case R.id.quick_settings_light:
			Theme.setTheme(getApplicationContext(), Theme.THEME_LIGHT);
			// Running refreshes are ended before recreate(), so the spinners do not carry over
			// into the rebuilt activity.
			if(mPullToRefreshListView.isRefreshing()) {
				mPullToRefreshListView.onRefreshComplete();
			}
			if(mPullToRefreshGridView.isRefreshing()) {
				mPullToRefreshGridView.onRefreshComplete();
			}
			// recreate() saves state through onSaveInstanceState, so onCreate takes its restore
			// branch, reapplies the stored theme and reconnects to the loaders.
			recreate();
			break;
		case R.id.quick_settings_dark:
			Theme.setTheme(getApplicationContext(), Theme.THEME_DARK);
			if(mPullToRefreshListView.isRefreshing()) {
				mPullToRefreshListView.onRefreshComplete();
			}
			if(mPullToRefreshGridView.isRefreshing()) {
				mPullToRefreshGridView.onRefreshComplete();
			}	
			recreate();
			break;
		case R.id.quick_settings_font_small:
			// Font changes also recreate the activity so the rows are inflated again with the
			// stored size.
			Theme.setFontSize(getApplicationContext(), Theme.FONT_SIZE_SMALL);
			recreate();
			break;
		case R.id.quick_settings_font_medium:
			Theme.setFontSize(getApplicationContext(), Theme.FONT_SIZE_MEDIUM);
			recreate();
			break;
		case R.id.quick_settings_font_large:
			Theme.setFontSize(getApplicationContext(), Theme.FONT_SIZE_LARGE);
			recreate();
			break;
		case R.id.quick_settings_orientation_auto:
			// The stored values are the same constants checked in onCreate: sensor, portrait,
			// landscape.
			Settings.setOrientation(getApplicationContext(), Settings.ORIENTATION_AUTO);
			// Orientation changes apply at once through setRequestedOrientation, without
			// recreating the activity.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		case R.id.quick_settings_orientation_portrait:
			Settings.setOrientation(getApplicationContext(), Settings.ORIENTATION_PORTRAIT);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case R.id.quick_settings_orientation_landscape:
			Settings.setOrientation(getApplicationContext(), Settings.ORIENTATION_LANDSCAPE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		default:
			break;
		}
	}

	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		
	}

	
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if(parent.getId() == R.id.article_listview) {
			// Position 0 of the list is not an article, so a tap there does nothing.
			if(position != 0x00) {
				Intent intent = new Intent(getApplication(), ArticleViewPagerActivity.class);
				intent.putExtra("user_id", mUserId);
				intent.putExtra("subscription_id", mSubscriptionId);
				intent.putExtra("subscription_title", mSubscriptionTitle);
	            // The pager receives the cursor row index: list position 4 becomes row 3, while
	            // grid positions are passed unchanged.
	            intent.putExtra("current_position", position - 0x01);
	            /*
	             * Do not finish `MainActivity.java' when ArticleViewPagerActivity called.
	             */
	            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            // Started for a result so onActivityResult can move back to the position the pager
	            // returns.
	            startActivityForResult(intent, FROM_ARTICLE_PAGER_ACTIVITY);
			}
		} else if(parent.getId() == R.id.article_gridview) {
			Intent intent = new Intent(getApplication(), ArticleViewPagerActivity.class);
			intent.putExtra("user_id", mUserId);
			intent.putExtra("subscription_id", mSubscriptionId);
			intent.putExtra("subscription_title", mSubscriptionTitle);
            intent.putExtra("current_position", position);
            /*
             * Do not finish `MainActivity.java' when ArticleViewPagerActivity called.
             */
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, FROM_ARTICLE_PAGER_ACTIVITY);
		}
	}

	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
	{
		// Stays null when the bundle is missing or a required id is empty, so no loader is created
		// for that call.
		CursorLoader cursorLoader = null;
		Uri uri;
		String authority = Settings.getAuthority(getApplicationContext());
		
		if((id == ARTICLE_LISTVIEW_LOADER_ID) || (id == ARTICLE_GRIDVIEW_LOADER_ID)) {
			if(bundle instanceof Bundle) {
				String subscriptionId = bundle.getString("subscription_id");
				String userId = bundle.getString("user_id");
				if(!TextUtils.isEmpty(subscriptionId) && !TextUtils.isEmpty(userId)) {
					// Set only by drawer taps on a different stream; both article adapters are
					// emptied so the old stream's rows do not show while the new query runs.
					if(bundle.getBoolean("reset", false)) {
						mArticleListViewAdapter.swapCursor(null);
						mArticleGridViewAdapter.swapCursor(null);
						mArticleListViewAdapter.notifyDataSetInvalidated();
						mArticleGridViewAdapter.notifyDataSetInvalidated();
					}
					/*
					 * Start a new loader or re-connect to an existing one
					 */
					uri = Uri.parse("content://"+authority+"/article?subscriptionId="+Uri.encode(subscriptionId)+"&userId="+userId+"&method=left_join_article_state&notification=true");
					// Builds a provider URI with the stream id URL-encoded. For example, authority
					// "a" and stream "user/u1/state/reading-list" give
					// subscriptionId=user%2Fu1%2Fstate%2Freading-list; the user id is inserted as
					// it is.
					cursorLoader = new CursorLoader(getApplicationContext(),
							uri,
							null,
							null,
							null,
							null);
				}
			}
		} else if(id == SUBSCRIPTION_LISTVIEW_LOADER_ID)  {
			if(bundle instanceof Bundle) {
				String userId = bundle.getString("user_id");
				if(!TextUtils.isEmpty(userId)) {
					// The subscription loader needs only the user id; its URI asks the provider
					// for the group list.
					uri = Uri.parse("content://"+authority+"/subscription?userId="+userId+"&method=get_group");
					cursorLoader = new CursorLoader(getApplicationContext(),
							uri,
							null,
							null,
							null,
							null);
				}
			}
		}
		
		return cursorLoader;
	}

	
	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor)
	{
		// A non-empty cursor turns on pull-up for the list. An empty or null one is not swapped
		// in, so the adapters keep whatever rows they had, which are none after a reset.
		if((cursor instanceof Cursor) && (cursor.getCount() != 0x00)) {
			mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			/*
			 * Swap the new cursor in. (The framework will take care of closing the old cursor once we return.)
			 */
			switch(cursorLoader.getId()) {
			case ARTICLE_LISTVIEW_LOADER_ID:
				// Both article loaders write the shared cursor field, so it holds whichever of the
				// two delivered last.
				mArticleCursor = cursor;
				mArticleListViewAdapter.swapCursor(cursor);
				break;
				
			case ARTICLE_GRIDVIEW_LOADER_ID:
				mArticleCursor = cursor;
				mArticleGridViewAdapter.swapCursor(cursor);
				break;
				
			case SUBSCRIPTION_LISTVIEW_LOADER_ID:
				// The group cursor is replaced first, because the selection is mapped to flat
				// positions of the new data. The cached child cursors belong to the old groups'
				// positions, so they are dropped.
				mSubscriptionListViewAdapter.setGroupCursor(cursor);
				mSubscriptionListViewAdapter.notifyDataSetChanged(true);
				/*
				 * Set up Selection
				 */
				setSubscriptionSelection(mSubscriptionCurrentGroupPosition, mSubscriptionCurrentChildPosition);
				break;
			default:
				break;
			}

			// The loading views are hidden on both branches, whatever loader finished.
			mSubscriptionLoadingView.setVisibility(View.GONE);
			mArticleLoadingView.setVisibility(View.GONE);
		} else {
			// Without rows there is no last id to continue from, so only pull-down stays enabled.
			mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			mSubscriptionLoadingView.setVisibility(View.GONE);
			mArticleLoadingView.setVisibility(View.GONE);
		}
	}

	
	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader)
	{
		// Both article adapters drop their cursors whatever loader was reset; the subscription
		// adapter is left alone.
		if(mArticleListViewAdapter instanceof ArticleListViewAdapter) {
			mArticleListViewAdapter.swapCursor(null);
		}
		if(mArticleGridViewAdapter instanceof ArticleGridViewAdapter) {
			mArticleGridViewAdapter.swapCursor(null);
		}
	}
	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Syncing after the superclass restore lets the indicator match a drawer that was open
		// before recreation.
		super.onPostCreate(savedInstanceState);
		/*
		 * Sync drawer toggle state after onRestoreInstanceState has occurred
		 */
		mDrawerToggle.syncState();
	}
	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		// Passes straight through; menu handling lives in onOptionsItemSelected and
		// onContextItemSelected.
		return super.onMenuItemSelected(featureId, item);
	}
	
	
	private void stopArticleGridViewUpdating()
	{
		// instanceof also works as a null check, so this is harmless if called before onCreate
		// assigned the view.
		if(mPullToRefreshGridView instanceof PullToRefreshGridView) {
			/*
			 * Tell the PullToRefreshGridView that we have completed a
			 * refresh. This will cause the header and footer views to reset their
			 * state, to go back to the normal pull state.
			 */
			mPullToRefreshGridView.onRefreshComplete();
		}
	}
	
	
	private void stopArticleListViewUpdating()
	{
		// Called from every refresh callback and from stream changes, since a spinner left running
		// would block further pulls.
		if(mPullToRefreshListView instanceof PullToRefreshListView) {
			/*
			 * Tell the PullToRefreshListView that we have completed a
			 * refresh. This will cause the header and footer views to reset their
			 * state, to go back to the normal pull state.
			 */
			mPullToRefreshListView.onRefreshComplete();
		}
	}

	
	@Override
	public boolean onChildClick(ExpandableListView parent, final View view, int groupPosition, int childPosition, long id)
	{
		// The drawer is shut and the loading view shown at once, before the background thread
		// decides whether anything must reload.
		mDrawerLayout.closeDrawer(Gravity.START);
		/*
		 * Update ArticleListView
		 */
		mArticleLoadingView.setVisibility(View.VISIBLE);
	
		// Stored first, so a later subscription load or group expand can check this row again.
		mSubscriptionCurrentGroupPosition = groupPosition;
		mSubscriptionCurrentChildPosition = childPosition;
		setSubscriptionSelection(groupPosition, childPosition);
		/*
		 * Select subscription item
		 */
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				// Each row's tag holds its Subscription; the id, url and title are read on the new
				// thread.
				Subscription subscription = (Subscription)view.getTag();
				final String subscriptionId = subscription.getId();
				final String subscriptionUrl = subscription.getUrl();
				final String subscriptionTitle = subscription.getTitle();
				int type = subscription.getType();
				// Tapping the stream already shown only hides the loading view; the cursor and
				// title stay as they are.
				if(mSubscriptionId.equals(subscriptionId)) {
					mHandler.post(new Runnable() {
						public void run() {
							mArticleLoadingView.setVisibility(View.GONE);
						}
					});
				} else {
					mSubscriptionId = subscriptionId;
					mSubscriptionUrl = subscriptionUrl;
					mSubscriptionTitle = subscriptionTitle;

					mHandler.post(new Runnable() {
						public void run() {
							setTitle(mSubscriptionTitle);

							/*
							 * Set up `Bundle`
							 */
							Bundle arguments = new Bundle();
							// The reset flag makes onCreateLoader empty both article adapters
							// before the new query starts.
							arguments.putBoolean("reset", true);
							arguments.putString("subscription_id", mSubscriptionId);
							arguments.putString("subscription_url", mSubscriptionUrl);
							arguments.putString("subscription_title", mSubscriptionTitle);
							arguments.putString("user_id", mUserId);

							getSupportLoaderManager().restartLoader(ARTICLE_LISTVIEW_LOADER_ID, arguments, MainActivity.this);
							getSupportLoaderManager().restartLoader(ARTICLE_GRIDVIEW_LOADER_ID, arguments, MainActivity.this);

							/*
							 * Stops running animation of ListView and GridView
							 */
							stopArticleListViewUpdating();
							// Ends any refresh started for the old stream, since its results no
							// longer match what is shown.
							stopArticleGridViewUpdating();
						}
					});
				}
			}
		}).start();

		return true;
	}


	@Override
	public boolean onGroupClick(ExpandableListView parent, final View view, int groupPosition, long id)
	{
		// Works like onChildClick with child -1; returning true keeps a group tap from expanding
		// or collapsing the group.
		mDrawerLayout.closeDrawer(Gravity.START);
		/*
		 * Update ArticleListView
		 */
		mArticleLoadingView.setVisibility(View.VISIBLE);
	
		mSubscriptionCurrentGroupPosition = groupPosition;
		// -1 marks the group row itself as the selection.
		mSubscriptionCurrentChildPosition = -0x01;
		setSubscriptionSelection(groupPosition, -0x01);
		/*
		 * Select subscription item
		 */
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				Subscription subscription = (Subscription)view.getTag();
				final String subscriptionId = subscription.getId();
				final String subscriptionUrl = subscription.getUrl();
				final String subscriptionTitle = subscription.getTitle();
				int type = subscription.getType();
				if(mSubscriptionId.equals(subscriptionId)) {
					mHandler.post(new Runnable() {
						public void run() {
							mArticleLoadingView.setVisibility(View.GONE);
						}
					});
				} else {
					mSubscriptionId = subscriptionId;
					mSubscriptionUrl = subscriptionUrl;
					mSubscriptionTitle = subscriptionTitle;

					mHandler.post(new Runnable() {
						public void run() {
							setTitle(mSubscriptionTitle);

							/*
							 * Set up `Bundle`
							 */
							Bundle arguments = new Bundle();
							arguments.putBoolean("reset", true);
							arguments.putString("subscription_id", mSubscriptionId);
							arguments.putString("subscription_url", mSubscriptionUrl);
							arguments.putString("subscription_title", mSubscriptionTitle);
							arguments.putString("user_id", mUserId);

							getSupportLoaderManager().restartLoader(ARTICLE_LISTVIEW_LOADER_ID, arguments, MainActivity.this);
							getSupportLoaderManager().restartLoader(ARTICLE_GRIDVIEW_LOADER_ID, arguments, MainActivity.this);

							/*
							 * Stops running animation of ListView and GridView
							 */
							stopArticleListViewUpdating();
							stopArticleGridViewUpdating();
						}
					});
				}
			}
		}).start();
		
		return true;
	}


	@Override
	public void onGroupExpand(int groupPosition)
	{
		// setSubscriptionSelection checks a child only in an expanded group, so a stored child
		// selection is applied again once its group opens.
		if(mSubscriptionCurrentGroupPosition == groupPosition) {
			if(mSubscriptionCurrentChildPosition != -0x01) {
				setSubscriptionSelection(mSubscriptionCurrentGroupPosition, mSubscriptionCurrentChildPosition);
			}
		}
	}


	@Override
	public void onGroupCollapse(int groupPosition)
	{
		
	}
	
    
    /*
     * Checks the subscription list item at the given group/child position.
     * A group position of -1 clears the selection; a child position of -1
     * checks the group itself. A child is only checked if its group is expanded.
     */
	public void setSubscriptionSelection(int groupPosition, int childPosition)
	{
		if(groupPosition == -0x01) {
			if(mSubscriptionListView instanceof ExpandableListView) {
				mSubscriptionListView.clearChoices();
			}
		} else if(childPosition == -0x01) {
			long packedPosition = ExpandableListView.getPackedPositionForGroup(groupPosition);
			// Group indexes differ from row positions once groups above are expanded, so the
			// packed position is mapped to its flat list row before checking it.
			int groupFlat = mSubscriptionListView.getFlatListPosition(packedPosition);
			if(mSubscriptionListView instanceof ExpandableListView) {
				mSubscriptionListView.setItemChecked(groupFlat, true);
			}
		} else {
			// A child in a collapsed group has no visible row, so nothing is checked;
			// onGroupExpand retries when the group opens.
			if((mSubscriptionListView instanceof ExpandableListView) && mSubscriptionListView.isGroupExpanded(groupPosition)) {
				long packedPosition = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
				int flatPosition = mSubscriptionListView.getFlatListPosition(packedPosition);
				mSubscriptionListView.setItemChecked(flatPosition, true);
			}
		}
	}


	@Override
	public void onClick(View view)
	{
		switch(view.getId()) {
		case R.id.article_listview_item_square_layout:
			/*
			 * Star button on ArticleListView
			 */
			SquareLayoutForListView starLayout = (SquareLayoutForListView)view;
			RelativeLayout rl = (RelativeLayout)starLayout.getParent();
			ImageView imageViewStar = (ImageView)rl.findViewById(R.id.article_listview_item_star);
			// The row's tag holds its cursor row, already without the list offset, so it is used
			// as is.
			int currentPosition = (Integer)starLayout.getTag();
			mArticleCursor.moveToPosition(currentPosition);
			String authority = Settings.getAuthority(getApplicationContext());
			String articleId = mArticleCursor.getString(mArticleCursor.getColumnIndex("id"));
			if(ArticleStateDatabase.isStarred(getApplicationContext(), articleId, authority, mUserId)) {
				// The icon is flipped before the async task runs: a starred article shows the
				// plain star and is unstarred, and an unstarred one shows the lit star and is
				// starred.
				imageViewStar.setImageResource(mTheme.getArticleListViewStarredIcon());

				RemoveStarredByArticleIdAsyncTask removeStarredByArticleIdAsyncTask
					= new RemoveStarredByArticleIdAsyncTask(MainActivity.this, articleId, mSubscriptionId, authority, mUserId, true);
				removeStarredByArticleIdAsyncTask.execute("");
			} else {
				imageViewStar.setImageResource(mTheme.getArticleListViewStarredOnIcon());

				MarkStarredByArticleIdAsyncTask markStarredByArticleIdAsyncTask
					= new MarkStarredByArticleIdAsyncTask(MainActivity.this, articleId, mSubscriptionId, authority, mUserId, true);
				markStarredByArticleIdAsyncTask.execute("");
			}

			break;
		case R.id.group_subscription_listview_item_square_layout:
			SquareLayoutForListView faviconLayout = (SquareLayoutForListView)view;
			// The favicon's tag holds its group index, which is toggled between expanded and
			// collapsed.
			int groupPosition = (Integer)faviconLayout.getTag();
			if(mSubscriptionListView.isGroupExpanded(groupPosition)) {
				mSubscriptionListView.collapseGroup(groupPosition);
			} else {
				mSubscriptionListView.expandGroup(groupPosition);
			}
			break;
		default:
			break;
		}
	}


	/**
	 * Empty handler required by DialogInterface.OnClickListener; every dialog here uses its own
	 * inline listeners.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		
	}


	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		boolean handled = false;
		// Volume key paging is read from Settings on every key event, so a change in settings
		// takes effect at once.
		boolean enable = Settings.getArticleListViewVolumeKeyNavigation(getApplicationContext());
		int keyCode = event.getKeyCode();
		int visiblePosition = 0x00;
		int firstVisiblePosition = 0x00;
		int lastVisiblePosition = 0x00;
		int visibleCount = 0x00;

		switch(keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if((event.getAction() == KeyEvent.ACTION_DOWN) && enable) {
				if(mPullToRefreshListView.getVisibility() == View.VISIBLE) {
					firstVisiblePosition = mArticleListView.getFirstVisiblePosition();
					lastVisiblePosition = mArticleListView.getLastVisiblePosition();
					// Pages back by one screenful. For example, first 10 and last 17 give 7
					// visible, so the selection moves to 3; a first of 4 gives -3, which is raised
					// to 1.
					visibleCount = lastVisiblePosition - firstVisiblePosition;
					visiblePosition = firstVisiblePosition - visibleCount;
					if(visiblePosition <= 0x00) {
						visiblePosition = 0x01;
					}
					mArticleListView.setSelection(visiblePosition);
				} else if(mPullToRefreshGridView.getVisibility() == View.VISIBLE) {
					firstVisiblePosition = mArticleGridView.getFirstVisiblePosition();
					lastVisiblePosition = mArticleGridView.getLastVisiblePosition();
					visibleCount = lastVisiblePosition - firstVisiblePosition;
					visiblePosition = firstVisiblePosition - visibleCount;
					if(visiblePosition <= 0x00) {
						visiblePosition = 0x01;
					}
					mArticleGridView.setSelection(visiblePosition);
				}
				handled = true;
			} else if((event.getAction() == KeyEvent.ACTION_UP) && enable) {
				handled = true;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if((event.getAction() == KeyEvent.ACTION_DOWN) && enable) {
				if(mPullToRefreshListView.getVisibility() == View.VISIBLE) {
					// Pages forward by making the last visible item the new selection.
					lastVisiblePosition = mArticleListView.getLastVisiblePosition();
					mArticleListView.setSelection(lastVisiblePosition);
				} else if(mPullToRefreshGridView.getVisibility() == View.VISIBLE) {
					lastVisiblePosition = mArticleGridView.getLastVisiblePosition();
					mArticleGridView.setSelection(lastVisiblePosition);
				}
				handled = true;
			} else if((event.getAction() == KeyEvent.ACTION_UP) && enable) {
				// Both the down and up events are consumed while paging is on, so the volume
				// itself does not change; with paging off, the keys reach the superclass.
				handled = true;
			}
			break;
		default:
			break;
		}
		
		if(handled) {
			return true;
		}

		// Keys not consumed above keep their normal handling.
		return super.dispatchKeyEvent(event);
	}

	   
}
