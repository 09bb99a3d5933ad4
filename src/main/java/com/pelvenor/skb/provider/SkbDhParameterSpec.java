/*
 * Bundles the inputs for a prime Diffie-Hellman key agreement in SKB with a standard JCE
 * DHParameterSpec. The constructor builds PrimeDhParameters, always at the 1024-bit length, from
 * the caller's data and random value. SkbDhPrivateKey reads both objects back: the prime
 * parameters go to SKB, and the JCE spec goes to the public key.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.KeyAgreement;
import com.pelvenor.skb.parameters.PrimeDhParameters;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DHParameterSpec;

/*
 * Provides Diffie-Hellman parameters to the SKB
 */
public final class SkbDhParameterSpec implements AlgorithmParameterSpec {

    private final PrimeDhParameters primeDhParams;
    private final DHParameterSpec dhParamSpec;

    public SkbDhParameterSpec(byte[] data, int[] randomValue, DHParameterSpec dhParamSpec) {
        // NOTE: we use 1024-bit prime DH in SKB
        final KeyAgreement.PrimeDhLength length = KeyAgreement.PrimeDhLength.SKB_PRIME_DH_LENGTH_1024;
        primeDhParams = new PrimeDhParameters(length, data, randomValue);
        this.dhParamSpec = dhParamSpec;
    }

    PrimeDhParameters getPrimeDhParams() {
        return primeDhParams;
    }

    DHParameterSpec getDHParameterSpec() {
        return dhParamSpec;
    }

}
