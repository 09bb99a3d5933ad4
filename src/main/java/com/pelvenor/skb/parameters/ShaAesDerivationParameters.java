package com.pelvenor.skb.parameters;

import com.pelvenor.skb.SecureData;

/**
 * Parameter class for SHA-256 AES key derivation.
 */
public class ShaAesDerivationParameters implements DerivationParameters {
    /**
     * No setters: the secure part and both plain arrays are fixed at construction, and the arrays
     * are shared with the caller, not copied.
     */
    private SecureData secure_p;
    private byte[] plain1;
    private byte[] plain2;

    /**
     * Create parameters for SHA-256 AES based derivation.
     *
     * @param secure_p First secure part
     * @param plain1    First part of the plain text.
     * @param plain2    Second part of the plain text.
     */
    public ShaAesDerivationParameters(SecureData secure_p, byte[] plain1, byte[] plain2) {
        // Nothing here rejects null for any part.
        this.secure_p = secure_p;
        this.plain1 = plain1;
        this.plain2 = plain2;
    }

    /**
     * Get secure_p.
     *
     * @return SecureData
     */
    public SecureData getSecureP() {
        return secure_p;
    }

    /**
     * Get first plain part.
     *
     * @return byte[]
     */
    public byte[] getPlain1() {
        return plain1;
    }

    /**
     * Get second plain part.
     *
     * @return byte[]
     */
    public byte[] getPlain2() {
        return plain2;
    }
}
