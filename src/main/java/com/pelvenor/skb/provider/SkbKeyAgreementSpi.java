package com.pelvenor.skb.provider;

import com.pelvenor.skb.KeyAgreement;
import com.pelvenor.skb.SecureData;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;

/**
 * KeyAgreement service provider interface implementation
 */
final class SkbKeyAgreementSpi extends KeyAgreementSpi {

	enum Algo {
		ECDH,
		DH
	}

	// Our KeyAgreement object
	private KeyAgreement keyAgreement;

	// The type of algorithm for our agreement object
	private final Algo algorithm;

	// Public key bytes of the peer
	private byte[] peerPublicKey;

	// Size of ephemeral keys in ECDH
	private int ecKeySize;

	/**
	 * Key agreement class constructor.
	 * 
	 * @param algorithm
	 *            the key agreement algorithm to support
	 */
	SkbKeyAgreementSpi(String algorithm) {
		SkbIntegrity.selfIntegrityChecking();

		// Upper-casing lets lower or mixed-case names match; any name other than ECDH or DH throws
		// IllegalArgumentException.
		this.algorithm = Algo.valueOf(algorithm.toUpperCase());
	}

	// ----------------- Java Key Agreement Overrides ----------------- //

	@Override
	protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
		// Validate the key and init the key agreement protocol with it
		if (algorithm == Algo.ECDH && key instanceof SkbEcdhPrivateKey) {
			SkbEcdhPrivateKey ecdhKey = (SkbEcdhPrivateKey) key;
			keyAgreement = ecdhKey.getKeyAgreement();
			// Stored in bytes for engineDoPhase, which sizes each coordinate of a foreign EC
			// public key with it; a 256-bit key gives 32 and a 521-bit key 66.
			ecKeySize = (ecdhKey.getKeySize() + 7) / 8; // Also save the key size
		} else if (algorithm == Algo.DH && key instanceof SkbDhPrivateKey) {
			keyAgreement = ((SkbDhPrivateKey) key).getKeyAgreement();
		} else {
			// Unsupported key type
			throw new InvalidKeyException("Unsupported key class: " + key.getClass());
		}

		// Reset peer public key
		peerPublicKey = null;
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random) {
		// Unsupported operation
		throw new UnsupportedOperationException();
	}

	@Override
	protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
		// Check the key type against the algorithm and retrieve the peer's public key
		if (algorithm == Algo.ECDH && key instanceof ECPublicKey) {
			if (key instanceof SkbEcPublicKey) {
				// Get the byte array representation of the public key data
				peerPublicKey = ((SkbEcPublicKey) key).getPublicKeyData();
			} else {
				// Convert EC key point to byte array
				ECPublicKey publicKey = (ECPublicKey) key;
				ECPoint w = publicKey.getW();
				// toByteArray is signed big-endian, so a coordinate may carry an extra leading
				// zero byte, or be shorter than ecKeySize when its top bytes are zero.
				byte[] xBytes = w.getAffineX().toByteArray();
				byte[] yBytes = w.getAffineY().toByteArray();

				// Ensure byte length is correct
				peerPublicKey = new byte[ecKeySize * 2];
				Arrays.fill(peerPublicKey, (byte)0);
				int xMax = Math.min(ecKeySize, xBytes.length);
				// Each coordinate is right-aligned in its ecKeySize slot, giving X||Y without a
				// prefix byte; with ecKeySize 32, a 33-byte X drops its sign byte and a 31-byte X
				// lands at offset 1 after one zero.
				System.arraycopy(xBytes, xBytes.length - xMax, peerPublicKey, 1 * ecKeySize - xMax, xMax);
				int yMax = Math.min(ecKeySize, yBytes.length);
				System.arraycopy(yBytes, yBytes.length - yMax, peerPublicKey, 2 * ecKeySize - yMax, yMax);
			}
		} else if (algorithm == Algo.DH && key instanceof DHPublicKey) {
			// Get the peer's DH public value
			DHPublicKey publicKey = (DHPublicKey) key;
			BigInteger peerY = publicKey.getY();
			peerPublicKey = peerY.toByteArray();

			// Resize the public key as needed
			int expectedLength = publicKey.getParams().getP().bitLength() / 8;
			// Same alignment as for EC: with a 2048-bit p the value is held in 256 bytes, so a
			// 257-byte array loses its sign byte and a 255-byte one gains a leading zero.
			if (peerPublicKey.length != expectedLength) {
				byte[] tmpPublicKey = new byte[expectedLength];
				int bytesToCopy = Math.min(expectedLength, peerPublicKey.length);
				System.arraycopy(peerPublicKey, peerPublicKey.length - bytesToCopy, tmpPublicKey,
						expectedLength - bytesToCopy, bytesToCopy);
				peerPublicKey = tmpPublicKey;
				Arrays.fill(peerPublicKey, 0, expectedLength - bytesToCopy, (byte)0);
			}
		} else {
			// Unsupported key type
			throw new InvalidKeyException("Unsupported key class: " + key.getClass());
		}

		// We don't currently support intermediate phases
		if (!lastPhase) {
			// The peer key is already stored when this throws.
			throw new IllegalStateException("Intermediate secrets are not supported!");
		}

		return null;
	}

	@Override
	protected byte[] engineGenerateSecret() {
		// Unsupported operation
		throw new UnsupportedOperationException();
	}

	@Override
	protected SecretKey engineGenerateSecret(String algorithm) {
		try {
			// Compute the secret and adjust it to the requested key algorithm
			SecureData secureData = keyAgreement.computeSecret(peerPublicKey, KeyAgreement.SKB_KEY_AGREEMENT_MAXIMAL_SECRET_SIZE);
			// The name must match an SkbSlicing.Algo constant exactly, case included; a mismatch
			// surfaces as the wrapping RuntimeException.
			SkbSlicing.Algo secretKeyAlgo = SkbSlicing.Algo.valueOf(algorithm);
			secureData = SkbSlicing.adjustSecureData(secretKeyAlgo, secureData);

			// Wrap into secret key of the appropriate type
			return new SkbSecretKey(algorithm, secureData);
		} catch(Exception e) {
			throw new RuntimeException("Failed to generate secret", e);
		}
	}

	@Override
	protected int engineGenerateSecret(byte[] sharedSecret, int offset) {
		// Unsupported operation
		throw new UnsupportedOperationException();
	}
}
