/*
 * Contract for an index that can be emptied and fed one folder at a time.
 */
package com.valvolio.scan;

import java.io.File;

public interface MediaIndex {
	void clearIndex();
	void scanDir(File file);
}
