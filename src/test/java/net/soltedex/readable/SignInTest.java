/*
 * Covers sign-in from the launcher. PreMainActivity starts the login WebView screen when no user
 * is stored, the base class hands the server's authorize redirect to the app's WebViewClient, and
 * the app stores tokens and starts MainActivity. Robolectric only records startActivity calls, so
 * each test builds the next activity itself from the intent the app started. The remaining tests
 * check the first sync's drawer and list, the direct route when a sign-in is stored, and log-out
 * forgetting the user.
 */
package net.soltedex.readable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.ReaderServer;

public class SignInTest extends StandInTestCase {

	@Test
	public void launcherWithNobodySignedInOpensTheLoginScreen() throws Exception {
		Robolectric.buildActivity(PreMainActivity.class).create();
		OAuthWebViewActivity login = Robolectric.buildActivity(OAuthWebViewActivity.class,
				nextStarted(OAuthWebViewActivity.class)).setup().get();
		WebView webView = (WebView) login.findViewById(R.id.oauth_webview);
		assertNotNull(webView);
		// Only the prefix is checked, since the authorize query parameters follow it.
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(server.baseUrl() + "/auth/authorize?"));
	}

	@Test
	public void signInStoresTheTokensAndOpensTheMainScreenFromOAuth() throws Exception {
		Intent main = signIn();
		// FROM_OAUTH marks the main screen as opened straight after login.
		assertTrue(main.getBooleanExtra("FROM_OAUTH", false));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		// Checked only as non-empty; the exact tokens are whatever the server issued.
		assertTrue(prefs.getString("access_token", "").length() > 0);
		assertTrue(prefs.getString("refresh_token", "").length() > 0);
	}

	@Test
	public void redirectWithoutCodeRestartsTheLogin() throws Exception {
		Robolectric.buildActivity(PreMainActivity.class).create();
		OAuthWebViewActivity login = Robolectric.buildActivity(OAuthWebViewActivity.class,
				nextStarted(OAuthWebViewActivity.class)).setup().get();
		WebView webView = (WebView) login.findViewById(R.id.oauth_webview);
		// A redirect carrying error instead of code is handed to the WebViewClient directly, with
		// no network call.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "readable-oauth://test?error=access_denied");
		// recreate() replaces the activity instance; the old one is destroyed.
		waitFor("the login screen to restart", () -> login.isDestroyed());
		// No new activity starts: the login screen restarts itself rather than handing over to the
		// main screen.
		assertEquals(null, shadowOf(app()).peekNextStartedActivity());
	}

	@Test
	public void firstSyncStoresAndShowsSubscriptionsTagsCountsAndReadingList() throws Exception {
		MainActivity main = signInAndOpenMain();
		// The first sync stores the account's user id under user_id.
		assertEquals(ReaderServer.USER_ID, PreferenceManager.getDefaultSharedPreferences(app()).getString("user_id", ""));
		// The reading list, starred, the tag News (feed 1001) and the untagged podcast feed.
		assertEquals(Arrays.asList("All items 9", "Starred items -", "News 5", "Backyard Orbit Podcast 4"), drawerGroups(main));
		// Group 2 is the News tag, whose only child is feed 1001 with five unread items.
		assertEquals(Arrays.asList("Circuit Street Daily 5"), drawerChildren(main, 2));
		// All nine reading-list items are listed, matching the count on All items.
		assertEquals(9, articleTitles(main).size());
	}

	@Test
	public void nextStartWithStoredSignInGoesStraightToTheMainScreen() throws Exception {
		signInAndOpenMain();
		Robolectric.buildActivity(PreMainActivity.class).create();
		// Fails unless MainActivity is the next start, so no login screen comes first.
		nextStarted(MainActivity.class);
	}

	@Test
	public void logOutReturnsToTheLoginScreenAndForgetsTheUser() throws Exception {
		MainActivity main = signInAndOpenMain();
		shadowOf(main).clickMenuItem(R.id.main_activity_menu_logout);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		nextStarted(OAuthWebViewActivity.class);
		// Polled because the main screen finishes only after the log-out work runs.
		waitFor("the main screen to finish", () -> main.isFinishing());
		// user_id now reads back as the empty default, so the launch below finds no user and goes
		// to login.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app()).getString("user_id", ""));
		Robolectric.buildActivity(PreMainActivity.class).create();
		nextStarted(OAuthWebViewActivity.class);
	}
}
