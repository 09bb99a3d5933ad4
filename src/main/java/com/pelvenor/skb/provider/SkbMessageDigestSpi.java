/*
 * Adapts the engine's digest transform to the JCA MessageDigestSpi contract. The constructor maps
 * a standard digest name to an engine algorithm and opens a transform. Updates feed bytes into
 * that transform, and engineDigest reads its output and then replaces it so the instance can start
 * a new message. Engine exceptions are rethrown wrapped in RuntimeException, since these SPI
 * methods declare no checked exceptions.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Engine;
import com.pelvenor.skb.Transform;
import com.pelvenor.skb.parameters.DigestTransformParameters;

import java.security.MessageDigestSpi;
import java.util.HashMap;
import java.util.Map;

final class SkbMessageDigestSpi extends MessageDigestSpi {

    /**
     * Keys are the upper-case names the provider registers as MessageDigest services; the
     * constructor upper-cases its argument, so "sha-256" finds SHA-256.
     */
    static final Map<String, Transform.DigestAlgorithm> SKB_ALGORITHM_MAP = new HashMap<String,
            Transform.DigestAlgorithm>();

    static {
        SKB_ALGORITHM_MAP.put("SHA-1", Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA1);
        SKB_ALGORITHM_MAP.put("SHA-224", Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA224);
        SKB_ALGORITHM_MAP.put("SHA-256", Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA256);
        SKB_ALGORITHM_MAP.put("SHA-384", Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA384);
        SKB_ALGORITHM_MAP.put("SHA-512", Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA512);
        SKB_ALGORITHM_MAP.put("MD5", Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_MD5);
    }

    /**
     * Kept so engineReset can build a fresh transform with the same algorithm.
     */
    private final DigestTransformParameters params;

    private Transform transform;

    SkbMessageDigestSpi(String algorithm) {
        SkbIntegrity.selfIntegrityChecking();

        Transform.DigestAlgorithm skbAlgorithm = SKB_ALGORITHM_MAP.get(algorithm.toUpperCase());
        this.params = new DigestTransformParameters(skbAlgorithm);
        try {
            this.transform = Engine.createTransform(Transform.TransformType.SKB_TRANSFORM_TYPE_DIGEST,
                    this.params);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void engineReset() {
        try {
            // Reset discards the old transform and opens a new one instead of clearing it.
            this.transform = Engine.createTransform(Transform.TransformType.SKB_TRANSFORM_TYPE_DIGEST,
                    this.params);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void engineUpdate(byte input) {
        try {
            byte[] bytes = new byte[1];
            bytes[0] = input;
            this.transform.addBytes(bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        try {
            this.transform.addBytes(input, offset, len);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected byte[] engineDigest() {
        try {
            byte[] ret = this.transform.getOutput();
            // Resetting after reading the output matches the MessageDigest rule that digest()
            // leaves the object ready for new input.
            engineReset();
            return ret;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
