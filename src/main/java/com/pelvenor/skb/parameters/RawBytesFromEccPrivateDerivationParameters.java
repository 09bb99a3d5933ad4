package com.pelvenor.skb.parameters;

/**
 * Parameters for deriving a raw data object from an ECC key.
 */
public class RawBytesFromEccPrivateDerivationParameters implements DerivationParameters {
    private int derivationFlags;
    /**
     * Value 1 is the only flag defined in this class; derivationFlags is stored without being
     * checked against it.
     */
    public static final int SKB_DERIVATION_FLAG_OUTPUT_IN_BIG_ENDIAN = 1;

    /**
     * Construct parameters for raw derivation.
     *
     * @param derivationFlags The derivation flags.
     */
    public RawBytesFromEccPrivateDerivationParameters(int derivationFlags) {
        // Any int is accepted, including 0 with no bits set.
        this.derivationFlags = derivationFlags;
    }

    /**
     * Return the derivation flags.
     *
     * @return int
     */
    public int getFlags() {
        return derivationFlags;
    }

    /**
     * Set the derivation flags.
     *
     * @param derivationFlags The derivation flags to use.
     */
    public void setFlags(int derivationFlags) {
        this.derivationFlags = derivationFlags;
    }
}
