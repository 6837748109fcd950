package org.velvarix.conn;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.jlog2.Logger;
import org.jlog2.LoggerHandler;
import org.jlog2.util.UuidHandler;

public class LicasWebConnection extends LicasHttpConnection implements AutoCloseable {
	private static final Logger logger = LoggerHandler.getLogger(LicasWebConnection.class.getName());

	static {
		logger.setDebug(false);
	}
	
	/**
	 * Parsed from remoteAddress in the constructor, which throws on a malformed address. The GET
	 * paths rebuild it after appending query parameters.
	 */
	private URL connURL;
	
	/**
	 * Holds the plain HTTP handle, while conns holds the HTTPS one.
	 */
	private HttpURLConnection    conn;
	private HttpsURLConnection conns;
	
	public LicasWebConnection(ConnectionInfo theConnInfo) throws Exception {
		super(theConnInfo);

		initialise();
	} // End of LicasWebConnection()
	
	private void initialise() throws Exception {
		conn  = null;
		conns = null;
		
		connURL = new URL(connInfo.remoteAddress);
	} // End of initialise()
	
	@Override
	public boolean isConnected() {
		if (conn != null) {
			try {
				conn.setDoOutput(conn.getDoOutput()); // do nothing, but check for IllegalStateException
				return false;
			} catch (IllegalStateException e) {
				return true;		// True if the connection is open
			}
		} else if (conns != null) {
			try {
				conns.setDoOutput(conns.getDoOutput()); // do nothing, but check for IllegalStateException
				return false;
			} catch (IllegalStateException e) {
				return true;		// True if the connection is open
			}
		}  else {
			return false;
		}
	}

	@Override
	public boolean isBound() {
		// Because we will only send a request if there is a successful connection the
		// if the connection is not open, this means the caller is not bound
		return isConnected();
	} // End of isBound()
	
	/**
	 * Returns 400 when no handle exists or reading the status throws IOException. Otherwise it
	 * returns the server's status code.
	 */
	public int getResponseCode() {
		try {
			if (conn != null) {
				return conn.getResponseCode();
			} else if (conns == null) {
				return HttpURLConnection.HTTP_BAD_REQUEST;
			} else {
				return conns.getResponseCode();
			}
		} catch (IOException e) {
			return HttpURLConnection.HTTP_BAD_REQUEST;
		}
	} // End of getResponseCode()
	
	@Override
	public void connect() throws Exception {
		connect(null);
	} // End of connect()
	
	/**
	 * The comparison with "GET" is case-sensitive, so "get" takes a body-sending path. A null
	 * methodType throws NullPointerException.
	 */
	public void connect(HashMap<String, String> rProperties) throws Exception {
		if (connInfo.methodType.equals("GET")) {
			if (connInfo.remoteAddress.toLowerCase().startsWith("https://")) {
				connectHttpsGET(rProperties);
			} else {
				connectHttpGET(rProperties);
			}
		} else {
			if (connInfo.remoteAddress.toLowerCase().startsWith("https://")) {
				connectHttpsPOST(rProperties);
			} else {
				connectHttpPOST(rProperties);
			}
		}
	} // End of connect()
	
	private void connectHttpsGET(HashMap<String, String> rProperties) throws Exception {
		try {
			closeConn();
			
			if (connInfo.remoteMessage != null && connInfo.remoteMessage.trim().length() > 0) {
				// Add the parameters
				connInfo.remoteAddress += "?" + connInfo.remoteMessage.trim();
				connURL = new URL(connInfo.remoteAddress);
			}
			
			conns = (HttpsURLConnection) connURL.openConnection();
			if (conns != null) {
				conns.setRequestMethod(connInfo.methodType);		// GET, POST
				conns.setDoInput(true);
				conns.setDoOutput(true);
				conns.setRequestProperty("Charset", "UTF-8");
				conns.setRequestProperty("User-Agent",
						"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
				conns.setRequestProperty("Cookie", 
						UuidHandler.getUuid(5)
				);

				// Caller entries are applied after the defaults, so a key such as "User-Agent"
				// replaces the default value.
				if (rProperties != null) {
					for (String key : rProperties.keySet()) {
						conns.setRequestProperty(key, rProperties.get(key));
					}
				}
				
				// Request properties can no longer be changed after connecting, which is why every
				// header is set before this call.
				conns.connect();
			}
		} catch (Exception ex) {
			throw ex;
		}
	} // End of connectHttpsGET
	
	private void connectHttpGET(HashMap<String, String> rProperties) throws Exception {
		try {
			closeConns();
			
			if (connInfo.remoteMessage != null && connInfo.remoteMessage.trim().length() > 0) {
				// Add the parameters
				connInfo.remoteAddress += "?" + connInfo.remoteMessage.trim();
				connURL = new URL(connInfo.remoteAddress);
			}
			
			conn = (HttpURLConnection) connURL.openConnection();
			if (conn != null) {
				conn.setRequestMethod(connInfo.methodType);		// GET, POST
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty("User-Agent",
						"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
				conn.setRequestProperty("Cookie", 
							UuidHandler.getUuid(5)
				);
				
				if (rProperties != null) {
					for (String key : rProperties.keySet()) {
						conn.setRequestProperty(key, rProperties.get(key));
					}
				}
				
				conn.connect();
			}
		} catch (Exception ex) {
			throw ex;
		}
	} // End of connectHttpGET

	private void connectHttpsPOST(HashMap<String, String> rProperties) throws Exception {
		try {
			closeConn();
			
			conns = (HttpsURLConnection) connURL.openConnection();
			if (conns != null) {
				conns.setRequestMethod(connInfo.methodType);		// GET, POST
				conns.setDoInput(true);
				conns.setDoOutput(true);
				conns.setRequestProperty("Charset", "UTF-8");
				conns.setRequestProperty("User-Agent",
						"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
				conns.setRequestProperty("Cookie", 
						UuidHandler.getUuid(5)
				);
				
				if (rProperties != null) {
					for (String key : rProperties.keySet()) {
						conns.setRequestProperty(key, rProperties.get(key));
					}
				}
				
				conns.connect();
				
				// The body is sent as UTF-8 bytes after connecting, and the stream is closed by
				// try-with-resources. A null remoteMessage throws NullPointerException here, which
				// propagates out of connect.
				try (OutputStream os = conns.getOutputStream();) {
					byte[] input = connInfo.remoteMessage.getBytes("utf-8");
					os.write(input, 0, input.length);
				}
			}
		} catch (Exception ex) {
			throw ex;
		}
	} // End of connectHttpsPOST
	
	private void connectHttpPOST(HashMap<String, String> rProperties) throws Exception {
		try {
			closeConns();
			
			conn = (HttpURLConnection) connURL.openConnection();
			if (conn != null) {
				conn.setRequestMethod(connInfo.methodType);		// GET, POST
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty("User-Agent",
						"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
				conn.setRequestProperty("Cookie", 
						UuidHandler.getUuid(5)
				);
				
				if (rProperties != null) {
					for (String key : rProperties.keySet()) {
						conn.setRequestProperty(key, rProperties.get(key));
					}
				}
				
				conn.connect();
				
				try (OutputStream os = conn.getOutputStream();) {
					byte[] input = connInfo.remoteMessage.getBytes("utf-8");
					os.write(input, 0, input.length);
				}
			}
		} catch (Exception ex) {
			throw ex;
		}
	} // End of connectHttpPOST

	/**
	 * Errors from disconnect are ignored, and the field is always cleared, so a fresh handle can
	 * replace it.
	 */
	private void closeConns() {
		try {
			if (conns != null) {
				conns.disconnect();
			}
		} catch (Exception ex) {
		}
		conns = null;
	} // End of closeConns()

	private void closeConn() {
		try {
			if (conn != null) {
				conn.disconnect();
			}
		} catch (Exception ex) {
		}
		conn = null;
	} // End of closeConn()
	
	@Override
	public void disconnect() {
		closeConn();
		closeConns();
	}
	
	@Override
	public Object getConn() {
		if (conn != null) {
			return conn;
		} else {
			return conns;
		}
	}
	
	@Override
	public void close() {
		disconnect();
	} // End of close()
} // End of LicasWebConnection
