/*
 * A checked exception with no members, outside the FileException hierarchy.
 */
package com.zaldenex.filemanager.exception;

public class LegacyFileException extends Exception {

}
