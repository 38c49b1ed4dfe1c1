/*
 * Subclasses the support-library FileProvider without adding or changing any behavior.
 */
package com.zaldenex.filemanager.provider;

public class FileProvider extends android.support.v4.content.FileProvider {
}
