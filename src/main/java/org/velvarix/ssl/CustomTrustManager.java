/*
 * A single process-wide trust manager that defers to the JVM default trust manager and also
 * accepts server chains whose leaf certificate was registered from a CertificateManager. register
 * adds certificates and installs a TLS context built on this manager as the default socket factory
 * for HttpsURLConnection, so later HTTPS URL connections are checked here. Access to the
 * certificate list is synchronized on the instance.
 */
package org.velvarix.ssl;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomTrustManager implements X509TrustManager {
	private static CustomTrustManager instance = null;

	private X509TrustManager defaultTrustManager;
	private ArrayList<X509Certificate> certificates = new ArrayList<>();

	private CustomTrustManager() throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the JVM default trust store, and the first manager
		// it returns is cast to the X509 one.
		factory.init((KeyStore) null);
		defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
	} // End of CustomTrustManager()

	public static synchronized CustomTrustManager getInstance() throws Exception {
		if (instance == null) {
			instance = new CustomTrustManager();
		}
		return instance;
	} // End of getInstance()

	public synchronized void register(CertificateManager certificateManager) throws Exception {
		certificates.addAll(certificateManager.getCertificates());

		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, new TrustManager[] { this }, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	} // End of register()

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(chain, authType);
	} // End of checkClientTrusted()

	@Override
	public synchronized void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			defaultTrustManager.checkServerTrusted(chain, authType);
		} catch (CertificateException ex) {
			// Only the leaf, chain[0], is matched by equality against the registered list. A null
			// or empty chain, or an unknown leaf, rethrows the default failure.
			if (chain == null || chain.length == 0 || !certificates.contains(chain[0])) {
				throw ex;
			}
		}
	} // End of checkServerTrusted()

	@Override
	public synchronized X509Certificate[] getAcceptedIssuers() {
		ArrayList<X509Certificate> issuers = new ArrayList<>(Arrays.asList(defaultTrustManager.getAcceptedIssuers()));
		issuers.addAll(certificates);
		return issuers.toArray(new X509Certificate[0]);
	} // End of getAcceptedIssuers()
} // End of CustomTrustManager
