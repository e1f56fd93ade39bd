package net.soltedex.readable;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class StopSyncDialogActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The translucent theme is set before the dialog is shown, so the dialog appears over the
		// previous screen.
		setTheme(Theme.getTranslucentThemeResourceId(this.getApplicationContext()));
		// After a rotation the fragment manager restores the dialog itself.
		if (savedInstanceState == null) {
			new StopSyncDialogFragment().show(getFragmentManager(), "stop_sync_dialog");
		}
	}
	
}
