package net.soltedex.readable.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Picks the daily sync time. The value is kept as a long in ms (today at the chosen hour and
 * minute), because SettingsFragment and Settings read it back with getLong and use only its hour
 * and minute. The summary shows the stored time, or now when nothing is stored yet.
 */
public class TimePickerDialogPreference extends DialogPreference {
	private TimePicker mTimePicker = null;

	public TimePickerDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(getPersistedLong(System.currentTimeMillis()));

		mTimePicker = new TimePicker(getContext());
		mTimePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
		mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		return mTimePicker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult && mTimePicker != null) {
			// Commits a value still being typed into the picker's text field.
			mTimePicker.clearFocus();
			Calendar calendar = new GregorianCalendar();
			calendar.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
			calendar.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			long time = calendar.getTimeInMillis();
			if (callChangeListener(time)) {
				persistLong(time);
				notifyChanged();
			}
		}
		mTimePicker = null;
	}

	@Override
	public CharSequence getSummary() {
		return DateFormat.getTimeFormat(getContext()).format(new Date(getPersistedLong(System.currentTimeMillis())));
	}
}
