package com.pelvenor.skb.parameters;

public class RawBytesParameters implements GenerateParameters {
    /**
     * Count of bytes to generate; no range check, so zero or negative counts are stored as given.
     */
    private int byteCount;

    /**
     * Create parameters for random byte key generation.
     *
     * @param byteCount The number of bytes to generate.
     */
    public RawBytesParameters(int byteCount) {
        this.byteCount = byteCount;
    }

    /**
     * Get byteCount.
     *
     * @return byteCount
     */
    public int getByteCount() {
        return byteCount;
    }

    /**
     * Set byteCount.
     *
     * @param byteCount byteCount
     */
    public void setByteCount(int byteCount) {
        this.byteCount = byteCount;
    }
}
