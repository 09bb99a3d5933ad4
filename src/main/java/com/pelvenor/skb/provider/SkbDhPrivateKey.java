/*
 * Creating one of these keys starts a prime Diffie-Hellman key agreement in SKB at once. The
 * constructor asks Engine for a KeyAgreement built from the spec's prime parameters. It then wraps
 * the agreement's public value, with the spec's DHParameterSpec, as the matching SkbDhPublicKey.
 * The agreement object stays held here and is exposed through getKeyAgreement.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Engine;
import com.pelvenor.skb.KeyAgreement;

import java.security.PrivateKey;

final class SkbDhPrivateKey extends SkbKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    private final KeyAgreement keyAgreement;
    private final SkbDhPublicKey publicKey;

    SkbDhPrivateKey(String algorithm, SkbDhParameterSpec dhParamSpec) throws Exception {
        super(algorithm);

        keyAgreement = Engine.createKeyAgreement(
                KeyAgreement.KeyAgreementAlgorithm.SKB_KEY_AGREEMENT_ALGORITHM_PRIME_DH, dhParamSpec.getPrimeDhParams());
        publicKey = new SkbDhPublicKey(algorithm, keyAgreement.getPublicKey(), dhParamSpec.getDHParameterSpec());
    }

    SkbDhPublicKey getPublicKey() {
        return publicKey;
    }

    KeyAgreement getKeyAgreement() {
        return keyAgreement;
    }

}
