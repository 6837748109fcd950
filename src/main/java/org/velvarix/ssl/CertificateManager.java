/*
 * Loads a JKS keystore from a file when constructed and collects chosen X.509 certificates from
 * it, by alias, into a list. getCertificates returns that list itself, not a copy.
 */
package org.velvarix.ssl;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class CertificateManager {
	private KeyStore keyStore;
	private ArrayList<X509Certificate> certificates = new ArrayList<>();

	public CertificateManager(String keystoreFile, String password) throws Exception {
		keyStore = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(keystoreFile)) {
			// A wrong password or unreadable file throws here, and try-with-resources closes the
			// stream either way.
			keyStore.load(in, password.toCharArray());
		}
	} // End of CertificateManager()

	public void addCustomCertificate(String alias) throws Exception {
		Certificate certificate = keyStore.getCertificate(alias);
		// A missing alias gives null, which also fails this check, so both cases throw. Adding the
		// same alias twice stores it twice.
		if (!(certificate instanceof X509Certificate)) {
			throw new KeyStoreException("No certificate under alias " + alias);
		}
		certificates.add((X509Certificate) certificate);
	} // End of addCustomCertificate()

	public ArrayList<X509Certificate> getCertificates() {
		return certificates;
	} // End of getCertificates()
} // End of CertificateManager
