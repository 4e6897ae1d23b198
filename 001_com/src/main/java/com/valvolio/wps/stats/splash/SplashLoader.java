/*
 * Background thread that brings a JSON list of splash items in line with the local splash table
 * and the app's private storage. loadSplashes first inserts the items that have not yet expired,
 * then reloads every row, including rows from earlier runs. Rows past their end time have their
 * image deleted, then their row. Rows still valid without a usable image are downloaded one by one
 * into dataDir/imgCache under a free file name, and the saved path is written back. Start it with
 * start() so the network and disk work stays off the caller's thread; failures are logged, never
 * thrown.
 */
package com.valvolio.wps.stats.splash;

import android.content.Context;

import com.valvolio.Logger;
import com.valvolio.util.FileDownloader;
import com.valvolio.wps.util.UrlBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashLoader extends Thread {
	/**
	 * Objects with keys Id, Img, Start and End; null skips the insert step and only reconciles
	 * stored rows.
	 */
	private JSONArray items=null;
	private Context context=null;
	public SplashLoader(JSONArray items, Context context) {
		this.items=items;
		this.context=context;
	}

	public void loadSplashes() {
		try {
			SplashDao dao = new SplashDao(this.context);
			List needDownInfos = new ArrayList();
			if (this.items != null) {
				List splashModes = new ArrayList();
				int itemCount = this.items.length();
				for (int i = 0; i < itemCount; i++) {
					JSONObject item = this.items.getJSONObject(i);
					// A missing or mistyped key throws JSONException, which the outer catch logs,
					// so no item of this batch is inserted.
					int id = item.getInt("Id");
					String imgurl = item.getString("Img");
					long start = item.getLong("Start");
					long end = item.getLong("End");
					SplashMode splashMode = null;
					// Compared with System.currentTimeMillis, so End is read as epoch
					// milliseconds; already expired items are not stored.
					if (System.currentTimeMillis() > end) {
						Logger.debug("cur splash data end time > cur time ");
						continue;
					}
					splashMode = new SplashMode();
					splashMode.setId(id);
					splashMode.setDownPath(imgurl);
					splashMode.setStartTime(start);
					splashMode.setEndTime(end);
					// The empty path marks the row as not yet downloaded for the second pass below
					// and for SplashDao.findSavePath.
					splashMode.setSavePath(""); // 启动图保存路径
					splashModes.add(splashMode);
				}
				if (splashModes.size() > 0) {
					dao.insertAll(splashModes);
				}
			}
			List splashModes = dao.loadAll();
			File file = null;
			long curTime = System.currentTimeMillis();
			if (splashModes != null) {
				for (int i = 0; i < splashModes.size(); i++) {
					SplashMode splashMode = (SplashMode) splashModes.get(i);
					if (splashMode != null) {
						String savePath = null;
						long endTime = splashMode.getEndTime();
						savePath = splashMode.getSavePath();
						// The row is removed only when its file existed and deletion succeeded; an
						// expired row with an empty or missing file stays in the table.
						if (curTime > endTime) {
							if (savePath != null) {
								file = new File(savePath);
								if (file.exists()) {
									boolean deleteResult = file.delete();
									if (deleteResult) {
										dao.deleteById(splashMode.getId());
									}
								}
							}
						} else {
							// Valid rows with no path, or whose file has vanished, are queued for
							// download.
							if (savePath == null || savePath.length() <= 0) {
								needDownInfos.add(splashMode);
								continue;
							}

							File tmpFile = new File(savePath);
							if (!tmpFile.exists()) {
								needDownInfos.add(splashMode);
							}
						}
					}
				}
				if (needDownInfos != null) {
					if (needDownInfos.size() > 0) {
						int downCount = needDownInfos.size();
						for (int i = 0; i < downCount; i++) {
							SplashMode current = (SplashMode) needDownInfos.get(i);
							file = new File(this.context.getApplicationInfo().dataDir + "/imgCache/splash.jpg");
							File parent = file.getParentFile();
							if (!parent.exists()) {
								parent.mkdirs();
							}
							// 找一个尚未被占用的文件名
							String name = "splash.jpg";
							String left = name.substring(0,name.lastIndexOf("."));
							// With splash.jpg and splash1.jpg already present, the loop stops at
							// splash2.jpg.
							int j = 1;
							while (file.exists()) {
								file = new File(file.getParent(), left + j + ".jpg");
								j++;
							}
							// Per-item try, so one failed download does not stop the remaining
							// ones.
							try {
								// A null result from UrlBuilder.replaceScreenPath skips this item;
								// its row keeps its empty path and is queued again on the next
								// run.
								String downPath = UrlBuilder.replaceScreenPath(current.getDownPath());
								if (downPath != null) {
									boolean downResult = FileDownloader.downloadFile(downPath, file);
									if (downResult) {
										current.setSavePath(file.getPath());
										boolean updateResult = dao.updateSavePath(current);
										// If the path cannot be stored, the new file is deleted so
										// no file is left that the table does not point to.
										if (!updateResult) {
											file.delete();
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								Logger.debug("splashOpea fail " + e.toString());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug("splashOpea fail " + e.toString());
		}
	}

	@Override
	public void run() {
		// Runs the whole sync on this thread once start() is called.
		this.loadSplashes();
	}
}
