/*
 * Holds one transfer record row: file path, kind code, upload state, size, id, and the record's
 * date and time kept as two strings. The fields are public and also reachable through getters and
 * setters; TransRecordDao fills new objects through the setters when it reads the table.
 * fileTypeOf turns a file name into the kind code that TransRecordDao stores in the fileType
 * column.
 */
package com.valvolio.wps.stats.transfer;

import com.valvolio.util.FileUtils;

public class TransRecord {
	   public String filePath;
	   public int fileType;//3：图片（image），2：视频(video)，1：音频(audio)，4：其他(other)
	   public int isUpload;//1：默认上传（uploaded），2：等待上传（waitingUpload）
	   public long fileSize;
	   public int id;
	   public String curYmd;//日期（年月日）
	   public String curHms;//时间（时分秒）
	   public void setCurHms(String curHms) {
		this.curHms = curHms;
	}
	public String getCurHms() {
		return curHms;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	public void setCurYmd(String curYmd) {
		this.curYmd = curYmd;
	}
	public int getId() {
		return id;
	}
	public void setIsUpload(int isUpload) {
		this.isUpload = isUpload;
	}
	public long getFileSize() {
		return fileSize;
	}
	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public int getIsUpload() {
		return isUpload;
	}
	public int getFileType() {
		return fileType;
	}
	public String getFilePath() {
		return filePath;
	}
	/**
	 * Checks image, then audio, then video, so a name accepted by several checks takes the first
	 * matching code.
	 */
	public static int fileTypeOf(String fileNameString)
	   	  {
	   	    // Kept when no FileUtils check accepts the name, i.e. "other".
	   	    int fileType = 4;
	   	    if (FileUtils.isImage(fileNameString))
	   	      fileType = 3;
	   	    else if (FileUtils.isAudio(fileNameString)) {
	   	      fileType = 1;
	   	    } else if (FileUtils.isVideo(fileNameString)) {
	   	      fileType = 2;
	   	    }
	   	    return fileType;
	   	  }
}
