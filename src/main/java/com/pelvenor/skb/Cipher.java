/*
 * Represents one cipher instance held on the native side. Instances come back from
 * Engine.createCipher with an algorithm, a direction, flags, parameters and a SecureData key, and
 * are then driven through processBuffer. The Java object carries only the long handle inherited
 * from Wrapper, and both processBuffer and finalize are native, so the work and any cleanup at
 * garbage collection run outside Java.
 */
package com.pelvenor.skb;

public class Cipher extends Wrapper {
    public Cipher(long nativeObj) {
        super(nativeObj);
    }

    /**
     * Flag value 1. Engine.createCipher takes its flags as a plain int, so this is the kind of
     * value passed there.
     */
    public static final int SKB_CIPHER_FLAG_HIGH_SPEED = 1;

    /**
     * The enum constants carry no values of their own, so only their names and declaration order
     * identify them. Inserting or reordering constants changes their ordinal().
     */
    public enum CipherAlgorithm {
        SKB_CIPHER_ALGORITHM_NULL,
        SKB_CIPHER_ALGORITHM_AES_128_ECB,
        SKB_CIPHER_ALGORITHM_AES_128_CBC,
        SKB_CIPHER_ALGORITHM_AES_128_CTR,
        SKB_CIPHER_ALGORITHM_RSA_1_5,
        SKB_CIPHER_ALGORITHM_RSA_OAEP_MD5,
        SKB_CIPHER_ALGORITHM_RSA_OAEP,
        SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA224,
        SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA256,
        SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA384,
        SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA512,
        SKB_CIPHER_ALGORITHM_ECC_ELGAMAL,
        SKB_CIPHER_ALGORITHM_AES_192_ECB,
        SKB_CIPHER_ALGORITHM_AES_192_CBC,
        SKB_CIPHER_ALGORITHM_AES_192_CTR,
        SKB_CIPHER_ALGORITHM_AES_256_ECB,
        SKB_CIPHER_ALGORITHM_AES_256_CBC,
        SKB_CIPHER_ALGORITHM_AES_256_CTR,
        SKB_CIPHER_ALGORITHM_DES_ECB,
        SKB_CIPHER_ALGORITHM_DES_CBC,
        SKB_CIPHER_ALGORITHM_TRIPLE_DES_ECB,
        SKB_CIPHER_ALGORITHM_TRIPLE_DES_CBC,
        SKB_CIPHER_ALGORITHM_RSA,
        SKB_CIPHER_ALGORITHM_NIST_AES,
        SKB_CIPHER_ALGORITHM_AES_CMLA,
        SKB_CIPHER_ALGORITHM_RSA_CMLA,
        SKB_CIPHER_ALGORITHM_XOR
    };

    public enum CipherDirection {
        SKB_CIPHER_DIRECTION_ENCRYPT,
        SKB_CIPHER_DIRECTION_DECRYPT
    };

    public enum CbcPadding {
        SKB_CBC_PADDING_TYPE_NONE,
        SKB_CBC_PADDING_TYPE_XMLENC
    };

    /**
     * The input is given as an array with an offset and a length, but the output only as an array
     * with an offset. The room available after outOffset is therefore known only from outBuffer
     * itself. Java does no range checks, so both the returned int and any bounds handling come
     * from the native side.
     */
    public native int processBuffer(
            byte[] inBuffer,
            int inOffset,
            int inLength,
            byte[] iv,
            byte[] outBuffer,
            int outOffset) throws Exception;

    protected native void finalize() throws Throwable;
}
