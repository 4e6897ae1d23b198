package com.valvolio.GFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/** The output stream every file write of the explorer, uploads and downloads goes through. */
public class FileOutput extends FileOutputStream {

	public FileOutput(File file) throws FileNotFoundException {
		super(file);
	}

	public FileOutput(File file, boolean append) throws FileNotFoundException {
		super(file, append);
	}
}
