package com.pelvenor.skb.parameters;

import com.pelvenor.skb.Cipher;

/**
 * Parameter class for AES unwrap.
 */
public class AesUnwrapParameters implements WrappingParameters {
    /**
     * Null when built with the no-argument constructor and not yet set.
     */
    private Cipher.CbcPadding padding;

    public AesUnwrapParameters() {

    }

    /**
     * Create parameters for AES unwrap.
     *
     * @param padding The padding used.
     */
    public AesUnwrapParameters(Cipher.CbcPadding padding) {
        // Stored as given, null included; no padding scheme is chosen by this class.
        this.padding = padding;
    }

    /**
     * Return the padding scheme that was used.
     *
     * @return Cipher.CbcPadding
     */
    public Cipher.CbcPadding getPadding() {
        return padding;
    }

    /**
     * Set the padding scheme that was used.
     *
     * @param padding Cipher.CbcPadding
     */
    public void setPadding(Cipher.CbcPadding padding) {
        this.padding = padding;
    }
}
