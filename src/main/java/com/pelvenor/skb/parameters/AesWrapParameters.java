package com.pelvenor.skb.parameters;

/**
 * Parameter class for AES wrap.
 */
public class AesWrapParameters implements WrappingParameters {
    /**
     * Held by reference, not copied.
     */
    private byte[] iv;

    /**
     * Create parameters for AES wrap.
     *
     * @param iv The IV to wrap with.
     */
    public AesWrapParameters(byte[] iv) {
        this.iv = iv;
    }

    /**
     * Return the IV.
     *
     * @return byte[]
     */
    public byte[] getIv() {
        return iv;
    }
}
