/*
 * A FileException that only wraps a cause, with no path.
 */
package com.zaldenex.filemanager.exception;

public class ChainedFileException extends FileException {

	public ChainedFileException(Throwable t) {
		super(t);
	}

}
