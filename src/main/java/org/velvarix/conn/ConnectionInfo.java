/*
 * Holds the settings for one connection (method, defaulting to GET, remote URL text, local
 * address, type and timeout). setHostAddresses fills both addresses from a URL and the local host.
 */
package org.velvarix.conn;

import java.net.InetAddress;
import java.net.URL;

public class ConnectionInfo {
	public String methodType = "GET";
	public String remoteAddress;
	public String remoteMessage;
	public String localAddress;
	public String connectionType;
	public int timeout;

	public void setHostAddresses(URL uri) throws Exception {
		remoteAddress = uri.toString();
		localAddress = InetAddress.getLocalHost().getHostAddress();
	} // End of setHostAddresses()
} // End of ConnectionInfo
