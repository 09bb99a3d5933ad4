package com.pelvenor.skb.provider;

import com.pelvenor.skb.Engine;
import com.pelvenor.skb.Transform;
import com.pelvenor.skb.parameters.SignTransformParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.MacSpi;

/**
 * Mac service provider interface implementation
 */
final class SkbMacSpi extends MacSpi{
	/**
	 * Algorithm names are matched upper-cased; anything outside Algo throws
	 * IllegalArgumentException.
	 */
	enum Algo {HMACSHA1, HMACSHA224, HMACSHA256, HMACSHA384, HMACSHA512, HMACMD5, AESCMAC};

	// Map with sizes of the MAC in bytes
	private static final Map<Algo, Integer> MAC_LENGTH_MAP = new HashMap<Algo, Integer>();
	// Map algorithm enum to skb enum
	private static final Map<Algo, Transform.SignatureAlgorithm> SKB_ALGORITHM_MAP = new HashMap<Algo, Transform.SignatureAlgorithm>();

	static {
		// Lengths in bytes: the digest size for HMAC (SHA-256 gives 32, i.e. 256 bits) and the AES
		// block size for CMAC.
		MAC_LENGTH_MAP.put(Algo.HMACSHA1,     20);
		MAC_LENGTH_MAP.put(Algo.HMACSHA224,   28);
		MAC_LENGTH_MAP.put(Algo.HMACSHA256,   32);
		MAC_LENGTH_MAP.put(Algo.HMACSHA384,   48);
		MAC_LENGTH_MAP.put(Algo.HMACSHA512,   64);
		MAC_LENGTH_MAP.put(Algo.HMACMD5,      16);
		MAC_LENGTH_MAP.put(Algo.AESCMAC,      16);
		
		SKB_ALGORITHM_MAP.put(Algo.HMACSHA1,   Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_HMAC_SHA1);
		SKB_ALGORITHM_MAP.put(Algo.HMACSHA224, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_HMAC_SHA224);
		SKB_ALGORITHM_MAP.put(Algo.HMACSHA256, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_HMAC_SHA256);
		SKB_ALGORITHM_MAP.put(Algo.HMACSHA384, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_HMAC_SHA384);
		SKB_ALGORITHM_MAP.put(Algo.HMACSHA512, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_HMAC_SHA512);
		SKB_ALGORITHM_MAP.put(Algo.HMACMD5,    Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_HMAC_MD5);
		SKB_ALGORITHM_MAP.put(Algo.AESCMAC,    Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_AES_128_CMAC);
	}
	
	/**
	 * MAC length in bytes, reported by engineGetMacLength and cut to by engineDoFinal.
	 */
	private final int truncationLength;
	
	// Our Mac transform
	// Our transform will be recreated when engineReset is called
	private Transform transform;
	// Parameters for the sign transform parameters
	private final SignTransformParameters signTransformParams;
	
	/**
     * Class constructor.
     */
    SkbMacSpi(final String algorithm) {
		SkbIntegrity.selfIntegrityChecking();
    	
		// See which algorithm is being requested
    	final Algo algo = Algo.valueOf(algorithm.toUpperCase());

    	// Supplying null as the key since it'll be supplied in init below.
		signTransformParams = new SignTransformParameters(SKB_ALGORITHM_MAP.get(algo), null);
		
    	// Save the MAC length the sign output is truncated to.
    	truncationLength = MAC_LENGTH_MAP.get(algo);
    }

	@Override
	protected byte[] engineDoFinal() {
		try{
			// Get output and truncate it to the required length
			byte[] out = transform.getOutput();
			
			// Make sure the returned value is at least the length we need
			if (out.length < truncationLength) {
				// An output shorter than expected is an error, not padded.
				throw new RuntimeException("Generated MAC length unexpectedly small: " + out.length);
			}
			
			// If the output is the right length, return directly
			if (out.length <= truncationLength) {
				// After the check above, this only holds when the lengths are equal.
				return out;
			}
			
			// Allocate a new output of the needed length and truncate
			final byte[] trunc = new byte[truncationLength];
			// Truncation keeps the leading bytes.
			System.arraycopy(out, 0, trunc, 0, truncationLength);
			return trunc;
		}catch(Exception exc) {
			throw new RuntimeException(exc);
		}
	}

	@Override
	protected int engineGetMacLength() {
		return truncationLength;
	}

	@Override
	protected void engineInit(final Key key, final AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// No algorithm parameters are supported
		if(params != null) {
			// Only a null spec is accepted; the key alone configures the transform.
			throw new InvalidAlgorithmParameterException("No parameters are supported");
		}
		
		// Allow only secret keys
		if( !(key instanceof SkbSecretKey) ) {
			throw new InvalidKeyException("Unsupported key class: " + key.getClass());
		}

		// Save the key as SecureData and create our transform
		signTransformParams.setKey(((SkbSecretKey) key).getSecureData());
		try {
			// setKey mutates the shared parameters first, so engineReset later rebuilds the
			// transform with this same key.
			transform = Engine.createTransform(Transform.TransformType.SKB_TRANSFORM_TYPE_SIGN, signTransformParams);
    	} catch (Exception e) {
			// Engine failures are rethrown unchecked; this signature declares only key and
			// parameter exceptions.
			throw new RuntimeException(e);
    	}
	}

	@Override
	protected void engineReset() {
		// Reset the transform by recreating it
		try {
			// Needs a prior engineInit: signTransformParams has no key until then.
			transform = Engine.createTransform(Transform.TransformType.SKB_TRANSFORM_TYPE_SIGN, signTransformParams);
    	} catch (Exception e) {
			throw new RuntimeException(e);
    	}
	}

	@Override
	protected void engineUpdate(final byte input) {
		// Add the single byte to our transform
		try{
			byte[] bytes = {input};
			transform.addBytes(bytes);
    	} catch (Exception e) {
			throw new RuntimeException(e);
    	}
	}

	@Override
	protected void engineUpdate(final byte[] input, final int offset, final int len) {
		// Add the bytes to our transform
		try{
			transform.addBytes(input, offset, len);
    	} catch (Exception e) {
			throw new RuntimeException(e);
    	}
	}
	
}
