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
	private static final String EXTERNAL = "content://net.soltedex.readable.external/";

	@Test
	public void externalProviderStoresAndReturnsRowsInItsOwnDatabase() throws Exception {
		ContentResolver resolver = app().getContentResolver();
		ContentValues feed = new ContentValues();
		feed.put("type", 3);
		feed.put("id", "feed/1001");
		feed.put("title", "Circuit Street Daily");
		resolver.insert(Uri.parse(EXTERNAL + "subscription?userId=1000001"), feed);
		assertEquals(Arrays.asList("feed/1001 Circuit Street Daily"),
				rows(resolver.query(Uri.parse(EXTERNAL + "subscription?userId=1000001"), null, null, null, null), "id", "title"));

		ContentValues first = new ContentValues();
		first.put("id", "1001/5001");
		first.put("title", "First");
		first.put("crawl_time_msec", "2");
		ContentValues second = new ContentValues();
		second.put("id", "1001/5002");
		second.put("title", "Second");
		second.put("crawl_time_msec", "1");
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
		assertEquals(0, rows(resolver.query(Uri.parse("content://net.soltedex.readable.internal/subscription?userId=1000001"),
				null, null, null, null), "id").size());
	}
}
