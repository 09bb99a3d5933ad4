package com.pelvenor.skb.parameters;

/**
 * Base class for Cipher Parameters.
 * <p>
 * [As interface it can also work as a marker.]
 */
public interface CipherParameters {
}
