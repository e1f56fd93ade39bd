/*
 * Drives the search screen end to end against the reader server the base class starts for each
 * test. Each screen test signs in, opens SearchActivity with the ACTION_SEARCH intent that
 * searchScreen builds, and polls the main looper until the list fills. The action-bar navigation
 * index picks the tab: 0 for feeds and 2 for starred articles, as used here. Each tab's list is
 * found by its view id, so titles reads nothing until that tab's fragment and adapter exist.
 * Results are checked in the views and on the server, which records read, starred and subscribed
 * state. Two tests call the storage layer directly, without any screen.
 */
package net.soltedex.readable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.soltedex.readable.aolreader.AolReaderJson;
import net.soltedex.readable.search.SearchFeed;
import net.soltedex.readable.search.SearchFeedDatabase;
import net.soltedex.readable.settings.Settings;
import standin.ReaderServer;

public class SearchTest extends StandInTestCase {

	@Test
	public void aHitMissingFieldsTakesNoneFromTheHitBeforeInBothArticleTabs() throws Exception {
		// Both stores below write through this authority, which comes from the app's settings
		// rather than a constant.
		String authority = Settings.getAuthority(app());
		// The same two-item body goes into both tab tables, so a field carried from the first hit
		// into the second shows up in either table.
		String hits = "{'articles':{'items':[" + ReadingTest.TWO_ITEMS + "]}}";
		AolReaderJson.parseAndStoreSearchArticle(app(), ReadingTest.json(hits), "search_article", authority, ReaderServer.USER_ID, "200");
		// Checked before the second store, so a failure names the table that went wrong.
		ReadingTest.assertNothingCarriedOver("search_article");
		AolReaderJson.parseAndStoreSearchStarredArticle(app(), ReadingTest.json(hits), "search_starred_article", authority, ReaderServer.USER_ID, "200");
		ReadingTest.assertNothingCarriedOver("search_starred_article");
	}

	@Test
	public void articlesTabListsHitsAndAResultOpensInThePager() throws Exception {
		signInAndOpenMain();
		SearchActivity search = search("episode");
		ListView results = (ListView) search.findViewById(R.id.search_article_fragment_listview);
		// The list fills from a loader after the search request returns, so the count is polled.
		// The adapter null check keeps titles from failing before the fragment sets an adapter.
		waitFor("the article hits", () -> results.getAdapter() != null && titles(results).size() == 4);
		assertTrue(titles(results).get(1).startsWith("Episode 3: A listener's homemade star chart"));
		// Row 1 is Episode 3. Passing position and id 1 is how the list reports a tap, and the
		// next line expects the pager to start from it.
		results.performItemClick(results.getAdapter().getView(1, null, results), 1, 1);
		Intent pager = nextStarted(ArticleViewPagerActivity.class);
		// The pager reads from the search_article table rather than a subscription, which is the
		// same name the first test stores hits into.
		assertEquals("search_article", pager.getStringExtra("subscription_id"));
		// Robolectric only records startActivity, so the pager is built here from the captured
		// intent.
		Robolectric.buildActivity(ArticleViewPagerActivity.class, pager).setup();
		// The pager shows the tapped hit (Episode 3), which it marks read.
		waitFor("the opened article to be marked read", () -> server.isRead("1002/5007"));
		// Episode 4 in row 0 stays unread, so only the tapped hit was marked.
		assertFalse(server.isRead("1002/5006"));
	}

	@Test
	public void starAndReadFromTheHitsThenTheStarredTabFindsTheStarredOne() throws Exception {
		signInAndOpenMain();
		SearchActivity search = search("episode");
		ListView results = (ListView) search.findViewById(R.id.search_article_fragment_listview);
		waitFor("the article hits", () -> results.getAdapter() != null && titles(results).size() == 4);
		// Clicking the square area of row 0 stars Episode 4 (1002/5006) instead of opening it. The
		// server check that follows confirms the change reached it.
		results.getAdapter().getView(0, null, results).findViewById(R.id.article_listview_item_square_layout).performClick();
		waitFor("Episode 4 starred on the server", () -> server.isStarred("1002/5006"));
		// Row 1 is Episode 3. It is marked read through the context menu, with the menu info that
		// contextItem builds.
		contextItem(search, R.id.article_listview_context_menu_mark_read, results, 1);
		waitFor("Episode 3 read on the server", () -> server.isRead("1002/5007"));

		// Index 2 is the starred tab. Its fragment queries again, so only the starred Episode 4 is
		// listed, not the merely read Episode 3.
		search.getActionBar().setSelectedNavigationItem(2);
		waitFor("the starred hits", () -> titles(search, R.id.search_starred_article_fragment_listview).size() == 1);
		assertTrue(titles(search, R.id.search_starred_article_fragment_listview).get(0).startsWith("Episode 4"));
	}

	@Test
	public void feedsTabListsFeedsAndSubscribesFromATappedRow() throws Exception {
		signInAndOpenMain();
		SearchActivity search = search("feeds");
		// Tab 0 holds the feed results.
		search.getActionBar().setSelectedNavigationItem(0);
		ListView results = (ListView) search.findViewById(R.id.search_feed_fragment_listview);
		waitFor("the feed hits", () -> results.getAdapter().getCount() == 3);
		// Rows end in "subscribed" for feeds the account already follows and "+" for one it does
		// not, so only Weeknight Skillet can be subscribed.
		assertEquals(Arrays.asList("Circuit Street Daily subscribed", "Backyard Orbit Podcast subscribed", "Weeknight Skillet +"),
				SubscribeTest.resultRows(results));
		results.performItemClick(results.getAdapter().getView(2, null, results), 2, 2);
		AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Weeknight Skillet", shadowOf(actions).getTitle().toString());
		// The toast is awaited before the server's list is read, so the subscribe request has
		// finished.
		shadowOf(actions).clickOnItem(1); // Subscribe
		waitFor("the subscribed toast", () -> "Subscribed to Weeknight Skillet".equals(ShadowToast.getTextOfLatestToast()));
		// feed/1003 joins the two feeds the account started with, listed in id order.
		assertEquals(Arrays.asList("feed/1001", "feed/1002", "feed/1003"), server.subscriptionIds());
	}

	@Test
	public void aRecreatedSearchScreenKeepsOneFragmentPerTab() throws Exception {
		signInAndOpenMain();
		// The controller is kept so the same screen can be recreated; search() would return only
		// the activity.
		ActivityController<SearchActivity> controller = searchScreen("episode");
		// Counts the views under the content frame before recreation. Tab fragments added again on
		// top of the restored ones would raise this count afterwards.
		int shown = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildCount();
		controller.recreate(); // as after a rotation
		SearchActivity search = controller.get();
		assertEquals(shown, ((ViewGroup) search.findViewById(android.R.id.content)).getChildCount());
		// The recreated screen still has to load the article hits into its own list.
		waitFor("the article hits", () -> titles(search, R.id.search_article_fragment_listview).size() == 4);
	}

	@Test
	public void searchesAreKeptAsSuggestionsUntilClearedFromEitherMenu() throws Exception {
		MainActivity main = signInAndOpenMain();
		SearchActivity search = search("episode");
		// The keyword is saved after the search starts, so it is polled. The history must hold
		// exactly the one query.
		waitFor("the keyword saved", () -> keywords().equals(Arrays.asList("episode")));
		shadowOf(search).clickMenuItem(R.id.menu_clear_search_history);
		// Clearing asks for confirmation, and only the positive button deletes the history.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the history cleared from the search screen", () -> keywords().isEmpty());

		// A second search on top of the same signed-in main screen, so that the main menu's clear
		// item can be checked too.
		search("skillet");
		waitFor("the keyword saved", () -> keywords().equals(Arrays.asList("skillet")));
		shadowOf(main).clickMenuItem(R.id.main_activity_menu_clear_search_history);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the history cleared from the main screen", () -> keywords().isEmpty());
	}

	/** The saved keywords, read from the suggestions provider as the search box does. */
	private static List<String> keywords() {
		List<String> keywords = new ArrayList<String>();
		// No projection or selection, so every saved row comes back. The try-with-resources closes
		// the cursor even when a read fails.
		try (Cursor cursor = app().getContentResolver().query(
				Uri.parse("content://net.soltedex.readable.keywordhistory/suggestions"), null, null, null, null)) {
			while (cursor.moveToNext()) {
				// The query column of each row holds one saved keyword, in the provider's order.
				keywords.add(cursor.getString(cursor.getColumnIndex("query")));
			}
		}
		return keywords;
	}

	/** Picks an item of a list row's context menu, with the menu info the list would give. */
	private static void contextItem(SearchActivity search, int itemId, ListView list, int position) {
		// The info carries the row's view, position and adapter id, so the activity can tell which
		// hit the item acts on.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
				list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		// There is no long press here, so the item goes straight to onMenuItemSelected under
		// FEATURE_CONTEXT_MENU, and the overridden getMenuInfo supplies the row's info.
		search.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	@Test
	public void aFeedResultMarkedAsBeingAddedReadsBackAsSuch() throws Exception {
		// Every call below passes the same authority and user id, so all three touch the same
		// rows.
		String internal = "net.soltedex.readable.internal";
		ArrayList<SearchFeed> feeds = new ArrayList<SearchFeed>();
		feeds.add(new SearchFeed("http://alpha.example/rss", "Alpha news", "http://alpha.example/", "Alpha", ""));
		// bulkInsert returns the number of rows written: one, for the one feed.
		assertEquals(1, SearchFeedDatabase.bulkInsert(app(), feeds, internal, "1000001"));
		// The flag set for "1" is read back on the next line through the same authority and user.
		SearchFeedDatabase.setUpdating(app(), true, "1", internal, "1000001");
		assertTrue(SearchFeedDatabase.isUpdating(app(), "1", internal, "1000001"));
	}

	/** Opens the search screen as the action-bar search does, with an ACTION_SEARCH intent. */
	private static SearchActivity search(String query) {
		return searchScreen(query).get();
	}

	private static ActivityController<SearchActivity> searchScreen(String query) {
		// The query text rides in SearchManager.QUERY. setup() runs create through resume, so the
		// search starts at once.
		Intent intent = new Intent(app(), SearchActivity.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		return Robolectric.buildActivity(SearchActivity.class, intent).setup();
	}

	/** Titles of the list with that id, once its fragment is in place. */
	private static List<String> titles(SearchActivity search, int listId) {
		ListView list = (ListView) search.findViewById(listId);
		// A tab not yet shown has no list or no adapter, and then reads as empty, so waitFor keeps
		// polling instead of throwing.
		return list == null || list.getAdapter() == null ? new ArrayList<String>() : titles(list);
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is inflated fresh through getView with no recycled view, so the titles come
			// from the adapter's data, not from what is drawn on screen.
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.article_listview_item_title)).getText().toString());
		}
		return titles;
	}
}
