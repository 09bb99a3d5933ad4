package com.pelvenor.skb.parameters;

import com.pelvenor.skb.SecureData;
import com.pelvenor.skb.Transform;

/**
 * Parameter class for signing.
 */
public class SignTransformParameters implements TransformParameters {
    /**
     * Create parameters for signing.
     *
     * @param algorithm The algorithm to use for signing.
     * @param key       The key to sign with.
     */
    public SignTransformParameters(Transform.SignatureAlgorithm algorithm, SecureData key) {
        this.algorithm = algorithm;
        this.key = key;
    }

    /**
     * Leaves algorithm and key null until the setters are called.
     */
    public SignTransformParameters() {

    }

    /**
     * SignTransformParametersEx fills these through super(algorithm, key), and its no-argument
     * constructor leaves them null.
     */
    private Transform.SignatureAlgorithm algorithm;
    private SecureData key;

    /**
     * Get algorithm.
     *
     * @return SignatureAlgorithm
     */
    public Transform.SignatureAlgorithm getAlgorithm() {
        return algorithm;
    }

    /**
     * Set algorithm
     *
     * @param algorithm SignatureAlgorithm
     */
    public void setAlgorithm(Transform.SignatureAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Get key.
     *
     * @return SecureData
     */
    public SecureData getKey() {
        return key;
    }

    /**
     * Set key
     *
     * @param key SecureData
     */
    public void setKey(SecureData key) {
        this.key = key;
    }
}
