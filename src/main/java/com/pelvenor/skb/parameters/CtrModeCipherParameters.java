package com.pelvenor.skb.parameters;

/**
 * Cipher extension carrying the CTR counter size in bytes.
 */
public class CtrModeCipherParameters implements CipherParameters {
    private int counterSize;

    /**
     * Leaves counterSize at 0 until setCounterSize is called.
     */
    public CtrModeCipherParameters() {

    }

    /**
     * Create parameters for CTR mode.
     *
     * @param counterSize The size of the counter in bytes.
     */
    public CtrModeCipherParameters(int counterSize) {
        // No range check, so zero or negative sizes are stored as given.
        this.counterSize = counterSize;
    }

    /**
     * Return the size of the counter in bytes.
     *
     * @return int
     */
    public int getCounterSize() {
        return counterSize;
    }

    /**
     * Set the size of the counter in bytes.
     *
     * @param counterSize int
     */
    public void setCounterSize(int counterSize) {
        this.counterSize = counterSize;
    }
}
