package com.zaldenex.filemanager.exception;

/**
 * Unspecified error exception.
 */
public class UnspecifiedFileException extends FileException {

}
