/*
 * Base for the SKB-backed JCE keys. It stores the algorithm name given at construction, which
 * subclasses cannot change. It throws UnsupportedOperationException for getEncoded, and for
 * getFormat unless a subclass overrides it, so callers cannot read key bytes through the Key
 * interface.
 */
package com.pelvenor.skb.provider;

import java.security.Key;

/*
 * Base class for various SKB keys.
 */
abstract class SkbKey implements Key {

    private static final long serialVersionUID = 1L;

    private final String algorithm;

    SkbKey(String algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public final String getAlgorithm() {
        return algorithm;
    }

    /**
     * Not supported.
     */
    @Override
    public String getFormat() {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     */
    @Override
    public final byte[] getEncoded() {
        throw new UnsupportedOperationException();
    }

}
