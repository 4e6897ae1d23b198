/*
 * Runs a TaskCallback's work once on a single-thread executor, optionally with a progress dialog
 * and a DownloadNotification. start calls onStart on the caller's thread, runs onRun on the
 * executor's worker, then posts back to the context's main looper. That posted step dismisses the
 * dialog and calls onFinish, or onCancel if the task was cancelled. The started and cancelled
 * flags are atomic. finishNotified stops onCancel from being delivered a second time after the
 * dialog's cancel listener has already called it.
 */
package com.valvolio.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvolio.wps.R;
import com.valvolio.wps.activity.RealMainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class BackgroundTask {
	private Object tag;
	private boolean daemon;
	private TextView messageView;
	private ProgressBar progressBar;
	private boolean showDialog;
	private boolean showCancelButton;
	private boolean showConfirmButton;
	private boolean finishNotified;
	/**
	 * Set by the first start call; a later start call sees it and returns without doing anything.
	 */
	private AtomicBoolean started = new AtomicBoolean(false);
	/**
	 * Set by cancel or by the dialog's cancel listener, and nothing in this class clears it; it
	 * decides between onFinish and onCancel once onRun returns.
	 */
	private AtomicBoolean cancelled = new AtomicBoolean(false);
	private Thread thread = null;
	/**
	 * Text put into the dialog's message view when the dialog is built.
	 */
	private String message = "";
	private TaskCallback callback;
	private AlertDialog dialog;
	private AlertDialog.Builder dialogBuilder;
	/**
	 * Each instance owns its executor. The Thread built in start is handed to it as a Runnable, so
	 * its run method executes on the executor's own worker thread.
	 */
	private ExecutorService executor;
	private DownloadNotification notification = null;
	private boolean useNotification = false;

	/**
	 * Same as the four-argument form with notifications off; the confirm button is off in both
	 * constructors.
	 */
	public BackgroundTask(TaskCallback taskCallback, boolean shDialog,boolean showCanButton) {
		daemon = false;
		showDialog = false;
		showCancelButton = false;
		showConfirmButton = false;
		finishNotified = false;
		callback = taskCallback;
		showDialog = shDialog;
		showCancelButton = showCanButton;
		showConfirmButton=false;
		executor = Executors.newSingleThreadExecutor();
	}
	
	public BackgroundTask(TaskCallback taskCallback, boolean shDialog,boolean showCanButton,boolean notificationEnabled) {
		daemon = false;
		showDialog = false;
		showCancelButton = false;
		showConfirmButton = false;
		finishNotified = false;
		callback = taskCallback;
		showDialog = shDialog;
		showCancelButton = showCanButton;
		showConfirmButton=false;
		// When true, start creates a DownloadNotification from the context it is given.
		useNotification = notificationEnabled;
		executor = Executors.newSingleThreadExecutor();
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public void setDaemon(boolean daemon) {
		this.daemon = daemon;
	}

	public void start(final Context context) {
		if (started.get())
			return;
		started.set(true);
		// The dialog is built only when showDialog is set and the context is an Activity; any
		// other context runs the task with no dialog.
		if ((showDialog) && ((context instanceof Activity)))
			showProgressDialog(context);
		if(useNotification)
			notification = new DownloadNotification(context);
		// 重置取消回调的通知标记，保证取消时onCancel只通知一次且不再调用onFinish
		finishNotified = false;
		// onStart runs synchronously on the caller's thread before any work is queued.
		callback.onStart(this);
		thread = new Thread() {
			@Override
			public void run() {
				callback.onRun(BackgroundTask.this);
				// Completion goes to the main looper so the dialog and the final callback run on
				// the UI thread; with a null context postToMain drops it, and neither onFinish nor
				// onCancel is called.
				postToMain(new Runnable() {
					public void run() {
						if (dialog != null && dialog.isShowing())
							dialog.dismiss();
						// Example: cancel() during onRun with no dialog leaves finishNotified
						// false, so onCancel runs once here and the flag is set; if the dialog's
						// cancel listener already called onCancel, nothing more is called.
						if (!isCancelled())
							callback.onFinish(BackgroundTask.this);
						else if(!finishNotified){
							callback.onCancel(BackgroundTask.this);
							finishNotified = true;
						}
					}
				}, context);
			}
		};
		thread.setDaemon(daemon);
		thread.setName("BackgroudTask Main Thread");
		executor.execute(thread);
	}

	// 发布到主线程，在失败时静默失败
	private void postToMain(final Runnable runnable, Context context) {
		try{
			if (context != null){
				new Handler(context.getMainLooper()).post(runnable);
			}
		}catch (Exception e){
			return;
		}
	}

	public boolean isStarted() {
		return started.get();
	}

	public void cancel() {
		cancelled.set(true);
	}

	public boolean isCancelled() {
		return cancelled.get();
	}

	private void showProgressDialog(final Context context) {
		postToMain(new Runnable() {
					public void run() {
						// The layout is inflated through the RealMainActivity instance, while the
						// dialog itself is built from the given context.
						LayoutInflater inflater=RealMainActivity.getInstance().getLayoutInflater();
						View layout=inflater.inflate(R.layout.aq, null);
						messageView = (TextView)layout.findViewById(R.id.cm);
						progressBar = (ProgressBar)layout.findViewById(R.id.cn);
						messageView.setText(message);
						dialogBuilder = new AlertDialog.Builder(context).setTitle(R.string.g0).setView(layout);
						if(showCancelButton){
							dialogBuilder.setNegativeButton(R.string.as,
									new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});
						}
						
						if(showConfirmButton){
							dialogBuilder.setPositiveButton(R.string.ao, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
						}
						dialog = dialogBuilder.create();
						// Cancelling the dialog sets cancelled, interrupts the Thread object and
						// calls onCancel at once. It then sets finishNotified so the completion
						// runnable will not call onCancel again.
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								cancelled.set(true);
								if (thread != null)
									thread.interrupt(); 
								dialog.dismiss();
								callback.onCancel(BackgroundTask.this);
								finishNotified = true;
							}
						});
						// Only touches outside the dialog are blocked from cancelling; the cancel
						// button still goes through the listener above.
						dialog.setCanceledOnTouchOutside(false);
						if(showDialog && (context != null)){
							try {
								dialog.show();
							} catch (Exception e) {
								return;
							}
						}
					}
				}, context);
	}

	public DownloadNotification getNotification() {
		// Returns null unless the notification option was enabled and start has already run.
		if(useNotification)
			return notification;
		else 
			return null;
	}
}
