/*
 * Drives the subscription screens against the local reader server through Robolectric. The tests
 * add a feed by URL, search feeds from shared text, unsubscribe from the drawer, and write
 * subscriptions straight through the app's content provider. Each UI test signs in and opens the
 * main screen through the base class. It then follows each started intent into the next activity,
 * acts on its views, and checks both what the screen shows and what the server holds. The server
 * starts with feed/1001 and feed/1002 subscribed and feed/1003 known but not subscribed, so the
 * expected ids and counts follow from that seed.
 */
package net.soltedex.readable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ReaderServer;

public class SubscribeTest extends StandInTestCase {

	@Test
	public void addMenuQuickAddsAFeedUrlAndItsArticlesCanBeRead() throws Exception {
		MainActivity main = signInAndOpenMain();
		// The menu item only starts SubscribeActivity; nextStarted hands its intent to the
		// activity that is built next.
		shadowOf(main).clickMenuItem(R.id.main_activity_menu_add_subscription);
		SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class,
				nextStarted(SubscribeActivity.class)).setup().get();
		((EditText) subscribe.findViewById(R.id.subscribe_feed_fragment_edittext)).setText(server.feedUrl("cooking.xml"));
		// The server finds this URL as the known feed/1003. It fetches the feed again from its own
		// /feeds/ path, which is served outside its lock, and merges items by guid, so they keep
		// their numbers.
		subscribe.findViewById(R.id.subscribe_feed_fragment_go_button).performClick();

		waitFor("the subscribed toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Subscribed to " + server.feedUrl("cooking.xml"), ShadowToast.getTextOfLatestToast());
		assertTrue(server.subscriptionIds().contains("feed/1003"));
		// Drawer rows read as title, then unread count.
		waitFor("the drawer to gain the feed", () -> drawerGroups(main).toString().contains("Weeknight Skillet"));

		clickDrawerGroup(main, "Weeknight Skillet");
		waitFor("the feed to be selected", () -> "Weeknight Skillet".equals(main.getTitle().toString()));
		pullDownArticleList(main);
		// The feed has four items, and the server returns streams newest first, so index 0 is the
		// newest item.
		waitFor("the feed's articles", () -> articleTitles(main).size() == 4);
		assertTrue(articleTitles(main).get(0).startsWith("Lemon garlic chickpeas"));
		waitFor("the feed's unread count", () -> drawerGroups(main).contains("Weeknight Skillet 4"));
	}

	@Test
	public void sharedTextSearchesFeedsAndAResultRowSubscribes() throws Exception {
		signInAndOpenMain();
		// PreMainActivity receives the shared text and passes it on through MainActivity to
		// SubscribeActivity, whose field then holds it, as the next assertion checks.
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "feeds");
		Robolectric.buildActivity(PreMainActivity.class, share).create();
		Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup();
		SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class,
				nextStarted(SubscribeActivity.class)).setup().get();
		EditText field = (EditText) subscribe.findViewById(R.id.subscribe_feed_fragment_edittext);
		assertEquals("feeds", field.getText().toString());
		subscribe.findViewById(R.id.subscribe_feed_fragment_go_button).performClick();

		// Not a feed URL: the feed search lists every feed; subscribed ones have no add button.
		ListView results = (ListView) subscribe.findViewById(R.id.subscribe_feed_fragment_listview);
		// Three rows, because the server requires every word of the query in a feed's title,
		// description or URL, and every seeded feed URL contains /feeds/.
		waitFor("the search results", () -> results.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("Circuit Street Daily subscribed", "Backyard Orbit Podcast subscribed", "Weeknight Skillet +"),
				resultRows(results));
		// Position 2 is the only feed that is not subscribed, so its row is the only one with a
		// visible add button.
		View add = results.getAdapter().getView(2, null, results).findViewById(R.id.search_feed_listview_item_add);
		add.performClick();
		waitFor("the subscribed toast", () -> "Subscribed to Weeknight Skillet".equals(ShadowToast.getTextOfLatestToast()));
		// The ids come in the server's feed order, not in the order of subscribing.
		assertEquals(Arrays.asList("feed/1001", "feed/1002", "feed/1003"), server.subscriptionIds());
		waitFor("the row to show it subscribed", () -> resultRows(results).get(2).equals("Weeknight Skillet subscribed"));
	}

	@Test
	public void aRecycledResultRowShowsItsDescriptionAndARotationKeepsOneList() throws Exception {
		// A site whose feed has no description, subscribed to from another client.
		Path dir = Files.createTempDirectory("site");
		Files.writeString(dir.resolve("quiet.xml"), "<rss version=\"2.0\"><channel><title>Quiet Feed</title></channel></rss>");
		// A second server on a free port serves only this directory. The main server fetches the
		// feed from it during quickadd and keeps what it parsed, so stopping the second server
		// leaves the feed searchable.
		ReaderServer site = ReaderServer.start(0, dir);
		try {
			// The feed URL is form-encoded because it goes in the request body as quickadd=.
			serverPost("subscription/quickadd", "quickadd=" + URLEncoder.encode(site.feedUrl("quiet.xml"), "UTF-8"));
		} finally {
			site.stop();
		}
		signInAndOpenMain();
		ActivityController<SubscribeActivity> controller = Robolectric.buildActivity(SubscribeActivity.class).setup();
		SubscribeActivity subscribe = controller.get();
		((EditText) subscribe.findViewById(R.id.subscribe_feed_fragment_edittext)).setText("feeds");
		subscribe.findViewById(R.id.subscribe_feed_fragment_go_button).performClick();
		ListView results = (ListView) subscribe.findViewById(R.id.subscribe_feed_fragment_listview);
		// Four results: the three seeded feeds plus Quiet Feed, which comes last because new feeds
		// are appended to the server's list and its URL also contains /feeds/.
		waitFor("the search results", () -> results.getAdapter().getCount() == 4);

		// The list recycles the Quiet Feed row for the first result while scrolling.
		View row = results.getAdapter().getView(3, null, results);
		// A channel without a description is stored with an empty one, and the row hides the empty
		// description.
		assertEquals(View.GONE, row.findViewById(R.id.search_feed_listview_item_description).getVisibility());
		// Passing the Quiet Feed row as convertView makes the adapter reuse it for a feed that has
		// a description. This checks that visibility is set on every bind, not only when a row is
		// first inflated.
		row = results.getAdapter().getView(0, row, results);
		assertEquals(View.VISIBLE, row.findViewById(R.id.search_feed_listview_item_description).getVisibility());

		// An equal child count after recreate means the recreated activity did not add a second
		// copy of its content over the restored one.
		int shown = ((ViewGroup) subscribe.findViewById(android.R.id.content)).getChildCount();
		controller.recreate(); // as after a rotation
		assertEquals(shown, ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildCount());
	}

	@Test
	public void unsubscribeFromTheDrawerRemovesTheFeed() throws Exception {
		MainActivity main = signInAndOpenMain();
		// Group 3 is Backyard Orbit Podcast in the drawer order All items, Starred items, News,
		// podcast, with -1 given as the child position.
		drawerContextItem(main, R.id.subscription_listview_context_menu_unsubscribe, 3, -1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Backyard Orbit Podcast", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the drawer to lose the feed", () -> drawerGroupIndex(main, "Backyard Orbit Podcast") < 0);
		// With the podcast gone, News moves up to index 2; its 5 is the unread count of
		// feed/1001's five items.
		assertEquals("News 5", drawerGroups(main).get(2));
		assertEquals(Arrays.asList("feed/1001"), server.subscriptionIds());
	}

	@Test
	public void aSubscriptionInsertedAndRenamedThroughTheProviderIsStoredAndOpenCursorsStayReadable() throws Exception {
		// No sign-in here: the test reads and writes the provider directly through the
		// ContentResolver.
		ContentResolver resolver = app().getContentResolver();
		Uri subscriptions = Uri.parse("content://net.soltedex.readable.internal/subscription?userId=1000001");
		// An article list's cursor, still open while the subscription is written.
		Cursor list = resolver.query(Uri.parse("content://net.soltedex.readable.internal/article?subscriptionId=feed%2F1001&userId=1000001"),
				null, null, null, null);
		resolver.insert(subscriptions, values("type", "9", "id", "feed/1001", "title", "Circuit Street Daily"));
		// The article cursor was opened before the insert and is still readable after it; it holds
		// 0 rows because no article was stored for feed/1001.
		assertEquals(0, list.getCount());
		list.close();
		// update returns how many rows it changed, and only the one inserted row matches.
		assertEquals(1, resolver.update(subscriptions, values("title", "Circuit Street Weekly"), "id = ?", new String[] { "feed/1001" }));
		assertEquals(Arrays.asList("feed/1001 Circuit Street Weekly"), rows(resolver.query(subscriptions, null, null, null, null), "id", "title"));
	}

	/** Result rows as shown: title, then "+" for an add button or "subscribed" without one. */
	static List<String> resultRows(ListView results) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < results.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row, so nothing from an earlier
			// row carries over into the values read.
			View row = results.getAdapter().getView(i, null, results);
			String title = ((TextView) row.findViewById(R.id.search_feed_listview_item_title)).getText().toString();
			boolean canAdd = row.findViewById(R.id.search_feed_listview_item_add).getVisibility() == View.VISIBLE;
			rows.add(title + (canAdd ? " +" : " subscribed"));
		}
		return rows;
	}
}
