/*
 * Wraps a file in a CategoryFile with no root file, for listing under a category.
 */
package com.zaldenex.filemanager.local;

import java.io.File;

import com.zaldenex.filemanager.StorageLocation;

/**
 * New Files  categorized file
 *
 */
public class LocalFileItem extends CategoryFile {

  public LocalFileItem(LibraryFileHelper system, File rootFile, StorageLocation location) {
		super(system,rootFile, null, location);
	}

}
