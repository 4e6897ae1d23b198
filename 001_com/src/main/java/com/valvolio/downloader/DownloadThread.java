/*
 * Holds one download_thread row: the owning task's id, its own row id, a byte range and the count
 * of bytes done in it. DownloadDatabase sets id from the insert result so that updateThreads can
 * target that exact row.
 */
package com.valvolio.downloader;

/**
 * 下载线程结点：start_tag,end_tag,finished_bytes
 * 
 */
public class DownloadThread{
	// 标识，和父对象联系存在的部分，即所属任务的uuid
	private String idFlag;
	// 自己的标记
	private int id;
	// 开始位置
	private long startTag;
	// 结束位置
	private long endTag;
	// 已经下载的字节数
	private long finishedBytes;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setStartTag(long startTag) {
		this.startTag = startTag;
	}

	public void setIdFlag(String idFlag) {
		this.idFlag = idFlag;
	}

	public String getIdFlag() {
		return idFlag;
	}

	public void setEndTag(long endTag) {
		this.endTag = endTag;
	}

	public long getStartTag() {
		return startTag;
	}

	public void setFinishedBytes(long finishedBytes) {
		this.finishedBytes = finishedBytes;
	}

	public long getEndTag() {
		return endTag;
	}

	public long getFinishedBytes() {
		return finishedBytes;
	}

	@Override
	public String toString() {
		return "DownloadThread [id=" + id + ", idFlag=" + idFlag + ", start_tag=" + startTag + ", end_tag="
				+ endTag + ", finishedBytes=" + finishedBytes + "]";
	}

	
}
