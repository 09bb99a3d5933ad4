package com.pelvenor.skb.parameters;

/**
 * Parameter class for key derivations based to select ODD/EVEN bytes of input.
 */
public class SelectBytesDerivationParameters implements DerivationParameters {
    /**
     * Chooses odd or even bytes of the input; null is not rejected here.
     */
    private SelectBytesDerivationVariant variant;
    /**
     * Output length in bytes, exposed as getSize and setSize rather than under its field name; no
     * range check.
     */
    private long outputSize;

    /**
     * Create parameters for select bytes key derivations.
     *
     * @param variant    The variant to use.
     * @param outputSize The desired output size in bytes.
     */
    public SelectBytesDerivationParameters(SelectBytesDerivationVariant variant, long outputSize) {
        this.variant = variant;
        this.outputSize = outputSize;
    }

    /**
     * The variants of select bytes.
     */
    public enum SelectBytesDerivationVariant {
        SKB_SELECT_BYTES_DERIVATION_ODD_BYTES,
        SKB_SELECT_BYTES_DERIVATION_EVEN_BYTES
    }

    /**
     * Get the variant.
     *
     * @return SelectBytesDerivationVariant
     */
    public SelectBytesDerivationVariant getVariant() {
        return variant;
    }

    /**
     * Set the variant.
     *
     * @param variant SelectBytesDerivationVariant
     */
    public void setVariant(SelectBytesDerivationVariant variant) {
        this.variant = variant;
    }

    /**
     * Get the output size.
     *
     * @return long
     */
    public long getSize() {
        return outputSize;
    }

    /**
     * Set the output size.
     *
     * @param outputSize long
     */
    public void setSize(long outputSize) {
        this.outputSize = outputSize;
    }
}
