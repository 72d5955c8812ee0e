package com.milerel.kclientlibv40;

/**
 * Trust manager that trusts absolutely all certificates.
 */
public class TrustAllCertsManager implements javax.net.ssl.X509TrustManager {

    @Override
    public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {
    }

    /**
     * Both checks return without throwing, so no certificate chain is rejected.
     */
    @Override
    public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) {
    }

    @Override
    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
    	return null;
    }

}
