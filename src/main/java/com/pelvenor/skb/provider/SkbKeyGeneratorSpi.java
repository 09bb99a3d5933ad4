/*
 * Produces secret keys for symmetric ciphers and HMACs by asking the Engine for random bytes of a
 * set length and wrapping the result in an SkbSecretKey tagged with the algorithm name. The
 * constructor sizes one RawBytesParameters object from the default bit-size table. engineInit(int,
 * SecureRandom) may later change that object's byte count. Every engineGenerateKey call reuses the
 * same object, so the last init decides the length of all keys that follow.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Engine;
import com.pelvenor.skb.SecureData;
import com.pelvenor.skb.parameters.RawBytesParameters;

import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * KeyGenerator service provider interface implementation
 */
final class SkbKeyGeneratorSpi extends KeyGeneratorSpi{
	/**
	 * The constructor matches names against these constants case-sensitively, so a request must
	 * spell them exactly, for example DESede.
	 */
	enum Algo {AES, DES, DESede, HMACSHA1, HMACSHA224, HMACSHA256, HMACSHA384, HMACSHA512, HMACMD5};

	// Map with default key sizes in bits
	private static final Map<Algo, Integer> DEFAULT_KEY_SIZES = new HashMap<Algo, Integer>();
	
	// Define default key sizes
	static {
		DEFAULT_KEY_SIZES.put(Algo.AES,        128);
		DEFAULT_KEY_SIZES.put(Algo.DES,        64);
		DEFAULT_KEY_SIZES.put(Algo.DESede,     192);
		DEFAULT_KEY_SIZES.put(Algo.HMACSHA1,   160);
		DEFAULT_KEY_SIZES.put(Algo.HMACSHA224, 224);
		DEFAULT_KEY_SIZES.put(Algo.HMACSHA256, 256);
		DEFAULT_KEY_SIZES.put(Algo.HMACSHA384, 384);
		DEFAULT_KEY_SIZES.put(Algo.HMACSHA512, 512);
		DEFAULT_KEY_SIZES.put(Algo.HMACMD5,    128);
	}

	private final Algo algorithm;
	private final RawBytesParameters generateParameters;
	
    /**
     * Class constructor.
    */
    SkbKeyGeneratorSpi(final String algorithm) {
		SkbIntegrity.selfIntegrityChecking();
    	
    	this.algorithm = Algo.valueOf(algorithm);

    	// Set default key size and allocate the generate parameters accordingly.
    	final int keySize = DEFAULT_KEY_SIZES.get(this.algorithm);
    	// Bits round up to whole bytes: AES 128 gives 16 and HMACSHA224 gives 28.
    	generateParameters = new RawBytesParameters((keySize + Byte.SIZE - 1) / Byte.SIZE);
    }
        
    @Override
	protected SecretKey engineGenerateKey() {
		try {
			// Generate the secureData
			final SecureData secureData = Engine.generateSecureData(SecureData.DataType.SKB_DATA_TYPE_BYTES, generateParameters);
			return new SkbSecretKey(algorithm.toString(), secureData);
    	} catch (Exception e) {
    		// Any Engine failure surfaces as an unchecked exception, since engineGenerateKey
    		// declares none.
    		throw new RuntimeException("Failed to generate key", e);
    	}
	}

	@Override
    protected void engineInit(final SecureRandom secureRandom) {
		// Not supported
		throw new UnsupportedOperationException();
    }

	@Override
    protected void engineInit(final AlgorithmParameterSpec algParamSpec, final SecureRandom secureRandom) {
		// Not supported
		throw new UnsupportedOperationException();
    }

	@Override
    protected void engineInit(final int keySize, final SecureRandom secureRandom) {
		// Ensure key size is positive and multiple of 8
		if(keySize <= 0 || keySize % Byte.SIZE != 0) {
			// Rejecting sizes such as 100 keeps the rounding below exact, so 256 bits becomes 32
			// bytes and never a partial byte.
			throw new InvalidParameterException("Key size in bits must be a positive multiple of " + Byte.SIZE);
		}
		
		// Set the random bytes count accordingly
		generateParameters.setByteCount((keySize + Byte.SIZE - 1) / Byte.SIZE);
    }
}
