/*
 * Runs one TaskListener job on this task's single-thread executor, optionally behind a progress
 * dialog. start calls onPreExecute on the calling thread, queues onBackground, then posts the
 * outcome to the main looper: onSuccess, or onCancel if the dialog was cancelled. Cancelling the
 * dialog sets cancelled and calls onCancel at once, and completed stops the posted outcome from
 * calling onCancel again. A task starts at most once.
 */
package com.valvolio.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvolio.wps.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class BackgroundTask {
	
	private ExecutorService executor ;
	
	/**
	 * Set by start; once true, later start calls return immediately.
	 */
	private AtomicBoolean started = new AtomicBoolean(false);
	
	private boolean showDialog;
	
	private boolean cancelable;
	
	private String title; // title of the progress dialog.
	
	private TextView messageView; 
	
	private ProgressBar progressBar; 
	
	private AlertDialog.Builder dialogBuilder = null; 
	
	private AlertDialog progressDialog = null;
	
	/**
	 * Set only by the dialog's cancel listener; read by isCancelled and by the posted outcome.
	 */
	private AtomicBoolean cancelled = new AtomicBoolean(false);
	
	private boolean daemon = false; 
	
	/**
	 * True once onCancel has been delivered, so it is not delivered twice.
	 */
	private boolean completed = false;
	
	private Thread thread = null;
	
	private TaskListener listener;
	
	public BackgroundTask(TaskListener listener,boolean showDialog,boolean cancelable) {
		this.listener = listener;
		this.showDialog = showDialog; 
		this.cancelable = cancelable;
		title = ""; 
		executor = Executors.newSingleThreadExecutor();
	}
	
	/**
	 * Views are built inside a posted runnable, so progressDialog stays null until the main thread
	 * runs it.
	 */
	private void showProgressDialog(final Activity activity) { 
		runOnUiThread(new Runnable() { 
			public void run() {
				View contentView = activity.getLayoutInflater().inflate(R.layout.a9, null);
				messageView = (TextView) contentView.findViewById(R.id.cm);
				progressBar = (ProgressBar) contentView.findViewById(R.id.cn);
				dialogBuilder = new AlertDialog.Builder(activity).setTitle(title).setView(contentView);
				// Cancel button
				if (cancelable) {
					// The button only cancels the dialog, which routes through the cancel listener
					// below.
					dialogBuilder.setNegativeButton(R.string.as, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
				}
				progressDialog = dialogBuilder.create();
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						cancelled.set(true);
						if (thread != null) {
							thread.interrupt();
						}
						dialog.dismiss();
						listener.onCancel(BackgroundTask.this);
						// Lets the posted outcome skip its own onCancel call.
						completed = true;
					}
				});
				progressDialog.setCanceledOnTouchOutside(false);
				if (showDialog && activity != null) {
					try {
						progressDialog.show();
					} catch (Exception e) {	}
				}
			}
		},activity);
	}

	
	/**
	 * Posts r to the context's main looper; any exception, such as from a null context, is
	 * swallowed and r never runs.
	 */
	private void runOnUiThread(Runnable r,Context context) {
		try {
			Handler handler = new Handler(context.getMainLooper());
			handler.post(r);
		} catch (Exception e) {
		}
	}
	
	
	public void start(final Context context) {
		if(started.get()){
			return ;
		}
		started.set(true); 
		
		// A dialog is built only for an Activity context; any other context runs the task without
		// one.
		if (showDialog && context instanceof Activity) {
			showProgressDialog((Activity) context);
		}
		// start thread
		completed = false;
		// Runs synchronously on the caller's thread, before the job is queued.
		listener.onPreExecute(this);
		
		thread = new Thread() {
			public void run() {
				listener.onBackground(BackgroundTask.this);
				runOnUiThread(new Runnable() {
					public void run() {
						// After a dialog cancel the dialog is already dismissed, so isShowing is
						// false here.
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						if (!isCancelled()) {
							// normal exit
							listener.onSuccess(BackgroundTask.this);
						} else {
							if(!completed){
								listener.onCancel(BackgroundTask.this);
								completed = true;
							}
						}
					}
				},context);
			}
		};
		thread.setDaemon(daemon);
		
		thread.setName("BackgroudTask Main Thread");
		executor.execute(thread);
	}
	
	public boolean isCancelled() {
		return cancelled.get();
	}
	
}
