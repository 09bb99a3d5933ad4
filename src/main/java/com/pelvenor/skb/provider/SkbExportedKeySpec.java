package com.pelvenor.skb.provider;

import java.security.spec.KeySpec;

/**
 * A key exported by the engine: the form in which the key factories hand out a key and take it
 * back.
 */
public final class SkbExportedKeySpec implements KeySpec {

    private final String algorithm;
    private final byte[] encoded;

    public SkbExportedKeySpec(String algorithm, byte[] encoded) {
        this.algorithm = algorithm;
        this.encoded = encoded;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public byte[] getEncoded() {
        return encoded;
    }
}
