/*
 * Gives the tests shared fixtures: it registers both providers, builds fixed byte patterns and
 * concatenations, and runs reference operations through the JDK's default ciphers so that results
 * from the provider can be compared byte for byte. assertAesKey combines these helpers. It
 * encrypts one fixed block under the provider's key and under a JDK AES key made from the expected
 * raw bytes, and it requires equal output. The last two helpers move bytes into the engine's
 * SecureData and back out as cleartext.
 */
package com.pelvenor.skb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.pelvenor.skb.provider.SkbHighSpeedAesProvider;
import com.pelvenor.skb.provider.SkbProvider;

import java.security.Key;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers shared by the tests of the provider and of the engine API.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Synchronized, and guarded by a lookup of the main provider's name, so repeated calls from
     * several test classes add the pair once; the high-speed provider is added in the same step
     * and is not checked separately.
     */
    public static synchronized void register() throws Exception {
        if (Security.getProvider(SkbProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new SkbProvider());
            Security.addProvider(new SkbHighSpeedAesProvider());
        }
    }

    public static byte[] bytes(int length, int seed) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            // Byte i is seed + 7·i truncated to eight bits, e.g. seed 77 gives 77, 84, 91, …;
            // since 7 is odd, the first 256 bytes are all different.
            out[i] = (byte) (seed + 7 * i);
        }
        return out;
    }

    public static byte[] concat(byte[]... parts) {
        // With no parts the empty array is returned; each part reallocates the result and appends
        // its bytes after the old end.
        byte[] out = new byte[0];
        for (byte[] part : parts) {
            int length = out.length;
            out = Arrays.copyOf(out, length + part.length);
            System.arraycopy(part, 0, out, length, part.length);
        }
        return out;
    }

    /** The JDK's cipher; the key's algorithm is the transformation's first part. */
    public static byte[] jdk(String transformation, int opmode, byte[] key, byte[] iv, byte[] data)
            throws Exception {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(transformation);
        // The key algorithm is the text before the first '/', e.g. "DESede/ECB/NoPadding" gives
        // "DESede"; a transformation without '/' makes indexOf return -1 and substring throw.
        SecretKeySpec spec = new SecretKeySpec(key, transformation.substring(0, transformation.indexOf('/')));
        // A null iv selects initialisation without parameters, as ECB needs; any other iv goes in
        // as an IvParameterSpec.
        if (iv == null) {
            cipher.init(opmode, spec);
        } else {
            cipher.init(opmode, spec, new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    /** AES/ECB/NoPadding of the provider. */
    public static byte[] encryptAes(Key key, byte[] data) throws Exception {
        // The provider is named so that the JCA cannot pick another provider's AES.
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding", SkbProvider.PROVIDER_NAME);
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /** Asserts that the provider's key encrypts as the JDK's AES key of these bytes does. */
    public static void assertAesKey(byte[] raw, Key key) throws Exception {
        // Sixteen bytes are exactly one AES block, as NoPadding requires.
        byte[] data = bytes(16, 77);
        assertArrayEquals(jdk("AES/ECB/NoPadding", javax.crypto.Cipher.ENCRYPT_MODE, raw, null, data),
                encryptAes(key, data));
    }

    public static SecretKey secretKey(String algorithm, byte[] raw) throws Exception {
        return SecretKeyFactory.getInstance(algorithm, SkbProvider.PROVIDER_NAME)
                .generateSecret(new SecretKeySpec(raw, algorithm));
    }

    static SecureData raw(byte[] bytes) throws Exception {
        // Hands the bytes to the engine in raw format, as byte data under the null cipher
        // algorithm, with no unwrapping key and no parameters.
        return Engine.createDataFromWrapped(bytes, SecureData.DataType.SKB_DATA_TYPE_BYTES,
                SecureData.DataFormat.SKB_DATA_FORMAT_RAW, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_NULL, null, null);
    }

    static byte[] plain(SecureData data) throws Exception {
        // Reverses raw(): it exports to the cleartext target with no parameters.
        return data.export(SecureData.ExportTarget.SKB_EXPORT_TARGET_CLEARTEXT, null);
    }
}
