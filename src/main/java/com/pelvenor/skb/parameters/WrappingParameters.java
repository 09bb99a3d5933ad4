package com.pelvenor.skb.parameters;

/**
 * Base class for wrapping parameters.
 * <p>
 * As interface it can also work as a marker
 */
public interface WrappingParameters {
}
