/*
 * Shows the settings screen from a preference resource and keeps the sync alarm in step with the
 * auto-sync interval and daily-time preferences. onCreate looks up the preferences, sets the time
 * picker's enabled state and fills the version summary. onResume and onPause register and
 * unregister this fragment as change listener, so changes are acted on only while the screen is
 * resumed. On an interval change the previous alarm is cancelled and replaced by a daily
 * wall-clock alarm or a repeating elapsed-time alarm. A change to the time reschedules the daily
 * alarm.
 */
package net.soltedex.readable.settings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.soltedex.readable.R;
import net.soltedex.readable.Utils;
import net.soltedex.readable.sync.AolReaderSyncReceiver;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    ListPreference mAutoSyncIntervalListPreference;
    ListPreference mAutoSyncLimitListPreference;
    /**
     * Enabled only while the interval is "86400" seconds, one day, because the time of day matters
     * only for daily sync.
     */
    TimePickerDialogPreference mAutoSyncTimePickerDialogPreference;
    android.preference.Preference mAboutVersionPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findPreference calls below; they look keys up in the hierarchy this
        // inflates and would return null otherwise.
        addPreferencesFromResource(R.layout.settings_fragment);

        mAutoSyncIntervalListPreference = (ListPreference) getPreferenceScreen().findPreference("auto_sync_interval");
        mAutoSyncTimePickerDialogPreference = (net.soltedex.readable.settings.TimePickerDialogPreference) getPreferenceScreen().findPreference("auto_sync_time");
        mAboutVersionPreference = getPreferenceScreen().findPreference("about_version");
        // Returning true marks the click as handled.
        mAboutVersionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(android.preference.Preference preference) {
                Utils.toast(getActivity(), getActivity().getString(R.string.message_wish));
                return true;
            }
        });

        // A null interval value fails equals, so the time picker starts disabled.
        if ("86400".equals(mAutoSyncIntervalListPreference.getValue())) {
            mAutoSyncTimePickerDialogPreference.setEnabled(true);
        }
        else {
            mAutoSyncTimePickerDialogPreference.setEnabled(false);
        }

        String versionName;
        try {
            String appName = getString(R.string.app_name);
            // Looks up this app's own package; flags 0 request no extra package data.
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            mAboutVersionPreference.setSummary(appName + " " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        getActivity().setTitle(getActivity().getString(R.string.title_settings));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so callbacks arrive only between resume and
        // pause.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("auto_sync_status".equals(key)) {
        }
        else if ("auto_sync_interval".equals(key)) {
            // The same component intent with request code 0 yields a matching PendingIntent, so
            // cancel removes the alarm set by any earlier change.
            Intent intent = new Intent(getActivity(), AolReaderSyncReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 0, intent, 0);
            AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
            if ("86400".equals(sharedPreferences.getString("auto_sync_interval", Settings.DEFAULT_AUTO_SYNC_INTERVAL))) {
                mAutoSyncTimePickerDialogPreference.setEnabled(true);
                Long currentTime = System.currentTimeMillis();
                Calendar savedDate = new GregorianCalendar();
                savedDate.setTimeInMillis(sharedPreferences.getLong("auto_sync_time", currentTime));
                Calendar firstTime = new GregorianCalendar();
                // Keeps today's date and the current seconds, replacing only the hour and minute
                // with the saved ones.
                firstTime.set(Calendar.HOUR_OF_DAY, savedDate.get(Calendar.HOUR_OF_DAY));
                firstTime.set(Calendar.MINUTE, savedDate.get(Calendar.MINUTE));
                Calendar now = new GregorianCalendar();
                // Moves a time already passed to tomorrow. With a saved time of 07:30 and a
                // current time of 09:00, the first sync is tomorrow at 07:30.
                if (now.after(firstTime)) {
                    firstTime.add(Calendar.DATE, 1);
                }
                am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

                // Committing inside this listener triggers it again with key "auto_sync_time",
                // which cancels and resets the alarm for the same hour and minute.
                if (!sharedPreferences.contains("auto_sync_time")) {
                    sharedPreferences.edit().putLong("auto_sync_time", currentTime).commit();
                }
            }
            else {
                mAutoSyncTimePickerDialogPreference.setEnabled(false);
                // Elapsed-realtime alarms keep counting through wall-clock changes. The first sync
                // fires five minutes (300,000 ms) from now.
                long firstTime = SystemClock.elapsedRealtime();
                firstTime += 5 * 1000*60;
                // Interval seconds to milliseconds: "7200" gives a period of 7,200,000 ms.
                // Non-numeric text throws NumberFormatException.
                long period = Long.valueOf(sharedPreferences.getString("auto_sync_interval", Settings.DEFAULT_AUTO_SYNC_INTERVAL)) * 1000;
                am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, period, pendingIntent);
            }
        }
        else if ("auto_sync_time".equals(key)) {
            // Same today-or-tomorrow computation as the daily branch above, run whenever the user
            // picks a new time.
            Calendar savedDate = new GregorianCalendar();
            savedDate.setTimeInMillis(sharedPreferences.getLong("auto_sync_time", System.currentTimeMillis()));

            Calendar firstTime = new GregorianCalendar();
            firstTime.set(Calendar.HOUR_OF_DAY, savedDate.get(Calendar.HOUR_OF_DAY));
            firstTime.set(Calendar.MINUTE, savedDate.get(Calendar.MINUTE));
            Calendar now = new GregorianCalendar();
            if (now.after(firstTime)) {
                firstTime.add(Calendar.DATE, 1);
            }

            Intent intent = new Intent(getActivity(), AolReaderSyncReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 0, intent, 0);
            AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
            // Replaces the cancelled alarm with one firing at the chosen time and then every
            // INTERVAL_DAY.
            am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        }
        else if ("auto_sync_limit".equals(key)) {

        }
    }

}
