/*
 * Implements the Apache TrustStrategy by returning true for every chain and auth type, for both
 * the javax.security.cert and java.security.cert certificate types.
 */
package com.fenrelia.http.client;

import java.security.cert.CertificateException;

import javax.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

public class AnyTrustStrategy implements TrustStrategy {

	public boolean isTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		
		return true;
	}

	public boolean isTrusted(java.security.cert.X509Certificate[] chain,
			String authType) throws CertificateException {
		return true;
	}

}
