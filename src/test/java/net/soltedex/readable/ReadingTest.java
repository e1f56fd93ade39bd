/*
 * Tests exercise the main screen through Robolectric after signing in against the shared `server`:
 * the drawer of tags and feeds, the article list and grid with pull-up and pull-down, context
 * menus for rows and drawer groups, quick settings, volume-key paging, share and browser intents,
 * and podcast enclosures. Most tests act on views, then use waitFor to poll until background work
 * shows in both the rows and the server's read and starred state. A few tests call AolReaderJson,
 * AolReaderApi, ArticleStateDatabase or the internal provider directly instead of the UI. Helpers
 * at the end build fresh row views, context menu infos and dialog presses, shifting list indexes
 * by one for the pull header.
 */
package net.soltedex.readable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import net.soltedex.readable.aolreader.AolReaderApi;
import net.soltedex.readable.aolreader.AolReaderJson;
import net.soltedex.readable.article.ArticleDatabase;
import net.soltedex.readable.article.ArticleState;
import net.soltedex.readable.article.ArticleStateDatabase;
import net.soltedex.readable.settings.Settings;
import standin.ReaderServer;


/** The main screen's reading jobs: drawer, article list, marks, menus, through the stand-in. */
public class ReadingTest extends StandInTestCase {

	// Reading list order after the first sync (newest first).
	static final String EP4 = "1002/5006", LANTERN = "1001/5001";
	/**
	 * Authority of the internal provider, used to build content URIs and passed as the authority
	 * argument to ArticleStateDatabase.
	 */
	static final String INTERNAL = "net.soltedex.readable.internal";

	@Test
	public void drawerEntriesReloadTheArticleListAndAnEmptyOneShowsTheEmptyViewUntilPulled() throws Exception {
		MainActivity main = signInAndOpenMain();
		ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.subscription_listview);

		clickGroup(drawer, 2); // News: nothing stored for it yet
		waitFor("the News title", () -> "News".equals(main.getTitle().toString()));
		View empty = list(main).getEmptyView();
		waitFor("the empty view", () -> articleTitles(main).isEmpty() && empty.getVisibility() == View.VISIBLE);
		// Pull-down is simulated by calling the list's refresh listener directly; it fetches News
		// from the server, after which five articles appear.
		refreshListener(pullView(list(main))).onPullDownToRefresh(pullView(list(main)));
		waitFor("the News articles", () -> articleTitles(main).size() == 5);
		assertTrue(articleTitles(main).get(2).startsWith("City libraries lend out soldering kits"));

		// The tag's square expands it; its feed is then a child row.
		drawer.getExpandableListAdapter().getGroupView(2, false, null, drawer)
				.findViewById(R.id.group_subscription_listview_item_square_layout).performClick();
		assertTrue(drawer.isGroupExpanded(2));
		View child = drawer.getExpandableListAdapter().getChildView(2, 0, true, null, drawer);
		// performItemClick needs the child's flat position, derived from its packed group/child
		// position; the feed has nothing stored, so its list is empty.
		drawer.performItemClick(child, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), 0);
		waitFor("the feed's title and its empty list", () -> "Circuit Street Daily".equals(main.getTitle().toString())
				&& articleTitles(main).isEmpty());

		// Group 0 is the whole reading list: the nine articles of the first sync return and the
		// empty view is hidden.
		clickGroup(drawer, 0);
		waitFor("the whole reading list", () -> articleTitles(main).size() == 9 && empty.getVisibility() != View.VISIBLE);
	}

	@Test
	public void updateSubscriptionListMenuFetchesTheCountsAgain() throws Exception {
		MainActivity main = signInAndOpenMain();
		serverPost("mark-all-as-read", "s=feed/1002"); // read elsewhere
		shadowOf(main).clickMenuItem(R.id.main_activity_menu_update_subscription_list);
		// With feed/1002 read on the server, the refreshed drawer shows All items and News at 5,
		// Starred items with "-", and the podcast feed with no count.
		waitFor("the new counts", () -> drawerGroups(main).equals(
				Arrays.asList("All items 5", "Starred items -", "News 5", "Backyard Orbit Podcast")));
	}

	@Test
	public void pullUpLoadsOlderArticlesAndPullDownPushesPendingMarksThenFetchesNewOnes() throws Exception {
		MainActivity main = signInAndOpenMain();
		// A feed subscribed elsewhere has one article older than the oldest one shown, the rest newer.
		serverPost("subscription/edit", "ac=subscribe", "s=feed/1003");
		PullToRefreshBase.OnRefreshListener2<ListView> pull = refreshListener(pullView(list(main)));

		// With feed/1003 subscribed, pulling up adds one older article at the end, index 9 of 10.
		pull.onPullUpToRefresh(pullView(list(main)));
		waitFor("the older article", () -> articleTitles(main).size() == 10);
		assertTrue(articleTitles(main).get(9).startsWith("Five-ingredient mushroom rice"));

		// Marked read while the server cannot be reached: shown read, but still unread there.
		System.setProperty("readable.reader_url", "http://127.0.0.1:9/");
		selectContextItem(main, R.id.article_listview_context_menu_mark_read, listItem(main, 0));
		waitFor("the row to show read", () -> !showsUnread(row(main, 0)));
		// Waits until no task runs on AsyncTask's thread pool, so the failed push has finished
		// before the server state is checked.
		waitFor("the failed push to end", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		assertFalse(server.isRead(EP4));

		System.setProperty("readable.reader_url", server.baseUrl());
		// Pull-down first pushes the pending read mark, then fetches the three newer articles: 10
		// + 3 = 13 rows.
		pull.onPullDownToRefresh(pullView(list(main)));
		waitFor("the newer articles", () -> articleTitles(main).size() == 13);
		assertTrue(articleTitles(main).get(1).startsWith("Lemon garlic chickpeas with spinach"));
		assertTrue(server.isRead(EP4));
		assertFalse(showsUnread(row(main, 0)));
	}

	// A whole item, then one with no summary, link, author, updated time or origin (quotes as ').
	static final String TWO_ITEMS = "{'id':'1001/1','title':'First','updated':'1','timestampUsec':'1',"
			+ "'summary':{'direction':'ltr','content':'<p>Body</p>'},'alternate':[{'href':'http://example.com/1'}],'author':'Ann',"
			+ "'origin':{'streamId':'feed/1001','title':'One','htmlUrl':'http://example.com/'}},{'id':'1001/2','title':'Second'}";

	@Test
	public void anItemMissingFieldsTakesNoneFromTheItemBeforeAndAFeedUrlWithAQueryIsFetchedWhole() throws Exception {
		String authority = Settings.getAuthority(app());
		// Both items are parsed straight from a file and stored under feed/1001; the helper below
		// then checks the second item's fields.
		AolReaderJson.parseAndStoreArticles(app(), json("{'items':[" + TWO_ITEMS + "]}"), "feed/1001", authority, ReaderServer.USER_ID);
		assertNothingCarriedOver("feed/1001");

		String url = server.feedUrl("cooking.xml") + "?label=dinner"; // a query, and "label" though no tag
		// The URL is encoded so its own query survives as one form value.
		serverPost("subscription/quickadd", "quickadd=" + Uri.encode(url)); // feed/1004
		AolReaderApi api = new AolReaderApi(app());
		api.setAccessToken(ReaderServer.ACCESS_TOKEN);
		// The feed id is "feed/" plus the full URL, query included; a last article id starting
		// with 1004/ shows the articles came from the added feed.
		File page = api.getArticles("feed/" + url, "50", false, "n", "", "");
		assertTrue(AolReaderJson.parseAndStoreArticles(app(), page, "feed/" + url, authority, ReaderServer.USER_ID)
				.mLastArticleId.startsWith("1004/"));
	}

	/**
	 * Turns every single quote into a double quote, so the constants can be written without
	 * escapes, and writes the result to a temp file in the cache directory for the parser.
	 */
	static File json(String text) throws Exception {
		File file = File.createTempFile("page", ".json", app().getCacheDir());
		Files.write(file.toPath(), text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** The second of TWO_ITEMS as stored for that subscription has empty fields. */
	static void assertNothingCarriedOver(String subscriptionId) {
		// getColumnIndex is looked up per column, so each listed column must exist in the cursor
		// and hold the empty string.
		Cursor second = ArticleDatabase.getArticle(app(), "1001/2", subscriptionId, Settings.getAuthority(app()), ReaderServer.USER_ID);
		assertTrue(second.moveToFirst());
		for (String column : new String[] {"summary_content", "href", "author", "updated", "original_subscription_id"}) {
			assertEquals(column, "", second.getString(second.getColumnIndex(column)));
		}
		second.close();
	}

	@Test
	public void starSquareOnARowStarsAtOnceAndOnTheServerThenUnstars() throws Exception {
		MainActivity main = signInAndOpenMain();
		// Parsed from the activity, the theme supplies the resource ids of the star icons compared
		// below.
		Theme theme = new Theme();
		theme.parse(main);

		View row = row(main, 1);
		row.findViewById(R.id.article_listview_item_square_layout).performClick();
		// The icon changes at once on click, before the server has the star.
		assertEquals(theme.getArticleListViewStarredOnIcon(), starIcon(row));
		waitFor("the star on the server", () -> server.isStarred(LANTERN));
		// A fresh row from the adapter shows the stored state rather than only the clicked view's.
		waitFor("the starred row", () -> starIcon(row(main, 1)) == theme.getArticleListViewStarredOnIcon());

		View again = row(main, 1);
		// Clicking the new row's square unstars it; the icon returns to the plain star at once.
		again.findViewById(R.id.article_listview_item_square_layout).performClick();
		assertEquals(theme.getArticleListViewStarredIcon(), starIcon(again));
		waitFor("the star gone from the server", () -> !server.isStarred(LANTERN));
	}

	@Test
	public void rowContextMenuMarksReadAndUnreadAndStarsOfferingTheOppositeAction() throws Exception {
		MainActivity main = signInAndOpenMain();
		assertTrue(showsUnread(row(main, 1)));
		// The menu was built while the row was unread, so its remove-read item is hidden and only
		// mark read is offered.
		Menu menu = selectContextItem(main, R.id.article_listview_context_menu_mark_read, listItem(main, 1));
		assertFalse(menu.findItem(R.id.article_listview_context_menu_remove_read).isVisible());
		waitFor("the row to show read", () -> !showsUnread(row(main, 1)));
		waitFor("read on the server", () -> server.isRead(LANTERN));

		menu = selectContextItem(main, R.id.article_listview_context_menu_remove_read, listItem(main, 1));
		// Now the row is read, so the menu hides mark read and offers remove read instead.
		assertFalse(menu.findItem(R.id.article_listview_context_menu_mark_read).isVisible());
		waitFor("the row to show unread", () -> showsUnread(row(main, 1)));
		waitFor("unread on the server", () -> !server.isRead(LANTERN));

		selectContextItem(main, R.id.article_listview_context_menu_mark_starred, listItem(main, 1));
		waitFor("starred on the server", () -> server.isStarred(LANTERN));
		selectContextItem(main, R.id.article_listview_context_menu_remove_starred, listItem(main, 1));
		waitFor("unstarred on the server", () -> !server.isStarred(LANTERN));
	}

	@Test
	public void markAllAsReadFromTheMenu() throws Exception {
		MainActivity main = signInAndOpenMain();
		shadowOf(main).clickMenuItem(R.id.main_activity_menu_mark_all_as_read);
		// Confirms the mark-all dialog; nothing is marked before this press.
		press(AlertDialog.BUTTON_POSITIVE);
		// Rows 0 to 8 cover all nine articles of the reading list.
		waitFor("every row read", () -> { for (int i = 0; i < 9; i++) if (showsUnread(row(main, i))) return false; return true; });
		waitFor("every article read on the server", () -> server.isRead(EP4) && server.isRead("1001/5005") && server.isRead("1002/5009"));
		waitFor("no unread counts", () -> drawerGroups(main).equals(
				Arrays.asList("All items", "Starred items -", "News", "Backyard Orbit Podcast")));
	}

	@Test
	public void drawerContextMenuMarksAFeedATagAndTheReadingListRead() throws Exception {
		MainActivity main = signInAndOpenMain();
		ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.subscription_listview);

		// Group 3 is the podcast feed; its menu hides mark-all-as-read, which group 0 shows
		// further down.
		Menu menu = selectContextItem(main, R.id.subscription_listview_context_menu_mark_read, groupItem(drawer, 3));
		assertFalse(menu.findItem(R.id.subscription_listview_context_menu_mark_all_as_read).isVisible());
		waitFor("the feed read on the server", () -> server.isRead("1002/5006") && server.isRead("1002/5009"));
		waitFor("the feed's count gone", () -> drawerGroups(main).get(3).equals("Backyard Orbit Podcast"));
		// Row 0 (EP4, feed 1002) turns read while row 1 (LANTERN, feed 1001) stays unread.
		assertFalse(showsUnread(row(main, 0)));
		assertTrue(showsUnread(row(main, 1)));

		selectContextItem(main, R.id.subscription_listview_context_menu_mark_read, groupItem(drawer, 2));
		waitFor("the tag read on the server", () -> server.isRead(LANTERN) && server.isRead("1001/5005"));
		waitFor("the tag's count gone", () -> drawerGroups(main).get(2).equals("News"));

		// Removing the read label on the server makes LANTERN unread again, so marking the whole
		// list read has to change it.
		serverPost("edit-tag", "i=" + LANTERN, "r=user/-/state/read");
		menu = selectContextItem(main, R.id.subscription_listview_context_menu_mark_all_as_read, groupItem(drawer, 0));
		assertFalse(menu.findItem(R.id.subscription_listview_context_menu_mark_read).isVisible());
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor("all read on the server", () -> server.isRead(LANTERN));
		waitFor("every row read", () -> { for (int i = 0; i < 9; i++) if (showsUnread(row(main, i))) return false; return true; });
	}

	@Test
	public void quickSettingsChangeViewLayoutFontThemeAndOrientation() throws Exception {
		serverPost("edit-tag", "i=" + EP4, "a=user/-/state/read"); // read before this device syncs
		MainActivity main = signInAndOpenMain();

		main.findViewById(R.id.quick_settings_view_unread).performClick();
		// Eight of nine remain, because EP4 was read on the server before this device synced.
		waitFor("unread articles only", () -> articleTitles(main).size() == 8);
		main.findViewById(R.id.quick_settings_view_all).performClick();
		waitFor("all articles", () -> articleTitles(main).size() == 9);

		main.findViewById(R.id.quick_settings_layout_simple_list).performClick();
		// The simple list shows the bare title; the rich list's title is followed by " - " and the
		// summary.
		waitFor("titles without summaries", () -> articleTitles(main).get(1).equals("Pocket Lantern 3 phone ships with a week-long battery"));
		main.findViewById(R.id.quick_settings_layout_rich_list).performClick();
		waitFor("titles with summaries", () -> articleTitles(main).get(1).startsWith("Pocket Lantern 3 phone ships with a week-long battery - "));

		// Font and theme rebuild the screen, which then shows the choice.
		float medium = titleSize(main);
		main.findViewById(R.id.quick_settings_font_small).performClick();
		// A font change recreates the activity; recreated() waits for the new instance before its
		// rows are measured against the medium size taken before.
		MainActivity small = recreated(main);
		waitFor("the rows", () -> !articleTitles(small).isEmpty());
		assertTrue("smaller row titles", titleSize(small) < medium);
		small.findViewById(R.id.quick_settings_font_large).performClick();
		MainActivity large = recreated(small);
		assertEquals(R.id.quick_settings_font_large, ((RadioGroup) large.findViewById(R.id.quick_settings_font)).getCheckedRadioButtonId());
		waitFor("the rows", () -> !articleTitles(large).isEmpty());
		assertTrue("larger row titles", titleSize(large) > medium);

		// Switching to the grid needs no rebuild: the list's pull view hides and the grid shows
		// all nine articles.
		large.findViewById(R.id.quick_settings_layout_grid).performClick();
		assertEquals(View.GONE, pullView(list(large)).getVisibility());
		assertEquals(View.VISIBLE, large.findViewById(R.id.article_pull_to_refresh_gridview).getVisibility());
		assertEquals(9, ((GridView) large.findViewById(R.id.article_gridview)).getAdapter().getCount());

		large.findViewById(R.id.quick_settings_orientation_portrait).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, large.getRequestedOrientation());

		large.findViewById(R.id.quick_settings_dark).performClick();
		MainActivity dark = recreated(large);
		// After the theme rebuild, the dark theme, grid layout and portrait orientation all carry
		// over to the new screen.
		assertEquals(R.id.quick_settings_dark, ((RadioGroup) dark.findViewById(R.id.quick_settings_theme)).getCheckedRadioButtonId());
		assertEquals(R.id.quick_settings_layout_grid, ((RadioGroup) dark.findViewById(R.id.quick_settings_layout)).getCheckedRadioButtonId());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, dark.getRequestedOrientation());
	}

	@Test
	public void gridPullsUpAndDownAndItsContextMenuMarksRead() throws Exception {
		MainActivity main = signInAndOpenMain();
		main.findViewById(R.id.quick_settings_layout_grid).performClick();
		GridView grid = (GridView) main.findViewById(R.id.article_gridview);
		// Subscribing feed/1003 gives one older article for pull-up (10) and three newer for
		// pull-down (13).
		serverPost("subscription/edit", "ac=subscribe", "s=feed/1003");

		refreshListener(pullView(grid)).onPullUpToRefresh(pullView(grid));
		waitFor("the older article", () -> grid.getAdapter().getCount() == 10);
		refreshListener(pullView(grid)).onPullDownToRefresh(pullView(grid));
		waitFor("the newer articles", () -> grid.getAdapter().getCount() == 13);
		assertEquals("Lemon garlic chickpeas with spinach", gridTitle(grid, 1));

		// Grid positions have no header, so position 1 is the second article, 1003/5010.
		selectContextItem(main, R.id.article_gridview_context_menu_mark_read,
				new AdapterContextMenuInfo(grid.getAdapter().getView(1, null, grid), 1, 1));
		waitFor("read on the server", () -> server.isRead("1003/5010"));
	}

	@Test
	public void volumeKeysPageTheListWhenTheSettingIsOn() throws Exception {
		MainActivity main = signInAndOpenMain();
		ListView list = list(main);
		// Idling the main looper runs queued main-thread tasks before visible positions are read.
		shadowOf(Looper.getMainLooper()).idle();
		int last = list.getLastVisiblePosition();
		// Only part of the nine rows is visible, so paging has somewhere to go.
		assertTrue(last > 1 && last < 9);

		// Volume down pages so the last visible position becomes the first; both down and up
		// events are consumed.
		assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(last, list.getFirstVisiblePosition());

		// Volume up pages back to position 1, the first article after the pull header.
		assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getFirstVisiblePosition());

		// With the preference turned off, the key event is not consumed and the list stays where
		// it was.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("article_list_volume_key_navigation", false).commit();
		assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getFirstVisiblePosition());
	}

	@Test
	public void shareAndOpenInBrowserFromARowAndAFeed() throws Exception {
		MainActivity main = signInAndOpenMain();
		ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.subscription_listview);

		selectContextItem(main, R.id.article_listview_context_menu_open_in_browser, listItem(main, 0));
		// Row 0 is EP4; opening it in the browser starts a VIEW intent with its link.
		assertEquals(Uri.parse("https://example.org/backyard-orbit/episodes/4"), view(Intent.ACTION_VIEW).getData());
		selectContextItem(main, R.id.article_listview_context_menu_share, listItem(main, 0));
		// Share wraps its intent in a chooser; the inner intent carries the title as subject and
		// the link as text.
		Intent share = view(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Episode 4: Finding Saturn without a telescope", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("https://example.org/backyard-orbit/episodes/4", share.getStringExtra(Intent.EXTRA_TEXT));

		selectContextItem(main, R.id.subscription_listview_context_menu_open_in_browser, groupItem(drawer, 3));
		// For the feed group the browser gets the site link, while sharing sends the feed URL.
		assertEquals(Uri.parse("https://example.org/backyard-orbit/"), view(Intent.ACTION_VIEW).getData());
		selectContextItem(main, R.id.subscription_listview_context_menu_share, groupItem(drawer, 3));
		share = view(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Backyard Orbit Podcast", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(server.feedUrl("podcast.xml"), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void podcastEnclosureFromARowPlaysOrDownloads() throws Exception {
		MainActivity main = signInAndOpenMain();
		selectContextItem(main, R.id.article_listview_context_menu_podcast, listItem(main, 0));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog message is the enclosure's file name.
		assertEquals("ep4.mp3", shadowOf(dialog).getMessage().toString());
		// The neutral button plays: a VIEW intent with the enclosure URL and its audio type.
		press(AlertDialog.BUTTON_NEUTRAL);
		Intent play = view(Intent.ACTION_VIEW);
		assertEquals(Uri.parse("https://example.org/backyard-orbit/audio/ep4.mp3"), play.getData());
		assertEquals("audio/mpeg", play.getType());

		selectContextItem(main, R.id.article_listview_context_menu_podcast, listItem(main, 0));
		// The positive button queues a download of the same URL.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Uri.parse("https://example.org/backyard-orbit/audio/ep4.mp3"), lastDownload());

		// Articles without an enclosure do not offer it.
		ContextMenuBuilder plain = new ContextMenuBuilder(main);
		// Builds the context menu directly for row 1, which has no enclosure.
		main.onCreateContextMenu(plain, list(main), listItem(main, 1));
		assertFalse(plain.findItem(R.id.article_listview_context_menu_podcast).isVisible());
	}

	@Test
	public void tagsWhoseNamesDifferOnlyAfterAnAmpersandKeepTheirOwnArticles() throws Exception {
		// The ampersand is sent encoded as %26, so the two tag names differ only after it.
		serverPost("subscription/edit", "ac=edit", "s=feed/1002", "a=user/-/label/Sky%20%26%20Stars");
		serverPost("subscription/edit", "ac=edit", "s=feed/1001", "a=user/-/label/Sky%20%26%20Sea");
		MainActivity main = signInAndOpenMain();
		clickDrawerGroup(main, "Sky & Stars");
		waitFor("the first tag's title", () -> "Sky & Stars".equals(main.getTitle().toString()));
		pullDownArticleList(main);
		settle();
		// Four articles arrive for the feed tagged Sky & Stars.
		assertEquals(4, articleTitles(main).size());
		// Nothing is stored for the other tag yet: its list stays empty.
		clickDrawerGroup(main, "Sky & Sea");
		waitFor("the other tag's title", () -> "Sky & Sea".equals(main.getTitle().toString()));
		settle();
		// The other tag's list is empty, so the first tag's articles are not shown under it.
		assertEquals(Arrays.asList(), articleTitles(main));
	}

	@Test
	public void anArticleWithoutAStateRowReadsAsUnreadAndUnstarred() throws Exception {
		// With no state row stored in this test, the read and starred queries answer false, and
		// getArticleState still returns an object with both false.
		assertFalse(ArticleStateDatabase.isRead(app(), LANTERN, INTERNAL, "1000001"));
		assertFalse(ArticleStateDatabase.isStarred(app(), LANTERN, INTERNAL, "1000001"));
		ArticleState state = ArticleStateDatabase.getArticleState(app(), LANTERN, INTERNAL, "1000001");
		assertFalse(state.isRead() || state.isStarred());
	}

	@Test
	public void aFailedDeleteOrUpdateLeavesNoTransactionOpenToBlockTheNextWrite() throws Exception {
		ContentResolver resolver = app().getContentResolver();
		Uri states = Uri.parse("content://" + INTERNAL + "/state?userId=1000001");
		ContentValues unread = values("article_id", LANTERN, "is_read", "0");
		// Stores LANTERN as unread before the failing writes.
		resolver.bulkInsert(states, new ContentValues[] { unread });
		// A delete whose filter names an unknown column returns 0 rather than throwing.
		assertEquals(0, resolver.delete(Uri.parse("content://" + INTERNAL + "/article?subscriptionId=feed%2F1001&userId=1000001"), "no_such_column = 1", null));
		assertEquals(0, resolver.update(states, unread, "no_such_column = 1", null));
		// The mark-read on another thread can only end if neither failed write left a transaction
		// open.
		assertTrue("a later write from another thread ends",
				endsOnAnotherThread(() -> ArticleStateDatabase.markReadByArticleId(app(), LANTERN, INTERNAL, "1000001")));
		assertTrue(ArticleStateDatabase.isRead(app(), LANTERN, INTERNAL, "1000001"));
	}

	// ---- helpers ----

	/** The address of the last download the app queued. */
	static Uri lastDownload() {
		ShadowDownloadManager downloads = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
		// Reads ShadowDownloadManager's static queueCounter by reflection to get the id of the
		// latest queued request.
		long id = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
		return shadowOf(downloads.getRequest(id)).getUri();
	}

	/** Presses a button of the dialog shown last. */
	static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Idling lets the click's handlers run before the caller checks their effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the app asked to start, which must have this action. */
	static Intent view(String action) {
		// Idling first lets posted activity starts happen; getNextStartedActivity then consumes
		// the next recorded intent.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		return intent;
	}

	static String gridTitle(GridView grid, int i) {
		// Builds a fresh view for grid position i, with no header offset, and reads its title
		// text.
		return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.article_gridview_item_title)).getText().toString();
	}

	/** The main screen that replaced this one after recreate(). */
	MainActivity recreated(MainActivity old) throws Exception {
		// Polls until the last created activity is a different instance from the old one.
		waitFor("the screen to be rebuilt", () -> createdActivities.get(createdActivities.size() - 1) != old);
		return (MainActivity) createdActivities.get(createdActivities.size() - 1);
	}

	static ListView list(Activity main) {
		return (ListView) main.findViewById(R.id.article_listview);
	}

	/** The list row of article index i (the list's position 0 is the pull header). */
	static View row(Activity main, int i) {
		// Adds one to skip the pull header at position 0.
		return list(main).getAdapter().getView(i + 1, null, list(main));
	}

	static float titleSize(Activity main) {
		return ((TextView) row(main, 0).findViewById(R.id.article_listview_item_title)).getTextSize();
	}

	static ContextMenuInfo listItem(Activity main, int i) {
		// Position and id are both i + 1, matching the header offset used by row().
		return new AdapterContextMenuInfo(row(main, i), i + 1, i + 1);
	}

	static ContextMenuInfo groupItem(ExpandableListView drawer, int group) {
		return new ExpandableListContextMenuInfo(drawer.getExpandableListAdapter().getGroupView(group, false, null, drawer),
				ExpandableListView.getPackedPositionForGroup(group), group);
	}

	static boolean showsUnread(View row) {
		// A row counts as unread when any part of its title carries a bold StyleSpan; the cast
		// expects the title text to be Spanned.
		Spanned title = (Spanned) ((TextView) row.findViewById(R.id.article_listview_item_title)).getText();
		for (StyleSpan span : title.getSpans(0, title.length(), StyleSpan.class)) {
			if (span.getStyle() == Typeface.BOLD) return true;
		}
		return false;
	}

	static int starIcon(View row) {
		// Returns the resource id the star drawable was created from, for comparing with the
		// theme's icon ids.
		return shadowOf(((android.widget.ImageView) row.findViewById(R.id.article_listview_item_star)).getDrawable()).getCreatedFromResId();
	}}
