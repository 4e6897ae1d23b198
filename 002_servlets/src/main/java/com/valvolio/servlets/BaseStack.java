/*
 * Checks whether external storage has room for a given byte count, computing free space with
 * StatFs as available blocks times block size. The static check returns false when storage is not
 * mounted and needs strictly more space than requested. The instance check queries the storage
 * directory without a mount check and also accepts exactly equal space.
 */
package com.valvolio.servlets;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

/**
 * 基类
 * 
 */

public class BaseStack {
	
	/**
	 *   判断是否有足够的空间
	 * @return 外部存储已挂载且剩余空间大于datasize时返回true
	 */
	public static boolean isAvaiableSpace(long datasize){
		boolean ishasSpace = false;
		if(android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)){
		String sdcard = Environment.getExternalStorageDirectory().getPath();
		StatFs statFs = new StatFs(sdcard);
		long blockSize = statFs.getBlockSize();
		long blocks = statFs.getAvailableBlocks();
		// For example, 1,000 available blocks of 4,096 bytes give 4,096,000 bytes.
		long availableSpare = blocks*blockSize;
		Log.d("剩余空间", "availableSpare = "+availableSpare);
		if(availableSpare > datasize){
			ishasSpace = true;
		}
		
		
		}
		return ishasSpace;
	}

	
	/**
	*扩展SD卡方式
	*判断下载文件时和与安装应用时是否有足够的空间
	* @return 剩余空间不小于downloadSize时返回true
	*/
	public boolean isEnoughForDownload(long downloadSize){
		//得到磁盘 空间 statfs
	StatFs statFs =new StatFs(
	Environment.getExternalStorageDirectory()
	.getAbsolutePath());
	//文件大小快数
	int blockCounts =statFs.getBlockCount();
	Log.e("ray","blockCounts"+blockCounts);
	//有效空闲的块数
	int avCounts =statFs.getAvailableBlocks();
	Log.e("ray","avCounts"+avCounts);
	//一块空间的大小
	long blockSize = statFs.getBlockSize();
	Log.e("ray","blockSize"+blockSize);
	
	//计算出剩余空间
	long spaceLeft =avCounts*blockSize;
	Log.e("ray","spaceLeft"+spaceLeft);
	
	//空间不足时我们不进行下载
	Log.e("ray","downloadSize"+downloadSize);
	// Equal space counts as enough: with 4,096,000 bytes left, a request for exactly 4,096,000
	// returns true.
	return(spaceLeft<downloadSize)?false:true;
	}

}
