/*
 * Marks a SecureData-backed key as a JCA PrivateKey; all of its state comes from SkbSecureKey.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.SecureData;

import java.security.PrivateKey;

final class SkbRsaPrivateKey extends SkbSecureKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    SkbRsaPrivateKey(String algorithm, SecureData secureData) {
        super(algorithm, secureData);
    }
}
