/*
 * Keeps the HTTP server port and the media port in the "ServerPrefs" preferences, picking a free
 * port and saving it the first time each is read. Saves use commit, which writes synchronously.
 */
package com.zaldenex.filemanager.service;

import android.content.Context;

import com.zaldenex.filemanager.core.AppUtils;

public class ServerPortStore {
	public static int getPort(Context context) {
		int port = context.getSharedPreferences("ServerPrefs", 0).getInt("port", -1);
		// A stored general port is returned even if it is now taken.
		if (port < 0) {
			// generate port
			port = AppUtils.findFreePort();
			setPort(context, port);
		}
		return port;
	}
	public static void setPort(Context context, int port) {
		context.getSharedPreferences("ServerPrefs", 0).edit().putInt("port", port).commit();
	}


	public static int getMediaPort(Context context) {
		int port = context.getSharedPreferences("ServerPrefs", 0).getInt("media_port", -1);
		if (port < 0) {
			// generate port
			port = AppUtils.findFreePort();
			setMediaPort(context, port);
		} else if (!AppUtils.isPortAvailable(port)) {
			port = AppUtils.findFreePort();
			setMediaPort(context, port);
		}
		return port;
	}
	public static void setMediaPort(Context context, int port) {
		context.getSharedPreferences("ServerPrefs", 0).edit().putInt("media_port", port).commit();
	}
}
