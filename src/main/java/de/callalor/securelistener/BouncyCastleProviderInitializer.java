/*
 * Registers Bouncy Castle as the JVM-wide preferred security provider, adds its JSSE provider
 * behind it, and then checks that the change took effect. The single entry point, initialize, does
 * the registration and ends by calling verifyAesGcmProvider. That method resolves an AES-GCM
 * cipher and throws IllegalStateException unless the resolved provider is named BC. Because it
 * changes global java.security.Security state, it must run before other code looks up ciphers or
 * TLS providers.
 */
package de.callalor.securelistener;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;

final class BouncyCastleProviderInitializer {
    private static final Logger LOG = LogManager.getLogger(BouncyCastleProviderInitializer.class);

    private BouncyCastleProviderInitializer() {
    }

    static void initialize() {
        LOG.info("adding BC Security Provider");
        // Removing any earlier registrations first lets a repeated call start from a clean list,
        // since insertProviderAt returns -1 for a name that is already installed.
        Security.removeProvider("BC");
        Security.removeProvider("BCJSSE");

        final BouncyCastleProvider bouncyCastleProvider = new BouncyCastleProvider();

        // These aliases let lookups by the name PBEWithSHAAnd3KeyTripleDES reach Bouncy Castle's
        // own names for the cipher, key factory and parameters.
        bouncyCastleProvider.put(
                "Alg.Alias.Cipher.PBEWithSHAAnd3KeyTripleDES", "PBEWITHSHAAND3-KEYTRIPLEDES-CBC");
        bouncyCastleProvider.put(
                "Alg.Alias.SecretKeyFactory.PBEWithSHAAnd3KeyTripleDES", "PBE/PKCS12");
        bouncyCastleProvider.put(
                "Alg.Alias.AlgorithmParameters.PBEWithSHAAnd3KeyTripleDES", "PKCS12PBE");

        final int bouncyCastlePosition = Security.insertProviderAt(bouncyCastleProvider, 1);
        if (bouncyCastlePosition != 1) {
            throw new IllegalStateException("Could not register BC as the preferred security provider. Current position: " + bouncyCastlePosition);
        }
        // The JSSE provider is appended at the lowest preference and is built on the same provider
        // instance that carries the aliases above.
        Security.addProvider(new BouncyCastleJsseProvider(bouncyCastleProvider));
        Security.removeProvider("SunEC");

        verifyAesGcmProvider();
    }

    private static void verifyAesGcmProvider() {
        try {
            // getInstance picks the most preferred provider that supports the transformation, so
            // this proves BC really sits ahead of the JDK providers.
            final Provider provider = Cipher.getInstance("AES/GCM/NoPadding").getProvider();
            if (!"BC".equals(provider.getName())) {
                throw new IllegalStateException(
                        "AES/GCM/NoPadding must use BC, but resolved to " + provider.getName());
            }
            LOG.info("AES/GCM/NoPadding provider: {}", provider.getName());
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException("Could not initialize AES/GCM/NoPadding with BC", e);
        }
    }
}
