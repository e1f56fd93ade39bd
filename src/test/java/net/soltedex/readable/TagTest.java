/*
 * Edits tags through the drawer's context menu against the local reader server. The tests assign a
 * new tag to a feed and take it off again, refuse a name with a slash, and delete a tag. Each test
 * opens a context item on a drawer group or child and works the dialogs that follow. It then
 * checks both the drawer rows and the labels the server holds. At the start the server knows one
 * label, News, on feed/1001, and feed/1002 has no label.
 */
package net.soltedex.readable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import net.soltedex.readable.tag.Tag;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TagTest extends StandInTestCase {

	@Test
	public void changeTagsAssignsANewTagAndRemovesOne() throws Exception {
		MainActivity main = signInAndOpenMain();
		// Backyard Orbit Podcast, the feed without a tag.
		drawerContextItem(main, R.id.subscription_listview_context_menu_change_tags, 3, -1);
		AlertDialog tags = openedTagDialog();
		assertEquals("Backyard Orbit Podcast", shadowOf(tags).getTitle().toString());
		ListView list = (ListView) tags.findViewById(R.id.edit_dialog_fragment_listview);
		// One row, because News is the only label in the server's tag list.
		waitFor("the tag list", () -> list.getAdapter().getCount() == 1);
		// Unchecked, since this feed carries no label yet.
		assertEquals(false, list.isItemChecked(0));

		// The neutral button opens the dialog for naming a new tag.
		tags.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AlertDialog newTag = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) newTag.findViewById(R.id.new_tag_dialog_edittext)).setText("Kitchen");
		newTag.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The new tag is added to the open list as a second row, after News.
		assertEquals(2, list.getAdapter().getCount());
		tapRow(list, 0); // News on
		tapRow(list, 1); // Kitchen on
		// The positive button sends the checked tags; the server keeps them in the order received,
		// News then Kitchen.
		tags.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Kitchen now sorts where News stood: the open drawer shows Kitchen's own feed only.
		waitFor("the drawer to show the new tag", () -> drawerGroupIndex(main, "Kitchen") == 2);
		settle();
		assertEquals(Arrays.asList("Backyard Orbit Podcast 4"), drawerChildren(main, 2));
		assertEquals(Arrays.asList("News", "Kitchen"), server.labels("feed/1002"));

		// Group 2 is now Kitchen, and child 0 is the podcast under it.
		drawerContextItem(main, R.id.subscription_listview_context_menu_change_tags, 2, 0);
		AlertDialog again = openedTagDialog();
		ListView list2 = (ListView) again.findViewById(R.id.edit_dialog_fragment_listview);
		waitFor("the tag list", () -> list2.getAdapter().getCount() == 2);
		// The row order in this dialog is not fixed, so the Kitchen row is found by its title.
		tapRow(list2, "Kitchen".equals(((Tag) list2.getAdapter().getItem(0)).getTitle()) ? 0 : 1); // Kitchen off
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waited for, because the change reaches the server asynchronously.
		waitFor("the server to drop the tag from the feed", () -> server.labels("feed/1002").equals(Arrays.asList("News")));
	}

	@Test
	public void aNewTagNameWithASlashIsRefused() throws Exception {
		MainActivity main = signInAndOpenMain();
		drawerContextItem(main, R.id.subscription_listview_context_menu_change_tags, 3, -1);
		AlertDialog tags = openedTagDialog();
		ListView list = (ListView) tags.findViewById(R.id.edit_dialog_fragment_listview);
		waitFor("the tag list", () -> list.getAdapter().getCount() == 1);
		tags.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AlertDialog newTag = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) newTag.findViewById(R.id.new_tag_dialog_edittext)).setText("News/Tech");
		newTag.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("A tag name cannot contain \"/\"", ShadowToast.getTextOfLatestToast());
		// Still one row: the refused name was never added to the list.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void deleteATagFromTheDrawer() throws Exception {
		MainActivity main = signInAndOpenMain();
		// Group 2 is the News tag.
		drawerContextItem(main, R.id.subscription_listview_context_menu_delete_tag, 2, -1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("News", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the drawer to lose the tag and show its feed alone", () -> drawerGroups(main).equals(
				Arrays.asList("All items 9", "Starred items -", "Backyard Orbit Podcast 4", "Circuit Street Daily 5")));
		assertEquals(Arrays.asList(), server.tags());
		assertEquals(Arrays.asList(), server.labels("feed/1001"));
	}

	private static AlertDialog openedTagDialog() throws Exception {
		// Waits until any AlertDialog has been shown, then returns the latest one.
		waitFor("the tag dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void tapRow(ListView list, int position) {
		// The position is passed as the id as well; the click toggles the row's check, which the
		// on and off steps rely on.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}
}
