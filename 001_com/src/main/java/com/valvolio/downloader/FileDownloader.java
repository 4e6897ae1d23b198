/*
 * Downloads a URL into a local file by splitting its bytes into ranges fetched in parallel with
 * HTTP Range requests, keeping state in DownloaderService's shared maps and a
 * DownloadNotification. onDownloadStart hands a WebView download to DownloaderService. A
 * TaskListener's onRun calls startDownload, which sizes and splits the range and runs one
 * ChunkTask per segment on a fixed pool. It polls the chunks every 100 ms to update the
 * notification and to catch errors or cancellation, and on success renames the file and moves the
 * task to the finished map. onFinish then starts tasks in state 3, opens the installer for APK
 * files and shows a toast.
 */
package com.valvolio.downloader;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.valvolio.util.CommonUtils;
import com.valvolio.util.FileUtils;
import com.valvolio.wps.R;
import com.valvolio.wps.util.AndroidUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileDownloader implements DownloadListener {
	/**
	 * Static, so each new FileDownloader replaces the context that every instance uses for strings
	 * and toasts.
	 */
	private static Context appContext;
	public FileDownloader(Context context)
	{
		appContext = context;
	}
	private int threadCount = 2;
	private int bufferSize = 1024 * 64;
	private void updateTaskState(TaskListener listener,DownloadTask dt,int size, int state)
	{
		dt.setDownloadedTime(System.currentTimeMillis());
		dt.setState(state);
		dt.setFinishSize(size);
		if(listener != null)
			listener.getTask().getNotification().cancel();
	}
	public int getThreadCount()
	{
		return threadCount;
	}
	public void setThreadCount(int count)
	{
		if(count > 0)
			threadCount = count;
	}
	/**
	 * Returns true only when every chunk succeeds and the file exists; otherwise it records state
	 * 4 (sizing, I/O or missing file), 7 (a chunk failed) or 1 (cancelled) on the DownloadTask and
	 * returns false.
	 */
	public boolean startDownload(String key, String url, int threadNum, String dirPath, String savePath,long contentLen, TaskListener listener,boolean resume)
			
	{
		DownloadTask dt = DownloaderService.getDownloads().get(key);
		List<DownloadThread> threads = null;
		if(dt != null)
		{
			threads = DownloaderService.getThreadInfos().get(dt.getId());
		}
		// dirPath is the file the chunks write into and savePath the final name; with no dirPath
		// the chunks write straight to savePath.
		dirPath = dirPath == null ? savePath : dirPath;
		if(!resume)
		{
			if(threadNum > getThreadCount())
			{
				threadNum = getThreadCount();
			}
			try {
				if (threadNum < 1) {
					threadNum = 1;
				}
				// The probe asks for bytes 0-1023, so multiple threads are kept only when the
				// reported length is at most 1024; a reply giving the whole length of a larger
				// file forces one thread.
				if (!HttpUtil.isSmallFile(url)) {
					threadNum = 1;
				}
			} catch (IOException e1) {
				e1.printStackTrace();

				dt.setState(4);
				return false;
			}
		}
		if(contentLen <= 0)
		{
			try {
				contentLen = HttpUtil.getFileLength(url);
				dt.setTotalSize(contentLen);
				dt.setThreadNum(threadNum);	
			} catch (IOException e1) {
				e1.printStackTrace();
				dt.setState(4);
				return false;
			}
		}
		ExecutorService pool = Executors.newFixedThreadPool(threadNum);
		int downloaded = 0;
		try {
			// Example: 1000 bytes over 3 threads gives blockSize 333 and remainder 1, so the
			// ranges are 0-332, 333-665 and 666-999, the last taking the remainder.
			long blockSize = contentLen / threadNum;
			long remainder = contentLen % threadNum;
			List<ChunkTask> works = new ArrayList<ChunkTask>();
			for (int i = 0; i < threadNum; i++) {
				long start;
				long end;
				long finishedBytes;
				if(!resume)
				{
					start = i * blockSize;

					if (i == threadNum - 1) {
						end = (i + 1) * blockSize + remainder - 1;
					} else {
						end = (i + 1) * blockSize - 1;
					}
					finishedBytes = 0;
				}
				else
				{
					// Resume continues past bytes already written; a segment whose start passed
					// its end is complete and gets no task, so works can hold fewer than threadNum
					// tasks.
					start = threads.get(i).getStartTag()+threads.get(i).getFinishedBytes();
					end = threads.get(i).getEndTag();
					if(start > end)
						continue;
					finishedBytes = threads.get(i).getFinishedBytes();
					if(finishedBytes == 0)
					{
						Thread.sleep(500);
						finishedBytes = threads.get(i).getFinishedBytes();
					}
				}
				// The segment's tags are rewritten to this run's range, so a later resume starts
				// from where this run began.
				DownloadThread thread = threads.get(i);
				thread.setStartTag(start);
				thread.setEndTag(end);
				thread.setFinishedBytes(finishedBytes);
				ChunkTask w = new ChunkTask(listener, url, dirPath, start, end,
						thread);
				pool.execute(w);
				works.add(w);

			}
			int ts = 0;
			final DownloadNotification progress = listener.getTask().getNotification();
			// bytes already stored by an earlier run of a resumed download
			int resumedBytes = 0;
			if(resume)
			{
				resumedBytes = (int) dt.getFinishSize();
				progress.setProgress((int) contentLen,resumedBytes);
			}
			// Each pass recomputes downloaded from scratch as resumedBytes plus every chunk's
			// bytesDone.
			while (true) {
				try {
					boolean err = false;
					boolean success = true;
					downloaded = resumedBytes;
					for (ChunkTask w : works) {
						if (!w.isSuccess()) {
							success = false;
						}
						// Only a chunk that has stopped without success counts as an error; one
						// still running does not.
						if (w.isFinished() && !w.isSuccess()) {
							err = true;
						}
						downloaded += w.getBytesDone();
					}

					// Cancelling first and summing afterwards includes any bytes the chunks read
					// until they stopped.
					if (err) {
						downloaded = resumedBytes;
						for (ChunkTask w : works) {
							w.cancel();

							downloaded += w.getBytesDone();
						}
						updateTaskState(listener,dt,downloaded,7);
						return false;
					}
					if (success) {
						break;
					}
					if (listener.getTask().isCancelled()) {
						downloaded = resumedBytes;
						for (ChunkTask w : works) {
							w.cancel();

							downloaded += w.getBytesDone();
						}		
						updateTaskState(listener,dt,downloaded,1);
						return false;
					}
					
					// ts starts at 0, so the first pass updates at once and then every tenth pass,
					// about once a second with the 100 ms sleep.
					if(ts % 10 == 0)
					{
						progress.setText(appContext.getString(R.string.bk) +CommonUtils.formatSize(downloaded)+" / "+CommonUtils.formatSize(contentLen));
						progress.setProgress((int) contentLen, downloaded);
						ts = 0;
						dt.setFinishSize(downloaded);
					}
					ts++;
					Thread.sleep(100);
				} catch (Exception e) {
					updateTaskState(listener,dt, downloaded, 4);
					return false;
				}
			}
			progress.setText(CommonUtils.formatSize(contentLen) + " / " + CommonUtils.formatSize(contentLen));
			progress.setProgress((int) contentLen, (int) contentLen);
			progress.setText(appContext.getString(R.string.be));
			long curr = System.currentTimeMillis();
			dt.setDownloadedTime(curr);
			File tf = com.valvolio.GFile.FileUtils.getFile(dirPath);
			if (tf == null || !tf.exists()) {
				dt.setState(4);
				return false;
			}

			dt.setUrl(url);
			dt.setDownloadedTime(curr);
			dt.setFileName(dt.getFileName());
			dt.setTotalSize(contentLen);
			dt.setFinishSize(contentLen);
			dt.setState(2);
			dt.setFinished(2);
		
			// When the chunks wrote to a separate file it is renamed to a unique name based on
			// savePath; if the rename fails the task keeps dirPath as its path.
			String newName = savePath.equals(dirPath) ? savePath : CommonUtils.generateUniqueFileName(savePath);
			
			if (tf.renameTo(com.valvolio.GFile.FileUtils.getFile(newName))) {
				dt.setSavePath(newName);
			} else {
				dt.setSavePath(dirPath);
			}
			// saveDownloads gets a map holding only this task.
			Map<String, DownloadTask> ss = new ArrayMap<String, DownloadTask>();
			ss.put(key, dt);
			DownloaderService.getFinishedDownloads().put(key, dt);
			DownloaderService.saveDownloads(appContext, ss);
			DownloaderService.getDownloads().remove(key);
			DownloaderService.getThreadInfos().remove(key);
			DownloaderService.removeTask(key);
			DownloaderService.getPendingDeletes().add(key);
			return true;

		} catch (Exception e) {
			updateTaskState(listener,dt,downloaded,4);
			return false;
		} finally {
			// Runs on every return; shutdown does not wait for running chunks.
			pool.shutdown();
			DownloaderService.removeTask(key);
		}
	}
	/**
	 * Downloads one inclusive byte range into the shared file; the poller reads its flags from
	 * another thread, hence the AtomicBooleans.
	 */
	public class ChunkTask implements Runnable {
		private String url = null;
		private String filePath = null;
		private long rangeStart = 0;
		private long rangeEnd = 0;

		private AtomicBoolean cancelled = null;
		private AtomicBoolean finished = null;
		private AtomicBoolean success = null;
		private AtomicBoolean errored = null;
		private BufferedInputStream input = null;
		private TaskListener callback = null;
		private int bytesDone = 0;
		private DownloadThread segment = null;

		public ChunkTask(TaskListener callback, String url, String filePath,
				long start, long end, DownloadThread segment) {
			this.callback = callback;
			this.url = url;
			this.filePath = filePath;
			this.rangeStart = start;
			this.rangeEnd = end;
			this.segment = segment;
			cancelled = new AtomicBoolean(false);
			finished = new AtomicBoolean(false);
			success = new AtomicBoolean(false);
			errored = new AtomicBoolean(false);
		}

		public int getBytesDone() {
			return this.bytesDone;
		}

		public boolean isSuccess() {

			return success.get();
		}

		public boolean isFinished() {

			return finished.get();
		}

		/**
		 * Marks the chunk cancelled, closes its input so run stops reading, and stores bytesDone
		 * in the segment so a resume can skip those bytes.
		 */
		public void cancel() {
			if (errored.get()) {
				cancelled.set(true);
				finished.set(true);
			} else {
				cancelled.set(true);
				if (!finished.get() || !errored.get() || !isSuccess()) {
					if (this.input != null) {
						try {
							input.close();
							input = null;
							finished.set(true);
						} catch (IOException e) {

						}
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}
				if (this.segment != null) {
					segment.setFinishedBytes(bytesDone);
				}
				finished.set(true);
			}
		}

		@Override
		public void run() {

			URLConnection conn = null;
			RandomAccessFile out = null;
			// 64 KiB per read, from the outer bufferSize.
			byte[] buffer = new byte[getBufferSize()];
			try {
				conn = HttpUtil.openConnection(url);
				conn.setAllowUserInteraction(true);

				// Both ends are inclusive, e.g. bytes=333-665 asks for 333 bytes.
				conn.setRequestProperty("Range", "bytes=" + rangeStart + "-"
						+ rangeEnd);
				input = new BufferedInputStream(conn.getInputStream());
				out = new RandomAccessFile(filePath, "rw");
				// Each chunk seeks to its own offset, so the chunks fill separate parts of the
				// same file.
				out.seek(rangeStart);
				int size = 0;
				while (bytesDone < (rangeEnd - rangeStart + 1)
						&& (size = input.read(buffer, 0, getBufferSize())) != -1) {
					out.write(buffer, 0, size);
					bytesDone += size;
					if (cancelled.get()) {
						input.close();
						input = null;
						finished.set(true);
						return;
					}
				}
				// A stream that ends before the range is full becomes an error instead of a silent
				// success.
				if (bytesDone < (rangeEnd - rangeStart + 1))
					throw new IOException("range ended early");
			} catch (Exception e) {
				// Progress is kept in the segment for resume, and errored lets cancel skip closing
				// the stream again.
				if (this.segment != null) {
					segment.setFinishedBytes(bytesDone);
				}
				errored.set(true);
				success.set(false);
				return;
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
				}
				try {
					if (input != null) {
						input.close();
					}
				} catch (IOException e) {
				}
				// finished is set on every exit, while success is set only after a normal finish,
				// below.
				finished.set(true);
			}
			success.set(true);
		}

	}

	private static class HttpUtil {
		public static URLConnection openConnection(String url)
				throws IOException {
			URLConnection conn = null;
			if (url != null) {
				// Whitespace is replaced by '+' before the URL is parsed.
				url = url.replaceAll("\\s", "+");
				URL address = new URL(url);
				conn = address.openConnection();
			}
			return conn;
		}

		public static boolean isSmallFile(String url) throws IOException {
			URLConnection conn = HttpUtil.openConnection(url);
			conn.setRequestProperty("Range", "bytes=" + 0 + "-" + 1023);
			return 1024 >= conn.getContentLength();
		}

		public static int getFileLength(String url) throws IOException {
			// Reads Content-Length from a plain request; URLConnection returns -1 when the server
			// gives none.
			URLConnection conn = HttpUtil.openConnection(url);
			return conn.getContentLength();
		}
	}

	public int getBufferSize() {
		return bufferSize;
	}

	/**
	 * Holds the arguments for startDownload and is the callback its BackgroundTask calls for
	 * start, run, finish and cancel.
	 */
	public class TaskListener implements TaskCallback {
		private Context context = null;
		private String taskId = null;
		private String url = null;
		private long totalSize = 0;
		private String fileName = null;
		private BackgroundTask task = null;
		private boolean resume = false;
		private String savePath = null;
		private String downloadPath = null;
		public TaskListener(Context context, String taskId, String url,
				long totalSize, String fileName,boolean resume,String path,String savePath) {
			this.context = context;
			this.taskId = taskId;
			this.url = url;
			this.totalSize = totalSize;
			this.fileName = fileName;
			this.resume = resume;
			this.task = new BackgroundTask(this, false, false, true);
			this.downloadPath = path;
			this.savePath = savePath;
		}
		public BackgroundTask getTask() {
			return this.task;
		}
		@Override
		public void onStart(BackgroundTask task) {
			DownloadNotification notification = task.getNotification();
			notification.setText(context.getString(R.string.b3));
			notification.setProgress((int) totalSize, 0);
		}

		@Override
		public void onRun(BackgroundTask task) {
			task.getNotification().setTitle(fileName);
			// Passes the outer threadCount; startDownload clamps it again for a fresh download.
			boolean success = startDownload(taskId, url,threadCount, downloadPath,
					savePath, totalSize, this,resume);

			// The result is read back by onFinish to pick the success or failure path.
			task.setTag(success);
		}

		@Override
		public void onFinish(BackgroundTask task) {
			// When this task ends, every task in state 3 is started.
			Map<String,DownloadTask> all = DownloaderService.getDownloads();
			if(all != null && all.size() > 0)
			{
				for(DownloadTask dt: all.values())
				{
					if(dt.getState() == 3)
					{
						DownloaderService.startTask(dt.getId(),dt.getUrl());
					}
				}
			}
			if (task.getTag() != null) {
				if ((Boolean) task.getTag()) {
					// Picks up the path set after the rename in startDownload, which may differ
					// from the savePath given at construction.
					Map<String,DownloadTask> alls = DownloaderService.getFinishedDownloads();
					if(alls != null && alls.size() > 0)
					{
						for(DownloadTask dt: alls.values())
						{
							if(dt.getId().equals(this.taskId))
							{
								savePath = dt.getSavePath();
							}
						}
					}
					File tt = com.valvolio.GFile.FileUtils.getFile(savePath);
					if (tt.exists()) {
						// A finished APK is handed to the installer.
						if (FileUtils.getMimeType(tt).equals(
								"application/vnd.android.package-archive")) {
							AndroidUtils.installApk(com.valvolio.GFile.FileUtils.getFile(savePath), context);
						}
						task.getNotification().cancel();
						CommonUtils.showToast(context, context.getString(R.string.c3) + com.valvolio.GFile.FileUtils.getFile(savePath).getParent());
					}
				} else {
					task.getNotification().cancel();
					CommonUtils.showToast(context, R.string.bd);
				}
			}
			DownloaderService.checkAllFinished();
		}

		@Override
		public void onCancel(BackgroundTask task) {
			Map<String,DownloadTask> all = DownloaderService.getDownloads();
			if(all != null && all.size() > 0)
			{
				for(DownloadTask dt: all.values())
				{
					if(dt.getState() == 3)
					{
						DownloaderService.startTask(dt.getId(),dt.getUrl());
					}
				}
			}
			if (task.isCancelled()) {
				CommonUtils.showToast(context, R.string.bg);
			}

		}

	}

	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {

		// Without a default save path nothing is queued; the user sees a toast.
		String dirPath = DownloaderService.getDefaultSavePath();
		if (dirPath == null) {
			CommonUtils.showToast(appContext, R.string.dd);
			return;
		}
		// The name comes from the URL, Content-Disposition and MIME type.
		String fileName = URLUtil.guessFileName(url, contentDisposition,
				mimetype);

		// DownloaderService queues the download (its onStart adds and registers the task).
		Intent intent = new Intent(appContext, DownloaderService.class);
		intent.putExtra("Url", url);
		intent.putExtra("fileName", fileName);
		intent.putExtra("fileSize", contentLength);
		intent.putExtra("threadNums", threadCount);
		appContext.startService(intent);
	}

}
