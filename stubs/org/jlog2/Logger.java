// Stand-in for the org.jlog2 logging library, which no registry serves: only the members this project calls.
package org.jlog2;

public class Logger {
	private String name;
	private boolean debug = false;

	Logger(String theName) {
		name = theName;
	} // End of Logger()

	public void setDebug(boolean isDebug) {
		debug = isDebug;
	} // End of setDebug()
} // End of Logger
