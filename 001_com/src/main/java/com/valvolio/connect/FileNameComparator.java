package com.valvolio.connect;

import java.io.File;
import java.util.Comparator;

/**
 * @name FileNameComparator
 * @description Compares two file objects and returns the sort order using file names.
 */
public class FileNameComparator implements Comparator {

	/** Compares two files and returns the comparasion result; directories sort first. */
	public int compareFiles(File file1, File file2) {
		boolean dirOne = file1.isDirectory();
		boolean dirTwo = file2.isDirectory();
		int ret = dirTwo ? 1 : 0;
		ret -= dirOne ? 1 : 0;
		
		if (ret == 0) {
			String name1 = file1.getName().toLowerCase();
			String name2 = file2.getName().toLowerCase();
			
			ret = name1.compareTo(name2);
		}
		
		return ret;
	}
	
	/** Compares two objects and returns the comparasion result. */
	@Override
	public int compare(Object o1, Object o2) {
		File file1 = (File) o1;
		File file2 = (File) o2;

		return compareFiles(file1, file2);
	}
}
