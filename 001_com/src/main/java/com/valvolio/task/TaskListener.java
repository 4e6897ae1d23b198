/*
 * Callbacks BackgroundTask calls: setup, background job, then success or cancellation.
 */
package com.valvolio.task;

//后台任务的接口，用于回调
public interface TaskListener {
	public void onPreExecute(BackgroundTask task);
	public void onBackground(BackgroundTask task);
	public void onSuccess(BackgroundTask task);
	public void onCancel(BackgroundTask task);
}
