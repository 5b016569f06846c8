package com.miretra.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

public class NetworkUtils {

	/** System property that points the app's named hosts at another server, e.g. http://127.0.0.1:8765 */
	public static final String SERVER_PROPERTY = "mea.server";

	private static final String[] HOSTS = { "https://cms.example", "https://mea.miretra.net", "https://api.example",
			"https://api.festival.example" };

	/**
	 * Returns the url with its scheme://host replaced by the mea.server setting when it is set and the host is one of
	 * the app's named hosts; else the url unchanged.
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (url == null || server == null || server.isEmpty()) {
			return url;
		}
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		for (String host : HOSTS) {
			if (url.startsWith(host)) {
				String rest = url.substring(host.length());
				if (rest.isEmpty() || rest.charAt(0) == '/' || rest.charAt(0) == '?' || rest.charAt(0) == '#') {
					return server + rest;
				}
			}
		}
		return url;
	}

	/** Value of an HTTP Authorization header for Basic authentication. */
	public static String getBasicAuthString(String user, String password) {
		String credentials = user + ":" + password;
		return "Basic " + Base64.encodeToString(credentials.getBytes(java.nio.charset.StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
