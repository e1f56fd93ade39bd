package net.soltedex.readable;

import org.junit.Test;

/**
 * The start: the stand-in server, then the app in its host, Robolectric, from the launcher
 * PreMainActivity with the server setting pointed at the stand-in. Robolectric's WebView does not
 * navigate, so the sign-in page's redirect is followed here and handed to the login screen's
 * WebViewClient, as a WebView would. Prints what the main screen then shows. Not a test: surefire
 * runs it only when named (see README).
 */
public class AppStart extends StandInTestCase {

	@Test
	public void start() throws Exception {
		System.out.println("Stand-in server: " + server.baseUrl());
		MainActivity main = signInAndOpenMain();
		System.out.println("Drawer:");
		for (int group = 0; group < drawerGroups(main).size(); group++) {
			System.out.println("  " + drawerGroups(main).get(group));
			for (String child : drawerChildren(main, group)) {
				System.out.println("    " + child);
			}
		}
		System.out.println(main.getTitle() + ":");
		for (String title : articleTitles(main)) {
			System.out.println("  " + title);
		}
	}
}
