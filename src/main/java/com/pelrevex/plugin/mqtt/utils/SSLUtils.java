/*
 * Builds TLS socket factories for MQTT connections from PEM files. getSingleSocketFactory only
 * trusts a CA. getSocketFactory also loads a client certificate and private key into an in-memory
 * keystore, so the client can present them during the handshake. Both share trustManagers, which
 * trusts exactly one certificate: the first one read from the CA file. readKey accepts encrypted
 * PKCS#8 keys, encrypted OpenSSL key pairs and their unencrypted forms, and decrypts with the
 * password passed in.
 */
package com.pelrevex.plugin.mqtt.utils;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * TLS socket factories for XmMqttModule from PEM files: the CA that verifies the server, and
 * optionally the client's certificate and its password-protected key.
 */
public class SSLUtils {

    /** Trusts the CA certificate in the PEM file at caPath. */
    public static SSLSocketFactory getSingleSocketFactory(String caPath) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // Passing null key managers means no client certificate is offered, and a null
        // SecureRandom leaves the platform's default source in place.
        context.init(null, trustManagers(caPath).getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /** Trusts the CA at caPath and presents the client certificate and key (PEM, key decrypted with password). */
    public static SSLSocketFactory getSocketFactory(String caPath, String crtPath, String keyPath,
                                                    String password) throws Exception {
        Certificate certificate = readCertificate(crtPath);
        // The password must not be null here: toCharArray on null throws NullPointerException
        // before any file is used as a key.
        PrivateKey key = readKey(keyPath, password.toCharArray());
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty keystore, and setKeyEntry fails with KeyStoreException
        // on a keystore that was never loaded.
        keyStore.load(null, null);
        // The same password protects the entry and unlocks it in keyManagers.init below, so the
        // two must match.
        keyStore.setKeyEntry("client", key, password.toCharArray(), new Certificate[]{certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers(caPath).getTrustManagers(), null);
        return context.getSocketFactory();
    }

    private static TrustManagerFactory trustManagers(String caPath) throws Exception {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        // generateCertificate reads a single certificate, so with a bundle in the CA file only the
        // first one becomes the trust anchor.
        trustStore.setCertificateEntry("ca", readCertificate(caPath));
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trustStore);
        return factory;
    }

    private static Certificate readCertificate(String path) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private static PrivateKey readKey(String path, char[] password) throws Exception {
        Object pem;
        // Only the first PEM object in the file is read. The FileReader is closed together with
        // the parser.
        try (PEMParser parser = new PEMParser(new FileReader(path))) {
            pem = parser.readObject();
        }
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        // Decryption has to come before the type checks below, because it turns both encrypted
        // forms into the plain PrivateKeyInfo or PEMKeyPair those checks handle.
        if (pem instanceof PKCS8EncryptedPrivateKeyInfo) {
            pem = ((PKCS8EncryptedPrivateKeyInfo) pem).decryptPrivateKeyInfo(
                    new JceOpenSSLPKCS8DecryptorProviderBuilder().build(password));
        } else if (pem instanceof PEMEncryptedKeyPair) {
            pem = ((PEMEncryptedKeyPair) pem).decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(password));
        }
        // A traditional OpenSSL key parses as a key pair, while unencrypted PKCS#8 parses as a
        // bare PrivateKeyInfo.
        if (pem instanceof PEMKeyPair) {
            return converter.getPrivateKey(((PEMKeyPair) pem).getPrivateKeyInfo());
        }
        if (pem instanceof PrivateKeyInfo) {
            return converter.getPrivateKey((PrivateKeyInfo) pem);
        }
        // Anything else ends here, such as a certificate, a public key, or null from an empty
        // file.
        throw new IllegalArgumentException("no private key in " + path);
    }
}
