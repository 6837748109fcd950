// Stand-in for the org.jlog2 logging library, which no registry serves: only the members this project calls.
package org.jlog2;

import java.util.concurrent.ConcurrentHashMap;

public class LoggerHandler {
	private static final ConcurrentHashMap<String, Logger> loggers = new ConcurrentHashMap<>();

	public static Logger getLogger(String name) {
		return loggers.computeIfAbsent(name, Logger::new);
	} // End of getLogger()
} // End of LoggerHandler
