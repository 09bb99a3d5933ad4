package com.pelvenor.skb.parameters;

import com.pelvenor.skb.Cipher;
import com.pelvenor.skb.SecureData;

/**
 * Parameter class for key derivations based on cipher operations.
 */
public class CipherDerivationParameters implements DerivationParameters {
    /**
     * Every field is set once by the only constructor and can be replaced through setters; none is
     * validated here.
     */
    private Cipher.CipherAlgorithm cipherAlgorithm;
    private Cipher.CipherDirection cipherDirection;
    private CipherParameters cipherParameters;
    private int cipherFlags;
    /**
     * The IV array is kept by reference, so later changes the caller makes to it show through
     * getIv.
     */
    private byte[] iv;
    /**
     * iv_size is tracked apart from iv: nothing ties it to iv.length, setIv leaves it unchanged,
     * and setIvSize never touches the array.
     */
    private long iv_size;
    private SecureData secureData;

    /**
     * Create parameters for cipher derivations.
     *
     * @param cipherAlgorithm  The cipher algorithm to use.
     * @param cipherDirection  The direction to use.
     * @param cipherParameters The cipher parameters type (extension to parameters).
     * @param cipherFlags      Directives for how to do the operation.
     * @param iv               The IV or nonce for the operation.
     * @param iv_size          The IV or nonce size in bytes.
     * @param secureData       The key to use.
     */
    public CipherDerivationParameters(Cipher.CipherAlgorithm cipherAlgorithm, Cipher.CipherDirection cipherDirection, CipherParameters cipherParameters, int cipherFlags, byte[] iv, long iv_size, SecureData secureData) {
        this.cipherAlgorithm = cipherAlgorithm;
        this.cipherDirection = cipherDirection;
        // Extension object for mode-specific settings such as CtrModeCipherParameters; nothing
        // here rejects null.
        this.cipherParameters = cipherParameters;
        this.cipherFlags = cipherFlags;
        this.iv = iv;
        this.iv_size = iv_size;
        this.secureData = secureData;
    }

    /**
     * Return the cipher algorithm.
     *
     * @return Cipher.CipherAlgorithm
     */
    public Cipher.CipherAlgorithm getAlgorithm() {
        // Accessor names drop the cipher prefix: getAlgorithm, getDirection and getFlags read
        // cipherAlgorithm, cipherDirection and cipherFlags.
        return cipherAlgorithm;
    }

    /**
     * Set the cipher algorithm.
     *
     * @param cipherAlgorithm Cipher.CipherAlgorithm
     */
    public void setAlgorithm(Cipher.CipherAlgorithm cipherAlgorithm) {
        this.cipherAlgorithm = cipherAlgorithm;
    }

    /**
     * Return the direction.
     *
     * @return Cipher.CipherDirection
     */
    public Cipher.CipherDirection getDirection() {
        return cipherDirection;
    }

    /**
     * Set the direction of operation.
     *
     * @param cipherDirection (Cipher.CipherDirection)
     */
    public void setDirection(Cipher.CipherDirection cipherDirection) {
        this.cipherDirection = cipherDirection;
    }

    /**
     * Return the cipher parameters.
     *
     * @return CipherParameters
     */
    public CipherParameters getCipherParameters() {
        return cipherParameters;
    }

    /**
     * Set the cipher parameters extension.
     *
     * @param cipherParameters CipherParameters
     */
    public void setCipherParameters(CipherParameters cipherParameters) {
        this.cipherParameters = cipherParameters;
    }

    /**
     * Return the operation flags.
     *
     * @return int
     */
    public int getFlags() {
        return cipherFlags;
    }

    /**
     * Set operation flags.
     *
     * @param cipherFlags int
     */
    public void setFlags(int cipherFlags) {
        this.cipherFlags = cipherFlags;
    }

    /**
     * Return the IV.
     *
     * @return byte[]
     */
    public byte[] getIv() {
        return iv;
    }

    /**
     * Set the IV.
     *
     * @param iv byte[]
     */
    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    /**
     * Return the IV size.
     *
     * @return long
     */
    public long getIvSize() {
        return iv_size;
    }

    /**
     * Set the IV size.
     *
     * @param iv_size long
     */
    public void setIvSize(long iv_size) {
        this.iv_size = iv_size;
    }

    /**
     * Return the key.
     *
     * @return SecureData
     */
    public SecureData getCipherKey() {
        // The key is exposed as getCipherKey although the field is named secureData.
        return secureData;
    }

    /**
     * Set the key for the cipher operation.
     *
     * @param secureData SecureData
     */
    public void setCipherKey(SecureData secureData) {
        this.secureData = secureData;
    }
}
