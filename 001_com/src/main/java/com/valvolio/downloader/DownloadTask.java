/*
 * Plain record of one download that mirrors a download_main row: id, source URL, save directory,
 * file name, total and finished byte counts, a timestamp, a state code, an MD5 string and the
 * thread count. DownloadDatabase and DownloaderService read and write it field by field.
 */
package com.valvolio.downloader;

public class DownloadTask {
	private String id;
	private String url;
	private String savePath;
	private String fileName;
	private long totalSize;
	private long finishSize;
	private long downloadedTime;
	/**
	 * An int flag rather than a boolean: it is stored in the isFinished column, where 0 marks
	 * unfinished and 2 finished rows, and isFinished() returns it unchanged.
	 */
	private int finished;
	private int state;
	private String md5;
	private int threadNum;

	public String getId() {
		return id;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setThreadNum(int threadNum) {
		this.threadNum = threadNum;
	}

	public void setFinishSize(long finishSize) {
		this.finishSize = finishSize;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setFinished(int finished) {
		this.finished = finished;
	}

	public void setDownloadedTime(long downloadedTime) {
		this.downloadedTime = downloadedTime;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public long getFinishSize() {
		return finishSize;
	}

	public long getDownloadedTime() {
		return downloadedTime;
	}

	public int getThreadNum() {
		return threadNum;
	}

	public int getState() {
		return state;
	}

	public String getMd5() {
		return md5;
	}

	public int isFinished() {
		return finished;
	}
}
