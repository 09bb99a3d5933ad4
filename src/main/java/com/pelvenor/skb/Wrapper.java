/*
 * Base class holding the native handle as a public long, set in the constructor that Cipher,
 * KeyAgreement, SecureData and Transform each call.
 */
package com.pelvenor.skb;

public abstract class Wrapper {
    public long nativeObj;

    public Wrapper(long obj) {
        nativeObj = obj;
    }
}
