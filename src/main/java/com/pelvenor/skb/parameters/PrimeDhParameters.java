package com.pelvenor.skb.parameters;

import com.pelvenor.skb.KeyAgreement;

/**
 * There is no no-argument constructor, but every field can be replaced through the setters.
 */
public class PrimeDhParameters implements KeyAgreementParameters {
    private KeyAgreement.PrimeDhLength length;
    /**
     * Holds the prime as bytes; its length is not checked against the PrimeDhLength value.
     */
    private byte[] data;
    /**
     * The random value is held by reference, as ints rather than bytes like the prime.
     */
    private int[] randomValue;

    /**
     * Create parameters for prime Diffie-Hellman key agreement.
     *
     * @param length      The desired length of the key.
     * @param data        The prime to use.
     * @param randomValue The random data to use.
     */
    public PrimeDhParameters(KeyAgreement.PrimeDhLength length, byte[] data, int[] randomValue) {
        this.length = length;
        this.data = data;
        this.randomValue = randomValue;
    }

    /**
     * Return the length.
     *
     * @return PrimeDhLength
     */
    public KeyAgreement.PrimeDhLength getLength() {
        return length;
    }

    /**
     * Set the length.
     *
     * @param length The desired length.
     */
    public void setLength(KeyAgreement.PrimeDhLength length) {
        this.length = length;
    }

    /**
     * Return the data.
     *
     * @return byte[] containing the prime.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Set the group data.
     *
     * @param data byte[] containing the prime.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Return the random data.
     *
     * @return int[] containing the random data.
     */
    public int[] getRandomValue() {
        return randomValue;
    }

    /**
     * Set random data.
     *
     * @param value int[] containing the random data.
     */
    public void setRandomValue(int[] value) {
        this.randomValue = value;
    }
}
