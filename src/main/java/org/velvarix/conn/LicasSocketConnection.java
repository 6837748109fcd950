package org.velvarix.conn;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class LicasSocketConnection extends LicasHttpConnection {
	private Socket conn;

	public LicasSocketConnection(ConnectionInfo theConnInfo) {
		super(theConnInfo);
	} // End of LicasSocketConnection()

	@Override
	public boolean isConnected() {
		return conn != null && conn.isConnected() && !conn.isClosed();
	} // End of isConnected()

	@Override
	public boolean isBound() {
		return conn != null && conn.isBound() && !conn.isClosed();
	} // End of isBound()

	@Override
	public void connect() throws Exception {
		// Closes any earlier socket first, so calling connect() twice leaves no socket open behind
		// it.
		disconnect();

		URL url = new URL(connInfo.remoteAddress);
		// With no port in the URL, the scheme's default is used: 80 for http, 443 for https.
		int port = (url.getPort() > 0) ? url.getPort() : url.getDefaultPort();

		conn = new Socket();
		// The same timeout in milliseconds bounds the connect and each later read; 0 waits
		// forever.
		conn.connect(new InetSocketAddress(url.getHost(), port), connInfo.timeout);
		conn.setSoTimeout(connInfo.timeout);
	} // End of connect()

	@Override
	public void disconnect() {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (IOException ex) {
			// The socket is dropped either way
		}
		conn = null;
	} // End of disconnect()

	@Override
	public Object getConn() {
		return conn;
	} // End of getConn()
} // End of LicasSocketConnection
