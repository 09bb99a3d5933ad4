package com.pelvenor.skb.parameters;

import com.pelvenor.skb.Transform;

/**
 * Parameter class for Digest transform.
 */
public class DigestTransformParameters implements TransformParameters {
    /**
     * Null when built with the no-argument constructor and not yet set.
     */
    private Transform.DigestAlgorithm algorithm;

    public DigestTransformParameters() {

    }

    /**
     * Create parameters for a digest transform.
     *
     * @param algorithm The digest algorithm to use.
     */
    public DigestTransformParameters(Transform.DigestAlgorithm algorithm) {
        // Stored as given; nothing here rejects null.
        this.algorithm = algorithm;
    }

    /**
     * Return the digest algorithm.
     *
     * @return Transform.DigestAlgorithm
     */
    public Transform.DigestAlgorithm getAlgorithm() {
        return algorithm;
    }

    /**
     * Set the digest algorithm.
     *
     * @param algorithm Transform.DigestAlgorithm
     */
    public void setAlgorithm(Transform.DigestAlgorithm algorithm) {
        this.algorithm = algorithm;
    }
}
