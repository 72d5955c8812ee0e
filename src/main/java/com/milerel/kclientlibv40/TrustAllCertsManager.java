/*
 * Builds a new platform-default X509 trust manager on every server check and delegates the chain
 * to it, while the client check returns without inspecting anything.
 */
package com.milerel.kclientlibv40;

/**
 * Trust manager that accepts any client certificate and checks server certificates against the
 * platform's trusted authorities.
 */
public class TrustAllCertsManager implements javax.net.ssl.X509TrustManager {

    @Override
    public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {
    }

    @Override
    public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) throws java.security.cert.CertificateException {
        javax.net.ssl.TrustManagerFactory factory;
        try {
            factory = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory load the platform's default trust store.
            factory.init((java.security.KeyStore) null);
        } catch (java.security.GeneralSecurityException e) {
            // Wrapping keeps the declared exception type, so a factory setup failure rejects the
            // handshake like an untrusted chain would.
            throw new java.security.cert.CertificateException(e);
        }
        ((javax.net.ssl.X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(certs, authType);
    }

    @Override
    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
    	return null;
    }

}
