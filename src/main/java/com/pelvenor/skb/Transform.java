/*
 * Native-backed transform session for digesting, signing or verifying, returned by
 * Engine.createTransform for a TransformType. Input is fed through the addBytes overloads, or as a
 * handle through addSecureData. The result comes back as a byte array from getOutput. The nested
 * enums list the digest and signature algorithm choices.
 */
package com.pelvenor.skb;

public class Transform extends Wrapper {
    public Transform(long nativeObj) {
        super(nativeObj);
    }

    public enum TransformType {
        SKB_TRANSFORM_TYPE_DIGEST,
        SKB_TRANSFORM_TYPE_SIGN,
        SKB_TRANSFORM_TYPE_VERIFY
    };

    public enum DigestAlgorithm {
        SKB_DIGEST_ALGORITHM_SHA1,
        SKB_DIGEST_ALGORITHM_SHA224,
        SKB_DIGEST_ALGORITHM_SHA256,
        SKB_DIGEST_ALGORITHM_SHA384,
        SKB_DIGEST_ALGORITHM_SHA512,
        SKB_DIGEST_ALGORITHM_MD5
    };

    /**
     * Grouped by family as the inline comments mark. Each RSA-PSS _EX variant is a separate
     * constant with its own ordinal, so the position of every group matters to anything that
     * relies on ordinal().
     */
    public enum SignatureAlgorithm {
        SKB_SIGNATURE_ALGORITHM_AES_128_CMAC,

        //SHA-1 based HMAC
        SKB_SIGNATURE_ALGORITHM_HMAC_SHA1,

        //SHA-2 based HMAC
        SKB_SIGNATURE_ALGORITHM_HMAC_SHA224,
        SKB_SIGNATURE_ALGORITHM_HMAC_SHA256,
        SKB_SIGNATURE_ALGORITHM_HMAC_SHA384,
        SKB_SIGNATURE_ALGORITHM_HMAC_SHA512,

        //MD5 based HMAC
        SKB_SIGNATURE_ALGORITHM_HMAC_MD5,

        //RSASSA-PKCS1-v1_5 signatures
        SKB_SIGNATURE_ALGORITHM_RSA,
        SKB_SIGNATURE_ALGORITHM_RSA_SHA1,
        SKB_SIGNATURE_ALGORITHM_RSA_SHA224,
        SKB_SIGNATURE_ALGORITHM_RSA_SHA256,
        SKB_SIGNATURE_ALGORITHM_RSA_SHA384,
        SKB_SIGNATURE_ALGORITHM_RSA_SHA512,
        SKB_SIGNATURE_ALGORITHM_RSA_MD5,

        //DSA signatures
        SKB_SIGNATURE_ALGORITHM_DSA,

        //ECDSA signatures
        SKB_SIGNATURE_ALGORITHM_ECDSA,
        SKB_SIGNATURE_ALGORITHM_ECDSA_SHA1,
        SKB_SIGNATURE_ALGORITHM_ECDSA_SHA224,
        SKB_SIGNATURE_ALGORITHM_ECDSA_SHA256,
        SKB_SIGNATURE_ALGORITHM_ECDSA_SHA384,
        SKB_SIGNATURE_ALGORITHM_ECDSA_SHA512,
        SKB_SIGNATURE_ALGORITHM_ECDSA_MD5,

        //RSASSA-PSS signatures
        SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA1,
        SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA224,
        SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA256,
        SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA384,
        SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA512,
        SKB_SIGNATURE_ALGORITHM_RSA_PSS_MD5,
        SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA1_EX,
        SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA224_EX,
        SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA256_EX,
        SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA384_EX,
        SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA512_EX,
        SKB_SIGNATURE_ALGORITHM_RSA_PSS_MD5_EX
    };

    public native void addBytes(byte[] data) throws Exception;

    /**
     * Feeds a sub-range chosen by offset and size instead of the whole array. Java performs no
     * range check, so any bounds handling is native.
     */
    public native void addBytes(byte[] data, int offset, int size) throws Exception;

    /**
     * Passes protected data as a SecureData handle instead of as a byte array.
     */
    public native void addSecureData(SecureData secureData) throws Exception;

    public native byte[] getOutput() throws Exception;

    protected native void finalize() throws Throwable;
}
