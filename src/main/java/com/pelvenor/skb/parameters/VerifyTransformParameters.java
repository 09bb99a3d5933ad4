package com.pelvenor.skb.parameters;

import com.pelvenor.skb.SecureData;
import com.pelvenor.skb.Transform;

/**
 * Parameter class for signature verification.
 */
public class VerifyTransformParameters implements TransformParameters {
    private Transform.SignatureAlgorithm algorithm;
    private SecureData key;
    /**
     * Signature bytes are held by reference, so later changes by the caller show through
     * getSignature.
     */
    private byte[] signature;

    /**
     * Create parameters for signature verification.
     *
     * @param algorithm The signature algorithm to verify with.
     * @param key       The key to verify with.
     * @param signature The signature to verify.
     */
    public VerifyTransformParameters(Transform.SignatureAlgorithm algorithm, SecureData key, byte[] signature) {
        // Nothing here checks that the signature suits the algorithm or that key is non-null.
        this.algorithm = algorithm;
        this.key = key;
        this.signature = signature;
    }

    /**
     * Leaves algorithm, key and signature null until the setters are called.
     */
    public VerifyTransformParameters() {

    }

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
     * Set key.
     *
     * @param key SecureData
     */
    public void setKey(SecureData key) {
        this.key = key;
    }

    /**
     * Get signature.
     *
     * @return byte[]
     */
    public byte[] getSignature() {
        return signature;
    }

    /**
     * Set signature.
     *
     * @param signature byte[]
     */
    public void setSignature(byte[] signature) {
        this.signature = signature;
    }
}
