package com.pelvenor.skb.parameters;

/**
 * Parameter class for key derivations based on SHA-1.
 */
public class Sha1DerivationParameters implements DerivationParameters {
    /**
     * Number of SHA-1 rounds, held as a long with no range check, so zero or negative counts are
     * kept as given.
     */
    private long roundCount;
    /**
     * Desired output length in bytes; also unchecked.
     */
    private long outputSize;

    /**
     * Create parameters for SHA-1 based derivation.
     *
     * @param roundCount The number of rounds.
     * @param outputSize The desired output size in bytes.
     */
    public Sha1DerivationParameters(long roundCount, long outputSize) {
        this.roundCount = roundCount;
        this.outputSize = outputSize;
    }

    /**
     * Get the round count.
     *
     * @return long
     */
    public long getRoundCount() {
        return roundCount;
    }

    /**
     * Set the round count.
     *
     * @param roundCount long
     */
    public void setRoundCount(long roundCount) {
        this.roundCount = roundCount;
    }

    /**
     * Get the output size.
     *
     * @return long
     */
    public long getOutputSize() {
        return outputSize;
    }

    /**
     * Set the output size.
     *
     * @param outputSize long
     */
    public void setOutputSize(long outputSize) {
        this.outputSize = outputSize;
    }
}
