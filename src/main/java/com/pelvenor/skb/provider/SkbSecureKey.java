/*
 * Base for provider keys that carry a SecureData handle next to the algorithm name kept by SkbKey.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.SecureData;

abstract class SkbSecureKey extends SkbKey {

    private static final long serialVersionUID = 1L;

    private final SecureData secureData;

    SkbSecureKey(String algorithm, SecureData secureData) {
        super(algorithm);
        this.secureData = secureData;
    }

    SecureData getSecureData() {
        return this.secureData;
    }

    int getSize() {
        // A key without SecureData reports size 0.
        return (this.secureData == null) ? 0 : this.secureData.getInfo().size;
    }
}
