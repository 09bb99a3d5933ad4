/*
 * Handle to protected data, such as raw bytes or an RSA or ECC private key, whose contents sit
 * behind the native handle from Wrapper. In this class, data leaves the handle as byte arrays
 * through three methods: export (per ExportTarget), wrap (under another SecureData passed as
 * wrappingKey, with a Cipher algorithm) and getPublicKey. derive instead produces a new SecureData
 * from this one, and getInfo reports a type and a size through DataInfo.
 */
package com.pelvenor.skb;

import com.pelvenor.skb.parameters.DerivationParameters;
import com.pelvenor.skb.parameters.EccParameters;
import com.pelvenor.skb.parameters.ExportParameters;
import com.pelvenor.skb.parameters.WrappingParameters;

public class SecureData extends Wrapper {
    public SecureData(long nativeObj) {
        super(nativeObj);
    }

    /**
     * Also passed to Engine's creation and generation methods to state what kind of data is being
     * supplied or generated.
     */
    public enum DataType {
        SKB_DATA_TYPE_BYTES,
        SKB_DATA_TYPE_RSA_PRIVATE_KEY,
        SKB_DATA_TYPE_ECC_PRIVATE_KEY,
        SKB_DATA_TYPE_RSA_PUBLIC_KEY_CONTEXT
    };

    public enum DerivationAlgorithm {
        SKB_DERIVATION_ALGORITHM_XOR,
        SKB_DERIVATION_ALGORITHM_SLICE,
        SKB_DERIVATION_ALGORITHM_BLOCK_SLICE,
        SKB_DERIVATION_ALGORITHM_SELECT_BYTES,
        SKB_DERIVATION_ALGORITHM_SHA_1,
        SKB_DERIVATION_ALGORITHM_SHA_256,
        SKB_DERIVATION_ALGORITHM_SHA_384,
        SKB_DERIVATION_ALGORITHM_REVERSE_BYTES,
        SKB_DERIVATION_ALGORITHM_NIST_800_108_COUNTER_CMAC_AES128,
        SKB_DERIVATION_ALGORITHM_NIST_800_108_COUNTER_CMAC_AES128_L16BIT,
        SKB_DERIVATION_ALGORITHM_OMA_DRM_KDF2,
        SKB_DERIVATION_ALGORITHM_CIPHER,
        SKB_DERIVATION_ALGORITHM_RAW_BYTES_FROM_ECC_PRIVATE,
        SKB_DERIVATION_ALGORITHM_CMLA_KDF,
        SKB_DERIVATION_ALGORITHM_SHA_AES
    };

    /**
     * Selects the byte layout for input in Engine.createDataFromWrapped and wrapDataFromPlain, and
     * for output in getPublicKey.
     */
    public enum DataFormat {
        SKB_DATA_FORMAT_RAW,
        SKB_DATA_FORMAT_PKCS8,
        SKB_DATA_FORMAT_PKCS1,
        SKB_DATA_FORMAT_ECC_BINARY
    };

    public enum ExportTarget {
        SKB_EXPORT_TARGET_CLEARTEXT,
        SKB_EXPORT_TARGET_PERSISTENT,
        SKB_EXPORT_TARGET_CROSS_ENGINE,
        SKB_EXPORT_TARGET_CUSTOM
    };

    public native byte[] export(ExportTarget exportTarget, ExportParameters params) throws Exception;

    public native byte[] wrap(Cipher.CipherAlgorithm algorithm, WrappingParameters params, SecureData wrappingKey) throws Exception;

    public native SecureData derive(DerivationAlgorithm algorithm, DerivationParameters params) throws Exception;

    public native byte[] getPublicKey(DataFormat dataFormat, EccParameters params) throws Exception;

    public static class DataInfo {
        public DataType type;
        public int size;
    }

    /**
     * Unlike the other native methods in this class, this one declares no checked exception, so
     * callers need no try block.
     */
    public native DataInfo getInfo();

    protected native void finalize() throws Throwable;
}
