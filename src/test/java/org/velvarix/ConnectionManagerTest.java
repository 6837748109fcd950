/*
 * Runs the connection code against local servers: a JDK HttpServer on a random port whose /echo
 * context reflects each request, raw ServerSocket peers, and HTTPS servers using keystores that
 * keytool creates in a temporary directory. The tests cover pinging, GET and POST, raw socket
 * requests, switching certificate trust, the socket-handler pool and custom headers. The shared
 * HTTP server starts once before all tests and stops after them.
 */
package org.velvarix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.velvarix.conn.ConnectionInfo;
import org.velvarix.conn.LicasWebConnection;
import org.velvarix.conn.SocketHandler;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class ConnectionManagerTest {
	private static HttpServer server;
	private static String url;

	@BeforeAll
	static void startServer() throws Exception {
		server = serve(HttpServer.create(new InetSocketAddress("localhost", 0), 0));
		url = "http://localhost:" + server.getAddress().getPort();
	} // End of startServer()

	@AfterAll
	static void stopServer() {
		server.stop(0);
	} // End of stopServer()

	/** Answers on /echo with the request's method, query, body and X-Test header; other paths give 404. */
	private static <T extends HttpServer> T serve(T httpServer) {
		httpServer.createContext("/echo", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			// Four fields are joined with single spaces, so an absent query or header shows as
			// null. For example, a GET with query a=1, no body and no header yields "GET a=1
			// null", with two spaces around the empty body.
			byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " " + body
					+ " " + exchange.getRequestHeaders().getFirst("X-Test")).getBytes(UTF_8);
			exchange.getResponseHeaders().set("Connection", "close");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		httpServer.start();
		return httpServer;
	} // End of serve()

	/**
	 * Binds a free port and closes it at once, giving a port with normally no listener, so a
	 * connection to it is refused.
	 */
	private static int closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	} // End of closedPort()

	@Test
	void pingUrlIsTrueOnlyWhenTheServerAnswers() throws Exception {
		assertTrue(ConnectionManager.pingURL(url + "/echo", 2000));
		// The scheme is switched to https against the plain HTTP port and a missing path, yet the
		// result is still expected to be true. Only the closed port is expected to give false.
		assertTrue(ConnectionManager.pingURL(url.replace("http", "https") + "/missing", 2000));
		assertFalse(ConnectionManager.pingURL("http://localhost:" + closedPort() + "/", 2000));
	} // End of pingUrlIsTrueOnlyWhenTheServerAnswers()

	@Test
	void pingRunsTheSystemPingOnTheHost() {
		// The uppercase scheme and the port are expected to be stripped down to the host. A name
		// under the reserved .invalid domain never resolves.
		assertTrue(ConnectionManager.ping("HTTP://localhost:8080"));
		assertFalse(ConnectionManager.ping("no-such-host.invalid"));
	} // End of pingRunsTheSystemPingOnTheHost()

	@Test
	void getSendsTheParametersAsQuery() {
		// The parameters arrive as the query with an empty body. A 404 is expected as the text
		// "HTTP code: 404", and an ftp URL or an unknown type as null. No http.proxyHost property
		// may be left set.
		assertEquals("GET a=1  null", ConnectionManager.sendRequest("url_conn", url + "/echo", "a=1", 2000));
		assertEquals("HTTP code: 404", ConnectionManager.sendWebRequest("GET", url + "/missing", "", 2000));
		assertNull(System.getProperty("http.proxyHost"));
		assertNull(ConnectionManager.sendWebRequest("GET", "ftp://localhost/echo", "", 2000));
		assertNull(ConnectionManager.sendRequest("ftp_conn", url + "/echo", "", 2000));
	} // End of getSendsTheParametersAsQuery()

	@Test
	void postSendsTheBody() {
		assertEquals("POST null hello=world null", ConnectionManager.sendWebRequest("POST", url + "/echo", "hello=world", 2000));
		// The newlines are expected to be dropped, so first, a blank line and second arrive as
		// firstsecond.
		assertEquals("POST null firstsecond null", ConnectionManager.sendWebRequest("POST", url + "/echo", "first\n\nsecond", 2000));
	} // End of postSendsTheBody()

	@Test
	void socketRequestWritesRawTextAndReadsTheHead() throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			String[] received = new String[1];
			// The peer reads only the request line and writes a short HTTP/1.0 reply. The
			// one-element array carries that line out, and join makes it visible before the
			// assertions.
			Thread peer = new Thread(() -> {
				try (Socket socket = listener.accept()) {
					received[0] = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
					socket.getOutputStream().write("HTTP/1.0 200 OK\r\nX-Reply: yes\r\n\r\nbody\r\n".getBytes(UTF_8));
				} catch (Exception e) {
					// The assertions below report it
				}
			});
			peer.start();

			String reply = ConnectionManager.sendRequest("http_conn", "http://localhost:" + listener.getLocalPort() + "/",
					"GET / HTTP/1.0\r\n\r\n", 2000);
			peer.join();
			assertEquals("GET / HTTP/1.0", received[0]);
			// The header lines are expected back concatenated up to the blank line, so body is
			// left out.
			assertEquals("HTTP/1.0 200 OKX-Reply: yes", reply);
			assertNull(System.getProperty("http.proxyHost"));
		}
	} // End of socketRequestWritesRawTextAndReadsTheHead()

	private static Path keystore(Path dir) throws Exception {
		Files.createDirectories(dir);
		Path file = dir.resolve("keystore.jks");
		// Creates a self-signed RSA key pair for localhost, with a DNS subject alternative name so
		// hostname checks pass, in a JKS store using changeit passwords. Exit code 0 confirms
		// success.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "licas", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost",
				"-validity", "2", "-storetype", "JKS", "-keystore", file.toString(),
				"-storepass", "changeit", "-keypass", "changeit").start();
		assertEquals(0, keytool.waitFor());
		return file;
	} // End of keystore()

	private static String httpsServer(Path keystoreFile) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(keystoreFile.toFile())) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
		return "https://localhost:" + serve(httpsServer).getAddress().getPort() + "/echo";
	} // End of httpsServer()

	@Test
	void sslCertsTrustTheOwnCertificateOrFallBackToOverride(@TempDir Path dir) throws Exception {
		Path ownKeystore = keystore(dir.resolve("own"));
		String ownServer = httpsServer(ownKeystore);
		// Each server has its own self-signed key, and only the own keystore is handed to the code
		// under test.
		String otherServer = httpsServer(keystore(dir.resolve("other")));

		// Expected sequence: after setSSL_Certs the own server is trusted and the other rejected,
		// overrideSSL_Certs lets the other through, and setSSL_Certs rejects it again. Once the
		// keystore file is deleted, setSSL_Certs is expected to accept it.
		ConnectionManager.initSSL_Certs(dir.resolve("own") + "/");
		ConnectionManager.setSSL_Certs();
		assertEquals("POST null x null", ConnectionManager.sendWebRequest("POST", ownServer, "x", 2000));
		assertNull(ConnectionManager.sendWebRequest("GET", otherServer, "", 2000));

		ConnectionManager.overrideSSL_Certs();
		assertEquals("GET null  null", ConnectionManager.sendWebRequest("GET", otherServer, "", 2000));

		ConnectionManager.setSSL_Certs();
		assertNull(ConnectionManager.sendWebRequest("GET", otherServer, "", 2000));
		Files.delete(ownKeystore);
		ConnectionManager.setSSL_Certs();
		assertEquals("GET null  null", ConnectionManager.sendWebRequest("GET", otherServer, "", 2000));
	} // End of sslCertsTrustTheOwnCertificateOrFallBackToOverride()

	@Test
	void poolKeepsOpenSocketHandlersOnly() throws Exception {
		ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		URL socketUrl = new URL("http://localhost:" + listener.getLocalPort() + "/");
		SocketHandler handler = ConnectionManager.getSocketHandler("http_conn", socketUrl, 2000);

		// An open socket handler is expected to be accepted, handed back once as the same object
		// while still connected, and then the pool is empty.
		assertTrue(ConnectionManager.returnSocketConnector(handler));
		assertSame(handler, ConnectionManager.getSocketConnector());
		assertTrue(handler.getConnection().isConnected());
		assertNull(ConnectionManager.getSocketConnector());

		SocketHandler webHandler = ConnectionManager.getSocketHandler("url_conn", new URL(url + "/echo"), 2000);
		assertTrue(webHandler.getConnection().isConnected());
		// A URL-connection handler is connected but is expected to be refused by the pool.
		assertFalse(ConnectionManager.returnSocketConnector(webHandler));

		for (int i = 0; i < 5; i++) {
			assertTrue(ConnectionManager.returnSocketConnector(ConnectionManager.getSocketHandler("http_conn", socketUrl, 2000)));
		}
		// After five more handlers are pooled, returning the first one is expected to fail. Once
		// the listener closes, no handler is expected back.
		assertFalse(ConnectionManager.returnSocketConnector(handler));
		listener.close();
		assertNull(ConnectionManager.getSocketConnector());
	} // End of poolKeepsOpenSocketHandlersOnly()

	@Test
	void webConnectionSendsOwnHeaders() throws Exception {
		ConnectionInfo connInfo = new ConnectionInfo();
		connInfo.remoteAddress = url + "/echo";
		HashMap<String, String> headers = new HashMap<>();
		headers.put("X-Test", "seen");

		try (LicasWebConnection conn = new LicasWebConnection(connInfo)) {
			conn.connect(headers);
			assertTrue(conn.isConnected());
			assertEquals(200, conn.getResponseCode());
			// The header from the map reaches the server, and the default GET without query or
			// body gives this echo. try-with-resources closes the connection.
			assertEquals("GET null  seen", new String(((HttpURLConnection) conn.getConn()).getInputStream().readAllBytes(), UTF_8));
		}
	} // End of webConnectionSendsOwnHeaders()
} // End of ConnectionManagerTest
