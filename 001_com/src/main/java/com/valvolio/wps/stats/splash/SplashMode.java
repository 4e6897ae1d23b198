/*
 * Plain holder for one splash_tb row: server id, image URL, a validity window in epoch
 * milliseconds (valid while start <= now < end), and the local image path, which stays empty until
 * the image is downloaded.
 */
package com.valvolio.wps.stats.splash;

public class SplashMode {
	private int id;
	private String downPath;
	private long startTime;
	private long endTime;
	private String savePath;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public String getDownPath() {
		return downPath;
	}

	public void setDownPath(String downPath) {
		this.downPath = downPath;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
}
