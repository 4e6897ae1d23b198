/*
 * Static entry points to the file index, each creating a ScannerFileDao for one call that reuses
 * the DAO's shared database. Files are filtered by extension before any change: scanIfMedia
 * accepts document and APK extensions, while renamePath and removeIfMedia accept document
 * extensions only; folders and paths that are not regular files skip the filter. The private
 * helpers then check the disk: insert and rename need the path to exist, and removal needs it
 * gone.
 */
package com.valvolio.mediastore;

import android.content.Context;

import com.valvolio.util.CommonUtils;
import com.valvolio.util.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class ScannerFiles  {

	/**
	 * Filters by FileUtils.apkExtensions only, so document rows are not returned.
	 */
	public static List listMediaFiles(Context context){
		return new ScannerFileDao(context).listFiles(FileUtils.apkExtensions);
	}
	public static JSONArray queryFileJson(Context context,String[] searchMimeSuffixs) {
		return new ScannerFileDao(context).queryFileJson(searchMimeSuffixs);
	}
	private static void insertFileIfExists(Context context, File file){
		if(file.exists()){
			new ScannerFileDao(context).scanFile(file,context);
		}
	}
	private static void renameIfExists(Context context, String newPath,String oldPath){
		File file =new File(newPath); 
		if(file.exists()){
			new ScannerFileDao(context).renamePath(newPath,oldPath);
		}
	}
	private static void removeMissingFile(Context context, File file){
		if(!file.exists()){
			new ScannerFileDao(context).deleteByPathPrefix(file.getPath());
		}
	}
	public static void scanIfMedia(File file, Context context){
		if(file.isFile()){
			final String suffix = CommonUtils.getFileExtension(file.getName());
			final List documentSuffixs = Arrays.asList(FileUtils.documentExtensions);
			final List apkSuffixs = Arrays.asList(FileUtils.apkExtensions);
			if (documentSuffixs.contains(suffix)
					||apkSuffixs.contains(suffix)) {
				insertFileIfExists(context, file);
			}
		}else{
			insertFileIfExists(context, file);
		}
	}
	public static void renamePath(Context context,String newPath,String oldPath){
		File newFile = new File(newPath);
		if(newFile.isFile()){ //若新文件是文档类型，则更新数据库中的路径
			final String suffix = CommonUtils.getFileExtension(newFile.getName());
			final List documentSuffixs = Arrays.asList(FileUtils.documentExtensions);
			if (documentSuffixs.contains(suffix)){
				renameIfExists(context, newPath,oldPath);
			}
		}else{
			renameIfExists(context, newPath,oldPath);
		}
	}
	
	public static int countFiles(Context context,String[] searchMimeSuffixs){
		return new ScannerFileDao(context).countFiles(searchMimeSuffixs);
	}

	public static void removeIfMedia(File srcFile,Context context){
		if(srcFile.isFile()){
			final String suffix = CommonUtils.getFileExtension(srcFile.getName());
			final List documentSuffixs = Arrays.asList(FileUtils.documentExtensions);
			if (documentSuffixs.contains(suffix)){ //若源文件是文档类型，则移除
				removeMissingFile(context,srcFile);
			}
		}else{
			removeMissingFile(context,srcFile);
		}
	}

}
