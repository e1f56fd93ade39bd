package net.soltedex.readable.asynctask;

import android.os.Bundle;

/**
 * Implemented by callers to update the UI from onPostExecute, on the UI thread after the
 * background work has finished. Tasks without a result to report pass Bundle.EMPTY.
 */
public interface PostExecuteCallbackInterface {
	public void onUpdateUi(Bundle bundle);
}
