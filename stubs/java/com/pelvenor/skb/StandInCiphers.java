// Engine stand-in (stubs/), not the engine: part of the replacement for the native library
// SecureKeyBoxJava, which cannot be had here. See README.md.
package com.pelvenor.skb;

import com.pelvenor.skb.parameters.AesUnwrapParameters;
import com.pelvenor.skb.parameters.AesWrapParameters;
import com.pelvenor.skb.parameters.CtrModeCipherParameters;
import com.pelvenor.skb.parameters.EccParameters;
import com.pelvenor.skb.parameters.WrappingParameters;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.AESWrapEngine;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Engine stand-in, not the engine: the ciphers, for Cipher.processBuffer, key wrapping and
 * unwrapping, and the CIPHER derivation. Each call runs one whole operation.
 */
final class StandInCiphers {

    private final Cipher.CipherAlgorithm algorithm;
    private final boolean encrypt;
    private final Object params;
    private final StandInData key;

    StandInCiphers(Cipher.CipherAlgorithm algorithm, boolean encrypt, Object params, StandInData key)
            throws SkbException {
        // Key wrap algorithms run only in wrap and unwrap.
        StandIn.check(algorithm != Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_NIST_AES
                && algorithm != Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_CMLA, SkbException.ERROR_NOT_SUPPORTED);
        this.algorithm = algorithm;
        this.encrypt = encrypt;
        this.params = params;
        this.key = key;
        // Checks the key against the algorithm before any data comes.
        run(algorithm, encrypt, params, key, null, null);
    }

    byte[] process(byte[] input, byte[] iv) throws SkbException {
        return run(algorithm, encrypt, params, key, iv, input);
    }

    /**
     * One whole operation. A null input only checks the key and parameters.
     */
    static byte[] run(Cipher.CipherAlgorithm algorithm, boolean encrypt, Object params, StandInData key, byte[] iv,
            byte[] in) throws SkbException {
        String name = algorithm.name().substring("SKB_CIPHER_ALGORITHM_".length());
        if (name.equals("NULL")) {
            return in;
        }
        if (name.equals("XOR")) {
            byte[] k = keyBytes(key, 0);
            StandIn.check(k.length > 0, SkbException.ERROR_INVALID_PARAMETERS);
            byte[] out = (in == null) ? null : new byte[in.length];
            for (int i = 0; out != null && i < in.length; i++) {
                out[i] = (byte) (in[i] ^ k[i % k.length]);
            }
            return out;
        }
        if (name.startsWith("AES_") || name.startsWith("DES_") || name.startsWith("TRIPLE_DES_")) {
            return block(name, encrypt, params, key, iv, in);
        }
        if (name.equals("ECC_ELGAMAL")) {
            StandIn.check(!encrypt, SkbException.ERROR_NOT_SUPPORTED);
            return elGamal(key, params instanceof EccParameters ? (EccParameters) params : null, in);
        }
        // What is left is RSA: NIST_AES and RSA_CMLA never come here.
        return rsa(name, encrypt, key, in);
    }

    static byte[] keyBytes(StandInData key, int size) throws SkbException {
        StandIn.check(key != null && key.type == SecureData.DataType.SKB_DATA_TYPE_BYTES
                && (size == 0 || key.bytes.length == size), SkbException.ERROR_INVALID_PARAMETERS);
        return key.bytes;
    }

    private static byte[] block(String name, boolean encrypt, Object params, StandInData key, byte[] iv, byte[] in)
            throws SkbException {
        String cipher;
        byte[] k;
        if (name.startsWith("AES_")) {
            cipher = "AES";
            k = keyBytes(key, name.equals("AES_CMLA") ? 16 : Integer.parseInt(name.substring(4, 7)) / 8);
        } else if (name.startsWith("DES_")) {
            cipher = "DES";
            k = keyBytes(key, 8);
        } else {
            cipher = "DESede";
            k = keyBytes(key, 0);
            StandIn.check(k.length == 16 || k.length == 24, SkbException.ERROR_INVALID_PARAMETERS);
            if (k.length == 16) {
                k = StandIn.concat(k, Arrays.copyOf(k, 8));
            }
        }
        int blockSize = cipher.equals("AES") ? 16 : 8;
        String mode = name.endsWith("CBC") ? "CBC" : name.endsWith("CTR") ? "CTR" : "ECB";
        int counterSize = 16;
        if (mode.equals("CTR") && params instanceof CtrModeCipherParameters) {
            counterSize = ((CtrModeCipherParameters) params).getCounterSize();
            StandIn.check(counterSize >= 1 && counterSize <= 16, SkbException.ERROR_INVALID_PARAMETERS);
        }
        if (in == null) {
            return null;
        }
        StandIn.check(mode.equals("ECB") || (iv != null && iv.length == blockSize),
                SkbException.ERROR_INVALID_PARAMETERS);
        StandIn.check(mode.equals("CTR") || in.length % blockSize == 0, SkbException.ERROR_INVALID_PARAMETERS);
        try {
            SecretKeySpec secretKey = new SecretKeySpec(k, cipher);
            if (mode.equals("CTR")) {
                // The last counterSize bytes of the block count up; the others stay as the IV gave them.
                javax.crypto.Cipher ecb = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
                ecb.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey);
                byte[] counter = iv.clone();
                byte[] out = new byte[in.length];
                for (int i = 0; i < in.length; i += 16) {
                    byte[] stream = ecb.doFinal(counter);
                    for (int j = 0; j < 16 && i + j < in.length; j++) {
                        out[i + j] = (byte) (in[i + j] ^ stream[j]);
                    }
                    for (int j = 15; j >= 16 - counterSize; j--) {
                        counter[j]++;
                        if (counter[j] != 0) {
                            break;
                        }
                    }
                }
                return out;
            }
            javax.crypto.Cipher jce = javax.crypto.Cipher.getInstance(cipher + "/" + mode + "/NoPadding");
            int opmode = encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE;
            if (mode.equals("CBC")) {
                jce.init(opmode, secretKey, new IvParameterSpec(iv));
            } else {
                jce.init(opmode, secretKey);
            }
            return jce.doFinal(in);
        } catch (Exception e) {
            throw StandIn.error(SkbException.ERROR_INTERNAL);
        }
    }

    private static byte[] rsa(String name, boolean encrypt, StandInData key, byte[] in) throws SkbException {
        StandIn.check(key != null && key.type == (encrypt ? SecureData.DataType.SKB_DATA_TYPE_RSA_PUBLIC_KEY_CONTEXT
                : SecureData.DataType.SKB_DATA_TYPE_RSA_PRIVATE_KEY), SkbException.ERROR_INVALID_PARAMETERS);
        AsymmetricBlockCipher cipher;
        if (name.equals("RSA")) {
            cipher = new RSABlindedEngine();
        } else if (name.equals("RSA_1_5")) {
            cipher = new PKCS1Encoding(new RSABlindedEngine());
        } else {
            String digest = name.equals("RSA_OAEP") ? "SHA1" : name.substring("RSA_OAEP_".length());
            cipher = new OAEPEncoding(new RSABlindedEngine(), StandInTransforms.digest(digest),
                    StandInTransforms.digest(digest), null);
        }
        if (in == null) {
            return null;
        }
        cipher.init(encrypt, key.rsa);
        try {
            byte[] out = cipher.processBlock(in, 0, in.length);
            // Raw RSA gives the whole modulus length, leading zeros included.
            return name.equals("RSA") ? StandIn.fixed(new BigInteger(1, out), key.size()) : out;
        } catch (InvalidCipherTextException e) {
            throw StandIn.error(SkbException.ERROR_INVALID_FORMAT);
        } catch (RuntimeException e) {
            throw StandIn.error(SkbException.ERROR_INVALID_PARAMETERS);
        }
    }

    /** C1.x||C1.y||C2.x||C2.y in; the x of C2 - d C1 out. */
    private static byte[] elGamal(StandInData key, EccParameters params, byte[] in) throws SkbException {
        ECDomainParameters curve = key == null ? null : key.curveFor(params);
        StandIn.check(curve != null, SkbException.ERROR_INVALID_PARAMETERS);
        if (in == null) {
            return null;
        }
        int size = key.size();
        StandIn.check(in.length == 4 * size, SkbException.ERROR_INVALID_PARAMETERS);
        ECPoint c1 = StandInData.point(curve, in, 0);
        ECPoint c2 = StandInData.point(curve, in, 2 * size);
        ECPoint m = c2.subtract(c1.multiply(key.scalar)).normalize();
        StandIn.check(!m.isInfinity(), SkbException.ERROR_INVALID_FORMAT);
        return StandIn.fixed(m.getAffineXCoord().toBigInteger(), size);
    }

    // **** Wrap and unwrap ****

    private static boolean carriesIv(Cipher.CipherAlgorithm algorithm) {
        return algorithm.name().endsWith("_CBC") || algorithm.name().endsWith("_CTR");
    }

    private static int blockSize(Cipher.CipherAlgorithm algorithm) {
        return algorithm.name().contains("DES") ? 8 : 16;
    }

    /** The parameters that take back what wrap gave with the same algorithm. */
    static WrappingParameters unwrapParameters(Cipher.CipherAlgorithm algorithm, WrappingParameters params) {
        if (algorithm.name().endsWith("_CBC")) {
            return new AesUnwrapParameters(Cipher.CbcPadding.SKB_CBC_PADDING_TYPE_XMLENC);
        }
        return params;
    }

    static byte[] wrap(Cipher.CipherAlgorithm algorithm, WrappingParameters params, StandInData key, byte[] plain)
            throws SkbException {
        switch (algorithm) {
            case SKB_CIPHER_ALGORITHM_NIST_AES:
                StandIn.check(plain.length >= 16 && plain.length % 8 == 0, SkbException.ERROR_INVALID_PARAMETERS);
                return keyWrap(true, keyBytes(key, 0), plain);
            case SKB_CIPHER_ALGORITHM_RSA_CMLA:
            case SKB_CIPHER_ALGORITHM_ECC_ELGAMAL:
                throw StandIn.error(SkbException.ERROR_NOT_SUPPORTED);
            default:
                break;
        }
        if (!carriesIv(algorithm)) {
            return run(algorithm, true, params, key, null, plain);
        }
        int blockSize = blockSize(algorithm);
        byte[] iv = (params instanceof AesWrapParameters) ? ((AesWrapParameters) params).getIv()
                : StandIn.random(blockSize);
        StandIn.check(iv != null && iv.length == blockSize, SkbException.ERROR_INVALID_PARAMETERS);
        if (algorithm.name().endsWith("_CBC")) {
            // XML-Enc padding: random filler, the last byte the pad length.
            int pad = blockSize - plain.length % blockSize;
            byte[] filler = StandIn.random(pad);
            filler[pad - 1] = (byte) pad;
            plain = StandIn.concat(plain, filler);
        }
        return StandIn.concat(iv, run(algorithm, true, params, key, iv, plain));
    }

    static byte[] unwrap(byte[] wrapped, Cipher.CipherAlgorithm algorithm, WrappingParameters params, StandInData key)
            throws SkbException {
        switch (algorithm) {
            case SKB_CIPHER_ALGORITHM_NIST_AES:
                return keyWrap(false, keyBytes(key, 0), wrapped);
            case SKB_CIPHER_ALGORITHM_RSA_CMLA:
                StandIn.check(key != null && key.type == SecureData.DataType.SKB_DATA_TYPE_RSA_PRIVATE_KEY,
                        SkbException.ERROR_INVALID_PARAMETERS);
                int size = key.size();
                StandIn.check(wrapped.length > size, SkbException.ERROR_INVALID_FORMAT);
                byte[] z = run(Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA, false, null, key, null,
                        Arrays.copyOf(wrapped, size));
                byte[] kek = Arrays.copyOf(StandIn.sha256(StandIn.concat(z, new byte[] {0, 0, 0, 1})), 16);
                return keyWrap(false, kek, Arrays.copyOfRange(wrapped, size, wrapped.length));
            default:
                break;
        }
        if (!carriesIv(algorithm)) {
            return run(algorithm, false, params, key, null, wrapped);
        }
        int blockSize = blockSize(algorithm);
        StandIn.check(wrapped.length >= blockSize, SkbException.ERROR_INVALID_FORMAT);
        byte[] plain = run(algorithm, false, params, key, Arrays.copyOf(wrapped, blockSize),
                Arrays.copyOfRange(wrapped, blockSize, wrapped.length));
        if (params instanceof AesUnwrapParameters && algorithm.name().endsWith("_CBC")
                && ((AesUnwrapParameters) params).getPadding() == Cipher.CbcPadding.SKB_CBC_PADDING_TYPE_XMLENC) {
            int pad = plain.length == 0 ? 0 : plain[plain.length - 1] & 0xff;
            StandIn.check(pad >= 1 && pad <= blockSize && pad <= plain.length, SkbException.ERROR_INVALID_FORMAT);
            plain = Arrays.copyOf(plain, plain.length - pad);
        }
        return plain;
    }

    /** RFC 3394 key wrap. */
    private static byte[] keyWrap(boolean wrap, byte[] kek, byte[] in) throws SkbException {
        StandIn.check(kek.length == 16 || kek.length == 24 || kek.length == 32, SkbException.ERROR_INVALID_PARAMETERS);
        org.bouncycastle.crypto.Wrapper engine = new AESWrapEngine();
        engine.init(wrap, new KeyParameter(kek));
        try {
            return wrap ? engine.wrap(in, 0, in.length) : engine.unwrap(in, 0, in.length);
        } catch (Exception e) {
            throw StandIn.error(SkbException.ERROR_INVALID_FORMAT);
        }
    }
}
