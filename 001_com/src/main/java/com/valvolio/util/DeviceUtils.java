package com.valvolio.util;

/** Device features the recommended-apps screens check. */
public class DeviceUtils {

	/** The Back key steps back through a WebView's history on every supported version. */
	public static boolean isWebBackEnabled() {
		return true;
	}
}
