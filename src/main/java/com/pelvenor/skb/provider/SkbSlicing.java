/*
 * Trims unwrapped key material to the size a target algorithm needs. adjustSecureData reads the
 * data's size and resolves plain AES to the largest AES size that fits. When the resolved
 * algorithm has a fixed size smaller than the data, it derives a slice. Equal sizes and algorithms
 * with no fixed size return the data unchanged.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.SecureData;
import com.pelvenor.skb.SecureData.DerivationAlgorithm;
import com.pelvenor.skb.parameters.SliceDerivationParameters;

import java.util.HashMap;
import java.util.Map;

final class SkbSlicing {

    enum Algo {
        AES,
        AES128,
        AES192,
        AES256,
        DES,
        EC,
        ECDSA,
        ECDH,
        RSA
    }

    private static final Map<Algo, Integer> KEY_SIZES = new HashMap<Algo, Integer>();

    static {
        KEY_SIZES.put(Algo.AES128, 16);
        KEY_SIZES.put(Algo.AES192, 24);
        KEY_SIZES.put(Algo.AES256, 32);
        KEY_SIZES.put(Algo.DES, 8);
    }

    static boolean isEC(Algo algo) {
        if (algo == Algo.EC || algo == Algo.ECDSA || algo == Algo.ECDH) {
            return true;
        }
        return false;
    }

    /**
     * Only AES is resolved by size: 24 to 31 bytes give AES192, and anything under 24 gives
     * AES128.
     */
    private static Algo getTargetAlgo(Algo algo, int maxSize) {
        if (algo == Algo.AES) {
            if (maxSize >= KEY_SIZES.get(Algo.AES256)) {
                return Algo.AES256;
            } else if (maxSize >= KEY_SIZES.get(Algo.AES192)) {
                return Algo.AES192;
            } else {
                return Algo.AES128;
            }
        }
        return algo;
    }

    static SecureData adjustSecureData(Algo algo, SecureData secureData) throws Exception {
        int fullDataSize = secureData.getInfo().size;
        algo = getTargetAlgo(algo, fullDataSize);
        if (KEY_SIZES.containsKey(algo)) {
            int targetKeySize = KEY_SIZES.get(algo);
            // A target larger than the data can occur only for AES128 or DES with short data, for
            // example 10 bytes of data for AES.
            if (targetKeySize > fullDataSize) {
                throw new RuntimeException("Unwrapped key size cannot be greated than unwrappped data size!");
            }
            if (targetKeySize < fullDataSize) {
                // Uses slice derivation with start 0 and length targetKeySize, so 32-byte data for
                // DES is cut to 8 bytes.
                SliceDerivationParameters deriveParams = new SliceDerivationParameters(0L, targetKeySize);
                return secureData.derive(DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_SLICE, deriveParams);
            }
        }
        return secureData;
    }

}
