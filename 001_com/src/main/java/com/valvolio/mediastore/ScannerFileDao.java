/*
 * Keeps the scanner_file table of indexed files and folders, each row holding path (_data), title,
 * size, modified time and extension. All instances share one static database handle, opened by the
 * first constructor. listFiles, queryFileJson and countFiles each read the whole table and filter
 * rows by extension in Java, and the first two also skip rows whose file is gone from disk. Writes
 * go through DbTable's insert and delete helpers, except renamePath, which rewrites paths with raw
 * SQL.
 */
package com.valvolio.mediastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvolio.db.DbTable;
import com.valvolio.db.scanner.ScannerDbHelper;
import com.valvolio.scan.MediaIndexer;
import com.valvolio.scan.ScanLauncher;
import com.valvolio.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScannerFileDao extends DbTable {

	/**
	 * Opened once from the first caller's context; later contexts are ignored, and nothing here
	 * closes the handle.
	 */
	private static SQLiteDatabase db = null;
	public ScannerFileDao(Context context){
		if(db==null){
			db = new ScannerDbHelper(context).getWritableDatabase();
		}
	}
	@Override
	protected String getTableName() {
		return "scanner_file";
	}
	
	/**
	 * Keeps rows with a non-null path, an extension in searchMimeSuffixs and a file still on disk.
	 * Size and date are read as strings and parsed with Long.parseLong; a null or non-numeric
	 * value throws, which ends the loop and returns the entries gathered so far.
	 */
	public JSONArray queryFileJson(String[] searchMimeSuffixs){
		JSONArray fileList = new JSONArray();
		Cursor c = null;
		try {
			 c = db.query(
					 "scanner_file",
					null, null, null, null, null, null);
			if (c != null) {
				// moveToFirst plus the count check skip an empty table; the loop ends when
				// moveToNext finds no further row.
				c.moveToFirst();
				while (c.getCount() > 0) {
					String filePath = c.getString(c
							.getColumnIndex("_data"));
					String fileName = c.getString(c
							.getColumnIndex("title"));

					String fileSize = c.getString(c
							.getColumnIndex("_size"));

					String dateModified = c.getString(c
							.getColumnIndex("date_modified"));

					String mimeSuffix = c.getString(c
							.getColumnIndex("mime_suffix"));
					
					if (filePath != null
							&& FileUtils.arrayContains(searchMimeSuffixs, mimeSuffix)){
							File file = new File(filePath);
							if(file.exists()){
								JSONObject json = new JSONObject();
								json.put("name", fileName);
								json.put("path", filePath);
								json.put("size", Long.parseLong(fileSize));
								json.put("date", Long.parseLong(dateModified));
								fileList.put(json);
							}
					}

					if (!c.moveToNext())
						break;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (c != null)
				c.close();
		}
		return fileList;
	}
	
	/**
	 * A file gets one row from MediaIndexer.buildValues; a folder goes to a background scan; a
	 * null path or one that is neither, such as a missing path, is ignored.
	 */
	public void scanFile(File file,Context context){
		if(file !=null)
			if(file.isFile()){
				ContentValues values = MediaIndexer.buildValues(file);
				super.insertRow(db,values);
			}else if(file.isDirectory()){
				ScanLauncher.startDirScan(context,file);
			}
	}

	/**
	 * Deletes the row of path and, through a LIKE match on path + "/", the rows under it, so
	 * "/sdcard/a" matches "/sdcard/a/x.pdf" but not "/sdcard/ab.pdf". Any % or _ in the path acts
	 * as a wildcard.
	 */
	public void deleteByPathPrefix(String path){
		String where = "_data = ? or _data like ?";
		String[] whereArgs = {path, path+"/%"};
		deleteRows(db,where, whereArgs);
	}
	
	public void renamePath(String newPath,String oldPath){
		int oldPathLen = oldPath.length();

		// Replaces the oldPath prefix of the row of oldPath and the rows under it with newPath.
		// substr is 1-based: for oldPath "/a/b" (length 4), substr(_data,5) keeps the rest, so
		// "/a/b/c.txt" becomes newPath + "/c.txt"; "/a/bc.txt" is not matched.
		String sql = "update " 
				+this.getTableName()
				+" set _data = ( ? || substr(_data,"
				+(oldPathLen+1)+"))"+
				"where _data = ? or _data like ? "; 
		db.execSQL(sql,new Object[]{newPath,oldPath,oldPath+"/%"});
		
		// After the path rewrite, only the row now at newPath whose title still equals the old
		// last segment is retitled, so rows under a renamed folder keep theirs. Example: oldPath
		// "/a/b.txt" and newPath "/a/c.txt" give oldName "b.txt" and the new title "c.txt".
		String whereClause ="title = ? and _data = ?";
		int start = oldPath.lastIndexOf("/");
		String oldName = oldPath.substring(start+1);
		String[] whereArgs = {oldName,newPath};
		File newFile = new File(newPath);
		String newName = newFile.getName();
		ContentValues values = new ContentValues();
		values.put("title",newName);
		db.update(this.getTableName(), values, whereClause, whereArgs);
	}
	
	public void insertFiles(List fileValuesList){
		super.insertRows(db,fileValuesList);
	}
	public List listFiles(String[] searchMimeSuffixs) {
		List fileList = new ArrayList();
		Cursor c = null;
		try {
			String[] columns = { "_data",
					"mime_suffix" };
			 c = db.query(
					 "scanner_file",
					columns, null, null, null, null, null);
			if (c != null) {
				c.moveToFirst();
				while (c.getCount() > 0) {
					String path = c.getString(c
							.getColumnIndex("_data"));

					String mimeSuffix = c.getString(c
							.getColumnIndex("mime_suffix"));

					if (path != null
							&& FileUtils.arrayContains(searchMimeSuffixs, mimeSuffix)){
							File file = new File(path);
							if(file.exists()){
								fileList.add(file);
							}
					}

					if (!c.moveToNext())
						break;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (c != null)
				c.close();
		}
		return fileList;
	}

	public void clearAll(){
		deleteRows(db,null, null);
	}
	
	/**
	 * Unlike the two list methods, this does not check that the file still exists. An exception
	 * returns the count reached so far.
	 */
	public int countFiles(String[] searchMimeSuffixs){
		int filesCount = 0;
		Cursor c = null;
		try {
			String[] columns = { 
					"mime_suffix" };
			c = db.query("scanner_file",
					 columns, null, null, null, null, null);
			if (c != null) {
				c.moveToFirst();
				while (c.getCount() > 0) {
					String mimeSuffix = c.getString(c
							.getColumnIndex("mime_suffix"));
					if (mimeSuffix != null
							&& FileUtils.arrayContains(searchMimeSuffixs, mimeSuffix)){
							filesCount++;
					}
					if (!c.moveToNext())
						break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (c != null){
				c.close();
			}
				
		}
		return filesCount;
	}
}
