/*
 * Hostname verifier that hands every check to the platform's default HttpsURLConnection verifier
 * and returns that verifier's answer unchanged.
 */
package app.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class AllowAllHostnameVerifier implements HostnameVerifier {

    /**
     * Captured once at class initialization, so later changes to the platform default are not seen
     * here.
     */
    private static final HostnameVerifier DEFAULT_VERIFIER =
            HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return DEFAULT_VERIFIER.verify(hostname, session);
    }
}
