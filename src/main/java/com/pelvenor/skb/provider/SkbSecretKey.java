/*
 * Marks a SecureData-backed key as a JCA SecretKey, adding nothing beyond SkbSecureKey.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.SecureData;

import javax.crypto.SecretKey;

final class SkbSecretKey extends SkbSecureKey implements SecretKey {

    private static final long serialVersionUID = 1L;

    SkbSecretKey(String algorithm, SecureData secureData) {
        super(algorithm, secureData);
    }
}
