/*
 * Single hook that the tasks call when cancelled, so callers can update their UI.
 */
package net.soltedex.readable.asynctask;

public interface CancelledCallbackInterface {

	public void onUpdateUi();

}
