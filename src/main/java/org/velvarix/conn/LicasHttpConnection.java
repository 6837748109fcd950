/*
 * Abstract base for connections built from a shared ConnectionInfo. Subclasses supply connecting,
 * disconnecting, state checks and the underlying connection object, and isSocketConnection picks
 * out the socket-based subclass.
 */
package org.velvarix.conn;

public abstract class LicasHttpConnection {
	protected ConnectionInfo connInfo;

	public LicasHttpConnection(ConnectionInfo theConnInfo) {
		connInfo = theConnInfo;
	} // End of LicasHttpConnection()

	public abstract boolean isConnected();

	public abstract boolean isBound();

	public abstract void connect() throws Exception;

	public abstract void disconnect();

	public abstract Object getConn();

	public boolean isSocketConnection() {
		return this instanceof LicasSocketConnection;
	} // End of isSocketConnection()
} // End of LicasHttpConnection
