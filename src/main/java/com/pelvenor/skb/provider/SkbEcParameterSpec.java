package com.pelvenor.skb.provider;

import com.pelvenor.skb.parameters.EccParameters;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * Names one of the engine's fixed curves by its size in bits: 160, 192, 224, 256, 384 or 521.
 */
public final class SkbEcParameterSpec implements AlgorithmParameterSpec {

    private final int keySize;

    public SkbEcParameterSpec(int keySize) {
        this.keySize = keySize;
    }

    /**
     * A size with no fixed curve throws RuntimeException from EccParameters.
     */
    EccParameters getEccParameters() {
        return new EccParameters(keySize);
    }

    /**
     * The JDK's spec of the same named curve, secp160r1 or secp192r1 ... secp521r1.
     */
    ECParameterSpec getECParameterSpec() throws GeneralSecurityException {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp" + keySize + "r1"));
        return parameters.getParameterSpec(ECParameterSpec.class);
    }

    int getKeySize() {
        return keySize;
    }
}
