package com.pelvenor.skb.parameters;

/**
 * Describes a custom curve; the EccParameters and EcdhParameters constructors that take only
 * domain parameters pair it with SKB_ECC_CURVE_CUSTOM.
 */
public class EccDomainParameters {
    /**
     * The bit lengths are stored apart from the arrays; nothing here checks that prime or order
     * fit them.
     */
    private int primeBitLength;
    private int orderBitLength;
    /**
     * All arrays are held by reference, not copied, so a caller's later edits show through the
     * getters.
     */
    private int[] prime;
    private int[] a;
    private int[] gx;
    private int[] gy;
    private int[] order; // Also called N.

    /**
     * Leaves both bit lengths at 0 and every array null until the setters are called.
     */
    public EccDomainParameters() {
    }

    /**
     * Create the ECC domain parameters.
     *
     * @param primeBitLength ECC prime bit length.
     * @param orderBitLength ECC order bit length.
     * @param prime          ECC prime.
     * @param a              ECC a value.
     * @param gx             ECC Gx value.
     * @param gy             ECC Gy value.
     * @param order          ECC order (N) value.
     */
    public EccDomainParameters(int primeBitLength, int orderBitLength, int[] prime, int[] a, int[] gx, int[] gy, int[] order) {
        this.primeBitLength = primeBitLength;
        this.orderBitLength = orderBitLength;
        this.prime = prime;
        this.a = a;
        this.gx = gx;
        this.gy = gy;
        this.order = order;
    }

    /**
     * Get prime bit length.
     *
     * @return int
     */
    public int getPrimeBitLength() {
        return primeBitLength;
    }

    /**
     * Set prime bit length.
     *
     * @param primeBitLength int
     */
    public void setPrimeBitLength(int primeBitLength) {
        this.primeBitLength = primeBitLength;
    }

    /**
     * Get ECC prime.
     *
     * @return int[]
     */
    public int[] getPrime() {
        return prime;
    }

    /**
     * Set ECC prime.
     *
     * @param prime int[]
     */
    public void setPrime(int[] prime) {
        this.prime = prime;
    }

    /**
     * Get ECC a.
     *
     * @return int[]
     */
    public int[] getA() {
        return a;
    }

    /**
     * Set ECC a.
     *
     * @param a int[]
     */
    public void setA(int[] a) {
        this.a = a;
    }

    /**
     * Get ECC Gx.
     *
     * @return int[]
     */
    public int[] getGx() {
        return gx;
    }

    /**
     * Set ECC Gx.
     *
     * @param gx int[]
     */
    public void setGx(int[] gx) {
        this.gx = gx;
    }

    /**
     * Get ECC Gy.
     *
     * @return int[]
     */
    public int[] getGy() {
        return gy;
    }

    /**
     * Set ECC Gy.
     *
     * @param gy int[]
     */
    public void setGy(int[] gy) {
        this.gy = gy;
    }

    /**
     * Get ECC order bit length.
     *
     * @return int
     */
    public int getOrderBitLength() {
        return orderBitLength;
    }

    /**
     * Set ECC order bit length.
     *
     * @param orderBitLength int
     */
    public void setOrderBitLength(int orderBitLength) {
        this.orderBitLength = orderBitLength;
    }

    /**
     * Get ECC order.
     *
     * @return int[]
     */
    public int[] getOrder() {
        return order;
    }

    /**
     * Set order (N).
     *
     * @param order int[]
     */
    public void setOrder(int[] order) {
        this.order = order;
    }
}
