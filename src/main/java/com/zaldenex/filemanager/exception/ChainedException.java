/*
 * A FileException that only wraps a cause, with no path.
 */
package com.zaldenex.filemanager.exception;

public class ChainedException extends FileException {

	public ChainedException(Throwable t) {
		super(t);
	}

}
