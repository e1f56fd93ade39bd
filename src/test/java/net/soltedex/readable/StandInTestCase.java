package net.soltedex.readable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.ReaderServer;

/**
 * Base of the app's tests: a fresh stand-in server per test, with the app's server settings
 * pointed at it, a wait that runs the main looper while the app's worker threads and AsyncTasks
 * do their work, and the sign-in as the app does it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestCase {
	protected ReaderServer server;

	@Before
	public void startServer() throws Exception {
		server = ReaderServer.start(0);
		System.setProperty("readable.reader_url", server.baseUrl());
		System.setProperty("readable.oauth_url", server.baseUrl());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until condition holds; fails after 20 seconds. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Waits for the next activity the app starts and checks its class. */
	protected static Intent nextStarted(Class<? extends Activity> expected) throws Exception {
		waitFor(expected.getSimpleName() + " to be started", () -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * What a WebView would do on the login page: loads the authorize URL from the stand-in and
	 * hands the redirect it answers with to the activity's WebViewClient. Returns that redirect.
	 */
	protected static String followAuthorizeRedirect(OAuthWebViewActivity login) throws Exception {
		WebView webView = (WebView) login.findViewById(R.id.oauth_webview);
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		connection.setInstanceFollowRedirects(false);
		String location = connection.getHeaderField("Location");
		connection.disconnect();
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
		return location;
	}

	/** Signs in from the launcher as a user would, and returns the intent that opens the main screen. */
	protected static Intent signIn() throws Exception {
		Robolectric.buildActivity(PreMainActivity.class).create();
		Intent loginIntent = nextStarted(OAuthWebViewActivity.class);
		OAuthWebViewActivity login = Robolectric.buildActivity(OAuthWebViewActivity.class, loginIntent).setup().get();
		followAuthorizeRedirect(login);
		return nextStarted(MainActivity.class);
	}

	/** Signs in, opens the main screen and waits for the first sync to fill the drawer and the list. */
	protected static MainActivity signInAndOpenMain() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
		waitFor("the drawer and the article list", () -> !drawerGroups(main).isEmpty() && !articleTitles(main).isEmpty());
		return main;
	}

	/** The drawer's group rows as shown: "title unread-count". */
	protected static List<String> drawerGroups(Activity main) {
		ExpandableListView listView = (ExpandableListView) main.findViewById(R.id.subscription_listview);
		ExpandableListAdapter adapter = listView.getExpandableListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) {
			rows.add(rowText(adapter.getGroupView(i, false, null, listView),
					R.id.group_subscription_listview_item_title, R.id.group_subscription_listview_item_unread_count));
		}
		return rows;
	}

	/** The children of a drawer group as shown: "title unread-count". */
	protected static List<String> drawerChildren(Activity main, int group) {
		ExpandableListView listView = (ExpandableListView) main.findViewById(R.id.subscription_listview);
		ExpandableListAdapter adapter = listView.getExpandableListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getChildrenCount(group); i++) {
			rows.add(rowText(adapter.getChildView(group, i, false, null, listView),
					R.id.child_subscription_listview_item_title, R.id.child_subscription_listview_item_unread_count));
		}
		return rows;
	}

	/** The article list's titles as shown. */
	protected static List<String> articleTitles(Activity main) {
		ListView listView = (ListView) main.findViewById(R.id.article_listview);
		ListAdapter adapter = listView.getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, listView);
			TextView title = (TextView) row.findViewById(R.id.article_listview_item_title);
			if (title != null) {
				titles.add(title.getText().toString());
			}
		}
		return titles;
	}

	private static String rowText(View row, int titleId, int countId) {
		String count = ((TextView) row.findViewById(countId)).getText().toString();
		return (((TextView) row.findViewById(titleId)).getText() + " " + count).trim();
	}

	/** Activities created during the test, oldest first. */
	protected final List<Activity> createdActivities = trackActivities();

	/**
	 * Lets the app's trailing background work (AsyncTasks, loaders) end within its own test, then
	 * takes the test's windows down: otherwise a late reply redraws a stale screen in the next test
	 * ("AssetManager has been destroyed").
	 */
	@After
	public void settleAppWork() throws Exception {
		settle();
		for (Activity activity : createdActivities) {
			View decor = activity.getWindow().peekDecorView();
			if (decor != null && decor.isAttachedToWindow()) {
				activity.getWindowManager().removeViewImmediate(decor);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the app's AsyncTasks and list loaders have been idle a while. */
	protected static void settle() throws Exception {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		ThreadPoolExecutor loaders = ReflectionHelpers.getStaticField(
				Class.forName("android.support.v4.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR");
		long end = System.currentTimeMillis() + 5000;
		for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = tasks.getActiveCount() + loaders.getActiveCount() > 0 ? 0 : quiet + 1;
		}
	}

	private static List<Activity> trackActivities() {
		List<Activity> activities = new ArrayList<Activity>();
		app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) { activities.add(activity); }
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) {}
		});
		return activities;
	}

	/** Clicks the drawer group with that title, as a tap on the row does. */
	protected static void clickDrawerGroup(Activity main, String title) {
		clickGroup((ExpandableListView) main.findViewById(R.id.subscription_listview), drawerGroupIndex(main, title));
	}

	protected static void clickGroup(ExpandableListView drawer, int group) {
		View view = drawer.getExpandableListAdapter().getGroupView(group, false, null, drawer);
		drawer.performItemClick(view, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
	}

	/** Position of the drawer group whose title is that (the count not included); -1 if none. */
	protected static int drawerGroupIndex(Activity main, String title) {
		List<String> groups = drawerGroups(main);
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i).equals(title) || groups.get(i).startsWith(title + " ")) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Pulls the article list down: hands the list to the app's OnRefreshListener2 as the library
	 * does on release (a real drag needs drawing, which Robolectric does not do).
	 */
	protected static void pullDownArticleList(Activity main) {
		PullToRefreshBase<ListView> pull = pullView((ListView) main.findViewById(R.id.article_listview));
		refreshListener(pull).onPullDownToRefresh(pull);
	}

	@SuppressWarnings("unchecked")
	protected static <T extends View> PullToRefreshBase<T> pullView(T refreshable) {
		ViewParent parent = refreshable.getParent();
		while (!(parent instanceof PullToRefreshBase)) parent = parent.getParent();
		return (PullToRefreshBase<T>) parent;
	}

	@SuppressWarnings("unchecked")
	protected static <T extends View> PullToRefreshBase.OnRefreshListener2<T> refreshListener(PullToRefreshBase<T> view) {
		return (PullToRefreshBase.OnRefreshListener2<T>) ReflectionHelpers.getField(view, "mOnRefreshListener2");
	}

	/**
	 * Picks a drawer context-menu item on a group row (child -1) or a child row, with the menu
	 * info the ExpandableListView would give: the row's view, its packed position and its id.
	 */
	protected static void drawerContextItem(Activity main, int itemId, int group, int child) {
		ExpandableListView listView = (ExpandableListView) main.findViewById(R.id.subscription_listview);
		ExpandableListAdapter adapter = listView.getExpandableListAdapter();
		View row = child < 0 ? adapter.getGroupView(group, false, null, listView)
				: adapter.getChildView(group, child, false, null, listView);
		long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
				: ExpandableListView.getPackedPositionForChild(group, child);
		long id = child < 0 ? adapter.getGroupId(group) : adapter.getChildId(group, child);
		selectContextItem(main, itemId, new ExpandableListView.ExpandableListContextMenuInfo(row, packed, id));
	}

	/** Builds the context menu as the framework would for that item of the view, then picks id from it. */
	protected static Menu selectContextItem(Activity activity, int id, ContextMenuInfo info) {
		View view = info instanceof ExpandableListContextMenuInfo ? activity.findViewById(R.id.subscription_listview)
				: activity.findViewById(R.id.article_pull_to_refresh_gridview).getVisibility() == View.VISIBLE
				? activity.findViewById(R.id.article_gridview) : activity.findViewById(R.id.article_listview);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		menu.setCurrentMenuInfo(info);
		activity.onCreateContextMenu(menu, view, info);
		MenuItem item = menu.findItem(id);
		assertTrue("menu offers " + item.getTitle(), item.isVisible());
		activity.onContextItemSelected(item);
		return menu;
	}

	/** The cursor's rows, each as its columns' values joined by spaces; closes the cursor. */
	protected static List<String> rows(Cursor cursor, String... columns) {
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < columns.length; i++) {
				row.append(i == 0 ? "" : " ").append(cursor.getString(cursor.getColumnIndex(columns[i])));
			}
			rows.add(row.toString());
		}
		cursor.close();
		return rows;
	}

	/** A row from column, value pairs. */
	protected static ContentValues values(String... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			values.put(columnsAndValues[i], columnsAndValues[i + 1]);
		}
		return values;
	}

	/** Runs work on another thread, as the app's tasks and sync do; false if it is still blocked after 10 s. */
	protected static boolean endsOnAnotherThread(Runnable work) throws InterruptedException {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
		thread.join(10000);
		return !thread.isAlive();
	}

	/** A change made by another client of the same account. */
	protected void serverPost(String api, String... params) throws Exception {
		String query = "access_token=" + ReaderServer.ACCESS_TOKEN + "&" + String.join("&", params);
		HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/reader/api/0/" + api + "?" + query).openConnection();
		connection.setRequestMethod("POST");
		assertEquals(200, connection.getResponseCode());
		connection.disconnect();
	}
}
