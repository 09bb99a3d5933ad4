/*
 * Implements a signing-only JCA Signature on top of an SKB sign transform. The constructor maps
 * the requested name to an Algo constant, then to an SKB signature algorithm and a digest, and
 * prepares one shared parameters object, adding a PSS extension for the MGF1 variants. For EC
 * algorithms, engineSetParameter must supply an SkbEcParameterSpec before engineInitSign, which
 * attaches the key and creates the transform. Updates feed bytes into that transform, and
 * engineSign reads its output, wrapping raw EC r||s output in DER. Verification, string parameters
 * and parameter queries throw UnsupportedOperationException.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Engine;
import com.pelvenor.skb.Transform;
import com.pelvenor.skb.Transform.SignatureAlgorithm;
import com.pelvenor.skb.Transform.TransformType;
import com.pelvenor.skb.parameters.EccParameters;
import com.pelvenor.skb.parameters.RsaPssParameters;
import com.pelvenor.skb.parameters.SignTransformParametersEx;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class SkbSignatureSpi extends Signature {

    /**
     * Names accepted by the constructor after upper-casing. Plain ECDSA has no digest prefix, and
     * both lookup maps below treat it exactly like SHA1WITHECDSA.
     */
    enum Algo {
        NONEWITHRSA,
        SHA1WITHRSA,
        SHA224WITHRSA,
        SHA256WITHRSA,
        SHA384WITHRSA,
        SHA512WITHRSA,
        MD5WITHRSA,
        SHA1WITHRSAANDMGF1,
        SHA224WITHRSAANDMGF1,
        SHA256WITHRSAANDMGF1,
        SHA384WITHRSAANDMGF1,
        SHA512WITHRSAANDMGF1,
        MD5WITHRSAANDMGF1,
        ECDSA,
        NONEWITHECDSA,
        SHA1WITHECDSA,
        SHA224WITHECDSA,
        SHA256WITHECDSA,
        SHA384WITHECDSA,
        SHA512WITHECDSA,
        MD5WITHECDSA
    }

    private enum DigestAlgo {
        NONE,
        SHA1,
        SHA224,
        SHA256,
        SHA384,
        SHA512,
        MD5
    }

    /**
     * Membership in these sets decides behaviour. Algorithms in RSA_PSS_ALGS get an
     * RsaPssParameters extension at construction. Algorithms in EC_ALGS require EC parameters and
     * an EC key, and their output is DER-encoded.
     */
    private static final Set<Algo> RSA_PSS_ALGS = new HashSet<Algo>();
    private static final Set<Algo> EC_ALGS = new HashSet<Algo>();
    private static final Map<Algo, SignatureAlgorithm> SKB_ALGORITHM_MAP = new HashMap<Algo, SignatureAlgorithm>();
    private static final Map<Algo, DigestAlgo> DIGEST_ALGORITHM_MAP = new HashMap<Algo, DigestAlgo>();
    /**
     * Digest output lengths in bytes. They are used only as the first RsaPssParameters argument,
     * so SHA256WITHRSAANDMGF1 passes 32. NONE maps to 0.
     */
    private static final Map<DigestAlgo, Integer> DIGEST_LENGTH_MAP = new HashMap<DigestAlgo, Integer>();

    static {
        RSA_PSS_ALGS.add(Algo.SHA1WITHRSAANDMGF1);
        RSA_PSS_ALGS.add(Algo.SHA224WITHRSAANDMGF1);
        RSA_PSS_ALGS.add(Algo.SHA256WITHRSAANDMGF1);
        RSA_PSS_ALGS.add(Algo.SHA384WITHRSAANDMGF1);
        RSA_PSS_ALGS.add(Algo.SHA512WITHRSAANDMGF1);
        RSA_PSS_ALGS.add(Algo.MD5WITHRSAANDMGF1);

        EC_ALGS.add(Algo.ECDSA);
        EC_ALGS.add(Algo.NONEWITHECDSA);
        EC_ALGS.add(Algo.SHA1WITHECDSA);
        EC_ALGS.add(Algo.SHA224WITHECDSA);
        EC_ALGS.add(Algo.SHA256WITHECDSA);
        EC_ALGS.add(Algo.SHA384WITHECDSA);
        EC_ALGS.add(Algo.SHA512WITHECDSA);
        EC_ALGS.add(Algo.MD5WITHECDSA);

        SKB_ALGORITHM_MAP.put(Algo.SHA1WITHRSAANDMGF1, SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA1);
        SKB_ALGORITHM_MAP.put(Algo.SHA224WITHRSAANDMGF1, SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA224);
        SKB_ALGORITHM_MAP.put(Algo.SHA256WITHRSAANDMGF1, SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA256);
        SKB_ALGORITHM_MAP.put(Algo.SHA384WITHRSAANDMGF1, SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA384);
        SKB_ALGORITHM_MAP.put(Algo.SHA512WITHRSAANDMGF1, SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA512);
        SKB_ALGORITHM_MAP.put(Algo.MD5WITHRSAANDMGF1, SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_PSS_MD5);
        SKB_ALGORITHM_MAP.put(Algo.NONEWITHRSA, SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA);
        SKB_ALGORITHM_MAP.put(Algo.SHA1WITHRSA, SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_SHA1);
        SKB_ALGORITHM_MAP.put(Algo.SHA224WITHRSA, SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_SHA224);
        SKB_ALGORITHM_MAP.put(Algo.SHA256WITHRSA, SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_SHA256);
        SKB_ALGORITHM_MAP.put(Algo.SHA384WITHRSA, SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_SHA384);
        SKB_ALGORITHM_MAP.put(Algo.SHA512WITHRSA, SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_SHA512);
        SKB_ALGORITHM_MAP.put(Algo.MD5WITHRSA, SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_MD5);
        SKB_ALGORITHM_MAP.put(Algo.ECDSA, SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA_SHA1);
        SKB_ALGORITHM_MAP.put(Algo.NONEWITHECDSA, SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA);
        SKB_ALGORITHM_MAP.put(Algo.SHA1WITHECDSA, SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA_SHA1);
        SKB_ALGORITHM_MAP.put(Algo.SHA224WITHECDSA, SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA_SHA224);
        SKB_ALGORITHM_MAP.put(Algo.SHA256WITHECDSA, SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA_SHA256);
        SKB_ALGORITHM_MAP.put(Algo.SHA384WITHECDSA, SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA_SHA384);
        SKB_ALGORITHM_MAP.put(Algo.SHA512WITHECDSA, SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA_SHA512);
        SKB_ALGORITHM_MAP.put(Algo.MD5WITHECDSA, SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA_MD5);

        DIGEST_ALGORITHM_MAP.put(Algo.NONEWITHRSA, DigestAlgo.NONE);
        DIGEST_ALGORITHM_MAP.put(Algo.SHA1WITHRSA, DigestAlgo.SHA1);
        DIGEST_ALGORITHM_MAP.put(Algo.SHA224WITHRSA, DigestAlgo.SHA224);
        DIGEST_ALGORITHM_MAP.put(Algo.SHA256WITHRSA, DigestAlgo.SHA256);
        DIGEST_ALGORITHM_MAP.put(Algo.SHA384WITHRSA, DigestAlgo.SHA384);
        DIGEST_ALGORITHM_MAP.put(Algo.SHA512WITHRSA, DigestAlgo.SHA512);
        DIGEST_ALGORITHM_MAP.put(Algo.MD5WITHRSA, DigestAlgo.MD5);
        DIGEST_ALGORITHM_MAP.put(Algo.SHA1WITHRSAANDMGF1, DigestAlgo.SHA1);
        DIGEST_ALGORITHM_MAP.put(Algo.SHA224WITHRSAANDMGF1, DigestAlgo.SHA224);
        DIGEST_ALGORITHM_MAP.put(Algo.SHA256WITHRSAANDMGF1, DigestAlgo.SHA256);
        DIGEST_ALGORITHM_MAP.put(Algo.SHA384WITHRSAANDMGF1, DigestAlgo.SHA384);
        DIGEST_ALGORITHM_MAP.put(Algo.SHA512WITHRSAANDMGF1, DigestAlgo.SHA512);
        DIGEST_ALGORITHM_MAP.put(Algo.MD5WITHRSAANDMGF1, DigestAlgo.MD5);
        DIGEST_ALGORITHM_MAP.put(Algo.ECDSA, DigestAlgo.SHA1);
        DIGEST_ALGORITHM_MAP.put(Algo.NONEWITHECDSA, DigestAlgo.NONE);
        DIGEST_ALGORITHM_MAP.put(Algo.SHA1WITHECDSA, DigestAlgo.SHA1);
        DIGEST_ALGORITHM_MAP.put(Algo.SHA224WITHECDSA, DigestAlgo.SHA224);
        DIGEST_ALGORITHM_MAP.put(Algo.SHA256WITHECDSA, DigestAlgo.SHA256);
        DIGEST_ALGORITHM_MAP.put(Algo.SHA384WITHECDSA, DigestAlgo.SHA384);
        DIGEST_ALGORITHM_MAP.put(Algo.SHA512WITHECDSA, DigestAlgo.SHA512);
        DIGEST_ALGORITHM_MAP.put(Algo.MD5WITHECDSA, DigestAlgo.MD5);

        DIGEST_LENGTH_MAP.put(DigestAlgo.NONE, 0);
        DIGEST_LENGTH_MAP.put(DigestAlgo.SHA1, 20);
        DIGEST_LENGTH_MAP.put(DigestAlgo.SHA224, 28);
        DIGEST_LENGTH_MAP.put(DigestAlgo.SHA256, 32);
        DIGEST_LENGTH_MAP.put(DigestAlgo.SHA384, 48);
        DIGEST_LENGTH_MAP.put(DigestAlgo.SHA512, 64);
        DIGEST_LENGTH_MAP.put(DigestAlgo.MD5, 16);
    }

    private final Algo algorithm;
    private final DigestAlgo digestAlgorithm;

    private final SignTransformParametersEx signTransformParams;

    /**
     * Set only through engineSetParameter. It stays null until then, and while it is null EC
     * initialisation fails.
     */
    private EccParameters ecParams;

    /**
     * Created by engineInitSign. Update or sign calls made before init hit a null transform, and
     * the catch blocks report that as a SignatureException.
     */
    private Transform transform;

    SkbSignatureSpi(String algorithm) {
        super(algorithm);
        SkbIntegrity.selfIntegrityChecking();
        // Algo.valueOf throws IllegalArgumentException for a name with no matching constant.
        // Locale.ROOT makes the upper-casing independent of the default locale, so
        // "sha256withECDSA" becomes SHA256WITHECDSA.
        this.algorithm = Algo.valueOf(algorithm.toUpperCase(Locale.ROOT));
        this.digestAlgorithm = DIGEST_ALGORITHM_MAP.get(this.algorithm);
        this.signTransformParams = new SignTransformParametersEx();
        this.signTransformParams.setAlgorithm(SKB_ALGORITHM_MAP.get(this.algorithm));
        if (RSA_PSS_ALGS.contains(this.algorithm)) {
            // PSS variants get their extension now, with the digest length as the first value. EC
            // extensions are set later from ecParams in engineInitSign, and plain RSA gets no
            // extension.
            this.signTransformParams.setExtension(new RsaPssParameters(DIGEST_LENGTH_MAP.get(digestAlgorithm), null));
        }
    }

    @Override // java.security.SignatureSpi
    protected void engineSetParameter(final AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        // Only EC algorithms accept parameters, and only as an SkbEcParameterSpec; anything else,
        // including null, is rejected. A later call replaces the stored parameters but takes
        // effect only at the next engineInitSign.
        if (EC_ALGS.contains(algorithm) && params instanceof SkbEcParameterSpec) {
            ecParams = ((SkbEcParameterSpec)params).getEccParameters();
        } else {
            throw new InvalidAlgorithmParameterException("Parameters not supported for algorithm: " + algorithm);
        }
    }

    @Override // java.security.SignatureSpi
    protected Object engineGetParameter(final String param) {
        throw new UnsupportedOperationException();
    }

    @Override // java.security.SignatureSpi
    protected void engineInitSign(final PrivateKey privateKey) throws InvalidKeyException {
        // Any key must be an SkbSecureKey, because its secure data becomes the transform key.
        if (!(privateKey instanceof SkbSecureKey)) {
            throw new InvalidKeyException("Unsupported private key class: " + privateKey.getClass());
        }
        signTransformParams.setKey(((SkbSecureKey)privateKey).getSecureData());
        // EC signing also needs an SkbEcPrivateKey and previously set parameters. The key is
        // already stored in signTransformParams before these checks, so a rejected call still
        // leaves it replaced.
        if (EC_ALGS.contains(algorithm)) {
            if (!(privateKey instanceof SkbEcPrivateKey)) {
                throw new InvalidKeyException("Unsupported private key class: " + privateKey.getClass());
            }
            if (ecParams == null) {
                throw new InvalidKeyException("Failed to init signature: EC parameters not set");
            }
            signTransformParams.setExtension(ecParams);
        }
        try {
            // Each init builds a new transform from the shared parameters object and drops the
            // previous one. Creation failures surface as an unchecked RuntimeException, not as
            // InvalidKeyException.
            transform = Engine.createTransform(TransformType.SKB_TRANSFORM_TYPE_SIGN, signTransformParams);
        } catch (Exception e) {
            throw new RuntimeException("Failed to init signature", e);
        }
    }

    @Override // java.security.SignatureSpi
    protected void engineInitVerify(final PublicKey publicKey) {
        throw new UnsupportedOperationException();
    }

    @Override // java.security.SignatureSpi
    @Deprecated
    protected void engineSetParameter(final String param, final Object value) {
        throw new UnsupportedOperationException();
    }

    @Override // java.security.SignatureSpi
    protected void engineUpdate(final byte b) throws SignatureException {
        try {
            // A single byte is wrapped in a one-element array. Any transform failure, including a
            // missing transform, becomes a SignatureException.
            byte[] bytes = {b};
            transform.addBytes(bytes);
        } catch (Exception e) {
            throw new SignatureException(e);
        }
    }

    @Override // java.security.SignatureSpi
    protected void engineUpdate(final byte[] b, final int off, final int len) throws SignatureException
    {
        try {
            // The caller's range is passed straight through to the transform, without checking off
            // or len here.
            transform.addBytes(b, off, len);
        } catch (Exception e) {
            throw new SignatureException(e);
        }
    }

    /**
     * Builds the DER form SEQUENCE { INTEGER r, INTEGER s } that JCA callers expect from ECDSA.
     */
    private static final class DerEncoder {

        // Length of the DER length field plus the content of the given length
        private static int getLenDER(int arrLen) {
            // The short form uses one length byte for content up to 127 bytes. Longer content adds
            // one byte per base-256 digit after the 0x8n prefix. For example, 200 gives 1 + 200 +
            // 1 = 202, and 300 gives 1 + 300 + 2 = 303.
            int len = 1 + arrLen;
            if (arrLen > 127) {
                while (arrLen > 0) {
                    arrLen = arrLen / 256;
                    len++;
                }
            }
            return len;
        }

        private static int copyLenToDER(byte[] dest, int pos, int len) {
            if (len < 127) {
                dest[pos] = (byte) len;
                return pos + 1;
            } else {
                // Gets the count of length bytes by subtracting the content length from getLenDER.
                // It writes 0x80 plus the number of following bytes, then fills those bytes
                // big-endian from the end. For example, 200 gives lenLength 2 and the bytes 0x81
                // 0xC8.
                int lenLength = getLenDER(len) - len;
                dest[pos] = (byte) (0x80 + lenLength - 1);
                int curPos = pos + lenLength - 1;
                do {
                    dest[curPos--] = (byte) len;
                    len = len / 256;
                } while (curPos > pos);
                return pos + lenLength;
            }
        }

        // Converts a raw r||s signature into a DER SEQUENCE of two INTEGERs
        static byte[] encodeSignature(byte[] signature) {
            // The raw output is split into two equal halves for r and s. Both halves are read as
            // unsigned big-endian numbers.
            int n = signature.length / 2;
            byte[] bytes = new byte[n];
            System.arraycopy(signature, 0, bytes, 0, n);
            BigInteger r = new BigInteger(1, bytes);
            System.arraycopy(signature, n, bytes, 0, n);
            BigInteger s = new BigInteger(1, bytes);

            // toByteArray gives two's-complement bytes and adds a leading 0x00 when the top bit is
            // set, which DER needs for positive INTEGERs. So a 32-byte r starting with 0x80
            // encodes as 33 bytes.
            byte[] encR = r.toByteArray();
            byte[] encS = s.toByteArray();
            // rsLen counts both INTEGER tags plus each value's length field and content. The outer
            // array then adds the SEQUENCE tag and its own length field. With 32- and 33-byte
            // values: 2 + 33 + 34 = 69, and the total is 1 + 70 = 71.
            int rsLen = 2 + getLenDER(encR.length) + getLenDER(encS.length);
            byte[] encoded = new byte[1 + getLenDER(rsLen)];
            int pos = 0;
            encoded[pos++] = 0x30;
            pos = copyLenToDER(encoded, pos, rsLen);
            encoded[pos++] = 0x02;
            pos = copyLenToDER(encoded, pos, encR.length);
            System.arraycopy(encR, 0, encoded, pos, encR.length);
            pos += encR.length;
            encoded[pos++] = 0x02;
            pos = copyLenToDER(encoded, pos, encS.length);
            System.arraycopy(encS, 0, encoded, pos, encS.length);
            return encoded;
        }
    }

    @Override // java.security.SignatureSpi
    protected byte[] engineSign() throws SignatureException
    {
        try {
            // Only EC output is re-encoded; RSA output is returned exactly as the transform
            // produces it.
            if (EC_ALGS.contains(algorithm)) {
                return DerEncoder.encodeSignature(transform.getOutput());
            } else {
                return transform.getOutput();
            }
        } catch (Exception e) {
            throw new SignatureException("Failed to sign data", e);
        }
    }

    @Override // java.security.SignatureSpi
    protected boolean engineVerify(final byte[] sigBytes)
    {
        throw new UnsupportedOperationException();
    }
}
