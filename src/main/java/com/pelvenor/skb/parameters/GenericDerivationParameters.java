package com.pelvenor.skb.parameters;

import com.pelvenor.skb.SecureData;

/**
 * Generic parameter class used for various derivations.
 */
public class GenericDerivationParameters implements DerivationParameters {
    /**
     * plain_input_size is kept apart from plain_input; nothing ties it to the array length, and
     * setPlainInput leaves it unchanged.
     */
    private long plain_input_size;
    private byte[] plain_input;
    /**
     * A secure and a plain input can both be held at once; this class neither requires one nor
     * checks which is set.
     */
    private SecureData secure_input;

    /**
     * Create a parameter object for use with derivation functions.
     *
     * @param secure_input   If using a secure input, pass it here.
     * @param plain_input    If using a plain input, pass it here.
     * @param plain_input_size The size of the plain_input.
     */
    public GenericDerivationParameters(SecureData secure_input, byte[] plain_input, long plain_input_size) {
        // The plain array is kept by reference, not copied.
        this.plain_input = plain_input;
        this.secure_input = secure_input;
        this.plain_input_size = plain_input_size;
    }

    /**
     * Return the size of the plain input data.
     *
     * @return long
     */
    public long getPlainInputSize() {
        return plain_input_size;
    }

    /**
     * Set the plain input size.
     *
     * @param plain_input_size long
     */
    public void setPlainInputSize(long plain_input_size) {
        this.plain_input_size = plain_input_size;
    }

    /**
     * Return the plain input data to use for the derivation.
     *
     * @return byte[]
     */
    public byte[] getPlainInput() {
        return plain_input;
    }

    /**
     * Set the plain input data (byte array) to use for the derivation.
     *
     * @param plain_input byte[]
     */
    public void setPlainInput(byte[] plain_input) {
        this.plain_input = plain_input;
    }

    /**
     * Get the secure_input input to use for the derivation (if any).
     *
     * @return SecureData
     */
    public SecureData getSecureInput() {
        return secure_input;
    }

    /**
     * Set the secure_input (SecureData) to use for the derivation.
     *
     * @param secure_input SecureData
     */
    public void setSecureInput(SecureData secure_input) {
        this.secure_input = secure_input;
    }
}
