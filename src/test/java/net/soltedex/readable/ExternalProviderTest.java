/*
 * Tests drive the external content provider through the app's ContentResolver, using URIs under
 * the external authority with a userId query parameter and, for articles, a subscriptionId. Each
 * test writes subscriptions, articles, read states or feed search results, then reads them back,
 * some through a method parameter that selects a joined query. The first test also checks that the
 * provider's database file lies in the external files directory and that the internal authority
 * returns none of its rows. The last test checks that writes failing on an unknown column return
 * zero and leave the provider able to finish a later write on another thread.
 */
package net.soltedex.readable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import net.soltedex.readable.settings.Settings;

public class ExternalProviderTest extends StandInTestCase {
	/**
	 * Base URI of the external provider; each test appends a table path and its query parameters.
	 */
	private static final String EXTERNAL = "content://net.soltedex.readable.external/";

	@Test
	public void externalProviderStoresAndReturnsRowsInItsOwnDatabase() throws Exception {
		ContentResolver resolver = app().getContentResolver();
		ContentValues feed = new ContentValues();
		feed.put("type", 3);
		feed.put("id", "feed/1001");
		feed.put("title", "Circuit Street Daily");
		// Insert and query use the same URI, so the assertion reads back exactly the row just
		// written.
		resolver.insert(Uri.parse(EXTERNAL + "subscription?userId=1000001"), feed);
		assertEquals(Arrays.asList("feed/1001 Circuit Street Daily"),
				rows(resolver.query(Uri.parse(EXTERNAL + "subscription?userId=1000001"), null, null, null, null), "id", "title"));

		ContentValues first = new ContentValues();
		first.put("id", "1001/5001");
		first.put("title", "First");
		// First gets crawl time 2 and Second 1, which is why the newest-first query below lists
		// 5001 before 5002.
		first.put("crawl_time_msec", "2");
		ContentValues second = new ContentValues();
		second.put("id", "1001/5002");
		second.put("title", "Second");
		second.put("crawl_time_msec", "1");
		// bulkInsert returns the number of rows stored: 2 here, one per ContentValues.
		assertEquals(2, resolver.bulkInsert(Uri.parse(EXTERNAL + "article?subscriptionId=feed/1001&userId=1000001"),
				new ContentValues[] { first, second }));
		ContentValues read = new ContentValues();
		read.put("article_id", "1001/5002");
		read.put("is_read", 1);
		assertEquals(1, resolver.bulkInsert(Uri.parse(EXTERNAL + "state?userId=1000001"), new ContentValues[] { read }));
		// The article list's query: newest first, joined with the read state.
		assertEquals(Arrays.asList("1001/5001 null", "1001/5002 1"), rows(resolver.query(
				Uri.parse(EXTERNAL + "article?subscriptionId=feed/1001&userId=1000001&method=left_join_article_state"),
				null, null, null, null), "id", "is_read"));

		// Its database is the one under the app's external files directory, apart from the internal one.
		assertTrue(new File(app().getExternalFilesDir(null), Settings.getDatabaseName()).isFile());
		// The same userId against the internal authority yields no rows, so the subscription above
		// went only to the external database.
		assertEquals(0, rows(resolver.query(Uri.parse("content://net.soltedex.readable.internal/subscription?userId=1000001"),
				null, null, null, null), "id").size());
	}

	@Test
	public void externalProviderUpdatesSubscriptionsAndKeepsTheCallersFilterAndArguments() throws Exception {
		ContentResolver resolver = app().getContentResolver();
		Uri subscriptions = Uri.parse(EXTERNAL + "subscription?userId=1000001");
		resolver.insert(subscriptions, values("type", "9", "id", "feed/1001", "title", "Circuit Street Daily"));
		// A rename through the subscription URI changes the subscription row.
		assertEquals(1, resolver.update(subscriptions, values("title", "Circuit Street Weekly"), "id = ?", new String[] { "feed/1001" }));
		// One row comes back with the new title, so the update changed the existing row rather
		// than adding one.
		assertEquals(Arrays.asList("feed/1001 Circuit Street Weekly"), rows(resolver.query(subscriptions, null, null, null, null), "id", "title"));

		// With the unread-only view, the article list still honours a filter with arguments.
		resolver.bulkInsert(Uri.parse(EXTERNAL + "article?subscriptionId=feed%2F1001&userId=1000001"), new ContentValues[] {
				values("id", "1001/5001", "title", "First"), values("id", "1001/5002", "title", "Second") });
		// Both articles start unread, so the unread-only view keeps both and only the title filter
		// narrows the result to 5002.
		resolver.bulkInsert(Uri.parse(EXTERNAL + "state?userId=1000001"), new ContentValues[] {
				values("article_id", "1001/5001", "is_read", "0"), values("article_id", "1001/5002", "is_read", "0") });
		Settings.setView(app(), Settings.VIEW_UNREAD_ONLY);
		assertEquals(Arrays.asList("1001/5002"), rows(resolver.query(
				Uri.parse(EXTERNAL + "article?subscriptionId=feed%2F1001&userId=1000001&method=left_join_article_state"),
				null, "title = ?", new String[] { "Second" }, null), "id"));

		// Feed search results: read plainly from their own table, and joined with a filter's arguments.
		Uri searchFeeds = Uri.parse(EXTERNAL + "search_feed?userId=1000001");
		resolver.bulkInsert(searchFeeds, new ContentValues[] { values("url", "http://alpha.example/rss", "title", "Alpha"),
				values("url", "http://beta.example/rss", "title", "Beta", "description", "Beta news") });
		// Sorting by _id returns rows in insert order: Alpha, then Beta.
		assertEquals(Arrays.asList("Alpha", "Beta"), rows(resolver.query(searchFeeds, null, null, null, "_id"), "title"));
		// The left join gives Beta a null subscription_url because no subscription holds its URL;
		// the description filter with its argument drops Alpha.
		assertEquals(Arrays.asList("Beta null"), rows(resolver.query(Uri.parse(EXTERNAL + "search_feed?userId=1000001&method=left_join_subscription"),
				null, "description = ?", new String[] { "Beta news" }, null), "title", "subscription_url"));
	}

	@Test
	public void aFailedWriteLeavesNoTransactionOpenToBlockTheNextWrite() throws Exception {
		ContentResolver resolver = app().getContentResolver();
		Uri articles = Uri.parse(EXTERNAL + "article?subscriptionId=feed%2F1001&userId=1000001");
		Uri states = Uri.parse(EXTERNAL + "state?userId=1000001");
		// The unknown column makes every write of these values fail.
		ContentValues unknownColumn = values("id", "1001/5003", "no_such_column", "x");
		// The failing bulk insert reports 0 rows stored instead of throwing to the caller.
		assertEquals(0, resolver.bulkInsert(articles, new ContentValues[] { unknownColumn }));
		// The single insert of the same values must not throw either; its result is ignored.
		resolver.insert(articles, unknownColumn);
		ContentValues read = values("article_id", "1001/5003", "is_read", "1");
		// An update whose filter names an unknown column also returns 0.
		assertEquals(0, resolver.update(states, read, "no_such_column = 1", null));
		// The write on another thread can only finish if none of the failed writes above left a
		// database transaction open.
		assertTrue("a later write from another thread ends",
				endsOnAnotherThread(() -> resolver.bulkInsert(states, new ContentValues[] { read })));
		// The state row holds is_read 1, so the later bulk insert took effect.
		assertEquals(Arrays.asList("1001/5003 1"), rows(resolver.query(states, null, null, null, null), "article_id", "is_read"));
	}
}
