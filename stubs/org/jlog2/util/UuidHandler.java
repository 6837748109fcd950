// Stand-in for the org.jlog2 logging library, which no registry serves: only the members this project calls.
package org.jlog2.util;

import java.util.UUID;

public class UuidHandler {

	public static String getUuid(int length) {
		return UUID.randomUUID().toString().replace("-", "").substring(0, length);
	} // End of getUuid()
} // End of UuidHandler
