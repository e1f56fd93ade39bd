/*
 * Covers background sync against the local reader server. It runs a manual sync from the menu and
 * stops a running sync from its notification or from the menu. It also checks the stop dialog
 * across a rotation and the sync alarm as scheduled at start and after boot. Most syncs run by
 * building the sync IntentService and calling handleIntent on the test thread, so every assertion
 * afterwards sees the finished result. runSyncStoppedBy instead passes the intent to the service's
 * worker thread. It holds the server's monitor, which each API request needs, so the sync waits at
 * its first request while the user stops it.
 */
package net.soltedex.readable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import net.soltedex.readable.article.ArticleDatabase;
import net.soltedex.readable.article.ArticleStateDatabase;
import net.soltedex.readable.settings.Settings;
import net.soltedex.readable.subscription.SubscriptionDatabase;
import net.soltedex.readable.sync.AolReaderSyncReceiver;
import net.soltedex.readable.sync.AolReaderSyncService;
import standin.ReaderServer;

public class SyncTest extends StandInTestCase {

	@Test
	public void startSyncMenuPushesPendingChangesThenFetchesSubscriptionsCountsAndArticles() throws Exception {
		MainActivity main = signInAndOpenMain();
		// Changes made while the server could not be reached stay pending (synchronized = false).
		String authority = Settings.getAuthority(app());
		ArticleStateDatabase.markReadByArticleId(app(), "1001/5001", authority, ReaderServer.USER_ID);
		ArticleStateDatabase.setReadSynchronized(app(), false, "1001/5001", authority, ReaderServer.USER_ID);
		ArticleStateDatabase.markStarredByArticleId(app(), "1002/5006", authority, ReaderServer.USER_ID);
		ArticleStateDatabase.setStarredSynchronized(app(), false, "1002/5006", authority, ReaderServer.USER_ID);
		// Meanwhile the user subscribed to a third feed elsewhere.
		serverPost("subscription/quickadd", "quickadd=feed/1003");

		shadowOf(main).clickMenuItem(R.id.main_activity_menu_start_sync);
		// The menu only starts the service; the started intent is captured here and then run to
		// its end by handleIntent.
		Intent intent = shadowOf(app()).getNextStartedService();
		assertEquals(AolReaderSyncService.TYPE_MANUAL, intent.getStringExtra("SYNC_TYPE"));
		assertEquals(app().getString(R.string.message_sync_started), ShadowToast.getTextOfLatestToast());
		Robolectric.buildIntentService(AolReaderSyncService.class, intent).create().handleIntent();

		// Both changes had been left unsynchronized locally, so the server now holds them only if
		// the sync pushed them first.
		assertTrue(server.isRead("1001/5001"));
		assertTrue(server.isStarred("1002/5006"));
		// Items are numbered across feeds in seed order: feed/1001 holds 5001–5005, feed/1002
		// holds 5006–5009, and feed/1003 starts at 5010. The item exists locally only if the sync
		// fetched the new subscription.
		Cursor article = ArticleDatabase.getArticle(app(), "1003/5010", "feed/1003", authority, ReaderServer.USER_ID);
		assertEquals(1, article.getCount());
		article.close();
		Notification result = notification(ReadableNotification.SYNC_FINISH_ID);
		// The number of new items depends on how many the sync stores, so only the shape of the
		// title is checked.
		assertTrue(shadowOf(result).getContentTitle().toString().matches("\\d+ new items"));
		// 12 unread: feed/1001's 5 items minus the one marked read, plus 4 in each of the other
		// two feeds.
		assertEquals("12 unread", shadowOf(result).getContentText());
		// News shows 4 for the same reason, since its only feed is feed/1001.
		waitFor("the drawer to show the new feed", () -> drawerGroups(main).equals(Arrays.asList(
				"All items 12", "Starred items -", "News 4", "Backyard Orbit Podcast 4", "Weeknight Skillet 4")));
		// No cursor the sync opened is left open (CloseGuard keeps where each open one was opened).
		settle();
		// Only open-cursor errors with a stack frame in the sync service class count, so cursors
		// left open by other classes do not fail this test.
		assertFalse(ShadowCloseGuard.getErrors().stream().anyMatch(open -> open.getMessage().contains("Cursor")
				&& Arrays.stream(open.getStackTrace()).anyMatch(at -> at.getClassName().equals(AolReaderSyncService.class.getName()))));
	}

	@Test
	public void tappingTheProgressNotificationOffersToStopTheSyncAndOkStopsIt() throws Exception {
		signInAndOpenMain();
		// A one-element array, because the lambda cannot assign a local variable.
		StopSyncDialogActivity[] stopScreen = new StopSyncDialogActivity[1];
		runSyncStoppedBy(() -> {
			Notification progress = notification(ReadableNotification.SYNC_UPDATE_ID);
			// 0% because the sync is held at its first request and has fetched nothing yet.
			assertEquals("0%", shadowOf(progress).getContentInfo());
			// Sending the content intent starts StopSyncDialogActivity, which nextStarted then
			// picks up.
			progress.contentIntent.send();
			stopScreen[0] = Robolectric.buildActivity(StopSyncDialogActivity.class,
					nextStarted(StopSyncDialogActivity.class)).setup().get();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(app().getString(R.string.message_cancel_sync), shadowOf(dialog).getMessage());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		});
		// Confirming the stop also finishes the activity that hosts the dialog.
		assertTrue(stopScreen[0].isFinishing());
	}

	@Test
	public void theStopDialogIsShownOnceAfterARotation() throws Exception {
		// Calling recreate right after setup stands for a rotation while the dialog is up.
		Robolectric.buildActivity(StopSyncDialogActivity.class).setup().recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// Counting distinct dialogs that are still showing gives 1 only if the recreated activity
		// did not show a second one over the restored one.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).distinct().count());
	}

	@Test
	public void cancelSyncMenuStopsTheRunningSync() throws Exception {
		MainActivity main = signInAndOpenMain();
		runSyncStoppedBy(() -> {
			// The menu item asks for confirmation first; the positive button sends the stop.
			shadowOf(main).clickMenuItem(R.id.main_activity_menu_cancel_sync);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		});
	}

	@Test
	public void syncAlarmStartsAnAutoSyncOnlyWhenEnabledOnWifiAndCharging() throws Exception {
		signInAndOpenMain();
		// The main screen scheduled the alarm, with the default interval of two hours.
		AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// Two hours is 7200 s, and 7200 × 1000 gives the interval in milliseconds.
		assertEquals(7200 * 1000L, shadowOf(alarmManager).peekNextScheduledAlarm().getIntervalMs());
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		setBatteryStatus(BatteryManager.BATTERY_STATUS_DISCHARGING);

		assertNull(syncStartedByAlarm()); // auto-sync is off by default
		Settings.setAutoSyncStatus(app(), true);
		assertNull(syncStartedByAlarm()); // Wi-Fi only, on mobile data
		setNetwork(ConnectivityManager.TYPE_WIFI);
		assertNull(syncStartedByAlarm()); // charging only, on battery
		setBatteryStatus(BatteryManager.BATTERY_STATUS_CHARGING);
		// All three conditions now hold, so this is the first call that starts the service.
		Intent sync = syncStartedByAlarm();
		assertEquals(AolReaderSyncService.TYPE_AUTO, sync.getStringExtra("SYNC_TYPE"));

		// Subscribing after the alarm fired means the new feed can reach the app only through this
		// sync run.
		serverPost("subscription/quickadd", "quickadd=feed/1003");
		Robolectric.buildIntentService(AolReaderSyncService.class, sync).create().handleIntent();
		assertTrue(containsSubscription("feed/1003"));
		// 13 unread: 5 + 4 + 4, with nothing marked read in this test.
		assertEquals("13 unread", shadowOf(notification(ReadableNotification.SYNC_FINISH_ID)).getContentText());
	}

	@Test
	public void bootSchedulesTheSyncAlarmFromTheSettings() throws Exception {
		AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		Settings.setAutoSyncInterval(app(), "3600");
		// Taken before the broadcast so the lower bound holds however long the receiver takes.
		long boot = SystemClock.elapsedRealtime();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		// First run five minutes after boot.
		assertTrue(alarm.getTriggerAtMs() >= boot + 5 * 60 * 1000);
		assertTrue(alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime() + 5 * 60 * 1000);
		assertEquals(3600 * 1000L, alarm.getIntervalMs());
		// The alarm fires the sync receiver, which then decides whether to start a sync.
		assertEquals(AolReaderSyncReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Daily: at the saved hour and minute, within the next 24 hours.
		Calendar time = new GregorianCalendar();
		// One hour ago, so today's slot has passed and the next one is about 23 hours ahead; the
		// upper bound below still holds across midnight.
		time.add(Calendar.HOUR_OF_DAY, -1);
		Settings.setAutoSyncInterval(app(), "86400");
		Settings.setAutoSyncTime(app(), time.getTimeInMillis());
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		alarm = shadowOf(alarmManager).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(86400 * 1000L, alarm.getIntervalMs());
		Calendar first = new GregorianCalendar();
		first.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(time.get(Calendar.HOUR_OF_DAY), first.get(Calendar.HOUR_OF_DAY));
		assertEquals(time.get(Calendar.MINUTE), first.get(Calendar.MINUTE));
		// The first trigger must be in the future and less than a day away.
		assertTrue(first.getTimeInMillis() > System.currentTimeMillis());
		assertTrue(first.getTimeInMillis() <= System.currentTimeMillis() + 86400 * 1000L);
	}

	/** Fires the sync alarm and returns the sync service intent it started, or null. */
	private static Intent syncStartedByAlarm() throws Exception {
		// Peeking leaves the repeating alarm scheduled, so each call fires the same alarm again.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Idling the main looper lets the receiver run before the started services are read;
		// getNextStartedService gives null when nothing was started.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app()).getNextStartedService();
	}

	private static void setNetwork(int type) {
		// The arguments are a connected, available network of the given type with subtype 0.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static void setBatteryStatus(int status) {
		// Sent as sticky so the battery status stays readable after the broadcast, as it does on a
		// device.
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status));
	}

	/**
	 * Like Runnable, but the stop steps may throw checked exceptions, such as PendingIntent.send.
	 */
	private interface UserAction {
		void run() throws Exception;
	}

	/**
	 * Starts a manual sync while the user has subscribed to feed/1003 elsewhere, lets the user
	 * stop it while its first fetch is pending, and checks that the sync then stored nothing.
	 */
	private void runSyncStoppedBy(UserAction stop) throws Exception {
		// This must happen before the lock is taken below, since quickadd also needs the server's
		// monitor.
		serverPost("subscription/quickadd", "quickadd=feed/1003");
		Intent intent = new Intent(app(), AolReaderSyncService.class).putExtra("SYNC_TYPE", AolReaderSyncService.TYPE_MANUAL);
		// Only created: onStartCommand below hands the intent to the service's worker thread
		// instead of running it here.
		IntentServiceController<AolReaderSyncService> service = Robolectric.buildIntentService(AolReaderSyncService.class, intent).create();
		// As on a device, the stop paths broadcast only to a running service.
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app(), AolReaderSyncService.class);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));
		// The stand-in answers API calls only while holding its own lock. Holding it keeps the
		// sync, which runs on the IntentService's worker thread, at its first fetch meanwhile.
		synchronized (server) {
			// Start id 1 is what stopSelf must report once the handled intent is done.
			service.get().onStartCommand(intent, 0, 1);
			// startForeground posts a first version under the same id, which opens PreMainActivity.
			waitFor("the progress notification", () -> notification(ReadableNotification.SYNC_UPDATE_ID) != null
					&& shadowOf(notification(ReadableNotification.SYNC_UPDATE_ID).contentIntent).getSavedIntent()
							.getComponent().getClassName().equals(StopSyncDialogActivity.class.getName()));
			stop.run();
			// The stop is sent from a worker thread and received on the main looper: the sync goes
			// on only once the service holds it.
			waitFor("the service to receive the stop", () -> ReflectionHelpers.<Boolean>getField(service.get(), "mForceStop"));
		}
		// Once the lock is released, the sync's pending request goes through, the sync sees the
		// stop, and the service stops itself with id 1.
		waitFor("the sync to end", () -> shadowOf(service.get()).getStopSelfId() == 1);
		// The stopped sync stored nothing from feed/1003 and removed both its progress and finish
		// notifications.
		assertFalse(containsSubscription("feed/1003"));
		assertNull(notification(ReadableNotification.SYNC_UPDATE_ID));
		assertNull(notification(ReadableNotification.SYNC_FINISH_ID));
	}

	private static boolean containsSubscription(String id) {
		Cursor cursor = SubscriptionDatabase.getSubscriptions(app(), Settings.getAuthority(app()), ReaderServer.USER_ID);
		boolean found = false;
		// Every row is scanned; found stays true once any id matches.
		while (cursor.moveToNext()) {
			found |= id.equals(cursor.getString(cursor.getColumnIndex("id")));
		}
		cursor.close();
		return found;
	}

	private static Notification notification(int id) {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Null when no notification is posted under that id, which the assertNull checks rely on.
		return shadowOf(nm).getNotification(id);
	}
}
