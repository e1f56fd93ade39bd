/*
 * Drives the article pager under Robolectric against the ReaderServer set up by StandInTestCase.
 * Each test signs in, opens the pager from a list row through openPager, and then checks one area:
 * the index counter, read and star marks on the server, the bottom bar's intents, how the viewer
 * routes links, and its long-press menu. PageWebView shadows WebView so the viewer can read back a
 * page title and the focused link or image. focusNode must be called before each long press,
 * because those values sit in static fields. Helpers idle the main looper after each action so
 * posted work has run before the asserts, and waitFor is used for effects that reach the server
 * later.
 */
package net.soltedex.readable;

import static net.soltedex.readable.ReadingTest.lastDownload;
import static net.soltedex.readable.ReadingTest.list;
import static net.soltedex.readable.ReadingTest.press;
import static net.soltedex.readable.ReadingTest.row;
import static net.soltedex.readable.ReadingTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.ReaderServer;

/** The article pager: opened from a list row, paging, marks, bottom bar, links in the viewer. */
@Config(shadows = ArticlePagerTest.PageWebView.class)
public class ArticlePagerTest extends StandInTestCase {

	@Test
	public void tappedRowOpensThePagerThereWhichMarksReadPagesAndReturnsThePosition() throws Exception {
		MainActivity main = signInAndOpenMain();
		ArticleViewPagerActivity pager = openPager(main, 2);
		// Opening the pager marks the tapped article read on the server, but not at once, so the
		// test waits for it instead of asserting.
		waitFor("the tapped article read on the server", () -> server.isRead("1001/5002"));
		// The counter is the article index plus one over the total, so article index 2 shows
		// "3/9".
		assertEquals("3/9", counter(pager));
		assertTrue(shownHtml(pager).contains("Open source text editor Quill reaches version 2.0"));

		pager.findViewById(R.id.article_view_pager_bottom_bar_next_button).performClick();
		waitFor("the next article read", () -> server.isRead("1001/5003"));
		assertEquals("4/9", counter(pager));
		pager.findViewById(R.id.article_view_pager_bottom_bar_previous_button).performClick();
		assertEquals("3/9", counter(pager));

		// Direction -1 drags the content left, which is what moves to the next page, taking the
		// counter from 3/9 to 4/9.
		swipe(pager, -1); // to the right-hand page
		assertEquals("4/9", counter(pager));
		// The volume keys page as well. dispatchKeyEvent must report them handled, and the idle
		// lets the posted page change run before the counter is read.
		assertTrue(pager.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		shadowOf(Looper.getMainLooper()).idle();
		waitFor("the article after it read", () -> server.isRead("1001/5004"));
		assertEquals("5/9", counter(pager));
		assertTrue(pager.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("4/9", counter(pager));
		// An article the pager never showed stays unread, so marking follows the pages shown, not
		// the list.
		assertFalse(server.isRead("1001/5001"));

		pager.onBackPressed();
		assertTrue(pager.isFinishing());
		// The result carries the article index of the last page shown: 4/9 is index 3.
		assertEquals(3, shadowOf(pager).getResultIntent().getIntExtra("CURRENT_POSITION", -1));
		// The shadow does not deliver the pager's result, so it is handed to the main screen here,
		// as the result of the activity it started.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
				shadowOf(pager).getResultCode(), shadowOf(pager).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		// The list has one row ahead of the articles, as openPager's item click shows, so article
		// index 3 is selected at list position 4.
		assertEquals(4, list(main).getSelectedItemPosition());
		// Rows 2 and 4 are articles the pager marked read, and their unread look clears once the
		// list reloads.
		waitFor("the read rows", () -> !ReadingTest.showsUnread(row(main, 2)) && !ReadingTest.showsUnread(row(main, 4)));
	}

	@Test
	public void bottomBarStarsSharesOpensInBrowserAndPlaysThePodcast() throws Exception {
		MainActivity main = signInAndOpenMain();
		ArticleViewPagerActivity pager = openPager(main, 0); // Episode 4, with an mp3
		ImageButton star = (ImageButton) pager.findViewById(R.id.article_view_pager_bottom_bar_star_button);

		star.performClick();
		// Both sides go through drawable() so that an alias resource and the drawable it points at
		// compare equal.
		assertEquals(drawable(R.drawable.ic_article_view_pager_bottom_bar_star_on), drawable(shadowOf(star.getDrawable()).getCreatedFromResId()));
		waitFor("starred on the server", () -> server.isStarred("1002/5006"));
		star.performClick();
		assertEquals(drawable(R.drawable.ic_article_view_pager_bottom_bar_star), drawable(shadowOf(star.getDrawable()).getCreatedFromResId()));
		waitFor("unstarred on the server", () -> !server.isStarred("1002/5006"));

		pager.findViewById(R.id.article_view_pager_bottom_bar_browser_button).performClick();
		assertEquals(Uri.parse("https://example.org/backyard-orbit/episodes/4"), view(Intent.ACTION_VIEW).getData());
		pager.findViewById(R.id.article_view_pager_bottom_bar_share_button).performClick();
		Intent share = view(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Episode 4: Finding Saturn without a telescope", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("https://example.org/backyard-orbit/episodes/4", share.getStringExtra(Intent.EXTRA_TEXT));

		pager.findViewById(R.id.article_view_pager_bottom_bar_play_podcast_button).performClick();
		assertEquals("ep4.mp3", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// The podcast dialog names the file. The neutral button plays it as audio/mpeg, and the
		// positive one, used below, downloads it.
		press(AlertDialog.BUTTON_NEUTRAL);
		Intent play = view(Intent.ACTION_VIEW);
		assertEquals(Uri.parse("https://example.org/backyard-orbit/audio/ep4.mp3"), play.getData());
		assertEquals("audio/mpeg", play.getType());
		pager.findViewById(R.id.article_view_pager_bottom_bar_play_podcast_button).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Uri.parse("https://example.org/backyard-orbit/audio/ep4.mp3"), lastDownload());

		// An article without an enclosure hides the podcast button.
		pager.findViewById(R.id.article_view_pager_bottom_bar_next_button).performClick();
		// isShown is false here because the button is hidden for an article with no enclosure.
		assertFalse(pager.findViewById(R.id.article_view_pager_bottom_bar_play_podcast_button).isShown());
	}

	@Test
	public void viewerSendsVideoAudioDocumentAndStoreLinksToOtherApps() throws Exception {
		ArticleViewPagerActivity pager = openPager(signInAndOpenMain(), 1);
		WebView page = currentPage(pager);
		WebViewClient client = shadowOf(page).getWebViewClient();

		// Each pair is a link and the MIME type expected on the VIEW intent; null means the intent
		// carries only the data URI. The upper-case ".M4V" expects video/x-m4v, so the extension
		// is matched without regard to case.
		String[][] cases = {
				{"https://www.youtube.com/watch?v=abc", null},
				{"https://youtu.be/abc", null},
				{"market://details?id=some.app", null},
				{"https://example.com/a.mp3", "audio/mpeg"},
				{"https://example.com/a.m4a", "audio/x-m4a"},
				{"https://example.com/a.mp4", "video/mp4"},
				{"https://example.com/a.M4V", "video/x-m4v"},
				{"https://example.com/a.mov", "video/quicktime"},
				{"https://example.com/a.pdf", "application/pdf"},
				{"https://example.com/a.epub", "application/epub+zip"} };
		for (String[] c : cases) {
			// True means the viewer does not load the link itself but hands it to another app.
			assertTrue(c[0], client.shouldOverrideUrlLoading(page, c[0]));
			Intent intent = view(Intent.ACTION_VIEW);
			assertEquals(Uri.parse(c[0]), intent.getData());
			assertEquals(c[0], c[1], intent.getType());
		}
		// The player page a YouTube embed asks for opens the YouTube app.
		client.onLoadResource(page, "http://www.youtube.com/get_video_info?video_id=abc");
		// The video id from the query of the YouTube request becomes the vnd.youtube URI, here
		// "abc" giving vnd.youtube:abc.
		assertEquals(Uri.parse("vnd.youtube:abc"), view(Intent.ACTION_VIEW).getData());
		// Other links load in the viewer itself.
		assertFalse(client.shouldOverrideUrlLoading(page, "https://example.com/story.html"));
		// No activity was started for the plain link; it stayed in the viewer.
		assertEquals(null, shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void longPressOnALinkOrAnImageOpensSharesCopiesViewsAndSaves() throws Exception {
		ArticleViewPagerActivity pager = openPager(signInAndOpenMain(), 1);
		WebView page = currentPage(pager);
		ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);

		// The focused node feeds what requestFocusNodeHref reports, while the hit test result
		// decides which menu items the page offers. Both are set before each long press.
		PageWebView.focusNode("https://example.com/story", "The story", null);
		shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/story"));
		longPress(page, R.id.article_view_pager_context_menu_open_in_browser);
		assertEquals(Uri.parse("https://example.com/story"), view(Intent.ACTION_VIEW).getData());
		longPress(page, R.id.article_view_pager_context_menu_share_link_url);
		assertEquals("https://example.com/story",
				((Intent) view(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		longPress(page, R.id.article_view_pager_context_menu_copy_link_url);
		assertEquals("https://example.com/story", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		longPress(page, R.id.article_view_pager_context_menu_copy_link_title);
		assertEquals("The story", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// For the image, the link URL and title are cleared so that only the image source is
		// reported.
		PageWebView.focusNode(null, null, "https://example.com/photo.jpg");
		shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://example.com/photo.jpg"));
		longPress(page, R.id.article_view_pager_context_menu_view_image);
		Intent image = view(Intent.ACTION_VIEW);
		assertEquals(Uri.parse("https://example.com/photo.jpg"), image.getData());
		assertEquals("image/*", image.getType());
		longPress(page, R.id.article_view_pager_context_menu_copy_image_url);
		assertEquals("https://example.com/photo.jpg", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		longPress(page, R.id.article_view_pager_context_menu_save_image);
		assertEquals(Uri.parse("https://example.com/photo.jpg"), lastDownload());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("photo.jpg"));
	}

	@Test
	public void titleLinkAndFeedTitleWithMarkupShowAsTextAndNoFeedScriptRuns() throws Exception {
		// Replacements come in pairs: the feed title gains an ampersand, the article title an
		// escaped tag, and the link a query joined with an escaped ampersand.
		serveFeedsWith("tech-news.xml", "<title>Circuit Street Daily", "<title>Bits &amp; Bolts Daily",
				"Open source text editor Quill reaches version 2.0", "Quill 2.0 can finally edit &lt;table&gt; cells",
				"2024/03/quill-2</link>", "2024/03/quill-2?utm_source=rss&amp;utm_medium=feed</link>");
		ArticleViewPagerActivity pager = openPager(signInAndOpenMain(), 2);
		String html = shownHtml(pager);
		// The title link keeps the escaped ampersand in its href and the escaped tag in its text,
		// so the markup shows as text and is not parsed.
		assertTrue(html, html.contains("<a href=\"https://example.com/circuit-street/2024/03/quill-2?utm_source=rss&amp;utm_medium=feed\">"
				+ "Quill 2.0 can finally edit &lt;table&gt; cells</a>"));
		// The feed title is also written escaped into the info line.
		assertTrue(html, html.contains("<div class=\"info\">Bits &amp; Bolts Daily - "));
		// The summary stays the feed's HTML: no script in it runs.
		assertFalse(currentPage(pager).getSettings().getJavaScriptEnabled());
	}

	@Test
	public void backLeavesThePagerAndHandledKeysAreReportedHandled() throws Exception {
		MainActivity main = signInAndOpenMain();
		ArticleViewPagerActivity pager = openPager(main, 1);
		// Back must be reported handled so that the key is not passed on.
		assertTrue(pager.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

		// A feed with no stored articles: the pager has no page, Back still leaves it.
		Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
		// The same intent is reused but pointed at a feed with no stored articles, so the pager
		// opens with no page.
		intent.putExtra("subscription_id", "feed/1003").putExtra("current_position", 0);
		ArticleViewPagerActivity empty = Robolectric.buildActivity(ArticleViewPagerActivity.class, intent).setup().get();
		settle();
		assertEquals(null, currentPage(empty));
		// Both the down and the up event are sent, so the Back handling is covered whichever of
		// the two it acts on.
		empty.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		empty.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(empty.isFinishing());
	}

	@Test
	public void savingACachedImageNamesItByItsLeadingBytes() throws Exception {
		WebView page = currentPage(openPager(signInAndOpenMain(), 1));
		// Each file gets the extension the app chooses from its leading bytes, and the toast names
		// the saved file.
		assertTrue(savedCachedFile(page, "picture", 0xff, 0xd8, 0xff, 0xe0).endsWith("picture.jpg"));
		assertTrue(savedCachedFile(page, "episode", 0xff, 0xfb, 0x90, 0x64).endsWith("episode.mp3"));
	}

	// ---- helpers ----

	@Rule
	public TemporaryFolder feeds = new TemporaryFolder();

	/** Taps the list row of article index i and opens the pager the app asked for. */
	static ArticleViewPagerActivity openPager(MainActivity main, int i) throws Exception {
		// Position and id are i + 1 because one list row comes ahead of the articles.
		list(main).performItemClick(row(main, i), i + 1, i + 1);
		// Peek leaves the intent in the main activity's record so a test can later pass the
		// pager's result back to it.
		Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(ArticleViewPagerActivity.class.getName(), intent.getComponent().getClassName());
		// This consumes the pager from the application's queue, so later checks of the next
		// started activity see only what the pager itself starts.
		shadowOf(app()).getNextStartedActivity();
		// Robolectric does not launch the requested activity, so the pager is built here from the
		// very intent the app sent.
		ArticleViewPagerActivity pager = Robolectric.buildActivity(ArticleViewPagerActivity.class, intent).setup().get();
		// The adapter and its current page appear only after the articles load, so both the page
		// and a non-empty counter are awaited.
		waitFor("the articles in the pager", () -> currentPage(pager) != null && !counter(pager).isEmpty());
		return pager;
	}

	/** Restarts the stand-in on a copy of the feeds in which file has each text replaced by the next one. */
	void serveFeedsWith(String file, String... replacements) throws Exception {
		Path dir = feeds.getRoot().toPath();
		// Every feed is copied, so the restarted server serves the same set with only the one file
		// changed.
		for (Path feed : Files.newDirectoryStream(Paths.get("stubs/feeds"), "*.xml")) {
			Files.copy(feed, dir.resolve(feed.getFileName()));
		}
		String text = Files.readString(dir.resolve(file));
		// Replacements are read two at a time, so an odd count fails with an index error on the
		// last one.
		for (int i = 0; i < replacements.length; i += 2) {
			text = text.replace(replacements[i], replacements[i + 1]);
		}
		Files.writeString(dir.resolve(file), text);
		// The old server is stopped first, and the new base URL goes into the system properties
		// the app reads for its reader and sign-in addresses.
		stopServer();
		server = ReaderServer.start(0, dir);
		System.setProperty("readable.reader_url", server.baseUrl());
		System.setProperty("readable.oauth_url", server.baseUrl());
	}

	/** Long-presses a cached image file with these leading bytes, saves it, and returns the toast. */
	static String savedCachedFile(WebView page, String name, int... bytes) throws Exception {
		File file = new File(app().getCacheDir(), name);
		// The file is always 10 bytes: the given bytes at the front, and zeros after them. More
		// than 10 bytes would overflow the array.
		byte[] data = new byte[10];
		for (int i = 0; i < bytes.length; i++) {
			data[i] = (byte) bytes[i];
		}
		Files.write(file.toPath(), data);
		// A file URL names the cached file as the image under the finger.
		PageWebView.focusNode(null, null, "file://" + file.getPath());
		shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "file://" + file.getPath()));
		longPress(page, R.id.article_view_pager_context_menu_save_image);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The resource a drawable alias stands for. */
	static int drawable(int id) {
		TypedValue value = new TypedValue();
		// Passing true resolves references, so an alias id yields the resource id of the drawable
		// it points at.
		app().getResources().getValue(id, value, true);
		return value.resourceId;
	}

	static String counter(ArticleViewPagerActivity pager) {
		// Idling first lets the counter update posted by a page change run before the action
		// view's text is read.
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem index = shadowOf(pager).getOptionsMenu().findItem(R.id.article_pager_menu_index);
		return ((TextView) index.getActionView().findViewById(R.id.action_bar_index_textview)).getText().toString();
	}

	static WebView currentPage(ArticleViewPagerActivity pager) {
		ViewPager viewPager = (ViewPager) pager.findViewById(R.id.article_view_pager);
		// This gives null while the pager has no adapter yet, which is how the empty feed case
		// shows no page.
		return viewPager.getAdapter() == null ? null : ((ArticleViewPagerAdapter) viewPager.getAdapter()).getCurrentWebview();
	}

	static String shownHtml(ArticleViewPagerActivity pager) {
		// The HTML of the page is the last data loaded with a base URL.
		return shadowOf(currentPage(pager)).getLastLoadDataWithBaseURL().data;
	}

	/** A finger drag across the pager: -1 moves to the next page, as a leftward swipe does. */
	static void swipe(ArticleViewPagerActivity pager, int direction) {
		ViewPager viewPager = (ViewPager) pager.findViewById(R.id.article_view_pager);
		// Lets a smooth scroll still running (from the buttons) end first. Robolectric draws no
		// frames, so the frame's computeScroll is called here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		viewPager.computeScroll();
		viewPager.beginFakeDrag();
		// Ten steps of a tenth of the width each make a full-width drag, enough for the pager to
		// settle on the neighbouring page.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			viewPager.fakeDragBy(direction * viewPager.getWidth() / 10f);
		}
		viewPager.endFakeDrag();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the page (its hit test result set) and picks id from the menu it builds. */
	static void longPress(WebView page, int id) {
		ContextMenuBuilder menu = new ContextMenuBuilder(page.getContext());
		// The menu is built as the page would build it on a long press, from the hit test result
		// set beforehand.
		page.createContextMenu(menu);
		MenuItem item = menu.findItem(id);
		// The item must both exist and be visible, because the menu hides the items that do not
		// fit the pressed node.
		assertTrue("menu offers " + id, item != null && item.isVisible());
		menu.performIdentifierAction(id, 0);
		// Idling lets the work the menu action posted, such as a toast or clipboard write, finish
		// before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The parts of a real WebView the viewer reads back: the page title from the loaded HTML,
	 * and the focused link or image handed to requestFocusNodeHref.
	 */
	@Implements(WebView.class)
	public static class PageWebView extends ShadowWebView {
		/**
		 * The fields are static because focusNode is called without a shadow instance. Each call
		 * overwrites all three, so values do not carry over between presses.
		 */
		private static String sUrl, sTitle, sSrc;

		static void focusNode(String url, String title, String src) {
			sUrl = url;
			sTitle = title;
			sSrc = src;
		}

		@Implementation
		protected String getTitle() {
			LoadDataWithBaseURL page = getLastLoadDataWithBaseURL();
			// The first title element of the loaded HTML is used, matched lazily. With no data
			// loaded, or no title, the shadow's own title is returned.
			Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(page == null ? "" : page.data);
			return title.find() ? title.group(1) : super.getTitle();
		}

		@Implementation
		protected void requestFocusNodeHref(Message message) {
			message.getData().putString("url", sUrl);
			message.getData().putString("title", sTitle);
			message.getData().putString("src", sSrc);
			// The viewer receives the values through the message's target handler, as it would
			// from a real WebView.
			message.sendToTarget();
		}
	}
}
