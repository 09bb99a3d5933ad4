// Engine stand-in (stubs/), not the engine: part of the replacement for the native library
// SecureKeyBoxJava, which cannot be had here. See README.md.
package com.pelvenor.skb;

import com.pelvenor.skb.parameters.CipherParameters;
import com.pelvenor.skb.parameters.DerivationParameters;
import com.pelvenor.skb.parameters.EccParameters;
import com.pelvenor.skb.parameters.ExportParameters;
import com.pelvenor.skb.parameters.GenerateParameters;
import com.pelvenor.skb.parameters.KeyAgreementParameters;
import com.pelvenor.skb.parameters.RawBytesParameters;
import com.pelvenor.skb.parameters.TransformParameters;
import com.pelvenor.skb.parameters.WrappingParameters;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Engine stand-in, not the engine: the Java half of the replacement for the native library
 * SecureKeyBoxJava, which cannot be had here. stubs/native/skb_jni.c hands every native method
 * of Engine, SecureData, Cipher, Transform and KeyAgreement to the static method of the same
 * name here, receiver first. It does the work with the JDK and BouncyCastle; no white-box
 * protection is modelled, keys sit in memory as plain bytes. Built with the tests only.
 */
final class StandIn {

    static final SecureRandom RANDOM = new SecureRandom();

    /** The handle table: Wrapper.nativeObj is a key of this map. */
    private static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<Long, Object>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    private static final int EXPORT_VERSION = 1;

    private static volatile byte[] deviceId;

    private StandIn() {
    }

    // **** Errors and handles ****

    static SkbException error(int code) {
        return new SkbException(code);
    }

    static void check(boolean condition, int code) throws SkbException {
        if (!condition) {
            throw error(code);
        }
    }

    static long handle(Object object) {
        long handle = NEXT_HANDLE.getAndIncrement();
        OBJECTS.put(handle, object);
        return handle;
    }

    static <T> T object(Wrapper wrapper, Class<T> type) throws SkbException {
        Object object = (wrapper == null) ? null : OBJECTS.get(wrapper.nativeObj);
        check(type.isInstance(object), SkbException.ERROR_INVALID_PARAMETERS);
        return type.cast(object);
    }

    static StandInData data(SecureData secureData) throws SkbException {
        return object(secureData, StandInData.class);
    }

    static SecureData secureData(StandInData data) {
        return new SecureData(handle(data));
    }

    static void release(Wrapper wrapper) {
        OBJECTS.remove(wrapper.nativeObj);
    }

    // **** Engine ****

    static void setDeviceId(byte[] id) throws SkbException {
        check(id != null, SkbException.ERROR_INVALID_PARAMETERS);
        deviceId = id.clone();
    }

    static Engine.Info getInfo() {
        Engine.Info info = new Engine.Info();
        info.version = new Engine.ApiVersion();
        info.version.major = 1;
        info.version.minor = 0;
        info.version.revision = 0;
        info.flags = 0;
        byte[] id = deviceId;
        Properties properties = new Properties();
        properties.setProperty("implementation", "engine stand-in (stubs/), no white-box protection");
        properties.setProperty("diversification_guid",
                id == null ? "none" : hex(Arrays.copyOf(sha256(id), 16)));
        properties.setProperty("export_guid", hex(Arrays.copyOf(
                sha256(exportKey(SecureData.ExportTarget.SKB_EXPORT_TARGET_CROSS_ENGINE.ordinal())), 16)));
        properties.setProperty("export_key_version", String.valueOf(EXPORT_VERSION));
        properties.setProperty("key_cache", "disabled");
        properties.setProperty("key_cache_max_items", "0");
        info.properties = properties;
        return info;
    }

    static byte[] getRandomBytes(int count) throws SkbException {
        check(count > 0, SkbException.ERROR_INVALID_PARAMETERS);
        return random(count);
    }

    static SecureData createDataFromWrapped(byte[] data, SecureData.DataType type, SecureData.DataFormat format,
            Cipher.CipherAlgorithm algorithm, WrappingParameters params, SecureData key) throws SkbException {
        check(data != null && type != null && format != null && algorithm != null,
                SkbException.ERROR_INVALID_PARAMETERS);
        StandInData wrappingKey = (key == null) ? null : data(key);
        byte[] plain = StandInCiphers.unwrap(data, algorithm, params, wrappingKey);
        return secureData(StandInData.parse(type, format, plain));
    }

    static SecureData wrapDataFromPlain(byte[] data, SecureData.DataType type, SecureData.DataFormat format,
            Cipher.CipherAlgorithm algorithm, WrappingParameters params, SecureData key, byte[] associatedData)
            throws SkbException {
        check(data != null && type != null && format != null && algorithm != null,
                SkbException.ERROR_INVALID_PARAMETERS);
        // No algorithm here authenticates associated data.
        check(associatedData == null || associatedData.length == 0, SkbException.ERROR_NOT_SUPPORTED);
        StandInData wrappingKey = (key == null) ? null : data(key);
        byte[] wrapped = StandInCiphers.wrap(algorithm, params, wrappingKey, data);
        byte[] plain = StandInCiphers.unwrap(wrapped, algorithm, StandInCiphers.unwrapParameters(algorithm, params),
                wrappingKey);
        return secureData(StandInData.parse(type, format, plain));
    }

    static SecureData generateSecureData(SecureData.DataType type, GenerateParameters params) throws SkbException {
        if (type == SecureData.DataType.SKB_DATA_TYPE_BYTES && params instanceof RawBytesParameters) {
            int count = ((RawBytesParameters) params).getByteCount();
            check(count > 0, SkbException.ERROR_INVALID_PARAMETERS);
            return secureData(StandInData.bytes(random(count)));
        }
        if (type == SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY && params instanceof EccParameters) {
            EccParameters ecc = (EccParameters) params;
            return secureData(StandInData.ecc(StandInData.curve(ecc), ecc.getRandomValue()));
        }
        throw error(type == null || params == null ? SkbException.ERROR_INVALID_PARAMETERS
                : SkbException.ERROR_NOT_SUPPORTED);
    }

    static Transform createTransform(Transform.TransformType type, TransformParameters params) throws SkbException {
        return new Transform(handle(new StandInTransforms(type, params)));
    }

    static Cipher createCipher(Cipher.CipherAlgorithm algorithm, Cipher.CipherDirection direction,
            int flags, CipherParameters params, SecureData key) throws SkbException {
        check(algorithm != null && direction != null, SkbException.ERROR_INVALID_PARAMETERS);
        StandInCiphers cipher = new StandInCiphers(algorithm,
                direction == Cipher.CipherDirection.SKB_CIPHER_DIRECTION_ENCRYPT, params,
                key == null ? null : data(key));
        return new Cipher(handle(cipher));
    }

    static KeyAgreement createKeyAgreement(KeyAgreement.KeyAgreementAlgorithm algorithm,
            KeyAgreementParameters params) throws SkbException {
        return new KeyAgreement(handle(new StandInAgreement(algorithm, params)));
    }

    static byte[] upgradeExportedData(byte[] exported) throws SkbException {
        Object[] opened = open(exported);
        return seal((Integer) opened[0], (byte[]) opened[1]);
    }

    static SecureData createDataFromExported(byte[] exported) throws SkbException {
        byte[] content = (byte[]) open(exported)[1];
        check(content.length > 0 && content[0] < SecureData.DataType.values().length,
                SkbException.ERROR_INVALID_FORMAT);
        SecureData.DataType type = SecureData.DataType.values()[content[0]];
        return secureData(StandInData.parse(type, StandInData.plainFormat(type),
                Arrays.copyOfRange(content, 1, content.length)));
    }

    // **** SecureData ****

    static byte[] export(SecureData self, SecureData.ExportTarget target, ExportParameters params)
            throws SkbException {
        StandInData data = data(self);
        check(target != null, SkbException.ERROR_INVALID_PARAMETERS);
        switch (target) {
            case SKB_EXPORT_TARGET_CLEARTEXT:
                return data.plain();
            case SKB_EXPORT_TARGET_PERSISTENT:
            case SKB_EXPORT_TARGET_CROSS_ENGINE:
                return seal(target.ordinal(), concat(new byte[] {(byte) data.type.ordinal()}, data.plain()));
            default:
                // CUSTOM needs ExportParameters, which no class implements.
                throw error(SkbException.ERROR_INVALID_PARAMETERS);
        }
    }

    static byte[] wrap(SecureData self, Cipher.CipherAlgorithm algorithm, WrappingParameters params,
            SecureData key) throws SkbException {
        check(algorithm != null, SkbException.ERROR_INVALID_PARAMETERS);
        return StandInCiphers.wrap(algorithm, params, key == null ? null : data(key), data(self).plain());
    }

    static SecureData derive(SecureData self, SecureData.DerivationAlgorithm algorithm,
            DerivationParameters params) throws SkbException {
        return secureData(StandInDerive.derive(data(self), algorithm, params));
    }

    static byte[] getPublicKey(SecureData self, SecureData.DataFormat format, EccParameters params)
            throws SkbException {
        StandInData data = data(self);
        check(format == SecureData.DataFormat.SKB_DATA_FORMAT_ECC_BINARY, SkbException.ERROR_NOT_SUPPORTED);
        return StandInData.point(data.publicPoint(params));
    }

    static SecureData.DataInfo getInfo(SecureData self) {
        SecureData.DataInfo info = new SecureData.DataInfo();
        Object object = OBJECTS.get(self.nativeObj);
        if (object instanceof StandInData) {
            info.type = ((StandInData) object).type;
            info.size = ((StandInData) object).size();
        }
        return info;
    }

    // **** Cipher, Transform, KeyAgreement ****

    static int processBuffer(Cipher self, byte[] in, int inOffset, int inLength, byte[] iv,
            byte[] out, int outOffset) throws SkbException {
        check(in != null && out != null && inOffset >= 0 && inLength >= 0 && inOffset + inLength <= in.length
                && outOffset >= 0, SkbException.ERROR_INVALID_PARAMETERS);
        byte[] result = object(self, StandInCiphers.class).process(Arrays.copyOfRange(in, inOffset,
                inOffset + inLength), iv);
        check(outOffset + result.length <= out.length, SkbException.ERROR_BUFFER_TOO_SMALL);
        System.arraycopy(result, 0, out, outOffset, result.length);
        return result.length;
    }

    static void addBytes(Transform self, byte[] data, int offset, int size) throws SkbException {
        check(data != null && offset >= 0 && size >= 0 && offset + size <= data.length,
                SkbException.ERROR_INVALID_PARAMETERS);
        object(self, StandInTransforms.class).add(data, offset, size);
    }

    static void addSecureData(Transform self, SecureData data) throws SkbException {
        StandInData input = data(data);
        check(input.type == SecureData.DataType.SKB_DATA_TYPE_BYTES, SkbException.ERROR_INVALID_PARAMETERS);
        object(self, StandInTransforms.class).add(input.bytes, 0, input.bytes.length);
    }

    static byte[] getOutput(Transform self) throws SkbException {
        return object(self, StandInTransforms.class).output();
    }

    static byte[] getPublicKey(KeyAgreement self) throws SkbException {
        return object(self, StandInAgreement.class).publicKey();
    }

    static SecureData computeSecret(KeyAgreement self, byte[] peer, int size) throws SkbException {
        return secureData(StandInData.bytes(object(self, StandInAgreement.class).secret(peer, size)));
    }

    // **** Export blobs: version, target, then AES-GCM with its nonce in front ****

    private static byte[] exportKey(int target) {
        byte[] id = deviceId;
        byte[] seed = (target == SecureData.ExportTarget.SKB_EXPORT_TARGET_PERSISTENT.ordinal())
                ? concat(bytes("persistent"), id == null ? new byte[0] : id)
                : bytes("cross-engine");
        return Arrays.copyOf(sha256(seed), 16);
    }

    private static byte[] seal(int target, byte[] content) throws SkbException {
        byte[] header = {(byte) EXPORT_VERSION, (byte) target};
        byte[] nonce = random(12);
        try {
            javax.crypto.Cipher gcm = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(exportKey(target), "AES"),
                    new GCMParameterSpec(128, nonce));
            gcm.updateAAD(header);
            return concat(concat(header, nonce), gcm.doFinal(content));
        } catch (Exception e) {
            throw error(SkbException.ERROR_INTERNAL);
        }
    }

    /** Returns the target and the content of an export blob. */
    private static Object[] open(byte[] exported) throws SkbException {
        check(exported != null && exported.length > 0, SkbException.ERROR_INVALID_PARAMETERS);
        check(exported[0] == EXPORT_VERSION, SkbException.ERROR_INVALID_EXPORT_KEY_VERSION);
        check(exported.length > 14, SkbException.ERROR_INVALID_EXPORT_KEY);
        int target = exported[1];
        check(target == SecureData.ExportTarget.SKB_EXPORT_TARGET_PERSISTENT.ordinal()
                || target == SecureData.ExportTarget.SKB_EXPORT_TARGET_CROSS_ENGINE.ordinal(),
                SkbException.ERROR_INVALID_EXPORT_KEY);
        try {
            javax.crypto.Cipher gcm = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(exportKey(target), "AES"),
                    new GCMParameterSpec(128, exported, 2, 12));
            gcm.updateAAD(exported, 0, 2);
            return new Object[] {target, gcm.doFinal(exported, 14, exported.length - 14)};
        } catch (Exception e) {
            throw error(SkbException.ERROR_INVALID_EXPORT_KEY);
        }
    }

    // **** Byte helpers ****

    static byte[] random(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    static byte[] bytes(String text) {
        return text.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    static byte[] sha256(byte[] data) {
        return StandInTransforms.hash(org.bouncycastle.crypto.util.DigestFactory.createSHA256(), data);
    }

    static String hex(byte[] data) {
        return String.format("%0" + (data.length * 2) + "x", new BigInteger(1, data));
    }

    /** The value big-endian in exactly length bytes. */
    static byte[] fixed(BigInteger value, int length) throws SkbException {
        byte[] bytes = value.toByteArray();
        int start = (bytes.length > 1 && bytes[0] == 0) ? 1 : 0;
        check(bytes.length - start <= length, SkbException.ERROR_INVALID_PARAMETERS);
        byte[] out = new byte[length];
        System.arraycopy(bytes, start, out, length - (bytes.length - start), bytes.length - start);
        return out;
    }

    /** int[] words, most significant first, as a non-negative number; null stays null. */
    static BigInteger number(int[] words) {
        if (words == null) {
            return null;
        }
        BigInteger value = BigInteger.ZERO;
        for (int word : words) {
            value = value.shiftLeft(32).or(BigInteger.valueOf(word & 0xffffffffL));
        }
        return value;
    }
}
