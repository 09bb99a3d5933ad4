/*
 * Static entry point to the native library: the library is loaded when the class is initialized.
 * Factory methods return the wrapper types SecureData, Transform, Cipher and KeyAgreement,
 * alongside device id setup, engine info and random bytes. Key material enters as SecureData
 * through createDataFromWrapped, wrapDataFromPlain, createDataFromExported or generateSecureData.
 * It is then passed to createCipher, or back into the wrap methods as wrappingKey. The class is
 * abstract and has only static members, so it is never instantiated.
 */
package com.pelvenor.skb;

import com.pelvenor.skb.parameters.CipherParameters;
import com.pelvenor.skb.parameters.GenerateParameters;
import com.pelvenor.skb.parameters.KeyAgreementParameters;
import com.pelvenor.skb.parameters.TransformParameters;
import com.pelvenor.skb.parameters.WrappingParameters;

import java.util.Properties;

public abstract class Engine {
    public static class ApiVersion {
        public int major;
        public int minor;
        public int revision;
    }

    /**
     * Returned by getInfo. The fields are public and there is no constructor logic, so their
     * values are whatever the native side fills in.
     */
    public static class Info {
        public ApiVersion version;
        public int flags;
        public Properties properties;
    }

    public static native void setDeviceId(byte[] deviceId) throws Exception;

    public static native Info getInfo() throws Exception;

    public static native SecureData createDataFromWrapped(
            byte[] data,
            SecureData.DataType dataType,
            SecureData.DataFormat dataFormat,
            Cipher.CipherAlgorithm cipherAlgorithm,
            WrappingParameters params,
            SecureData wrappingKey) throws Exception;

    public static native SecureData wrapDataFromPlain(
            byte[] plainData,
            SecureData.DataType dataType,
            SecureData.DataFormat dataFormat,
            Cipher.CipherAlgorithm cipherAlgorithm,
            WrappingParameters params,
            SecureData wrappingKey,
            byte[] associatedData) throws Exception;

    public static native byte[] upgradeExportedData(byte[] exportedData) throws Exception;

    public static native SecureData createDataFromExported(byte[] exportedData) throws Exception;

    public static native SecureData generateSecureData(
            SecureData.DataType dataType,
            GenerateParameters params) throws Exception;

    public static native Transform createTransform(
            Transform.TransformType transformType,
            TransformParameters params) throws Exception;

    /**
     * The key parameter is a SecureData handle, not raw bytes, so key material has to be turned
     * into SecureData through one of the creation methods above before it can be used here.
     */
    public static native Cipher createCipher(
            Cipher.CipherAlgorithm cipherAlgorithm,
            Cipher.CipherDirection direction,
            int flags,
            CipherParameters params,
            SecureData key) throws Exception;

    public static native KeyAgreement createKeyAgreement(
            KeyAgreement.KeyAgreementAlgorithm algorithm,
            KeyAgreementParameters params) throws Exception;

    public static native byte[] getRandomBytes(int numberOfBytes) throws Exception;

    static {
        // Runs once, when Engine is first initialized. The native methods declared in Cipher,
        // KeyAgreement, SecureData and Transform link against libraries loaded through their class
        // loader. Calling one of them before Engine has been initialized therefore throws
        // UnsatisfiedLinkError, if nothing else has loaded the library.
        System.loadLibrary("SecureKeyBoxJava"); // load native library
    }
}
