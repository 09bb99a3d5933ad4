/*
 * Native-backed key agreement session returned by Engine.createKeyAgreement for an ECDH, static
 * ECDH or prime DH algorithm. getPublicKey hands out a public key as plain bytes, while
 * computeSecret takes the peer's public key bytes and returns the result as a SecureData handle
 * rather than as bytes.
 */
package com.pelvenor.skb;

public class KeyAgreement extends Wrapper {
    public final static int SKB_KEY_AGREEMENT_MAXIMAL_SECRET_SIZE = 0;

    public KeyAgreement(long nativeObj) {
        super(nativeObj);
    }

    public enum KeyAgreementAlgorithm {
        SKB_KEY_AGREEMENT_ALGORITHM_ECDH,
        SKB_KEY_AGREEMENT_ALGORITHM_ECDH_STATIC,
        SKB_KEY_AGREEMENT_ALGORITHM_PRIME_DH
    };

    public enum PrimeDhLength {
        SKB_PRIME_DH_LENGTH_1024
    };

    public native byte[] getPublicKey() throws Exception;

    public native SecureData computeSecret(byte[] publicKey, int secretAlgorithm) throws Exception;

    protected native void finalize() throws Throwable;
}
