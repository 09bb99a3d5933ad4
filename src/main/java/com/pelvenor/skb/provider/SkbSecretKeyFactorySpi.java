/*
 * Turns key specs and foreign secret keys into SkbSecretKey objects backed by engine SecureData,
 * and exports such keys back to SkbExportedKeySpec. Exported specs are imported with the engine's
 * exported-data call. RAW, DES and DESede specs yield plain bytes that go through
 * generateSecretKeyFromPlain. SkbExportedKeySpec, SecretKeySpec and foreign keys are first checked
 * to name this factory's algorithm.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Cipher;
import com.pelvenor.skb.Engine;
import com.pelvenor.skb.SecureData;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class SkbSecretKeyFactorySpi extends SecretKeyFactorySpi {

    /**
     * Constant names are the upper-case forms of the algorithm names; the provider registers one
     * SecretKeyFactory service per constant.
     */
    enum Algo {
        AES,
        DES,
        DESEDE,
        HMACSHA1,
        HMACSHA224,
        HMACSHA256,
        HMACSHA384,
        HMACSHA512,
        HMACMD5
    }

    static final String SECRET_KEY_FORMAT = "RAW";

    private final Algo algorithm;

    SkbSecretKeyFactorySpi(String algorithm) {
        SkbIntegrity.selfIntegrityChecking();
        // Upper-casing lets "DESede" or "HmacSHA256" match DESEDE or HMACSHA256; an unknown name
        // makes valueOf throw IllegalArgumentException.
        this.algorithm = Algo.valueOf(algorithm.toUpperCase());
    }

    private void checkKeySpecAlgorithm(String algorithm) throws InvalidKeySpecException {
        // An unmatched or null name makes valueOf throw. That exception is swallowed, so both
        // cases end in the same InvalidKeySpecException as a mismatch, such as an AES factory
        // given "DES".
        try {
            if (this.algorithm == Algo.valueOf(algorithm.toUpperCase())) {
                return;
            }
        } catch (Exception ignored) {
        }
        throw new InvalidKeySpecException("Unsupported key algorithm: " + algorithm);
    }

    private SecretKey generateSecretKeyFromPlain(String algorithm, byte[] plainKey) throws InvalidKeySpecException {
        try {
            // The plain bytes are imported with the null cipher algorithm and no further
            // arguments.
            SecureData secureData = Engine.createDataFromWrapped(plainKey, SecureData.DataType.SKB_DATA_TYPE_BYTES,
                    SecureData.DataFormat.SKB_DATA_FORMAT_RAW, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_NULL, null, null);
            return new SkbSecretKey(algorithm, secureData);
        } catch (Exception e) {
            throw new InvalidKeySpecException("Failed to import secret key", e);
        }
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec instanceof SkbExportedKeySpec) {
            try {
                SkbExportedKeySpec skbKeySpec = (SkbExportedKeySpec) keySpec;

                checkKeySpecAlgorithm(skbKeySpec.getAlgorithm());

                SecureData secureData = Engine.createDataFromExported(skbKeySpec.getEncoded());
                return new SkbSecretKey(skbKeySpec.getAlgorithm(), secureData);
            } catch (Exception e) {
                // A mismatch from checkKeySpecAlgorithm is caught here too and reported as an
                // import failure, with the original exception as cause.
                throw new InvalidKeySpecException("Failed to import secret key", e);
            }
        }

        byte[] plainKey;
        if (keySpec instanceof SecretKeySpec) {
            SecretKeySpec secretKeySpec = (SecretKeySpec) keySpec;
            if (!SECRET_KEY_FORMAT.equals(secretKeySpec.getFormat())) {
                throw new InvalidKeySpecException("Unsupported SecretKeySpec format: " + secretKeySpec.getFormat());
            }

            checkKeySpecAlgorithm(secretKeySpec.getAlgorithm());

            plainKey = secretKeySpec.getEncoded();
        } else if ((algorithm == Algo.DES) && (keySpec instanceof DESKeySpec)) {
            plainKey = ((DESKeySpec) keySpec).getKey();
        } else if ((algorithm == Algo.DESEDE) && (keySpec instanceof DESedeKeySpec)) {
            plainKey = ((DESedeKeySpec) keySpec).getKey();
        } else {
            throw new InvalidKeySpecException("Unsupported keySpec: " + keySpec.getClass());
        }

        // The key gets the factory's enum name, not the spec's, so a SecretKeySpec named
        // "HmacSHA256" yields a key whose algorithm is "HMACSHA256".
        return generateSecretKeyFromPlain(algorithm.toString(), plainKey);
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpecClass)
            throws InvalidKeySpecException {

        // Only SkbSecretKey instances can be exported, and only to SkbExportedKeySpec. The
        // algorithm check runs outside the try, so a mismatch surfaces as its own
        // InvalidKeySpecException.
        if (SkbExportedKeySpec.class.equals(keySpecClass) && (key instanceof SkbSecretKey)) {
            checkKeySpecAlgorithm(key.getAlgorithm());
            SecureData secureData = ((SkbSecretKey) key).getSecureData();

            try {
                byte[] exported = secureData.export(SecureData.ExportTarget.SKB_EXPORT_TARGET_PERSISTENT, null);
                return new SkbExportedKeySpec(key.getAlgorithm(), exported);
            } catch (Exception e) {
                throw new InvalidKeySpecException("Failed to export key", e);
            }
        } else {
            throw new InvalidKeySpecException("Cannot convert key " + key.getClass() +
                    " to key spec " + keySpecClass);
        }
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        // Null and already-converted keys pass through unchanged, without the algorithm check.
        if ((key == null) || (key instanceof SkbSecretKey)) {
            return key;
        }

        if (!SECRET_KEY_FORMAT.equalsIgnoreCase(key.getFormat())) {
            throw new InvalidKeyException("Unsupported key format: " + key.getFormat());
        }

        byte[] plainKey = key.getEncoded();
        if (plainKey == null) {
            throw new InvalidKeyException("Key does not export encoding: " + key.getClass());
        } else {
            try {
                checkKeySpecAlgorithm(key.getAlgorithm());
                // Unlike engineGenerateSecret, this path keeps the source key's algorithm string
                // as given.
                return generateSecretKeyFromPlain(key.getAlgorithm(), plainKey);
            } catch (Exception e) {
                throw new InvalidKeyException(e);
            }
        }
    }
}
