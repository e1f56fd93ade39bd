package net.soltedex.readable;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import net.soltedex.readable.settings.SettingsFragment;

/**
 * Hosts the settings screen. The about and licences rows open their fragments in a new instance
 * of this activity, which PreferenceActivity starts with EXTRA_SHOW_FRAGMENT set.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setTheme must run before the content is created so the preference views pick up the
		// theme.
		setTheme(Theme.getCurrentThemeResourceId(getApplicationContext()));
		super.onCreate(savedInstanceState);
		// On re-creation the fragment manager restores the fragment itself.
		if (savedInstanceState == null && getIntent().getStringExtra(EXTRA_SHOW_FRAGMENT) == null) {
			getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment())
				.commit();
		}
	}

	/**
	 * Since API 21 PreferenceActivity would put the fragment into its own R.id.prefs, which this
	 * header-less activity lacks; so it is shown in a new instance, as the class comment says.
	 */
	@Override
	public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
		startWithFragment(pref.getFragment(), pref.getExtras(), null, 0, pref.getTitleRes(), 0);
		return true;
	}

	/**
	 * Only the fragments of the settings package may be opened through EXTRA_SHOW_FRAGMENT.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		String settingsPackage = SettingsFragment.class.getName();
		settingsPackage = settingsPackage.substring(0, settingsPackage.lastIndexOf('.') + 1);
		return fragmentName != null && fragmentName.startsWith(settingsPackage);
	}
}
