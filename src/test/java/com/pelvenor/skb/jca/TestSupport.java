package com.pelvenor.skb.jca;

import com.pelvenor.skb.provider.SkbHighSpeedAesProvider;
import com.pelvenor.skb.provider.SkbProvider;

import java.security.Security;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

final class TestSupport {

    private TestSupport() {
    }

    static synchronized void register() throws Exception {
        if (Security.getProvider(SkbProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new SkbProvider());
            Security.addProvider(new SkbHighSpeedAesProvider());
        }
    }

    static byte[] bytes(int length, int seed) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (seed + 7 * i);
        }
        return out;
    }

    static SecretKey secretKey(String algorithm, byte[] raw) throws Exception {
        return SecretKeyFactory.getInstance(algorithm, SkbProvider.PROVIDER_NAME)
                .generateSecret(new SecretKeySpec(raw, algorithm));
    }
}
