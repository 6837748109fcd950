/*
 * Static helpers that check whether a host answers, prepare TLS trust settings, send a text
 * request to an HTTP endpoint and keep a small pool of reusable socket handlers. pingURL probes
 * with an HTTP HEAD request and ping runs the system ping command. sendRequest routes a request
 * either to a raw socket exchange or to a LicasWebConnection, and each route returns the reply
 * text or null. initSSL_Certs must run before setSSL_Certs, because the keystore path is built
 * from the directory it stores.
 */
package org.velvarix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.velvarix.conn.ConnectionInfo;
import org.velvarix.conn.LicasSocketConnection;
import org.velvarix.conn.LicasWebConnection;
import org.velvarix.conn.SocketHandler;
import org.velvarix.ssl.CertificateManager;
import org.velvarix.ssl.CustomTrustManager;
import org.velvarix.util.HttpConst;

public class ConnectionManager implements AutoCloseable {
	
	/**
	 * Upper bound on pooled handlers; once five are held, returnSocketConnector refuses more.
	 */
	private static final int poolSize = 5;
	private static ArrayList<SocketHandler> connectionPool = new ArrayList<>();
	/**
	 * Set only by the first initSSL_Certs call. setSSL_Certs appends "keystore.jks" directly, so
	 * "/etc/certs/" gives "/etc/certs/keystore.jks".
	 */
	private static String certsPath = null;
			
	public static boolean pingURL(String url, int timeout) {
		url = url.replaceFirst("^https", "http");

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("HEAD");

			int responseCode = connection.getResponseCode();

			return (200 <= responseCode && responseCode < 500);
		} catch (Exception ex) {
			return false;
		}
	}

	public static boolean ping(String ipAddress) {
		boolean isReachable = false;
		String host = ipAddress.toLowerCase();
		
		if (HttpConst.startsWithHttp(host)) {
			host = HttpConst.removeHttp(host);
		}
		
		// Drops a port suffix: "host.example:8080" becomes "host.example". A colon at position 0
		// is left in place.
		int index = host.indexOf(":");
		if (index > 0) {
			host = host.substring(0, index);
		}
		
		try {
			String[] cmd;
			// The os.name property picks the count flag ("-n" on Windows, "-c" elsewhere), and
			// each asks for a single echo request.
			if (System.getProperty("os.name").startsWith("Windows")) {   
				// For Windows
				cmd = new String[] {"ping", "-n", "1", host};
			} else {   
				// For Linux and OSX
				cmd = new String[] {"ping", "-c", "1", host};
			}

			Process myProcess = Runtime.getRuntime().exec(cmd);
			// Blocks until the ping process ends, with no timeout of its own. Only an exit value
			// of 0 counts as reachable.
			myProcess.waitFor();

			if(myProcess.exitValue() == 0) {
				isReachable = true;
			}
		}
		catch(Exception e) {
			isReachable = false;
		}

		return isReachable;
	}
			
	/**
	 * Only the first call has any effect, and later directories are ignored. The https.protocols
	 * property is set during that same first call.
	 */
	public static void initSSL_Certs(String dirPath) {
		if (ConnectionManager.certsPath == null) {
			ConnectionManager.certsPath = dirPath;
			System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
		}
	}
	
	/**
	 * Loads keystore.jks from the stored directory, adds the "licas" certificate and registers the
	 * manager with CustomTrustManager. Any failure in these steps falls back to overrideSSL_Certs,
	 * so this method throws only if that fallback throws.
	 */
	public static void setSSL_Certs() throws Exception {
		try {
			CertificateManager certificateManager = new CertificateManager(certsPath+"keystore.jks", "changeit");
			certificateManager.addCustomCertificate("licas");

			CustomTrustManager.getInstance().register(certificateManager);
			
		} catch (Exception ex) {
			overrideSSL_Certs();
		}
	}

	/* *
	 * Creates a trust manager that does not validate certificate chains 
	 * */
	public static void overrideSSL_Certs() throws Exception {
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
			@Override
			public void checkClientTrusted(
					X509Certificate[] certs, String authType) {
			}
			@Override
			public void checkServerTrusted(
					X509Certificate[] certs, String authType) {
			}
		}
		};

		// Install the all-trusting trust manager
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, trustAllCerts, new SecureRandom());
		// The socket factory and the hostname verifier set here are JVM-wide defaults that apply
		// to every HttpsURLConnection created afterwards.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

		// Create all-trusting host name verifier
		HostnameVerifier allHostsValid = (hostname, session) -> true;

		HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
	} // end of overrideSSL_Certs()
	
	/**
	 * "http_conn" selects the raw socket exchange and "url_conn" selects a GET through
	 * LicasWebConnection. Any other type returns null without contacting anything, and a null type
	 * throws NullPointerException.
	 */
	public static String sendRequest(String connectionType, String endpoint, String requestParameters, int callTimeout) {
		String reply = null;
		
		if (connectionType.equals("http_conn")) {
			reply = socketRequest(endpoint, requestParameters, callTimeout);
		} else if (connectionType.equals("url_conn")) {
			reply = sendWebRequest("GET", endpoint, requestParameters, callTimeout);
		}
		
		return reply;
	} // End of sendRequest()

	/**
	 * The method is passed through unchanged: "GET" puts the parameters in the query string, and
	 * any other value sends them as the request body.
	 */
	public static String sendWebRequest(String method, String endpoint, String requestParameters, int callTimeout) {
		return webRequest(method, endpoint, requestParameters, callTimeout);
	} // End of sendWebRequest()
	
	/**
	 * Only endpoints that HttpConst.startsWithHttp accepts are contacted; any other endpoint
	 * returns null. requestParameters is written verbatim, so the caller supplies the complete
	 * request text.
	 */
	private static String socketRequest(String endpoint, String requestParameters, int callTimeout) {
		String reply = null;
		BufferedReader in = null;
		PrintStream out = null;
		LicasSocketConnection conn = null;
		
		if (HttpConst.startsWithHttp(endpoint)) {
			try {
				InetAddress ipAddress = InetAddress.getLocalHost();
				ConnectionInfo connInfo = new ConnectionInfo();
				connInfo.remoteAddress = endpoint;
				connInfo.localAddress = ipAddress.getHostAddress();
				connInfo.timeout = callTimeout;
				
				conn  = new LicasSocketConnection(connInfo);
				conn.connect();
				
				System.setProperty("http.proxyHost", ipAddress.getHostAddress());
				if (((Socket) conn.getConn()).getPort() > 0) {
					System.setProperty("http.proxyPort",
							String.valueOf(((Socket) conn.getConn()).getPort()));
				} else {
					System.setProperty("http.proxyPort", String.valueOf(80));
				}
				
				out = new PrintStream(((Socket) conn.getConn()).getOutputStream());
				in  = new BufferedReader(new InputStreamReader(((Socket) conn.getConn()).getInputStream()));
				
				out.print(requestParameters);
				out.flush();
				
				// Reading stops at the first empty line or at end of stream, and lines are joined
				// with no separator. For example, "HTTP/1.1 200 OK", "Server: x", "" yields
				// "HTTP/1.1 200 OKServer: x". An exception keeps whatever was read up to that
				// point.
				for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
					reply = (reply == null) ? line : reply + line;
				}
			} catch (Exception e) {
				// Return whatever was read so far
			} finally {
				System.clearProperty("http.proxyHost");
				
				// Each resource is closed only if it was created, so a failure partway through
				// setup skips the null ones.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// Don't do anything
					}
				}
				
				if (out != null) {
					out.close();
				}

				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		
		return reply;
	} // End of socketRequest()
	
	/**
	 * Returns null when the endpoint is not HTTP, when connecting throws, or when the connection
	 * never opened. A 2xx response returns the body lines joined without newlines, and any other
	 * status returns text such as "HTTP code: 404".
	 */
	private static String webRequest(String method, String endpoint, String requestParameters, int callTimeout) {
		String result = null;
		LicasWebConnection conn  = null;
		BufferedReader in  = null;
		
		if (HttpConst.startsWithHttp(endpoint)) {
			try {
				InetAddress ipAddress = InetAddress.getLocalHost();
				ConnectionInfo connInfo = new ConnectionInfo();
				connInfo.methodType = method;
				connInfo.remoteAddress = endpoint;
				connInfo.remoteMessage = requestParameters;
				connInfo.localAddress = ipAddress.getHostAddress();
				connInfo.timeout = callTimeout;

				conn  = new LicasWebConnection(connInfo);
				conn.connect();
				
				System.setProperty("http.proxyHost", ipAddress.getHostAddress());
				if (((URLConnection) conn.getConn()).getURL().getPort() > 0) {
					System.setProperty("http.proxyPort",
							String.valueOf(((URLConnection) conn.getConn()).getURL().getPort()));
				} else {
					System.setProperty("http.proxyPort", String.valueOf(80));
				}
				
				// LicasWebConnection reports connected only once its handle has actually
				// connected, so a failed connect leaves result null.
				if (conn.isConnected()) {
					int responseCode = conn.getResponseCode();
					if (responseCode >= 200 && responseCode < 300) {
						in = new BufferedReader(new InputStreamReader(((URLConnection) conn.getConn()).getInputStream()));

						StringBuffer sb = new StringBuffer();
						for (String line = in.readLine(); line != null; line = in.readLine()) {
							sb.append(line);
						}
						
						result = sb.toString();
					} else {
						result = "HTTP code: " + responseCode;
					}
				}
			} catch (Exception e) {
				// Return whatever result was set so far
			} finally {
				System.clearProperty("http.proxyHost");
				
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// Don't do anything
					}
				}

				if (conn != null) {
					try {
						conn.disconnect();
					} catch (Exception e) {
						// Don't do anything
					}
				}
			}
		}
		
		return result;
	} // End of webRequest()
	
	/**
	 * Builds a ConnectionInfo from the type, the timeout and the URL's host addresses, then
	 * delegates to SocketHandler. Exceptions are rethrown unchanged.
	 */
	public static SocketHandler getSocketHandler(String connectionType, URL uri, int callTimeout) throws Exception {
		try {
			ConnectionInfo connInfo = new ConnectionInfo();
			connInfo.connectionType = connectionType;
			connInfo.timeout = callTimeout;
			
			connInfo.setHostAddresses(uri);
			
			return SocketHandler.getSocketHandler(connInfo);
		} catch (Exception ex) {
			throw ex;
		}
	} // End of getSocketHandler()
	
	/**
	 * Accepts only socket connections, and only while the pool holds fewer than five. The
	 * handler's connection is disconnected before it is stored. A false result means the pool did
	 * not take the handler and the caller still owns it.
	 */
	public static boolean returnSocketConnector(SocketHandler socketHandler) {
		if (socketHandler.getConnection().isSocketConnection() && (connectionPool.size() < poolSize)) {
			socketHandler.getConnection().disconnect();
			connectionPool.add(socketHandler);
			return true;
		} else {
			return false;
		}
	} // End of returnSocketConnector()
	
	/**
	 * Prunes entries first, then removes and returns the entry at index 0, which is the earliest
	 * returned. Returns null when the pool is empty.
	 */
	public static SocketHandler getSocketConnector() {
		SocketHandler selectedSocket = null;
		
		resetConnections();
		
		if (connectionPool.size() > 0) {
			selectedSocket = connectionPool.get(0);
			connectionPool.remove(0);
		} 

		return selectedSocket;
	} // End of getSocketConnector()
	
	private static void resetConnections() {
		SocketHandler selectedSocket = null;
		
		// The index advances only when an entry is kept, because remove(i) shifts the next entry
		// into position i. For example, with [A closed, B open], A is removed and B is then
		// checked at index 0.
		for (int i=0; i<connectionPool.size(); ) {
			selectedSocket = connectionPool.get(i);

			if (!selectedSocket.connectionIsOpen()) {
				connectionPool.remove(i);
			} else {
				i++;  	// Increase the counter
			}
		}
	} // End of resetConnections()

	@Override
	public void close() {
		try {
			connectionPool.clear();
			connectionPool = null;
		} catch (Throwable e) {
			// Ignore
		}
	}
} // End of ConnectionManager
