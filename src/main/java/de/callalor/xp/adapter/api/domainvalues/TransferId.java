package de.callalor.xp.adapter.api.domainvalues;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Represents a transfer id
 */
public class TransferId extends StringValue {

    /**
     * Shared strong random source used by the generate method.
     */
    private static final SecureRandom SECURE_RANDOM = createSecureRandom();

    public TransferId(String value) {
        super(value);
    }

    /**
     * Factory method to generate a random transfer ID
     *
     * @return a new transfer ID
     */
    public static TransferId generate() {
        // 10 random bytes encode to 14 URL-safe Base64 characters, because padding is stripped.
        byte[] bytes = new byte[10];
        SECURE_RANDOM.nextBytes(bytes);
        return new TransferId(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
    }

    private static SecureRandom createSecureRandom() {
        try {
            return SecureRandom.getInstanceStrong();
        } catch (NoSuchAlgorithmException e) {
            // This runs during static initialisation, so the failure makes the TransferId class
            // unusable for the rest of the JVM's life.
            throw new ExceptionInInitializerError(e);
        }
    }
}
