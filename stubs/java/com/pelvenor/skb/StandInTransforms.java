// Engine stand-in (stubs/), not the engine: part of the replacement for the native library
// SecureKeyBoxJava, which cannot be had here. See README.md.
package com.pelvenor.skb;

import com.pelvenor.skb.parameters.DigestTransformParameters;
import com.pelvenor.skb.parameters.DsaParameters;
import com.pelvenor.skb.parameters.EccParameters;
import com.pelvenor.skb.parameters.RsaPssParameters;
import com.pelvenor.skb.parameters.SignExtendedParameters;
import com.pelvenor.skb.parameters.SignTransformParameters;
import com.pelvenor.skb.parameters.SignTransformParametersEx;
import com.pelvenor.skb.parameters.TransformParameters;
import com.pelvenor.skb.parameters.VerifyTransformParameters;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.DSA;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.DigestFactory;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Engine stand-in, not the engine: DIGEST, SIGN and VERIFY transforms. Input gathers until
 * getOutput, which computes over all of it and leaves the transform empty.
 */
final class StandInTransforms {

    private static final byte TRAILER = (byte) 0xBC;

    private final Transform.TransformType type;
    private final String algorithm;
    private final StandInData key;
    private final SignExtendedParameters extension;
    private final byte[] signature;
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();

    StandInTransforms(Transform.TransformType type, TransformParameters params) throws SkbException {
        StandIn.check(type != null, SkbException.ERROR_INVALID_PARAMETERS);
        this.type = type;
        Enum<?> algorithm = null;
        SecureData key = null;
        SignExtendedParameters extension = null;
        byte[] signature = null;
        if (type == Transform.TransformType.SKB_TRANSFORM_TYPE_DIGEST && params instanceof DigestTransformParameters) {
            algorithm = ((DigestTransformParameters) params).getAlgorithm();
        } else if (type == Transform.TransformType.SKB_TRANSFORM_TYPE_SIGN && params instanceof SignTransformParameters) {
            algorithm = ((SignTransformParameters) params).getAlgorithm();
            key = ((SignTransformParameters) params).getKey();
            if (params instanceof SignTransformParametersEx) {
                extension = ((SignTransformParametersEx) params).getExtension();
            }
        } else if (type == Transform.TransformType.SKB_TRANSFORM_TYPE_VERIFY
                && params instanceof VerifyTransformParameters) {
            algorithm = ((VerifyTransformParameters) params).getAlgorithm();
            key = ((VerifyTransformParameters) params).getKey();
            signature = ((VerifyTransformParameters) params).getSignature();
            StandIn.check(signature != null, SkbException.ERROR_INVALID_PARAMETERS);
        }
        StandIn.check(algorithm != null, SkbException.ERROR_INVALID_PARAMETERS);
        String name = algorithm.name();
        this.algorithm = name.substring(name.indexOf("_ALGORITHM_") + "_ALGORITHM_".length());
        this.key = (key == null) ? null : StandIn.data(key);
        this.extension = extension;
        this.signature = signature;
        // Checks the key and parameters before any data comes.
        if (type != Transform.TransformType.SKB_TRANSFORM_TYPE_DIGEST) {
            compute(false);
        }
    }

    void add(byte[] data, int offset, int size) {
        input.write(data, offset, size);
    }

    byte[] output() throws SkbException {
        try {
            return compute(true);
        } finally {
            input.reset();
        }
    }

    static Digest digest(String name) throws SkbException {
        if (name.equals("SHA1")) {
            return DigestFactory.createSHA1();
        } else if (name.equals("SHA224")) {
            return DigestFactory.createSHA224();
        } else if (name.equals("SHA256")) {
            return DigestFactory.createSHA256();
        } else if (name.equals("SHA384")) {
            return DigestFactory.createSHA384();
        } else if (name.equals("SHA512")) {
            return DigestFactory.createSHA512();
        } else if (name.equals("MD5")) {
            return DigestFactory.createMD5();
        }
        throw StandIn.error(SkbException.ERROR_NOT_SUPPORTED);
    }

    static byte[] hash(Digest digest, byte[] data) {
        byte[] out = new byte[digest.getDigestSize()];
        digest.update(data, 0, data.length);
        digest.doFinal(out, 0);
        return out;
    }

    /** With run false, only checks that the key and parameters suit the algorithm. */
    private byte[] compute(boolean run) throws SkbException {
        byte[] data = input.toByteArray();
        boolean verify = (type == Transform.TransformType.SKB_TRANSFORM_TYPE_VERIFY);
        if (type == Transform.TransformType.SKB_TRANSFORM_TYPE_DIGEST) {
            return hash(digest(algorithm), data);
        }
        if (algorithm.equals("AES_128_CMAC") || algorithm.startsWith("HMAC_")) {
            Mac mac = algorithm.startsWith("HMAC_") ? new HMac(digest(algorithm.substring(5)))
                    : new CMac(AESEngine.newInstance());
            byte[] k = StandInCiphers.keyBytes(key, algorithm.startsWith("HMAC_") ? 0 : 16);
            if (!run) {
                return null;
            }
            mac.init(new KeyParameter(k));
            mac.update(data, 0, data.length);
            byte[] out = new byte[mac.getMacSize()];
            mac.doFinal(out, 0);
            return verify ? result(MessageDigest.isEqual(out, signature)) : out;
        }
        try {
            if (algorithm.startsWith("RSA")) {
                return rsa(run, verify, data);
            }
            if (algorithm.startsWith("ECDSA")) {
                return ecdsa(run, verify, data);
            }
            if (algorithm.equals("DSA") && !verify) {
                return dsa(run, data);
            }
        } catch (SkbException e) {
            throw e;
        } catch (Exception e) {
            throw StandIn.error(SkbException.ERROR_INVALID_PARAMETERS);
        }
        throw StandIn.error(SkbException.ERROR_NOT_SUPPORTED);
    }

    private static byte[] result(boolean holds) {
        return new byte[] {(byte) (holds ? 1 : 0)};
    }

    private byte[] rsa(boolean run, boolean verify, byte[] data) throws Exception {
        StandIn.check(key != null && key.type == (verify ? SecureData.DataType.SKB_DATA_TYPE_RSA_PUBLIC_KEY_CONTEXT
                : SecureData.DataType.SKB_DATA_TYPE_RSA_PRIVATE_KEY), SkbException.ERROR_INVALID_PARAMETERS);
        if (algorithm.equals("RSA")) {
            // PKCS#1 v1.5 of the input as given, with no DigestInfo.
            if (!run) {
                return null;
            }
            PKCS1Encoding cipher = new PKCS1Encoding(new RSABlindedEngine());
            cipher.init(!verify, key.rsa);
            if (!verify) {
                return cipher.processBlock(data, 0, data.length);
            }
            try {
                return result(Arrays.equals(cipher.processBlock(signature, 0, signature.length), data));
            } catch (Exception e) {
                return result(false);
            }
        }
        Signer signer;
        if (algorithm.startsWith("RSA_PSS_")) {
            boolean prehashed = algorithm.endsWith("_EX");
            String digestName = algorithm.substring("RSA_PSS_".length(), algorithm.length() - (prehashed ? 3 : 0));
            Digest digest = digest(digestName);
            int saltLength = digest.getDigestSize();
            byte[] salt = null;
            if (extension instanceof RsaPssParameters) {
                saltLength = ((RsaPssParameters) extension).getSaltLength();
                salt = ((RsaPssParameters) extension).getSalt();
            }
            StandIn.check(saltLength >= 0 && (salt == null || salt.length == saltLength),
                    SkbException.ERROR_INVALID_PARAMETERS);
            if (prehashed) {
                signer = (salt == null)
                        ? PSSSigner.createRawSigner(new RSABlindedEngine(), digest, digest(digestName), saltLength, TRAILER)
                        : PSSSigner.createRawSigner(new RSABlindedEngine(), digest, digest(digestName), salt, TRAILER);
            } else {
                signer = (salt == null)
                        ? new PSSSigner(new RSABlindedEngine(), digest, digest(digestName), saltLength, TRAILER)
                        : new PSSSigner(new RSABlindedEngine(), digest, digest(digestName), salt, TRAILER);
            }
        } else {
            signer = new RSADigestSigner(digest(algorithm.substring("RSA_".length())));
        }
        if (!run) {
            return null;
        }
        signer.init(!verify, key.rsa);
        signer.update(data, 0, data.length);
        return verify ? result(signer.verifySignature(signature)) : signer.generateSignature();
    }

    private byte[] ecdsa(boolean run, boolean verify, byte[] data) throws Exception {
        StandIn.check(key != null, SkbException.ERROR_INVALID_PARAMETERS);
        ECDomainParameters curve = key.curveFor(extension instanceof EccParameters ? (EccParameters) extension : null);
        Digest digest = algorithm.equals("ECDSA") ? null : digest(algorithm.substring("ECDSA_".length()));
        if (!run) {
            return null;
        }
        byte[] hash = (digest == null) ? data : hash(digest, data);
        int size = (curve.getN().bitLength() + 7) / 8;
        DSA signer = new ECDSASigner();
        if (verify) {
            signer.init(false, new ECPublicKeyParameters(key.publicPoint(null), curve));
            return result(signature.length == 2 * size && signer.verifySignature(hash,
                    new BigInteger(1, Arrays.copyOf(signature, size)),
                    new BigInteger(1, Arrays.copyOfRange(signature, size, 2 * size))));
        }
        signer.init(true, new ECPrivateKeyParameters(key.scalar, curve));
        return pair(signer.generateSignature(hash), size);
    }

    private byte[] dsa(boolean run, byte[] data) throws Exception {
        StandIn.check(extension instanceof DsaParameters, SkbException.ERROR_INVALID_PARAMETERS);
        DsaParameters dsa = (DsaParameters) extension;
        StandIn.check(dsa.getP() != null && dsa.getQ() != null && dsa.getG() != null,
                SkbException.ERROR_INVALID_PARAMETERS);
        BigInteger x = new BigInteger(1, StandInCiphers.keyBytes(key, 0));
        org.bouncycastle.crypto.params.DSAParameters group = new org.bouncycastle.crypto.params.DSAParameters(
                new BigInteger(1, dsa.getP()), new BigInteger(1, dsa.getQ()), new BigInteger(1, dsa.getG()));
        StandIn.check(x.signum() > 0 && x.compareTo(group.getQ()) < 0, SkbException.ERROR_INVALID_PARAMETERS);
        if (!run) {
            return null;
        }
        int bits = (dsa.getNLength() > 0) ? dsa.getNLength() : group.getQ().bitLength();
        DSA signer = new DSASigner();
        signer.init(true, new DSAPrivateKeyParameters(x, group));
        return pair(signer.generateSignature(data), (bits + 7) / 8);
    }

    /** r||s, size bytes each. */
    private static byte[] pair(BigInteger[] rs, int size) throws SkbException {
        return StandIn.concat(StandIn.fixed(rs[0], size), StandIn.fixed(rs[1], size));
    }
}
