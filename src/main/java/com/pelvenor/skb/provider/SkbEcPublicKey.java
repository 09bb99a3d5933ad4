/*
 * Turns raw SKB EC public key bytes into a JCE ECPublicKey. The constructor splits the spec's byte
 * array into X and Y halves to build the point W, and takes the curve parameters from the same
 * spec. The spec itself is kept so that getPublicKeyData can return the original bytes.
 */
package com.pelvenor.skb.provider;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

final class SkbEcPublicKey extends SkbKey implements ECPublicKey {

    private static final long serialVersionUID = 1L;

    private final ECPoint w;
    private final ECParameterSpec ecParamSpec;

    private final SkbEcPublicKeySpec skbEcPublicKeySpec;

    SkbEcPublicKey(String algorithm, SkbEcPublicKeySpec skbEcPublicKeySpec) {
        super(algorithm);

        this.skbEcPublicKeySpec = skbEcPublicKeySpec;
        byte[] publicKeyData = skbEcPublicKeySpec.getPublicKeyData();
        // The data holds X followed by Y with no prefix, each taking half; for example, 64 bytes
        // give two 32-byte coordinates, each read as unsigned.
        int publicKeySize = publicKeyData.length / 2;

        // Extract x and y coordinates
        byte[] x = new byte[publicKeySize];
        byte[] y = new byte[publicKeySize];
        System.arraycopy(publicKeyData, 0, x, 0, publicKeySize);
        System.arraycopy(publicKeyData, publicKeySize, y, 0, publicKeySize);

        w = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
        ecParamSpec = skbEcPublicKeySpec.getECParameterSpec();
    }

    byte[] getPublicKeyData() {
        return skbEcPublicKeySpec.getPublicKeyData();
    }

    @Override
    public ECParameterSpec getParams() {
        // The spec stores null when it could not produce JCE curve parameters, and that case is
        // reported here as a custom curve.
        if (ecParamSpec == null) {
            throw new UnsupportedOperationException("Operation not supported for custom curves");
        }
        return ecParamSpec;
    }

    @Override
    public ECPoint getW() {
        return w;
    }

}
