/*
 * Holds an EC public key as raw SKB binary bytes, together with its algorithm name and, when
 * available, the JCE curve parameters. The public constructor derives the bytes from an
 * SkbEcPrivateKey by asking its SecureData for the public key in ECC binary format for the given
 * curve. The package-private constructor takes bytes already in hand, as SkbEcdhPrivateKey does.
 * SkbEcPublicKey reads the stored fields back.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.SecureData;
import com.pelvenor.skb.parameters.EccParameters;

import java.security.PrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.KeySpec;

public final class SkbEcPublicKeySpec implements KeySpec {

    private final String algorithm;
    private final ECParameterSpec ecParamSpec;
    private final byte[] publicKeyData;

    SkbEcPublicKeySpec(String algorithm, SkbEcParameterSpec skbEcParamSpec, byte[] bytes) {
        this.algorithm = algorithm;
        ECParameterSpec ecParamSpec = null;
        // A failure to produce the JCE curve spec is swallowed and recorded as null, so the spec
        // can still be built; SkbEcPublicKey.getParams then throws instead.
        try {
            ecParamSpec = skbEcParamSpec.getECParameterSpec();
        } catch (Exception ignore) { }
        this.ecParamSpec = ecParamSpec;
        publicKeyData = bytes;
    }

    public SkbEcPublicKeySpec(String algorithm, SkbEcParameterSpec skbEcParamSpec, PrivateKey privateKey) {
        this(algorithm, skbEcParamSpec, getPublicKeyData(skbEcParamSpec, privateKey));
    }

    private static byte[] getPublicKeyData(SkbEcParameterSpec skbEcParamSpec, PrivateKey privateKey) {
        byte[] publicKeyData;
        // Only keys whose material lives in SKB SecureData can yield a public key here; any other
        // key class is refused.
        if (!(privateKey instanceof SkbEcPrivateKey)) {
            throw new RuntimeException("Unsupported private key class: " + privateKey.getClass());
        }
        try {
            SecureData secureData = ((SkbEcPrivateKey) privateKey).getSecureData();
            EccParameters eccParam = skbEcParamSpec.getEccParameters();
            publicKeyData = secureData.getPublicKey(SecureData.DataFormat.SKB_DATA_FORMAT_ECC_BINARY, eccParam);
        } catch (Exception ex) {
            throw new RuntimeException("Failed to create public key spec", ex);
        }
        return publicKeyData;
    }

    String getAlgorithm() {
        return algorithm;
    }

    ECParameterSpec getECParameterSpec() {
        return ecParamSpec;
    }

    byte[] getPublicKeyData() {
        return publicKeyData;
    }

}
