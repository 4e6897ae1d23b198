/*
 * Indexes files with document or APK extensions into the scanner_file table. scanDir handles a
 * folder's direct children at once: it skips excluded names, inserts matches and queues subfolders
 * on pendingDirs. It then starts a worker thread that drains the queue breadth-first, queueing
 * deeper folders as it goes. getInstance keeps one instance, so every scan shares the queue and
 * the DAO, and each scanDir call adds another worker on the same queue.
 */
package com.valvolio.scan;

import android.content.ContentValues;
import android.content.Context;

import com.valvolio.mediastore.ScannerFileDao;
import com.valvolio.util.CommonUtils;
import com.valvolio.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/*************************************
 * 媒体索引
 * 扫描存储中的文件并写入数据库
 **************************************
 */
public class MediaIndexer extends FileCollector implements MediaIndex{
	private ScannerFileDao dao;
	private static MediaIndexer instance;
	private static List mediaSuffixes;
	/**
	 * Concurrent because workers started by successive scanDir calls can poll it at the same time.
	 */
	ConcurrentLinkedQueue pendingDirs = new ConcurrentLinkedQueue();
	private AtomicBoolean finished = new AtomicBoolean();
	private AtomicBoolean busy = new AtomicBoolean();
	private MediaIndexer(Context context) {
		if (dao == null)
			dao = new ScannerFileDao(context);
		mediaSuffixes = new ArrayList();
		mediaSuffixes.addAll(Arrays.asList(FileUtils.documentExtensions));
		mediaSuffixes.addAll(Arrays.asList(FileUtils.apkExtensions));
	}
	public static MediaIndexer getInstance(Context context) {
		if (instance == null) {
			instance = new MediaIndexer(context);
		}
		return instance;
	}
	/**
	 * Folders get _size -1 since only files have a length; both the walk and
	 * ScannerFileDao.scanFile build their rows here.
	 */
	public static ContentValues buildValues(File f) {
		ContentValues v = new ContentValues();
		String name = f.getName();
		v.put("title", name);
		v.put("_data", f.getPath());
		String suffix = CommonUtils.getFileExtension(name);
		v.put("mime_suffix", suffix);
		long lastModified = f.lastModified();
		v.put("date_modified", lastModified);
		if (f.isFile()) {
			v.put("_size", f.length());
		} else {
			v.put("_size", -1);
		}
		return v;
	}
	private void startWorker(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				scanPending();
				finished.set(true);
				if(finished.get()){

				}
			}
		}).start();
	}
	private void scanPending(){
		final List fileValuesList = new ArrayList();
		while (!pendingDirs.isEmpty()) {
			File dir = (File) pendingDirs.poll();
			if (dir != null) {
				File[] files = dir.listFiles();
				if ((files != null) && (files.length != 0)) {
					int i = 0;
					// Loop unrolled by four; the rest is handled below.
					for (i = 0; i < files.length/4; i+=4){
						if(super.visitFile(files[i], pendingDirs)){
							super.collectIfMatch(fileValuesList, files[i], mediaSuffixes);
						}
						if(super.visitFile(files[i+1], pendingDirs)){
							super.collectIfMatch(fileValuesList, files[i+1], mediaSuffixes);
						}
						if(super.visitFile(files[i+2], pendingDirs)){
							super.collectIfMatch(fileValuesList, files[i+2], mediaSuffixes);
						}
						if(super.visitFile(files[i+3], pendingDirs)){
							super.collectIfMatch(fileValuesList, files[i+3], mediaSuffixes);
						}
					}
					// For 10 entries, files.length/4 is 2, so the block above runs once for
					// indices 0 to 3 and this loop takes 4 to 9; each entry is visited once.
					for(;i < files.length; i++){
						if(super.visitFile(files[i], pendingDirs)){
							super.collectIfMatch(fileValuesList, files[i], mediaSuffixes);
						}
					}
					// Rows gather across folders and are flushed only when size+1 is a multiple of
					// 25 after a folder. With 24 rows, n is 25 and they are inserted; with 30 rows
					// they are not, and the list keeps growing until a later match or the final
					// insert below.
					int n = fileValuesList.size()+1;
					int batch = 25;
					if ( n % batch == 0) {
						dao.insertFiles(fileValuesList);
						fileValuesList.clear();
					}
					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (!fileValuesList.isEmpty()) {
			dao.insertFiles(fileValuesList);
		}
	}
	@Override
	public void clearIndex() {
		dao.clearAll();
	}
	@Override
	public void scanDir(File dir) {
		if (dir.exists() && dir.isDirectory()) {
			ArrayList fileValuesList = new ArrayList();
			File[] files = dir.listFiles();
			// listFiles() is null for a folder that cannot be listed; the scan then goes on with the
			// next root.
			if (files == null)
				return;
			for (File f: files){
				if(!excludedDirs.contains(f.getName().toLowerCase())){
					if(super.visitFile(f, pendingDirs)){
						super.collectIfMatch(fileValuesList, f, mediaSuffixes);
					}
				}
			}
			dao.insertFiles(fileValuesList);
			startWorker();
		}
	}

}
