package com.pelvenor.skb.parameters;

/**
 * Parameter class for OMA DRM KDF2 key derivation.
 */
public class OmaDrmKdf2DerivationParameters implements DerivationParameters {
    /**
     * Unlike the NIST parameters, no separate label size is kept here.
     */
    private byte[] label;
    /**
     * Desired output in bytes; any long, zero or negative included, is stored unchecked.
     */
    private long outputSize;

    /**
     * Create parameters for OMA DRM KDF2 key derivation.
     *
     * @param label        Label
     * @param outputSize   Desired output size in bytes
     */
    public OmaDrmKdf2DerivationParameters(byte[] label, long outputSize) {
        this.label = label;
        this.outputSize = outputSize;
    }

    /**
     * Get label.
     *
     * @return byte[]
     */
    public byte[] getLabel() {
        return label;
    }

    /**
     * Set label.
     *
     * @param label byte[]
     */
    public void setLabel(byte[] label) {
        this.label = label;
    }

    /**
     * Get output size.
     *
     * @return long
     */
    public long getOutputSize() {
        return outputSize;
    }

    /**
     * Set output size.
     *
     * @param outputSize long
     */
    public void setOutputSize(long outputSize) {
        this.outputSize = outputSize;
    }
}
