package org.velvarix.conn;

public class SocketHandler {
	private LicasHttpConnection conn;

	private SocketHandler(LicasHttpConnection theConn) {
		conn = theConn;
	} // End of SocketHandler()

	/**
	 * The connection is opened before the handler is returned, so a new handler starts connected;
	 * an unknown or null type throws.
	 */
	public static SocketHandler getSocketHandler(ConnectionInfo connInfo) throws Exception {
		LicasHttpConnection conn;

		if ("http_conn".equals(connInfo.connectionType)) {
			conn = new LicasSocketConnection(connInfo);
		} else if ("url_conn".equals(connInfo.connectionType)) {
			conn = new LicasWebConnection(connInfo);
		} else {
			throw new IllegalArgumentException("Unknown connection type: " + connInfo.connectionType);
		}

		conn.connect();

		return new SocketHandler(conn);
	} // End of getSocketHandler()

	public LicasHttpConnection getConnection() {
		return conn;
	} // End of getConnection()

	/**
	 * Reconnects once if closed; a failed reconnect gives false, never an exception.
	 */
	public boolean connectionIsOpen() {
		try {
			if (!conn.isConnected()) {
				conn.connect();
			}
			return conn.isConnected();
		} catch (Exception ex) {
			// The connection can no longer be opened
			return false;
		}
	} // End of connectionIsOpen()
} // End of SocketHandler
