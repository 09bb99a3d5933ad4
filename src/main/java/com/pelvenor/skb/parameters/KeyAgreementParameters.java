package com.pelvenor.skb.parameters;

/**
 * Base class for Key Agreement Parameters.
 * <p>
 * As interface it can also work as a marker.
 */
public interface KeyAgreementParameters {
}
