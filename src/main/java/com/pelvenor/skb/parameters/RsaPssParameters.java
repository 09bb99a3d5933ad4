package com.pelvenor.skb.parameters;

/**
 * Parameter class for RSA-PSS signatures.
 */
public class RsaPssParameters implements SignExtendedParameters {
    private int saltLength;
    /**
     * Null means a random salt of saltLength bytes.
     */
    private byte[] salt;

    /**
     * Create parameters for RSA-PSS.
     *
     * @param saltLength The salt length in bytes.
     * @param salt       A fixed salt, or null for a random one.
     */
    public RsaPssParameters(int saltLength, byte[] salt) {
        this.saltLength = saltLength;
        this.salt = salt;
    }

    /**
     * Return the salt length.
     *
     * @return int
     */
    public int getSaltLength() {
        return saltLength;
    }

    /**
     * Return the salt.
     *
     * @return byte[]
     */
    public byte[] getSalt() {
        return salt;
    }
}
