package net.teldalix.logging;

/**
 * The SDK's log categories, one for each module that writes to the log.
 */
public enum DSBLogConf {
	common, event, connection_protector, device_protector, sms_protector, web_protector;

	/**
	 * Name of a method on the calling stack: getMethodName(2) called from a method gives that
	 * method's name.
	 */
	public static String getMethodName(final int depth) {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		return stack[depth - 1].getMethodName();
	}
}
