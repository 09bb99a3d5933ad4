package com.pelvenor.skb.parameters;

/**
 * Parameter class for DSA.
 */
public class DsaParameters implements SignExtendedParameters {
    /**
     * The L and N lengths are kept apart from p, q and g; nothing here checks them against the
     * lengths of the arrays.
     */
    private int lLength;
    private int nLength;
    /**
     * The arrays are held by reference, not copied, so later changes by the caller show through
     * the getters.
     */
    private byte[] p;
    private byte[] q;
    private byte[] g;

    /**
     * Leaves both lengths at 0 and p, q and g null until the setters are called.
     */
    public DsaParameters() {

    }

    /**
     * Create DSA parameters.
     *
     * @param lLength The L-length to use.
     * @param nLength The n-length to use.
     * @param p       Prime P.
     * @param q       Prime Q.
     * @param g       Base g.
     */
    public DsaParameters(int lLength, int nLength, byte[] p, byte[] q, byte[] g) {
        this.lLength = lLength;
        this.nLength = nLength;
        this.p = p;
        this.q = q;
        this.g = g;
    }

    /**
     * Return L length.
     *
     * @return int
     */
    public int getLLength() {
        return lLength;
    }

    /**
     * Return N length.
     *
     * @return int
     */
    public int getNLength() {
        return nLength;
    }

    /**
     * Return P.
     *
     * @return byte[] data containing P
     */
    public byte[] getP() {
        return p;
    }

    /**
     * Return Q.
     *
     * @return byte[] data containing Q
     */
    public byte[] getQ() {
        return q;
    }

    /**
     * Return G.
     *
     * @return byte[] data containing G
     */
    public byte[] getG() {
        return g;
    }

    /**
     * Set the L length.
     *
     * @param lLength int
     */
    public void setLLength(int lLength) {
        this.lLength = lLength;
    }

    /**
     * Set the N length.
     *
     * @param nLength int
     */
    public void setNLength(int nLength) {
        this.nLength = nLength;
    }

    /**
     * Set P.
     *
     * @param p byte[] data containing P
     */
    public void setP(byte[] p) {
        this.p = p;
    }

    /**
     * Set Q.
     *
     * @param q byte[] data containing Q
     */
    public void setQ(byte[] q) {
        this.q = q;
    }

    /**
     * Set G.
     *
     * @param g byte[] data containing G
     */
    public void setG(byte[] g) {
        this.g = g;
    }
}
