/*
 * Schedules a repeating wake-up alarm that broadcasts to AolReaderSyncReceiver, at either a daily
 * wall-clock time or a fixed interval, depending on the stored auto-sync settings.
 */
package net.soltedex.readable;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.soltedex.readable.settings.Settings;
import net.soltedex.readable.sync.AolReaderSyncReceiver;

public class BootBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent receiverIntent = new Intent(context, AolReaderSyncReceiver.class);
		// Request code 0 and no extras make this PendingIntent match the one from any earlier run,
		// so setRepeating replaces the earlier alarm instead of adding another.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, receiverIntent, 0);
		AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		if ("86400".equals(Settings.getAutoSyncInterval(context))) {
			Calendar setting = new GregorianCalendar();
			setting.setTimeInMillis(Settings.getAutoSyncTime(context));
			Calendar firstTime = new GregorianCalendar();
			firstTime.set(Calendar.HOUR_OF_DAY, setting.get(Calendar.HOUR_OF_DAY));
			firstTime.set(Calendar.MINUTE, setting.get(Calendar.MINUTE));
			Calendar now = new GregorianCalendar();
			// Only the hour and minute come from the setting; a stored 07:30 checked at 09:00 is
			// already past, so the first alarm moves to 07:30 tomorrow.
			if (now.after(firstTime)) {
				firstTime.add(Calendar.DAY_OF_MONTH, 1);
			}
			//タイマーセット
			manager.setRepeating(AlarmManager.RTC_WAKEUP, firstTime.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY, sender);
		} else {
			//5分後に実行
			long firstTime = SystemClock.elapsedRealtime();
			// The first run is 300000 ms later on the elapsed clock, then it repeats every
			// interval setting seconds times 1000, so 3600 gives 3600000 ms.
			firstTime += 1000*60*5;
			//タイマーセット
			manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, Long.valueOf(Settings.getAutoSyncInterval(context))*1000, sender);
		}
		
	}
}
