package net.soltedex.readable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import net.soltedex.readable.sync.AolReaderSyncService;

/**
 * Asks whether to stop the running sync, shown from the sync notification through
 * StopSyncDialogActivity. OK sends the same stop broadcast as the main screen's cancel-sync menu.
 * The host activity only exists for this dialog, so it is finished when the dialog goes away.
 */
public class StopSyncDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		return new AlertDialog.Builder(activity)
			.setTitle(activity.getString(R.string.title_cancel_sync))
			.setMessage(activity.getString(R.string.message_cancel_sync))
			.setPositiveButton(activity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The service check and the stop broadcast run on a separate thread, as in
					// MainActivity; the application context outlives the finished activity.
					final Context context = activity.getApplicationContext();
					new Thread(new Runnable() {
						@Override
						public void run()
						{
							if(Utils.isServiceRunning(context, AolReaderSyncService.class.getCanonicalName())) {
								context.sendBroadcast(new Intent("net.soltedex.readable.SYNC_STOP"));
							}
						}
					}).start();
				}
			})
			.setNegativeButton(activity.getString(R.string.button_cancel), null)
			.create();
	}

	/**
	 * Called after OK, Cancel, Back or a tap outside. A dismissal caused by rotation leaves the
	 * activity alone, because it is about to be re-created.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Activity activity = getActivity();
		if (activity != null && !activity.isChangingConfigurations()) {
			activity.finish();
		}
	}
}
