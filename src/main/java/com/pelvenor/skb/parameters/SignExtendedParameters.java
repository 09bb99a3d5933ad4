package com.pelvenor.skb.parameters;

/**
 * Base class for extended signature parameters/algorithms.
 *
 * As interface it can also work as a marker
 */
public interface SignExtendedParameters {
}
