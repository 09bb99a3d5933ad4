package com.pelvenor.skb.parameters;

/**
 * Parameter class for key derivations that take a slice of the input.
 */
public class SliceDerivationParameters implements DerivationParameters {
    private long offset;
    private long size;

    /**
     * Create parameters for slice derivations.
     *
     * @param offset The offset of the first byte to keep.
     * @param size   The number of bytes to keep.
     */
    public SliceDerivationParameters(long offset, long size) {
        this.offset = offset;
        this.size = size;
    }

    /**
     * Return the offset.
     *
     * @return long
     */
    public long getOffset() {
        return offset;
    }

    /**
     * Return the size.
     *
     * @return long
     */
    public long getSize() {
        return size;
    }
}
