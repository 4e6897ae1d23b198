/*
 * Hooks BackgroundTask calls: onStart, onRun on its worker, then onFinish or onCancel.
 */
package com.valvolio.downloader;

public interface TaskCallback {
	public void onStart(BackgroundTask task);
	public void onRun(BackgroundTask  task);
	public void onFinish(BackgroundTask  task);
	public void onCancel(BackgroundTask  task);
}
