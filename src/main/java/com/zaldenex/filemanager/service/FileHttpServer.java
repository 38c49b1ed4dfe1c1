/*
 * Serves files over HTTP on the loopback address from a list of file systems the server keeps a
 * reference on. A request path of the form built by buildUriPath has its query dropped, is
 * rewritten by toSchemeUri into a scheme URI, and is parsed into a location whose type and index
 * pick a registered file system. The entry at the parsed path is then streamed by serveFile, which
 * handles the ETag, Range, If-Range and If-None-Match headers. addFile, findFile and closeAll
 * share the file list under the server's lock; each added file system is acquired, and closeAll
 * releases them all. A custom async runner reports the live connection count to an optional
 * listener.
 */
package com.zaldenex.filemanager.service;

import android.net.Uri;
import android.text.TextUtils;

import com.zaldenex.filemanager.LogUtils;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.cache.FileLocation;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.PathUtils;
import com.socialnmobile.commons.reporter.CrashReporter;
import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A simple HTTP server that serves files from the registered file systems
 */
public class FileHttpServer extends NanoHTTPD {
	private static final Logger log = LogUtils.getClassLogger(FileHttpServer.class);
	/**
	 * Set to true in the constructor and never changed here.
	 */
	final boolean enabled;
	/**
	 * Registered file systems, searched in insertion order by findFile; every entry holds one
	 * acquire that closeAll releases.
	 */
	List<FileSystem> files;
	/**
	 * Makes closeAll run its release loop at most once.
	 */
	boolean closed;

	interface ConnectionCountListener {
		void onCountChanged(int count);
	}

	ConnectionCountListener countListener;


	/**
	 * Produces the path that parseUri reads back, e.g. id "a", key 2, path "/m/x.mp3" gives
	 * "/a/2/m/x.mp3".
	 */
	public static String buildUriPath(FileEntry entry) {
		return "/" + entry.getLocation().getId() + "/"
				+ entry.getLocationKey() + entry.getPath();
	}

	public static String toSchemeUri(String uri) {
		if (uri == null) {
			return null;
		}
		int pos = uri.indexOf("/");
		if (pos < 0) {
			return null;
		}
		return uri.substring(0, pos)  + "://" + uri.substring(pos + 1);
	}


	public FileHttpServer(FileSystem fs, int port, ConnectionCountListener listener) {
		super("127.0.0.1", port);
		enabled = true;
		files = new ArrayList<FileSystem>();
		// The initial file system is acquired here and released by closeAll.
		fs.acquire();
		files.add(fs);
		closed = false;

		countListener = listener;
		// Installed before the server starts so that every connection passes through the count
		// reporting.
		setAsyncRunner(new SessionCountReporter());
	}

	public synchronized void closeAll() {
		if (!closed) {
			for (FileSystem fs : files) {
				fs.release();
			}
			files.clear();
			closed = true;
		}
	}

	/**
	 * Acquires first, then undoes that acquire if this same instance is already found under its
	 * location and key. A different instance with the same location and key is still appended, but
	 * findFile keeps returning the earlier one.
	 */
	public synchronized void addFile(FileSystem fs) {
		fs.acquire();
		if (this.findFile(fs.getLocation(), fs.getLocationKey()) == fs) {
			fs.release();
		} else {
			files.add(fs);
		}
	}


	/**
	 * Location is compared by reference and key by int value; the first match wins, or null when
	 * nothing matches, including after closeAll.
	 */
	public synchronized FileSystem findFile(StorageLocation type, int index) {
		for (FileSystem fs : files) {
			if (fs.getLocation() == type) {
				if (fs.getLocationKey() == index) {
					return fs;
				}
			}
		}
		return null;
	}

	public FileLocation parseUri(String uri) {
		// A null, empty or relative URI is reported and rejected.
		if (TextUtils.isEmpty(uri) || uri.length() <= 0 || uri.startsWith("/") == false) {
			CrashReporter.getInstance().message("INVALID URI").add((Object) ("" + uri)).report();
			return null;
		}
		String schemeUri = FileHttpServer.toSchemeUri(uri.substring(1));
		if (schemeUri == null) {
			return null;
		}
		try {
			return FileLocation.parse(Uri.parse(schemeUri));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public Response serve(IHTTPSession session) {
		final Map<String, String> header = session.getHeaders();
		session.getMethod();
		final String originalUri = session.getUri();
		// The header map is wrapped read-only before being passed on to the request handling.
		return handleRequest(Collections.unmodifiableMap(header), session, originalUri);
	}

	private Response handleRequest(Map<String, String> header, IHTTPSession session, final String originalUri) {
		String uri = originalUri.trim();
		// Drops any query string, e.g. "/a/2/x.mp3?t=5" becomes "/a/2/x.mp3", so it cannot end up
		// in the file path.
		if (uri.indexOf('?') >= 0) {
			uri = uri.substring(0, uri.indexOf('?'));
		}

		FileLocation l = parseUri(uri);
		if (l == null) {
			return internalError("Internal Error : Invalid URI");
		}
		FileSystem fs = findFile(l.getType(), l.getIndex());
		if (fs == null) {
			return internalError("Internal Error : Invalid URI");
		}

		String path = l.getPath();

		if (TextUtils.isEmpty(path)) {
			CrashReporter.getInstance().builder().add("HTTP SERVER EMPTY PATH").add(
					(Object) ("uri:" + uri)).report();
			return notFound();
		}
		// A path that is not normalized is reported but still served after normalizing it.
		if (!PathUtils.isNormalized(path)) {
			CrashReporter.getInstance().builder().add("HTTP SERVER NOT NORMALIZED PATH").add(
					(Object) ("uri:" + uri)).report();
			path = PathUtils.normalizePath(path);
		}

		FileEntry fe;
		try {
			fe = fs.getEntry(path);
		} catch (FileException e1) {
			return internalError("Internal Error : " + e1.getMessage());
		}

		if (fe == null || fe.exists() == false) {
			return notFound();
		}

		// Directories are refused with 403 instead of being listed.
		if (fe.isDirectory()) {
			return forbidden("No directory listing.");
		}

		Response r = serveFile(fs, uri, header, fe, fe.getMimeType());
		return r != null ? r : notFound();
	}

	/**
	 * Serves a single file entry, honouring the range, if-range and
	 * if-none-match request headers.
	 */
	Response serveFile(FileSystem fs, String uri, Map<String, String> header,
	            FileEntry fe, String mime) {
		Response res;
		try {
			// Calculate etag
			final String etag = Integer.toHexString((fe.getPath()
					+ fe.getLastModified() + fe.getSize()).hashCode());

			// Support (simple) skipping:
			long startFrom = 0;
			long endAt = -1;
			// Only "bytes=start-end" is understood. For "bytes=200-" the start is stored before
			// parsing the empty end throws, so the range reads from 200 to the end of the file.
			// For "bytes=-500" the minus sign is at index 0, so nothing is parsed and the range
			// starts at 0.
			String range = header.get("range");
			if (range != null) {
				if (range.startsWith("bytes=")) {
					range = range.substring("bytes=".length());
					int minus = range.indexOf('-');
					try {
						if (minus > 0) {
							startFrom = Long.parseLong(range.substring(0, minus));
							endAt = Long.parseLong(range.substring(minus + 1));
						}
					} catch (NumberFormatException ignored) {
					}
				}
			}

			// Change return code and add Content-Range header when skipping is
			// requested
			final String ifRangeHeader = header.get("if-range");
			// If-Range that does not equal the current tag makes the range be ignored, and the
			// whole file is served.
			final boolean headerIfRangeMissingOrMatching = (ifRangeHeader == null || etag
					.equals(ifRangeHeader));

			final String ifNoneMatchHeader = header.get("if-none-match");
			final boolean headerIfNoneMatchPresentAndMatching = ifNoneMatchHeader != null
					&& ("*".equals(ifNoneMatchHeader) || ifNoneMatchHeader
					.equals(etag));

			final long fileLen = fe.getSize();

			// With fileLen 1000 and "bytes=200-499" this sends 206 with 300 bytes and "bytes
			// 200-499/1000".
			if (headerIfRangeMissingOrMatching && range != null
					&& startFrom >= 0 && startFrom < fileLen) {
				// range request that matches current etag
				// and the startFrom of the range is satisfiable
				if (headerIfNoneMatchPresentAndMatching) {
					// range request that matches current etag
					// and the startFrom of the range is satisfiable
					// would return range from file
					// respond with not-modified

					res = newResponse(Response.Status.NOT_MODIFIED, mime, "");
					res.addHeader("ETag", etag);
				} else {
					// An end past the file or absent is clamped, e.g. end 5000 on 1000 bytes
					// becomes 999.
					if (endAt < 0 || endAt >= fileLen) {
						endAt = fileLen - 1;
					}
					long newLen = endAt - startFrom + 1;
					// A reversed range such as "bytes=500-100" would give -399 and is clamped to
					// an empty body.
					if (newLen < 0) {
						newLen = 0;
					}

					// The stream is opened at the range start, so the fixed length counts bytes
					// from there.
					InputStream fis = fs.openInputStream(fe, startFrom);

					res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, fis, newLen);
					res.addHeader("Accept-Ranges", "bytes");
					res.addHeader("Content-Length", "" + newLen);
					res.addHeader("Content-Range", "bytes " + startFrom + "-"
							+ endAt + "/" + fileLen);
					res.addHeader("ETag", etag);
				}
			} else {

				if (headerIfRangeMissingOrMatching && range != null && startFrom >= fileLen) {
					// return the size of the file
					// 4xx responses are not trumped by if-none-match
					res = newResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
					res.addHeader("Content-Range", "bytes */" + fileLen);
					res.addHeader("ETag", etag);
					log.fine("HTTP response : Range not satisfiable");
				} else if (range == null && headerIfNoneMatchPresentAndMatching) {
					// full-file-fetch request
					// would return entire file
					// respond with not-modified

					res = newResponse(Response.Status.NOT_MODIFIED, mime, "");
					res.addHeader("ETag", etag);
					log.fine("HTTP response : Not modified");
				} else if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
					// range request that doesn't match current etag
					// would return entire (different) file
					// respond with not-modified

					res = newResponse(Response.Status.NOT_MODIFIED, mime, "");
					res.addHeader("ETag", etag);
					log.fine("HTTP response : Not modified");
				} else {

					// supply the file
					InputStream fis = fs.openInputStream(fe, 0);
					// Plain 200 for requests without a usable range, or whose If-Range did not
					// match and whose If-None-Match did not match either.
					res = newFixedLengthResponse(Response.Status.OK, mime, fis, fe.getSize());
					res.addHeader("Accept-Ranges", "bytes");
					res.addHeader("Content-Length", "" + fileLen);
					res.addHeader("ETag", etag);

				}
			}
		} catch (FileException e) {
			// Read failures from the file system are answered with 403 and the exception message.
			res = forbidden("Reading file failed : " + e.getMessage());
		}

		return res;
	}

	protected Response forbidden(String s) {
		return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: " + s);
	}

	protected Response internalError(String s) {
		return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "INTERNAL ERROR: " + s);
	}

	protected Response notFound() {
		return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
	}

	/**
	 * Adds Accept-Ranges to fixed-length text replies such as 304 and 416.
	 */
	public static Response newResponse(Response.IStatus st, String mimeType, String content) {
		Response res = newFixedLengthResponse(st, mimeType, content);
		res.addHeader("Accept-Ranges", "bytes");
		return res;
	}



		/**
		 * Reports the size of the running list after the base runner has added the handler in exec
		 * and after it has removed it in closed; the listener may be null.
		 */
		class SessionCountReporter extends DefaultAsyncRunner {
			@Override
			public void exec(ClientHandler session) {
				super.exec(session);
				if (countListener != null) {
					countListener.onCountChanged(getRunning().size());
				}
			}

			@Override
			public void closed(ClientHandler session) {
				super.closed(session);
				if (countListener != null) {
					countListener.onCountChanged(getRunning().size());
				}
			}
		}
}
