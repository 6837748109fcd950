package org.velvarix.util;

public class HttpConst {

	public static boolean startsWithHttp(String text) {
		String lowerText = text.toLowerCase();
		return lowerText.startsWith("http://") || lowerText.startsWith("https://");
	} // End of startsWithHttp()

	public static String removeHttp(String text) {
		return text.replaceFirst("(?i)^https?://", "");
	} // End of removeHttp()
} // End of HttpConst
