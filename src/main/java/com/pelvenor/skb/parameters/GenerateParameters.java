package com.pelvenor.skb.parameters;

/**
 * Base class for key generate parameters.
 *
 * As interface it can also work as a marker
 */
public interface GenerateParameters {
}
