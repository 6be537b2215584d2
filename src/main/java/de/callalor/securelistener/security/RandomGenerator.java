/*
 * Supplies one injectable, singleton-scoped SecureRandom that fills caller-provided byte buffers
 * with random bytes.
 */
package de.callalor.securelistener.security;

import java.security.SecureRandom;

import javax.inject.Singleton;

@Singleton
public class RandomGenerator {

    private SecureRandom generator = new SecureRandom();

    public RandomGenerator() {
        // Drawing one value here makes the SecureRandom seed itself during construction rather
        // than on the first nextBytes call.
        generator.nextLong();
    }

    public void nextBytes(byte[] buffer) {
        generator.nextBytes(buffer);
    }
}
