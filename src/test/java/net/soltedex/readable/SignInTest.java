package net.soltedex.readable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SignInTest extends StandInTestCase {

	@Test
	public void launcherWithNobodySignedInOpensTheLoginScreen() throws Exception {
		Robolectric.buildActivity(PreMainActivity.class).create();
		Application app = RuntimeEnvironment.getApplication();
		waitFor("the login screen to be started", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(OAuthWebViewActivity.class.getName(), next.getComponent().getClassName());

		OAuthWebViewActivity login = Robolectric.buildActivity(OAuthWebViewActivity.class, next).setup().get();
		WebView webView = (WebView) login.findViewById(R.id.oauth_webview);
		assertNotNull(webView);
		assertEquals(server.baseUrl() + "/auth/authorize", shadowOf(webView).getLastLoadedUrl().split("\\?")[0]);
	}
}
