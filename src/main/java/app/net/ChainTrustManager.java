/*
 * Checks server certificate chains in two stages. The leaf certificate must first be within its
 * validity dates. The chain is then accepted if either the platform's default trust store or the
 * supplied key store trusts it. The constructor builds both delegates from X509
 * TrustManagerFactory instances, so the key store must already be loaded when it is passed in.
 * Private helpers match certificates by subject and issuer names to order a chain with the root
 * last.
 */
package app.net;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ChainTrustManager implements X509TrustManager {

    public final KeyStore keyStore;
    public final X509TrustManager defaultTrustManager;
    private final X509TrustManager storeTrustManager;

    public ChainTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {

        this.keyStore = keyStore;

        TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
        // Initializing with a null KeyStore makes the factory use the platform's default trusted
        // CAs.
        factory.init((KeyStore) null);
        // Only the first trust manager the factory returns is used, and the cast assumes it is an
        // X509TrustManager.
        this.defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];

        TrustManagerFactory storeFactory = TrustManagerFactory.getInstance("X509");
        storeFactory.init(keyStore);
        this.storeTrustManager = (X509TrustManager) storeFactory.getTrustManagers()[0];
    }

    /**
     * Returns the first certificate whose issuer is absent from the list or is itself
     * (self-signed). Returns null for an empty list, or when every certificate's issuer is another
     * certificate in the list.
     */
    private X509Certificate findRootCertificate(List<X509Certificate> certs) {

        for (X509Certificate cert : certs) {
            X509Certificate parent = findParentCertificate(cert, certs);

            if (parent == null || parent.equals(cert)) {
                return cert;
            }
        }

        return null;
    }

    /**
     * Returns the first other certificate whose issuer name equals cert's subject name, i.e. one
     * cert signed. The identity check keeps a self-signed root from being reported as its own
     * child.
     */
    private X509Certificate findChildCertificate(X509Certificate cert, List<X509Certificate> certs) {

        for (X509Certificate searchCert : certs) {
            Principal subjectDN = cert.getSubjectDN();
            Principal issuerDN = searchCert.getIssuerDN();

            if (issuerDN.equals(subjectDN) && !searchCert.equals(cert)) {
                return searchCert;
            }
        }

        return null;
    }

    /**
     * Returns the first certificate whose subject equals cert's issuer; for a self-signed cert
     * that is the cert itself, which findRootCertificate treats as a root.
     */
    private X509Certificate findParentCertificate(X509Certificate cert, List<X509Certificate> certs) {

        for (X509Certificate searchCert : certs) {
            if (searchCert.getSubjectDN().equals(cert.getIssuerDN())) {
                return searchCert;
            }
        }

        return null;
    }

    /**
     * Fills the array from the end: root in the last slot, then each child toward index 0. For
     * example, leaf, intermediate and root given in any order yield [leaf, intermediate, root].
     * Leading slots stay null when the linked chain is shorter than the input, and pos going below
     * 0 ends the walk.
     */
    private X509Certificate[] buildChain(X509Certificate[] certs) {

        X509Certificate[] chain = new X509Certificate[certs.length];
        List<X509Certificate> certList = Arrays.asList(certs);

        int pos = chain.length - 1;
        X509Certificate certificate = findRootCertificate(certList);
        chain[pos] = certificate;

        while (true) {
            X509Certificate childCertificate = findChildCertificate(certificate, certList);

            if (childCertificate == null) {
                break;
            }

            pos--;
            if (pos < 0) {
                break;
            }

            chain[pos] = childCertificate;
            certificate = childCertificate;
        }

        return chain;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {

        // A null or empty chain or auth type is rejected with IllegalArgumentException rather than
        // CertificateException.
        if (x509Certificates == null || x509Certificates.length == 0) {
            throw new IllegalArgumentException("parameter is not used");
        }

        if (s == null || s.length() == 0) {
            throw new IllegalArgumentException("parameter is not used");
        }

        try {
            // Only the leaf's dates are checked here; an expired or not-yet-valid leaf is
            // rewrapped as a CertificateException.
            X509Certificate cert = x509Certificates[0];
            cert.checkValidity();
        } catch (Exception e) {
            CertificateException ce = new CertificateException("Certificate not valid or trusted: " + e.toString());
            throw ce;
        }

        // If the default store rejects the chain, the key store's manager decides, and its
        // CertificateException propagates to the caller.
        try {
            defaultTrustManager.checkServerTrusted(x509Certificates, s);
        } catch (CertificateException e) {
            storeTrustManager.checkServerTrusted(x509Certificates, s);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
