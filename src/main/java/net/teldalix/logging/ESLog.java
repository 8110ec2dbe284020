package net.teldalix.logging;

import android.content.Context;
import android.util.Log;

/**
 * The SDK's logger: each call writes one line to android.util.Log.
 */
public class ESLog {

	private static ESLog instance = null;

	public static ESLog sdk(final Context context) {
		if (instance == null) {
			instance = new ESLog();
		}
		return instance;
	}

	/**
	 * Writes "[module] method: message" under the tag of the application, at debug level when
	 * debug is set, at info level otherwise. The calling object's class names the line's source.
	 */
	public void log(final Object tag, final String app, final DSBLogConf module, final String method,
			final String message, final boolean debug) {
		String line = "[" + module + "] " + tag.getClass().getSimpleName() + "." + method + ": " + message;
		Log.println(debug ? Log.DEBUG : Log.INFO, app, line);
	}
}
