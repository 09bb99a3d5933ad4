/*
 * Marks SKB-held EC private key material as a JCE PrivateKey and only passes the algorithm and
 * SecureData on to SkbSecureKey.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.SecureData;

import java.security.PrivateKey;

final class SkbEcPrivateKey extends SkbSecureKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    SkbEcPrivateKey(String algorithm, SecureData secureData) {
        super(algorithm, secureData);
    }
}
