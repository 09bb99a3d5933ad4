/*
 * Runs an ECDH key agreement in SKB for the curve described by an SkbEcParameterSpec, and keeps it
 * as the private half. The constructor creates the agreement from the spec's ECC parameters and
 * wraps the agreement's public value as an SkbEcPublicKey. It also records the spec's key size.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Engine;
import com.pelvenor.skb.KeyAgreement;

import java.security.PrivateKey;

final class SkbEcdhPrivateKey extends SkbKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    private final KeyAgreement keyAgreement;
    private final SkbEcPublicKey publicKey;
    private final int keySize;

    SkbEcdhPrivateKey(String algorithm, SkbEcParameterSpec skbEcParamSpec) throws Exception {
        super(algorithm);

        keyAgreement = Engine.createKeyAgreement(
                KeyAgreement.KeyAgreementAlgorithm.SKB_KEY_AGREEMENT_ALGORITHM_ECDH, skbEcParamSpec.getEccParameters());
        publicKey = new SkbEcPublicKey(
                "ECDH", new SkbEcPublicKeySpec(algorithm, skbEcParamSpec, keyAgreement.getPublicKey()));
        keySize = skbEcParamSpec.getKeySize();
    }

    int getKeySize() {
        return keySize;
    }

    SkbEcPublicKey getPublicKey() {
        return publicKey;
    }

    KeyAgreement getKeyAgreement() {
        return keyAgreement;
    }

}
