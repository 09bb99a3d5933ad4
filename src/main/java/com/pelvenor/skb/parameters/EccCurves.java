/*
 * Maps a curve size in bits to a named curve so a caller can pick a fixed curve by length alone;
 * the static block fills the map when the class loads.
 */
package com.pelvenor.skb.parameters;

import java.util.HashMap;
import java.util.Map;

public class EccCurves {
    /**
     * Lengths missing here make the int constructors of EccParameters and EcdhParameters throw,
     * e.g. 512 fails while 521 gives NIST_521.
     */
    public static final Map<Integer, Curve> ECC_CURVE_MAP = new HashMap<>();

    static {
        ECC_CURVE_MAP.put(160, Curve.SKB_ECC_CURVE_SECP_R1_160);
        ECC_CURVE_MAP.put(192, Curve.SKB_ECC_CURVE_NIST_192);
        ECC_CURVE_MAP.put(224, Curve.SKB_ECC_CURVE_NIST_224);
        ECC_CURVE_MAP.put(256, Curve.SKB_ECC_CURVE_NIST_256);
        ECC_CURVE_MAP.put(384, Curve.SKB_ECC_CURVE_NIST_384);
        ECC_CURVE_MAP.put(521, Curve.SKB_ECC_CURVE_NIST_521);
    }

    /*
     * The supported curves.
     */
    public enum Curve {
        SKB_ECC_CURVE_SECP_R1_160,
        SKB_ECC_CURVE_NIST_192,
        SKB_ECC_CURVE_NIST_224,
        SKB_ECC_CURVE_NIST_256,
        SKB_ECC_CURVE_NIST_384,
        SKB_ECC_CURVE_NIST_521,
        /**
         * Has no map entry; only the constructors that take domain parameters without a curve
         * select it.
         */
        SKB_ECC_CURVE_CUSTOM
    }
}
