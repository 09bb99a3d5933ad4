package com.pelvenor.skb.parameters;

/**
 * Holds label, context and output size for a NIST SP 800-108 counter-mode KDF with AES-128 CMAC;
 * there is no no-argument constructor.
 */
public class Nist800108CounterCmacAes128Parameters implements DerivationParameters {
    private byte[] label;
    private byte[] context;
    /**
     * Each size is stored apart from its array; nothing ties label_size to label.length or
     * context_size to context.length, and setting one never updates the other.
     */
    private long label_size;
    private long context_size;
    /**
     * Output length in bytes; no range check, so zero or negative values are stored as given.
     */
    private long output_size;

    /**
     * Create parameters for Key Derivation based on NIST SP 800-108
     * Counter Mode using AES-128 CMAC.
     *
     * @param label          Label
     * @param context        Context
     * @param label_size     Label size in bytes
     * @param context_size   Context size in bytes
     * @param output_size    Desired output size in bytes.
     */
    public Nist800108CounterCmacAes128Parameters(byte[] label, byte[] context, long label_size, long context_size, long output_size) {
        // label and context are kept by reference, not copied.
        this.label = label;
        this.context = context;
        this.label_size = label_size;
        this.context_size = context_size;
        this.output_size = output_size;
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
     * Get context.
     *
     * @return byte[]
     */
    public byte[] getContext() {
        return context;
    }

    /**
     * Set context.
     *
     * @param context byte[]
     */
    public void setContext(byte[] context) {
        this.context = context;
    }

    /**
     * Get label size.
     *
     * @return long
     */
    public long getLabelSize() {
        return label_size;
    }

    /**
     * Set label size.
     *
     * @param label_size long
     */
    public void setLabelSize(long label_size) {
        this.label_size = label_size;
    }

    /**
     * Get context size.
     *
     * @return long
     */
    public long getContextSize() {
        return context_size;
    }

    /**
     * Set context size.
     *
     * @param context_size long
     */
    public void setContextSize(long context_size) {
        this.context_size = context_size;
    }

    /**
     * Get output size.
     *
     * @return long
     */
    public long getOutputSize() {
        return output_size;
    }

    /**
     * Set output size.
     *
     * @param output_size long
     */
    public void setOutputSize(long output_size) {
        this.output_size = output_size;
    }
}
