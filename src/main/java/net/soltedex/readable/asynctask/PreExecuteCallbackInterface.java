/*
 * Hook a task invokes on the UI thread just before its background work starts.
 */
package net.soltedex.readable.asynctask;

public interface PreExecuteCallbackInterface {
	public void onUpdateUi();
}
