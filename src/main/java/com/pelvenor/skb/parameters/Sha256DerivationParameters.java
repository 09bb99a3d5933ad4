package com.pelvenor.skb.parameters;

/**
 * Parameter class for key derivations based on SHA-256.
 */
public class Sha256DerivationParameters implements DerivationParameters {
    /**
     * With no setters the array references are fixed after construction, though callers can still
     * change the contents of the arrays.
     */
    private byte[] plain1;
    private byte[] plain2;

    /**
     * Create parameters for SHA-256 based derivation.
     *
     * @param plain1 First part of the plain text.
     * @param plain2 Second part of the plain text.
     */
    public Sha256DerivationParameters(byte[] plain1, byte[] plain2) {
        this.plain1 = plain1;
        this.plain2 = plain2;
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
