package com.pelvenor.skb.parameters;

/**
 * Base class for derivation parameters.
 * <p>
 * [As interface it can also work as a marker.]
 */
public interface DerivationParameters {
}
