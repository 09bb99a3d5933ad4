/*
 * Presents an SKB Diffie-Hellman public value through the standard DHPublicKey interface.
 */
package com.pelvenor.skb.provider;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

final class SkbDhPublicKey extends SkbKey implements DHPublicKey {

    private static final long serialVersionUID = 1L;

    private final BigInteger Y;
    private final DHParameterSpec dhParamSpec;

    SkbDhPublicKey(String algorithm, byte[] dhPublicKey, DHParameterSpec dhParamSpec) {
        super(algorithm);
        // Sign argument 1 reads the bytes as an unsigned big-endian number, so a leading byte such
        // as 0x80 still gives a positive Y.
        Y = new BigInteger(1, dhPublicKey);
        this.dhParamSpec = dhParamSpec;
    }

    @Override
    public DHParameterSpec getParams() {
        return dhParamSpec;
    }

    @Override
    public BigInteger getY() {
        return Y;
    }
}
