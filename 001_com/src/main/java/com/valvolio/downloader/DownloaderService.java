/*
 * An Android service whose download bookkeeping lives in static maps shared with its static
 * helpers: unfinished tasks, their thread records, finished tasks and the listeners of registered
 * tasks. onCreate loads these from DownloadDatabase and relaunches every unfinished task; onStart
 * launches one from the intent's extras. launchDownload creates or restores the record through
 * addTask, builds a FileDownloader.TaskListener and passes it to registerTask, which starts it
 * only while fewer tasks are registered than the configured limit. onDestroy writes the maps back,
 * applies queued deletions and closes the database.
 */
package com.valvolio.downloader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.valvolio.GFile.FileUtils;
import com.valvolio.downloader.FileDownloader.TaskListener;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.RealMainActivity;
import com.valvolio.wps.settings.PrefsStore;
import com.valvolio.wps.util.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

/**
 * Most static methods read instance, settings and the maps directly, so they rely on onCreate
 * having run; launchDownload alone fills runningTasks and settings when they are null.
 */
public class DownloaderService extends Service {
	/**
	 * Service是否已经启动，防止外部多次启动。
	 */
	private static boolean started;

	/**
	 * 等待从数据库删除其下载线程记录的任务ID。
	 */
	private static List pendingDeletes = new ArrayList();

	/**
	 * 需要从数据库永久删除的下载任务ID。
	 */
	private static List deletedTaskIds = new ArrayList();

	/**
	 * 保存还没有下载完成的任务结点信息
	 */
	private static Map downloads;

	/**
	 * 保存未完成任务的各线程结点信息
	 */
	private static Map threadInfos;

	/**
	 * 保存已经下载完成的任务信息
	 */
	private static Map finishedDownloads;

	/**
	 * 记录当前正在运行中的任务
	 */
	private static Map runningTasks;

	/**
	 * 包含应用程序的运行配置参数
	 */
	private static PrefsStore settings;

	/**
	 * 对服务实例引用
	 */
	private static DownloaderService instance;

	/**
	 * 下载任务的数据库管理对象。
	 */
	public static DownloadDatabase dbManager = null;

	/**
	 * 将URL中的%20还原为空格
	 * @param url 需要被还原的URL
	 * @return 还原后的字符串
	 */
	public static String decodeUrlSpaces(String url) {
		// Only %20 is decoded and other escapes stay. Example: "my%20file%2B.apk" becomes "my
		// file%2B.apk"; null or empty input is returned unchanged.
		if (!TextUtils.isEmpty(url)) {
			if(url.contains("%20")){
				return url.replace("%20", " ");
			}
		}
		return url;
	}

	/**
	 * 创建新的下载记录。<br>
	 * 如果是从数据库获取的下载记录无需再创建，只需将相应的状态修改。<br>
	 * 并行下载的任务数已达上限时，将状态修改为"等待中"。
	 * 
	 * @param taskId  任务ID
	 * @param saveUrl 下载的URL地址
	 * @param filename 下载的文件名
	 * @param fileSize 文件总长度
	 * @param isRestore 是否是从数据库中获取
	 * @param threadNums 线程并行数目
	 * @param savePath 文件保存的路径
	 * 
	 * @return 返回下载任务的ID,如果参数isRestore==true，返回原任务的ID
	 */
	public static String addTask(String taskId, String saveUrl,
			String filename, long fileSize, boolean isRestore,
			int threadNums, String savePath) {
		// A new task always gets a fresh random UUID, whatever taskId was passed, and is saved to
		// the database before it goes into downloads and threadInfos.
		if (!isRestore) {
			// 建立新的下载任务描述结点
			DownloadTask task = new DownloadTask();
			task.setFileName(filename);
			task.setUrl(saveUrl);
			task.setFinishSize(0);
			task.setTotalSize(fileSize);
			task.setSavePath(savePath);
			task.setThreadNum(threadNums);
			task.setDownloadedTime(System.currentTimeMillis());
			task.setFinished(0);
			// 默认下载任务准备就绪，如果此时并行队列已满，将状态更改为"等待中"
			task.setState(0);
			
			// The limit counts every registered listener, started or not. Example: with a limit of
			// 2 and two entries in runningTasks, the new task gets state 3 instead of 0.
			if (runningTasks.size() >= settings.getFeDownloadTasksNums()) {
				task.setState(3);
			} 
			// 生成任务端ID
			taskId = UUID.randomUUID().toString();
			task.setId(taskId);

			List threads = new ArrayList();
			// 在片段下载时，下载进度通过片段结点进行微观记录的。
			for (int i = 0; i < threadNums; i++) {
				DownloadThread threadInfo = new DownloadThread();
				threadInfo.setStartTag(0);
				threadInfo.setEndTag(0);
				threadInfo.setFinishedBytes(0);
				threadInfo.setIdFlag(taskId);
				threads.add(threadInfo);
			}
			// saveTask writes each new row id back into these thread objects, which then stay in
			// threadInfos for later updateThreads calls.
			dbManager.saveTask(task, threads);
			downloads.put(taskId, task);
			threadInfos.put(taskId, threads);
		} else {
			// 否则根据参数中任务的ID更改已有任务的状态
			DownloadTask task = (DownloadTask) downloads.get(taskId);
			if (null != task) {
				/*
				 * 当前并行下载的任务数已达上限时设为等待中，否则设为就绪。
				 */
				if (runningTasks.size() >= settings.getFeDownloadTasksNums()) {
					task.setState(3);
				} else {
					task.setState(0);
				}
			}
		}
		return taskId;
	}

	/**
	 * 获取下载任务集合
	 * @return 未完成的任务集合
	 */
	public static Map<String, DownloadTask> getDownloads() {
		return downloads;
	}

	/**
	 * <br>加载未完成的任务<br>
	 * 服务创建时调用，用以加载未完成的下载任务信息，以及任务的线程信息
	 * 列表等。
	 * 
	 * @param context
	 */
	private void loadTasks(Context context) {
		// Does nothing once started is set; onCreate clears that flag before calling this.
		if (started) {
			return;
		}
		// 如果数据库管理对象为空，则创建一个
		if (dbManager == null){
			dbManager = new DownloadDatabase(context);
		}
		if (null != downloads){
			downloads.clear();
		}
		
		if (null != finishedDownloads){
			finishedDownloads.clear();
		}
		
		if (null == threadInfos) {
			// 临时的线程信息列表
			threadInfos = new ArrayMap();
		} else {
			threadInfos.clear();
		}

		// 获取之前未完成的任务信息
		downloads = dbManager.loadUnfinished();
		// 获取之前已完成的任务信息
		finishedDownloads = dbManager.loadFinished();

		// 获取各未完成的子任务
		if (downloads.size() > 0) {
			Set keySet = downloads.keySet();
			Iterator it = keySet.iterator();
			while (it.hasNext()) {
				String taskId = (String) it.next();
				// A task with no thread rows gets no threadInfos entry.
				List data = dbManager.loadThreads(taskId);
				if (null != data && data.size() > 0) {
					threadInfos.put(taskId, data);
				}
			}
		}
	}

	/**
	 * 将内存中的下载任务状态保存到持久性介质中。<br>
	 * 服务销毁时调用<br>
	 * 此方法结束时会关闭dbManager。
	 * 
	 * @param context
	 * @param dbManager
	 *            数据库管理对象，如果不传入，需要自己创建
	 */
	public static void persistState(Context context, DownloadDatabase dbManager) {

		// 如果数据库管理对象为空，则创建一个
		if (null == dbManager){
			// A null argument creates a temporary DownloadDatabase; the parameter hides the static
			// dbManager field. The pending lists are not cleared after their deletions are
			// applied.
			dbManager = new DownloadDatabase(context);
		}

		dbManager.saveTasks(downloads);
		dbManager.saveTasks(finishedDownloads);
		// 更新持久性介质中的下载信息
		dbManager.updateThreads(threadInfos);
		dbManager.deleteThreads(pendingDeletes);
		dbManager.deleteTasks(deletedTaskIds);
		dbManager.close();
	}

	/**
	 * 保存下载任务
	 * 
	 * @param context 当前Activity 或 Service的上下文
	 * @param downloads 下载任务结点集合
	 */
	public static void saveDownloads(Context context, Map downloads) {
		// Opens and closes its own DownloadDatabase; the map must hold at least one task.
		if ((downloads != null) && (downloads.size() >= 1)) {
			DownloadDatabase dbManager = new DownloadDatabase(context);
			dbManager.saveTasks(downloads);
			dbManager.close();
		}
	}

	/**
	 * 根据下载任务的URL和下载文件的线程数开始一个新的下载任务
	 * @param saveUrl 下载任务的URL地址
	 * @param threadCount 下载任务的并行数量
	 */
	public static void startUrlDownload(String saveUrl, int threadCount) {
		// The name is the text after the last '/' and before the first '?'. Example:
		// "/p/x.apk?v=1" gives "x.apk". If a '?' comes before the last '/', substring throws and
		// "a.apk" is kept.
		String filename = "a.apk";
		try {
			if (saveUrl.contains("?")) {
				filename = saveUrl.substring(saveUrl.lastIndexOf("/") + 1,
						saveUrl.indexOf("?"));
			} else {
				filename = saveUrl.substring(saveUrl.lastIndexOf("/") + 1,
						saveUrl.length());
			}
		} catch (Exception e) {
		}
		// The empty save path makes resolveSavePath fall back to the default download directory.
		launchDownload("", saveUrl, filename, 0L, false, threadCount, "");
	}

	/**
	 * 将新任务添加到并行任务列表。
	 * 
	 * @param taskId 需要添加到并行任务队列中的任务ID
	 * @param listener 并行任务的管理器
	 */
	public static void registerTask(String taskId, TaskListener listener) {
		// The listener is put into runningTasks even when its task is not started, so queued tasks
		// count toward the limit here and in addTask.
		if (listener != null) {
			final BackgroundTask dTask = listener.getTask();
			dTask.setDaemon(true);
			/*
			 * 如果正在下载的任务总数<允许的最大并行下载数目，则开始该下载任务。
			 */
			if (runningTasks.size() < settings.getFeDownloadTasksNums()) {
				dTask.start(instance);
			}
			runningTasks.put(taskId, listener);
		}
	}

	/**
	 * <br>开始下载任务</br>
	 * <br>如果任务不存在则新建一个，如果存在，直接下载</br>
	 *
	 * @param taskId
	 *            任务的ID
	 * @param saveUrl
	 *            需要下载的URL
	 */
	public static void startTask(String taskId, String saveUrl) {
		if (null == runningTasks || null == downloads) {
			return;
		}
		// URL地址为空时，无法下载
		if (null == saveUrl || "".equals(saveUrl)) {
			CommonUtils.showToastOnUi(R.string.bi);
			return;
		}
		/*
		 * 运行中的下载任务数已达可以同时下载的任务总数时，不再开始任务。
		 */
		int count = 0;
		// Unlike registerTask and addTask, this count includes only listeners whose task has
		// started.
		if ((null != runningTasks) && (runningTasks.size() > 0)) {
			Set<Entry> entrys = runningTasks.entrySet();
			for (Entry entry : entrys) {
				TaskListener task = (TaskListener) entry.getValue();
				if (task.getTask().isStarted()) {
					count++;
				}
			}
		}
		if (count >= settings.getFeDownloadTasksNums()) {
			
			return;
		}

		// 按下载任务的ID获取需要下载的任务描述结点
		TaskListener listener = (TaskListener) runningTasks.get(taskId);
		DownloadTask down = (DownloadTask) downloads.get(taskId);
				
		if (null != down) {
			if (null != listener) {
				// 已经在运行列表中，修改状态，然后执行此任务
				if (!listener.getTask().isStarted()) {
					down.setState(0);
					listener.getTask().start(instance);
				}
			} else {
				// 不在运行列表中，但在未完成列表。需要移除这些在内存中的数据后才重新下载
				downloads.remove(taskId);
				deletedTaskIds.add(taskId);
				startUrlDownload(saveUrl, settings.getFeDownloadThreadsNums());
				return;
			}
		} else {
			if (null != listener) {
				// 不在未完成列表中，但在运行列表，此时应该停止该任务，并重新下载
				if (listener.getTask().isStarted()) {
					listener.getTask().cancel();
				}
				runningTasks.remove(taskId);
			}
			// 重新下载该文件
			startUrlDownload(saveUrl, settings.getFeDownloadThreadsNums());
			return;
		}
	}

	/**
	 * 获取文件保存路径，如果路径不存在则先创建。
	 * @param savePath 文件存储路径
	 * @return 返回存储文件的路径
	 */
	public static String resolveSavePath(String savePath) {
		// 如果传入Path参数为空，保存到缺省的下载目录中
		if (TextUtils.isEmpty(savePath)) {
			savePath = CommonUtils.getDownloadDirectory();
		}
		// 如果外部存储器未挂载，不能使用一切IO操作
		if (!CommonUtils.isExternalStorageMounted()) {
			return null;
		} else {
			// 将下载文件存储到指定的文件路径
			File downloadDir = FileUtils.getFile(savePath);
			boolean isExists = downloadDir.exists();
			boolean isMkdir = true;
 
			if (!isExists) {
				isMkdir = downloadDir.mkdir();
			}

			if (isMkdir) {
				return savePath;
			} else {
				// 如果用户指定的文件路径无法创建，将文件保存到默认的下载路径（默认路径可用）
				if (FileUtils.getFile(CommonUtils.getDownloadDirectory())
						.exists()) {
					return CommonUtils.getDownloadDirectory();
				}
			}
		}
		return null;
	}

	/**
	 * 获取已经下载完成的任务集合。
	 * 
	 * @return 返回下载完成的任务集合
	 */
	public static Map getFinishedDownloads() {
		return finishedDownloads;
	}

	/**
	 * 开始一个下载任务。
	 * @param taskId 任务ID
	 * @param saveUrl 要下载文件的网络地址
	 * @param fileName 下载的文件名
	 * @param fileSize 下载文件的大小
	 * @param isRestore 是否是从数据库中读取
	 * @param threadCount 下载任务的并行数目
	 * @param savePath 下载文件的存放路径
	 */
	private static void launchDownload(String taskId, String saveUrl,
			String fileName, long fileSize, boolean isRestore,
			int threadCount, String savePath) {
		// 将URL地址中的%20还原为 空格
		String filename = toPlainFileName(DownloaderService.decodeUrlSpaces(fileName));

		// 获取缺省的下载路径
		String defaultSavePath = DownloaderService.getDefaultSavePath();
		/**
		 * 如果获得文件路径失败，直接退出且返回错误
		 */
		if (null == defaultSavePath) {
			CommonUtils.showToast(instance, R.string.dd);
			return;
		}
		
		// 初始化下载任务列表
		if (null == runningTasks) {
			runningTasks = new ArrayMap();
		}

		/*
		 * 如果获取配置设置对象失败，重新在这里创建一个.
		 */
		if (null == settings) {
			settings = MydroidApp.getSettings();
			if (null == settings) {
				settings = new PrefsStore(instance);
			}
		}

		/*
		 * 从参数获取下载任务的并行数目，如果未指定或指定错误设置为用户自行设定的下载任务并行数目。
		 */
		if (threadCount < 1) {
			threadCount = settings.getFeDownloadThreadsNums();
		}

		/**
		 * 创建文件下载任务，并将其加入下载队列中
		 */
		// The task record and the first path given to the listener always use the default
		// directory. savePath affects only the second path.
		String newTaskId = addTask(taskId, saveUrl, filename, fileSize, isRestore, threadCount,defaultSavePath);
		// 利用文件下载管理对象进行下载
		FileDownloader fileDownloader = new FileDownloader(instance);
		// 设定该文件的下载线程并行数目
		fileDownloader.setThreadCount(threadCount);
		// 创建任务监听器并加入并行任务列表
		TaskListener listener = fileDownloader.new TaskListener(instance, newTaskId,saveUrl, fileSize, filename, isRestore,defaultSavePath + "/" + filename,resolveSavePath(savePath) + "/"+ filename);
		registerTask(newTaskId, listener);
		try {
			CommonUtils.showToast(instance, instance.getString(R.string.bf));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 只保留文件名中的最后一段，去掉其中的目录部分
	 * @param name 文件名
	 * @return 不含目录的文件名
	 */
	private static String toPlainFileName(String name) {
		// Backslashes become slashes so that File.getName keeps only the last segment. Example:
		// "dir\sub/x.apk" gives "x.apk", while an empty name, "." or ".." gives "a.apk".
		if (name == null) {
			return null;
		}
		String base = new File(name.replace('\\', '/')).getName();
		if (TextUtils.isEmpty(base) || ".".equals(base) || "..".equals(base)) {
			return "a.apk";
		}
		return base;
	}

	/**
	 * 获取未完成任务的线程结点信息
	 * @return 返回任务的线程结点信息集合
	 */
	public static Map<String, List<DownloadThread>> getThreadInfos() {
		return threadInfos;
	}

	/**
	 * 从并行任务运行列表中移除该下载任务.
	 * @param taskId 当前下载任务的ID
	 */
	public static void removeTask(String taskId) {
		if (runningTasks != null) {
			runningTasks.remove(taskId);
		}
	}

	/**
	 * 获取待移除的下载任务列表
	 * @return 需要被移除的任务列表
	 */
	public static List getPendingDeletes() {
		if (null == pendingDeletes) {
			pendingDeletes = new ArrayList();
		}
		return pendingDeletes;
	}

	/**
	 * 获取缺省的下载路径
	 * @return 缺省的下载路径
	 */
	public static String getDefaultSavePath() {
		// Returns the default download directory, creating it when missing; null when storage
		// isn't mounted or the directory neither exists nor could be made.
		String path = null;
		// 检测外部存储器是否挂载
		if (CommonUtils.isExternalStorageMounted()) {
			// 将下载文件存储到缺省的下载目录中
			File downloadDir = FileUtils.getFile(CommonUtils.getDownloadDirectory());
			boolean isExists = downloadDir.exists();
			boolean isMkdir = false;
			if (!isExists) {
				isMkdir = downloadDir.mkdir();
			} else if (downloadDir.isFile()) {
				isMkdir = downloadDir.mkdir();
			} else {
				isMkdir = true;
			}
			if (isMkdir) {
				path = CommonUtils.getDownloadDirectory();
			} else {
				if (FileUtils.getFile(CommonUtils.getDownloadDirectory()).exists()) {
					path = CommonUtils.getDownloadDirectory();
				}
			}
		}
		return path;
	}


	/**
	 * 判断已下载完成的任务数与需要下载的任务总数的关系.<br>
	 * 当任务下载完成数等于任务总数时，结束该服务
	 */
	public static void checkAllFinished() {
		// Acts only when the main activity is gone or finishing and at least one unfinished task
		// exists. It then calls stopProxyService when every task is in state 4 or 7. Example:
		// states 4, 7, 4 trigger it, but 4, 0 do not.
		synchronized (DownloaderService.class) {
			if (((null == RealMainActivity.getInstance()) || (RealMainActivity
					.getInstance().isFinishing()))
					&& ((null != getDownloads()) && (getDownloads().size() > 0))) {
				Collection tasks = getDownloads().values();
				int total = tasks.size();
				int completeCount = 0;
				Iterator it = tasks.iterator();
				while (it.hasNext()) {
					DownloadTask task = (DownloadTask) it.next();
					if ((task.getState() == 4)
							|| (task.getState() == 7)) {
						completeCount++;
					}
				}
				if (completeCount == total) {
					ServiceController.stopProxyService(instance);
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		started = false;
		instance = this;
		// Any listeners from an earlier instance are dropped with this fresh map.
		runningTasks = new ArrayMap();
		// 获取配置对象内容
		settings = MydroidApp.getSettings();
		if (settings == null) {
			settings = new PrefsStore(this);
			MydroidApp.setSettings(settings);
		}
		
		// 加载未完成的任务信息
		loadTasks(instance);
		// 继续上次未完成的下载
		for (Object item : downloads.values().toArray()) {
			DownloadTask task = (DownloadTask) item;
			launchDownload(task.getId(), task.getUrl(), task.getFileName(), task.getTotalSize(), true, task.getThreadNum(), "");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (null != dbManager) {
			// persistState also closes the database before the close call that follows.
			persistState(instance, dbManager);
			dbManager.close();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Only the first intent is handled. started is set after it unless a file name was given,
		// in which case later intents are still handled.
		if (!started) {
			try {
				if ((null != intent) && (intent.getExtras() != null)) {
					String url = intent.getExtras().getString("Url");
					int threadNum = intent.getExtras().getInt("threadNums");
					String fileName = intent.getExtras().getString("fileName");
					String savePath = intent.getExtras().getString("savePath");
					long fileSize = intent.getExtras().getLong("fileSize");
					if (null != fileName) {
						// 指定了文件名时直接返回，不设置started标记
						launchDownload("", url, fileName, fileSize, false,threadNum, savePath);
						return;
					}
					startUrlDownload(url, threadNum);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			started = true;
		}
	}
}
