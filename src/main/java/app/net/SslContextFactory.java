/*
 * Builds a TLS SSLContext from in-memory bytes. A password-protected PKCS12 key store supplies the
 * key managers. A single X.509 certificate becomes the extra trust anchor for ChainTrustManager.
 * As a side effect, createSslContext also replaces HttpsURLConnection's process-wide default
 * hostname verifier. The shared instance is created lazily on the first getInstance call.
 */
package app.net;

import app.server.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

public class SslContextFactory {

    public static SslContextFactory instance;

    /**
     * Captured when the class initializes, before createSslContext installs its own verifier, so
     * delegating to it never calls back into the replacement.
     */
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER =
            HttpsURLConnection.getDefaultHostnameVerifier();

    public static SslContextFactory getInstance() {

        if (instance == null) {
            instance = new SslContextFactory();
        }

        return instance;
    }

    /**
     * Parses one certificate from the bytes into a fresh, empty key store of the platform default
     * type. The alias is the certificate's subject distinguished name. Any further certificates in
     * the bytes are not read.
     */
    private KeyStore loadTrustStore(byte[] bytes) throws Exception {
        InputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(bytes);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(inputStream);

            String alias = cert.getSubjectX500Principal().getName();

            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) initializes an empty store; setCertificateEntry throws on an
            // uninitialized store.
            trustStore.load(null);
            trustStore.setCertificateEntry(alias, cert);

            return trustStore;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The password both opens the PKCS12 data here and, in createSslContext, unlocks its keys; a
     * null password throws NullPointerException at toCharArray.
     */
    private KeyStore loadKeyStore(byte[] bytes, String password) throws Exception {

        InputStream inputStream = null;
        try {
            inputStream = StringUtils.toInputStream(bytes);
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(inputStream, password.toCharArray());

            return keyStore;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {

                }
            }
        }
    }

    public SSLContext createSslContext(byte[] keyStoreBytes, String password, byte[] trustCertBytes)
            throws Exception {

        final KeyStore keyStore = loadKeyStore(keyStoreBytes, password);
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
        // The same password unlocks the private keys, so the store and key passwords must match.
        keyManagerFactory.init(keyStore, password.toCharArray());
        KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

        final KeyStore trustStore = loadTrustStore(trustCertBytes);
        TrustManager[] trustManagers = new TrustManager[]{
                new ChainTrustManager(trustStore)
        };

        // Replaces the global default for every HttpsURLConnection created afterwards, not only
        // those using this context. Null or empty hostnames are refused; all others go to the
        // platform verifier.
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {

            public boolean verify(String hostname, SSLSession sslSession) {

                if (hostname == null || hostname.length() <= 0) {
                    return false;
                }

                return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, sslSession);

            }
        });

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider choose its default randomness source.
        sslContext.init(keyManagers, trustManagers, null);

        return sslContext;
    }
}
