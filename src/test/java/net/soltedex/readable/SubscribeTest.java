package net.soltedex.readable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SubscribeTest extends StandInTestCase {

	@Test
	public void addMenuQuickAddsAFeedUrlAndItsArticlesCanBeRead() throws Exception {
		MainActivity main = signInAndOpenMain();
		shadowOf(main).clickMenuItem(R.id.main_activity_menu_add_subscription);
		SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class,
				nextStarted(SubscribeActivity.class)).setup().get();
		((EditText) subscribe.findViewById(R.id.subscribe_feed_fragment_edittext)).setText(server.feedUrl("cooking.xml"));
		subscribe.findViewById(R.id.subscribe_feed_fragment_go_button).performClick();

		waitFor("the subscribed toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Subscribed to " + server.feedUrl("cooking.xml"), ShadowToast.getTextOfLatestToast());
		assertTrue(server.subscriptionIds().contains("feed/1003"));
		waitFor("the drawer to gain the feed", () -> drawerGroups(main).toString().contains("Weeknight Skillet"));

		clickDrawerGroup(main, "Weeknight Skillet");
		waitFor("the feed to be selected", () -> "Weeknight Skillet".equals(main.getTitle().toString()));
		pullDownArticleList(main);
		waitFor("the feed's articles", () -> articleTitles(main).size() == 4);
		System.out.println(articleTitles(main) + " " + drawerGroups(main));
	}
}
