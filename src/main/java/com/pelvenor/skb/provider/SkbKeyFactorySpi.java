package com.pelvenor.skb.provider;

import com.pelvenor.skb.Cipher;
import com.pelvenor.skb.Engine;
import com.pelvenor.skb.SecureData;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

/**
 * KeyFactory service provider interface implementation.
 */
final class SkbKeyFactorySpi extends KeyFactorySpi {
	static final String PKCS8_KEY_FORMAT = "PKCS#8";
	enum Algo {RSA, EC};
	
	private final Algo algorithm;
	
	SkbKeyFactorySpi(final String algorithm) {
		SkbIntegrity.selfIntegrityChecking();
		
		// Upper-cased, so only RSA or EC in any case; other names throw IllegalArgumentException.
		this.algorithm = Algo.valueOf(algorithm.toUpperCase());
	}
	
	void checkKeySpecAlgorithm(final String algorithm) throws InvalidKeySpecException {
		// If this is not our algorithm as well, throw
		try {
			// An unknown or null name lands in the catch and ends in the InvalidKeySpecException
			// below.
			if (this.algorithm == Algo.valueOf(algorithm.toUpperCase())) {
				return;
			}
		}
		catch(Exception exc)
		{}
		
		// In all other cases, throw
		throw new InvalidKeySpecException("Unsupported key algorithm: " + algorithm);
	}
	
    @Override
    protected PublicKey engineGeneratePublic(final KeySpec keySpec) throws InvalidKeySpecException {
        if(algorithm == Algo.EC && keySpec instanceof SkbEcPublicKeySpec) {
            final SkbEcPublicKeySpec skbKeySpec = (SkbEcPublicKeySpec) keySpec;

            checkKeySpecAlgorithm(skbKeySpec.getAlgorithm());
            return new SkbEcPublicKey(skbKeySpec.getAlgorithm(), skbKeySpec);
        }

        // Unsupported key spec
        throw new InvalidKeySpecException("Unsupported key specification format: " + keySpec.getClass());
    }

	@Override
	protected PrivateKey engineGeneratePrivate(final KeySpec keySpec) throws InvalidKeySpecException {
		// An InvalidKeySpecException thrown inside, including from checkKeySpecAlgorithm, is
		// rewrapped as "Failed to import key".
		try {
			//Supply private key by direct exported blob
			if(keySpec instanceof SkbExportedKeySpec) {
				// The exported blob is taken for either algorithm, and the key keeps the spec's
				// own algorithm name rather than this factory's.
				final SkbExportedKeySpec skbKeySpec = (SkbExportedKeySpec) keySpec;
				checkKeySpecAlgorithm(skbKeySpec.getAlgorithm());

				// Get the secure data object from the encoded key and return the new key object
                final SecureData secureData = Engine.createDataFromExported(skbKeySpec.getEncoded());
                if(algorithm == Algo.RSA) {
	    			return new SkbRsaPrivateKey(skbKeySpec.getAlgorithm(), secureData);
	    		}
                else {
	    			return new SkbEcPrivateKey(skbKeySpec.getAlgorithm(), secureData);
	    		}
			}

			// Supply private key by PKCS8 encoded key bytes
			if(algorithm == Algo.RSA && keySpec instanceof PKCS8EncodedKeySpec) {
				final byte[] encodedKey = ((PKCS8EncodedKeySpec) keySpec).getEncoded();

				// Import encoded key as pkcs8
				final SecureData secureData = Engine.createDataFromWrapped(
						encodedKey,
						SecureData.DataType.SKB_DATA_TYPE_RSA_PRIVATE_KEY,
						SecureData.DataFormat.SKB_DATA_FORMAT_PKCS8,
						Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_NULL,
						null,
						null);

				return new SkbRsaPrivateKey(algorithm.toString(), secureData);
			}

			// Supply private key by ECPrivateKeySpec
			if(algorithm == Algo.EC && keySpec instanceof ECPrivateKeySpec)
			{
				// Encode the key spec as raw ECC data
				final ECPrivateKeySpec ecKeySpec = (ECPrivateKeySpec) keySpec;
				final byte[] encodedKey = encodeEcPrivateKey(ecKeySpec.getS().toByteArray(), ecKeySpec.getParams());

				// Import encoded EC key
				final SecureData secureData = Engine.createDataFromWrapped(
						encodedKey,
						SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY,
						SecureData.DataFormat.SKB_DATA_FORMAT_ECC_BINARY,
						Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_NULL,
						null,
						null);

				return new SkbEcPrivateKey(algorithm.toString(), secureData);
			}
		}
		catch(Exception exc) {
			throw new InvalidKeySpecException("Failed to import key" , exc);
		}

		// Unsupported key spec
		throw new InvalidKeySpecException("Unsupported key spec class: " + keySpec.getClass());
	}
	
	/**
	 * Layout is a 4-byte big-endian field bit size followed by the scalar right-aligned in
	 * fieldLen bytes; a 256-bit field gives 36 bytes starting 00 00 01 00.
	 */
	private static byte[] encodeEcPrivateKey(final byte[] s, final ECParameterSpec ecParamSpec) {
		// Extract the key size in bytes
		final BigInteger n = BigInteger.valueOf(ecParamSpec.getCurve().getField().getFieldSize());
		// Rounds up to whole bytes: 521 bits gives 66.
		final int fieldLen = (n.intValue() + Byte.SIZE - 1) / Byte.SIZE;

		// Allocate the output bytes including the 32-bit field
		final byte[] keyData = new byte[Integer.BYTES + fieldLen];
		Arrays.fill(keyData, (byte)0);

		// Set private key first
		System.arraycopy(s, 0, keyData, keyData.length - s.length, s.length);

		// Set the field bit-size in the leading 32-bit field
		final byte[] nBytes = n.toByteArray();
		// Written after the scalar on purpose: a 33-byte s with a leading sign zero starts at
		// offset 3, and that zero is then overwritten by the header's last byte.
		System.arraycopy(nBytes, 0, keyData, Integer.BYTES - nBytes.length, nBytes.length);

		return keyData;
	}

    @Override
    protected <T extends KeySpec> T engineGetKeySpec(final Key key, final Class<T> keySpecClass)
            throws InvalidKeySpecException {
        // Key import and export is only supported for our exported format.
        if(SkbExportedKeySpec.class.equals(keySpecClass) && key instanceof SkbSecureKey) {
            final SkbSecureKey skbKey = (SkbSecureKey) key;
            final SecureData secureData = skbKey.getSecureData();
            try {
                // Export the secure data and return as key spec
                final byte[] exported = secureData.export(SecureData.ExportTarget.SKB_EXPORT_TARGET_PERSISTENT, null);
                // The cast holds because keySpecClass was checked to equal SkbExportedKeySpec.
                return (T) new SkbExportedKeySpec(skbKey.getAlgorithm(), exported);
            }
            catch(Exception exc){
                throw new InvalidKeySpecException("Failed to export key", exc);
            }
        }

        // Conversion to all other key specs not supported
        throw new InvalidKeySpecException("Cannot convert key " + key.getClass() + " to key spec " + keySpecClass);
    }

    @Override
    protected Key engineTranslateKey(final Key key) throws InvalidKeyException {
        if( key == null || key instanceof SkbSecureKey ) {
            // Assume that a secure key is trusted and can be returned directly.
            // In addition allow null also and just pass it back as is
            return key;
        }

        // Support conversion of user class by forwarding to generate private
        if(key instanceof PrivateKey ) {
            // The bytes go through engineGeneratePrivate, which takes PKCS#8 only in an RSA
            // factory; an EC factory ends in InvalidKeyException here.
            if( PKCS8_KEY_FORMAT.equalsIgnoreCase(key.getFormat()) ) {
            	try {
	                final PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(key.getEncoded());
	                return engineGeneratePrivate(keySpec);
            	}
            	catch(InvalidKeySpecException exc){
            		throw new InvalidKeyException("Failed to translate key", exc);
            	}
            }

            throw new InvalidKeyException("Unsupported key format: " + key.getFormat());
        }

        // Unsupported key conversion
        throw new InvalidKeyException("Unsupported key class: " + key.getClass());
    }
}
