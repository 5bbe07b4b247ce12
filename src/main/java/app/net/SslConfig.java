/*
 * Mutable holder for key store bytes, its password and trust certificate bytes, all null until
 * set; getters return the stored references, not copies.
 */
package app.net;

public class SslConfig {

    public byte[] trustCertBytes = null;
    public byte[] keyStoreBytes = null;
    public String password = null;

    public byte[] getTrustCertBytes() {
        return trustCertBytes;
    }

    public byte[] getKeyStoreBytes() {
        return keyStoreBytes;
    }

    public String getPassword() {
        return password;
    }

    public void setTrustCertBytes(byte[] trustCertBytes) {
        this.trustCertBytes = trustCertBytes;
    }

    public void setKeyStoreBytes(byte[] keyStoreBytes) {
        this.keyStoreBytes = keyStoreBytes;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
