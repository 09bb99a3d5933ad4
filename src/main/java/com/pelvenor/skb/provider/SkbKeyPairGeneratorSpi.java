/*
 * Creates EC, ECDH and DH key pairs from parameter specs that must be supplied through one of the
 * initialize methods before generateKeyPair is called. The EC path asks the Engine for a private
 * key and derives the public key from it through an SkbEcPublicKeySpec. The ECDH and DH paths let
 * the private key object build itself and hand out its own public key. Parameters stay in fields,
 * so each later generateKeyPair reuses the last ones set.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Engine;
import com.pelvenor.skb.SecureData;
import com.pelvenor.skb.parameters.EccParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * KeyPairGenerator service provider interface implementation
 */
final class SkbKeyPairGeneratorSpi extends KeyPairGeneratorSpi {
	enum Algo {EC, ECDH, DH};
	
	private final Algo algorithm;
	
	// EC algorithm parameters
	private SkbEcParameterSpec ecParamSpec;
	
	// DH algorithm parameters
	private SkbDhParameterSpec dhParamSpec;
	
    /**
     * Class constructor.
    */
    SkbKeyPairGeneratorSpi(final String algorithm) {
		SkbIntegrity.selfIntegrityChecking();
		
    	this.algorithm = Algo.valueOf(algorithm.toUpperCase());

    	// Initialize the parameters to null on generation
		ecParamSpec = null;
		dhParamSpec = null;
    }
	
    @Override
	public KeyPair generateKeyPair() {
		try {
			// Generate our key pair and then wrap the returned values
			// into java objects.
			String algString = algorithm.toString();
			if (algorithm == Algo.EC)
			{
				final EccParameters ecParams = ecParamSpec.getEccParameters();
				final SecureData secureData = Engine.generateSecureData(SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY, ecParams);

				final SkbEcPrivateKey privateKey = new SkbEcPrivateKey(algString, secureData);
				final SkbEcPublicKeySpec skbEcPublicKeySpec = new SkbEcPublicKeySpec(algString, ecParamSpec, privateKey);
				final SkbEcPublicKey publicKey = new SkbEcPublicKey(algString, skbEcPublicKeySpec);

				return new KeyPair(publicKey, privateKey);
			}

			if (algorithm == Algo.ECDH)
			{
				final SkbEcdhPrivateKey privateKey = new SkbEcdhPrivateKey(algString, ecParamSpec);
				return new KeyPair(privateKey.getPublicKey(), privateKey);
			}
			
			if (algorithm == Algo.DH)
			{
				final SkbDhPrivateKey privateKey = new SkbDhPrivateKey(algString, dhParamSpec);
				return new KeyPair(privateKey.getPublicKey(), privateKey);
			}

    		// In all other cases, generate fails
			throw new RuntimeException("Operation not supported for algorithm: " + algString);
    	} catch (Exception e) {
    		throw new RuntimeException("Failed to generate key pair", e);
    	}
	}

	@Override
	public void initialize(final int keySize, final SecureRandom random) {
		// A key size alone is only enough for the elliptic-curve algorithms; DH needs a full
		// SkbDhParameterSpec passed through the other initialize method.
		if (algorithm == Algo.EC || algorithm == Algo.ECDH)
			ecParamSpec = new SkbEcParameterSpec(keySize);
		else
			throw new RuntimeException("Operation not supported for algorithm: " + algorithm.toString());
	}

	@Override
	public void initialize(final AlgorithmParameterSpec params, final SecureRandom random)
		throws InvalidAlgorithmParameterException {
		// The spec type, not the chosen algorithm, decides which field is filled, so an EC spec
		// given to a DH generator is stored but never read.
		if (params instanceof SkbDhParameterSpec)
			dhParamSpec = (SkbDhParameterSpec) params;
		else if (params instanceof SkbEcParameterSpec)
			ecParamSpec = (SkbEcParameterSpec) params;
		else
			throw new InvalidAlgorithmParameterException("Operation not supported for algorithm parameter class: " + params.getClass());
	}
}
