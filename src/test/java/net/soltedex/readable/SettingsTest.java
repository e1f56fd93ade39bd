/*
 * Opens SettingsActivity screens and drives the preference rows the way PreferenceScreen hears
 * taps from its list. The tests then check the stored values and their effects: scheduled sync
 * alarms, toasts, and the About and licence screens that rows open. Every interaction ends by
 * idling the main looper, so dialogs, listeners and started activities are in place before the
 * next assertion. clickPreference finds a row by matching the adapter item to the Preference
 * object, and chooseItem answers the list dialog the last click opened. The two must therefore be
 * called in that order.
 */
package net.soltedex.readable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.soltedex.readable.settings.Settings;

public class SettingsTest extends StandInTestCase {

	@Test
	public void settingsMenuOpensTheSettingsWhoseChoicesTheAppReads() throws Exception {
		MainActivity main = signInAndOpenMain();
		shadowOf(main).clickMenuItem(R.id.main_activity_menu_settings);
		// The menu item only asks for the activity; building it from the captured intent is what
		// creates the screen.
		Activity settings = open(nextStarted(SettingsActivity.class));
		assertEquals("Settings", settings.getTitle());
		// The about_version row shows name and version as its summary, and tapping it only raises
		// a toast.
		assertEquals("Readable 1.0", preference(settings, "about_version").getSummary());
		clickPreference(settings, "about_version");
		assertEquals(app().getString(R.string.message_wish), ShadowToast.getTextOfLatestToast());

		// One click on each row. The asserts that follow read the stored values back through
		// Settings, so a row bound to the wrong key shows up there.
		for (String key : Arrays.asList("auto_sync_status", "auto_sync_wifi_only", "auto_sync_charging_only",
				"notification_status", "article_list_volume_key_navigation", "article_view_volume_key_navigation")) {
			clickPreference(settings, key);
		}
		assertTrue(Settings.isAutoSyncEnabled(app()));
		assertFalse(Settings.isAutoSyncWifiOnly(app()));
		assertFalse(Settings.isAutoSyncChargingOnly(app()));
		assertFalse(Settings.isNotificationEnabled(app()));
		assertFalse(Settings.getArticleListViewVolumeKeyNavigation(app()));
		assertFalse(Settings.getArticleViewVolumeKeyNavigation(app()));
		clickPreference(settings, "auto_sync_limit");
		chooseItem(1); // "100 items"
		// Entry 1 stores a limit that Settings hands back as the int 100.
		assertEquals(100, Settings.getAutoSyncLimit(app()));
	}

	@Test
	public void changingTheSyncIntervalOrTimeReschedulesTheSyncAlarm() throws Exception {
		Activity settings = open(new Intent(app(), SettingsActivity.class));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// The time-of-day row stays disabled until the daily entry is chosen below, after which it
		// is enabled.
		assertFalse(preference(settings, "auto_sync_time").isEnabled());

		// Taken before the click so the first trigger is bounded on both sides: at least five
		// minutes after before, and at most five minutes after the moment following scheduling.
		long before = SystemClock.elapsedRealtime();
		clickPreference(settings, "auto_sync_interval");
		chooseItem(1); // "Every hour"
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		// First run five minutes after the change.
		assertTrue(alarm.getTriggerAtMs() >= before + 5 * 60 * 1000);
		assertTrue(alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime() + 5 * 60 * 1000);
		// One hour in milliseconds: 3600 × 1000 = 3,600,000.
		assertEquals(3600 * 1000L, alarm.getIntervalMs());

		clickPreference(settings, "auto_sync_interval");
		chooseItem(5); // "Once a day"
		assertTrue(preference(settings, "auto_sync_time").isEnabled());
		// Still one alarm, so choosing a new interval replaced the hourly alarm instead of adding
		// a second.
		assertEquals(1, alarms.getScheduledAlarms().size());
		// The daily alarm uses wall-clock time (RTC_WAKEUP), unlike the hourly one on elapsed
		// time, so its trigger can be checked as an hour and minute below.
		assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().getType());
		assertEquals(86400 * 1000L, alarms.peekNextScheduledAlarm().getIntervalMs());

		clickPreference(settings, "auto_sync_time");
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// find walks the dialog's decor view depth first to reach the picker.
		TimePicker timePicker = find(picker.getWindow().getDecorView(), TimePicker.class);
		timePicker.setCurrentHour(6);
		timePicker.setCurrentMinute(45);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idled so the preference change reschedules the alarm before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, alarms.getScheduledAlarms().size());
		Calendar first = new GregorianCalendar();
		first.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals(Arrays.asList(6, 45), Arrays.asList(first.get(Calendar.HOUR_OF_DAY), first.get(Calendar.MINUTE)));
		// The first run is the next 06:45 strictly after now. For example, at 08:00 it is
		// tomorrow, 22 h 45 min later, so it is never more than a day away.
		assertTrue(first.getTimeInMillis() > System.currentTimeMillis());
		assertTrue(first.getTimeInMillis() <= System.currentTimeMillis() + 86400 * 1000L);
	}

	@Test
	public void aboutRowOpensTheAboutScreenWithTheVersion() throws Exception {
		clickPreference(open(new Intent(app(), SettingsActivity.class)), "about");
		// The About row starts a second SettingsActivity, which is built from the captured intent
		// to see what it shows.
		Activity about = open(nextStarted(SettingsActivity.class));
		assertEquals("Readable 1.0", about.getTitle());
		String text = ((TextView) about.findViewById(R.id.about_fragment_textview)).getText().toString();
		assertTrue(text, text.startsWith("Readable is a simple feed reader"));
	}

	@Test
	public void licencesRowListsTheLicencesAndTappingOneShowsIt() throws Exception {
		clickPreference(open(new Intent(app(), SettingsActivity.class)), "licenses");
		Activity licences = open(nextStarted(SettingsActivity.class));
		// The licence screen's first fragment is a ListFragment, and its adapter may be set after
		// setup, hence the wait.
		ListView list = ((ListFragment) licences.getFragmentManager().getFragments().get(0)).getListView();
		waitFor("the licence list", () -> list.getAdapter() != null);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.licenses_listview_item_name)).getText().toString());
		}
		// Seven entries in this fixed order, so index 5 below is jsoup.
		assertEquals(Arrays.asList("Android Support Library", "Android-PullToRefresh", "Universal Image Loader",
				"Jackson JSON processor 1.x", "Apache Commons Lang", "jsoup", "Apache HttpComponents"), names);

		// Tapping a licence opens a dialog whose text begins with that licence's name and a line
		// break.
		list.performItemClick(list.getAdapter().getView(5, null, list), 5, list.getAdapter().getItemId(5));
		shadowOf(Looper.getMainLooper()).idle();
		TextView shown = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.about_dialog_fragment_textview);
		assertTrue(shown.getText().toString(), shown.getText().toString().startsWith("jsoup\n"));
	}

	private static Activity open(Intent intent) {
		Activity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// Idled so fragments committed during setup are attached before preferences are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Picks an entry of the list dialog a ListPreference shows. */
	private static void chooseItem(int index) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Preference preference(Activity settings, String key) {
		return fragment(settings).findPreference(key);
	}

	private static PreferenceFragment fragment(Activity settings) {
		// The preference fragment sits in the content frame, so it is looked up by
		// android.R.id.content.
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Taps the settings row of a preference, as PreferenceScreen hears it from its list. */
	private static void clickPreference(Activity settings, String key) {
		Preference preference = preference(settings, key);
		ListView list = (ListView) fragment(settings).getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Compared by identity: the list adapter's items are the Preference instances
			// themselves.
			if (adapter.getItem(i) == preference) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// A key with no row fails the test here instead of the click silently doing nothing.
		throw new AssertionError("no row for " + key);
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// Depth first: the view itself if it matches, else the first match among its children in
		// order, else null. A view that is not a group never enters the loop.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
