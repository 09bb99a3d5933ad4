/*
 * Checks the Engine's ciphers, key agreements, signatures, digests and wrapping by comparing their
 * output with the JDK and BouncyCastle, or by running the engine result back through its own
 * inverse. One 1024-bit RSA pair is created once per class and loaded into the engine twice, as a
 * private key and as a public key context, and several tests share it. The helpers process,
 * transform and verifies each create one engine object, feed it all of its input in a single call
 * and return the result as plain bytes.
 */
package com.pelvenor.skb;

import static com.pelvenor.skb.TestSupport.bytes;
import static com.pelvenor.skb.TestSupport.concat;
import static com.pelvenor.skb.TestSupport.jdk;
import static com.pelvenor.skb.TestSupport.plain;
import static com.pelvenor.skb.TestSupport.raw;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.pelvenor.skb.Cipher.CipherAlgorithm;
import com.pelvenor.skb.Transform.SignatureAlgorithm;
import com.pelvenor.skb.parameters.AesUnwrapParameters;
import com.pelvenor.skb.parameters.AesWrapParameters;
import com.pelvenor.skb.parameters.CtrModeCipherParameters;
import com.pelvenor.skb.parameters.DigestTransformParameters;
import com.pelvenor.skb.parameters.DsaParameters;
import com.pelvenor.skb.parameters.EccCurves;
import com.pelvenor.skb.parameters.EccDomainParameters;
import com.pelvenor.skb.parameters.EccParameters;
import com.pelvenor.skb.parameters.EcdhParameters;
import com.pelvenor.skb.parameters.PrimeDhParameters;
import com.pelvenor.skb.parameters.RsaPssParameters;
import com.pelvenor.skb.parameters.SignTransformParameters;
import com.pelvenor.skb.parameters.SignTransformParametersEx;
import com.pelvenor.skb.parameters.VerifyTransformParameters;
import com.pelvenor.skb.parameters.WrappingParameters;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EngineCryptoTest {

    /**
     * Set only in setUp; the JDK form of the pair is kept for cross-checks against the engine's
     * copies.
     */
    private static KeyPair rsa;
    private static SecureData rsaPrivate;
    private static SecureData rsaPublic;

    @BeforeAll
    static void setUp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        rsa = generator.generateKeyPair();
        // Loaded with the NULL cipher algorithm and no unwrapping parameters or key, so the PKCS#8
        // bytes go in as they are.
        rsaPrivate = Engine.createDataFromWrapped(rsa.getPrivate().getEncoded(),
                SecureData.DataType.SKB_DATA_TYPE_RSA_PRIVATE_KEY, SecureData.DataFormat.SKB_DATA_FORMAT_PKCS8,
                CipherAlgorithm.SKB_CIPHER_ALGORITHM_NULL, null, null);
        RSAPublicKey pub = (RSAPublicKey) rsa.getPublic();
        // The engine takes this key as PKCS#1, so the bytes are BouncyCastle's RSAPublicKey
        // structure of modulus and exponent, not the X.509 SubjectPublicKeyInfo that
        // pub.getEncoded() would give.
        rsaPublic = Engine.createDataFromWrapped(
                new org.bouncycastle.asn1.pkcs.RSAPublicKey(pub.getModulus(), pub.getPublicExponent()).getEncoded(),
                SecureData.DataType.SKB_DATA_TYPE_RSA_PUBLIC_KEY_CONTEXT, SecureData.DataFormat.SKB_DATA_FORMAT_PKCS1,
                CipherAlgorithm.SKB_CIPHER_ALGORITHM_NULL, null, null);
    }

    private static byte[] process(CipherAlgorithm algorithm, boolean encrypt, Object params, SecureData key,
            byte[] iv, byte[] data) throws Exception {
        // The params argument is cast so that a null passed as Object fits the createCipher
        // signature.
        Cipher cipher = Engine.createCipher(algorithm, encrypt ? Cipher.CipherDirection.SKB_CIPHER_DIRECTION_ENCRYPT
                : Cipher.CipherDirection.SKB_CIPHER_DIRECTION_DECRYPT, 0,
                (com.pelvenor.skb.parameters.CipherParameters) params, key);
        // The output can be longer than the input: a 30-byte OAEP input gives 128 bytes of output,
        // and 30 + 300 leaves room for that. processBuffer returns the count written, and copyOf
        // trims the buffer to that count.
        byte[] out = new byte[data.length + 300];
        return Arrays.copyOf(out, cipher.processBuffer(data, 0, data.length, iv, out, 0));
    }

    /**
     * The engine's result code is compared, and the exception message serves as the failure text.
     */
    private static void assertCode(int code, SkbException e) {
        assertEquals(code, e.getSkbResult(), e.getMessage());
    }

    private static byte[] transform(Transform.TransformType type, com.pelvenor.skb.parameters.TransformParameters params,
            byte[] data) throws Exception {
        // One addBytes followed by getOutput, so each call of this helper covers exactly one
        // message.
        Transform transform = Engine.createTransform(type, params);
        transform.addBytes(data);
        return transform.getOutput();
    }

    /**
     * A verify transform answers with one byte: 1 when the signature holds, and anything else
     * counts as failure here.
     */
    private static boolean verifies(SignatureAlgorithm algorithm, SecureData key, byte[] signature, byte[] data)
            throws Exception {
        byte[] out = transform(Transform.TransformType.SKB_TRANSFORM_TYPE_VERIFY,
                new VerifyTransformParameters(algorithm, key, signature), data);
        assertEquals(1, out.length);
        return out[0] == 1;
    }

    /**
     * A 3-byte XOR key repeats over the data, so byte 4 is XORed with key[1] and byte 39 with
     * key[0].
     */
    @Test
    void xorAndShortCounterCtr() throws Exception {
        byte[] data = bytes(40, 3);
        byte[] key = bytes(3, 4);
        byte[] xored = process(CipherAlgorithm.SKB_CIPHER_ALGORITHM_XOR, true, null, raw(key), null, data);
        for (int i = 0; i < data.length; i++) {
            assertEquals((byte) (data[i] ^ key[i % 3]), xored[i]);
        }
        // A two-byte counter at ffff wraps to 0000 without carrying into the bytes before it.
        byte[] aesKey = bytes(16, 5);
        byte[] iv = bytes(16, 6);
        // The two low bytes are set to ffff so that the second block's counter must wrap.
        iv[14] = (byte) 0xff;
        iv[15] = (byte) 0xff;
        // next is the counter block expected after the wrap: the same 14 leading bytes, with 0000
        // at the end.
        byte[] next = iv.clone();
        next[14] = 0;
        next[15] = 0;
        // Encrypting the two counter blocks with plain AES gives the CTR keystream the engine
        // should produce, 32 bytes.
        byte[] stream = jdk("AES/ECB/NoPadding", javax.crypto.Cipher.ENCRYPT_MODE, aesKey, null, concat(iv, next));
        // 32 bytes of data span exactly two blocks, so the second block uses the wrapped counter.
        byte[] encrypted = process(CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_CTR, true,
                new CtrModeCipherParameters(2), raw(aesKey), iv, Arrays.copyOf(data, 32));
        for (int i = 0; i < 32; i++) {
            assertEquals((byte) (data[i] ^ stream[i]), encrypted[i]);
        }
    }

    @Test
    void rsaPublicKeyContextEncrypts() throws Exception {
        // The JDK decrypts with SHA-256 for both the digest and MGF1 and an empty label, so
        // recovering the data shows the engine used those same OAEP settings.
        byte[] data = bytes(30, 8);
        byte[] encrypted = process(CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA256, true, null, rsaPublic, null, data);
        javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPPadding");
        jdk.init(javax.crypto.Cipher.DECRYPT_MODE, rsa.getPrivate(), new javax.crypto.spec.OAEPParameterSpec("SHA-256",
                "MGF1", MGF1ParameterSpec.SHA256, javax.crypto.spec.PSource.PSpecified.DEFAULT));
        assertArrayEquals(data, jdk.doFinal(encrypted));
    }

    /** The x of d times the point X||Y, as BouncyCastle computes it. */
    private static byte[] ecdh(X9ECParameters curve, BigInteger d, byte[] point) {
        // Prefixing 0x04 makes the 64-byte X||Y an uncompressed SEC point that decodePoint
        // accepts; normalize converts the product to affine form before x is read.
        return curve.getCurve().decodePoint(concat(new byte[] {4}, point)).multiply(d).normalize()
                .getAffineXCoord().getEncoded();
    }

    @Test
    void keyAgreementsMeet() throws Exception {
        EccParameters p256 = new EccParameters(256);
        KeyAgreement a = Engine.createKeyAgreement(KeyAgreement.KeyAgreementAlgorithm.SKB_KEY_AGREEMENT_ALGORITHM_ECDH, p256);
        // d comes from 32 fixed bytes, and words splits it into eight 32-bit words with the most
        // significant word first, the form the key parameters take here.
        BigInteger d = new BigInteger(1, bytes(32, 3));
        SecureData staticKey = Engine.generateSecureData(SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY,
                new EccParameters(EccCurves.Curve.SKB_ECC_CURVE_NIST_256, null, words(d, 8)));
        KeyAgreement b = Engine.createKeyAgreement(KeyAgreement.KeyAgreementAlgorithm.SKB_KEY_AGREEMENT_ALGORITHM_ECDH_STATIC,
                new EcdhParameters(256, staticKey));
        X9ECParameters curve = ECNamedCurveTable.getByName("secp256r1");
        // The static side's public key is d·G as X||Y: bytes 1 to 64 of the 65-byte uncompressed
        // encoding, with the 0x04 prefix dropped.
        assertArrayEquals(Arrays.copyOfRange(curve.getG().multiply(d).normalize().getEncoded(false), 1, 65), b.getPublicKey());
        // The expected secret is computed outside the engine, from d and a's public key.
        byte[] secret = ecdh(curve, d, a.getPublicKey());
        // Both the maximal size constant and 0 give the full 32-byte x coordinate, while 16 gives
        // its first 16 bytes.
        assertArrayEquals(secret, plain(a.computeSecret(b.getPublicKey(), KeyAgreement.SKB_KEY_AGREEMENT_MAXIMAL_SECRET_SIZE)));
        assertArrayEquals(secret, plain(b.computeSecret(a.getPublicKey(), 0)));
        assertArrayEquals(Arrays.copyOf(secret, 16), plain(b.computeSecret(a.getPublicKey(), 16)));

        // A 1024-bit prime is positive with its top bit set, so toByteArray gives 129 bytes
        // starting with a zero sign byte; copying bytes 1 to 128 leaves the 128-byte prime.
        byte[] prime = Arrays.copyOfRange(((javax.crypto.interfaces.DHPublicKey) dhPair().getPublic()).getParams()
                .getP().toByteArray(), 1, 129);
        KeyAgreement y = Engine.createKeyAgreement(KeyAgreement.KeyAgreementAlgorithm.SKB_KEY_AGREEMENT_ALGORITHM_PRIME_DH,
                new PrimeDhParameters(KeyAgreement.PrimeDhLength.SKB_PRIME_DH_LENGTH_1024, prime, new int[] {5}));
        // Both sides are compared as minimal big-endian values, so the leading zero bytes of the
        // 128-byte public value do not matter; the value must equal 32.
        assertArrayEquals(BigInteger.valueOf(32).toByteArray(), new BigInteger(1, y.getPublicKey()).toByteArray());
        // A 128-byte big-endian encoding of 1.
        byte[] one = new byte[128];
        one[127] = 1;
        try {
            y.computeSecret(one, 0);
            fail("a peer outside [2, p - 2]");
        } catch (SkbException e) {
            assertCode(SkbException.ERROR_INVALID_PARAMETERS, e);
        }
        try {
            // 64 zero bytes encode the point (0, 0); P-256's b is not zero, so that point fails
            // the curve equation.
            a.computeSecret(new byte[64], 0);
            fail("a peer off the curve");
        } catch (SkbException e) {
            assertCode(SkbException.ERROR_INVALID_PARAMETERS, e);
        }
    }

    /**
     * Only the prime of the generated group is used.
     */
    private static KeyPair dhPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /**
     * Word count-1-i holds bits 32i to 32i+31, so 0x0102030405060708 with count 2 gives
     * {0x01020304, 0x05060708}. Bits above 32·count are dropped, and a smaller value is padded
     * with leading zero words.
     */
    private static int[] words(BigInteger value, int count) {
        int[] out = new int[count];
        for (int i = 0; i < count; i++) {
            out[count - 1 - i] = value.shiftRight(32 * i).intValue();
        }
        return out;
    }

    @Test
    void customCurveKeysAndAgreement() throws Exception {
        // secp256k1 given as a custom curve: its b (7) follows from G.
        X9ECParameters k1 = ECNamedCurveTable.getByName("secp256k1");
        // The curve's a is passed as eight zero words, since secp256k1 has a = 0.
        EccDomainParameters domain = new EccDomainParameters(256, 256,
                words(k1.getCurve().getField().getCharacteristic(), 8), words(BigInteger.ZERO, 8),
                words(k1.getG().getAffineXCoord().toBigInteger(), 8), words(k1.getG().getAffineYCoord().toBigInteger(), 8),
                words(k1.getN(), 8));
        // A 128-bit scalar, so words pads the upper four of its eight words with zeros.
        BigInteger d = new BigInteger("1234567890abcdef1234567890abcdef", 16);
        EccParameters params = new EccParameters(domain, words(d, 8));
        SecureData key = Engine.generateSecureData(SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY, params);
        ECPoint expected = k1.getG().multiply(d).normalize();
        // ECC binary output is X||Y, the uncompressed encoding minus its 0x04 prefix.
        byte[] point = key.getPublicKey(SecureData.DataFormat.SKB_DATA_FORMAT_ECC_BINARY, params);
        assertArrayEquals(Arrays.copyOfRange(expected.getEncoded(false), 1, 65), point);

        KeyAgreement mine = Engine.createKeyAgreement(KeyAgreement.KeyAgreementAlgorithm.SKB_KEY_AGREEMENT_ALGORITHM_ECDH,
                new EccParameters(domain, null));
        KeyAgreement theirs = Engine.createKeyAgreement(
                KeyAgreement.KeyAgreementAlgorithm.SKB_KEY_AGREEMENT_ALGORITHM_ECDH_STATIC, new EcdhParameters(domain, key));
        // The expected secret is built from d and mine's public point, so both sides must reach
        // the same x coordinate.
        byte[] secret = ecdh(k1, d, mine.getPublicKey());
        assertArrayEquals(secret, plain(mine.computeSecret(point, 0)));
        assertArrayEquals(secret, plain(theirs.computeSecret(mine.getPublicKey(), 0)));
    }

    @Test
    void signaturesVerifyElsewhereAndHere() throws Exception {
        byte[] data = bytes(60, 1);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);

        KeyPairGenerator dsaGenerator = KeyPairGenerator.getInstance("DSA");
        dsaGenerator.initialize(2048);
        DSAPrivateKey dsa = (DSAPrivateKey) dsaGenerator.generateKeyPair().getPrivate();
        java.security.interfaces.DSAParams group = dsa.getParams();
        // n is the bit length of q, and it sets the size of each half of the signature.
        int n = group.getQ().bitLength();
        // The DSA input is the SHA-256 hash itself. The private x goes in as toByteArray, which
        // may begin with a zero sign byte.
        byte[] signature = transform(Transform.TransformType.SKB_TRANSFORM_TYPE_SIGN, new SignTransformParametersEx(
                SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_DSA, raw(dsa.getX().toByteArray()), new DsaParameters(2048, n,
                        group.getP().toByteArray(), group.getQ().toByteArray(), group.getG().toByteArray())), hash);
        // The signature is r followed by s, each n/8 bytes; with n = 256 that is 64 bytes.
        assertEquals(2 * n / 8, signature.length);
        DSAParameters bcGroup = new DSAParameters(group.getP(), group.getQ(), group.getG());
        DSASigner verifier = new DSASigner();
        // BouncyCastle needs the public key, so y = g^x mod p is computed here from the private
        // key.
        verifier.init(false, new DSAPublicKeyParameters(group.getG().modPow(dsa.getX(), group.getP()), bcGroup));
        // The first n/8 bytes are read as r and the rest as s, both as unsigned values.
        assertTrue(verifier.verifySignature(hash, new BigInteger(1, Arrays.copyOf(signature, n / 8)),
                new BigInteger(1, Arrays.copyOfRange(signature, n / 8, 2 * n / 8))));

        // PSS over a digest given already hashed, with a fixed salt: the same signature twice.
        SignTransformParametersEx pss = new SignTransformParametersEx(SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA256_EX,
                rsaPrivate, new RsaPssParameters(20, bytes(20, 9)));
        byte[] pssSignature = transform(Transform.TransformType.SKB_TRANSFORM_TYPE_SIGN, pss, hash);
        // A fixed salt leaves nothing random in PSS, so two signings of the same hash must give
        // identical bytes.
        assertArrayEquals(pssSignature, transform(Transform.TransformType.SKB_TRANSFORM_TYPE_SIGN, pss, hash));
        java.security.Signature jdk = java.security.Signature.getInstance("RSASSA-PSS");
        // The JDK hashes data itself and checks salt length 20 and trailer field 1, so a pass
        // shows the engine treated its input as a finished SHA-256 digest.
        jdk.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 20, 1));
        jdk.initVerify(rsa.getPublic());
        jdk.update(data);
        assertTrue(jdk.verify(pssSignature));

        byte[] rsaSignature = transform(Transform.TransformType.SKB_TRANSFORM_TYPE_SIGN,
                new SignTransformParameters(SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_SHA256, rsaPrivate), data);
        SecureData cmacKey = raw(bytes(16, 3));
        byte[] cmac = transform(Transform.TransformType.SKB_TRANSFORM_TYPE_SIGN,
                new SignTransformParameters(SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_AES_128_CMAC, cmacKey), data);
        EccParameters p384 = new EccParameters(384);
        SecureData ecKey = Engine.generateSecureData(SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY, p384);
        byte[] ecdsa = transform(Transform.TransformType.SKB_TRANSFORM_TYPE_SIGN, new SignTransformParametersEx(
                SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA_SHA256, ecKey, p384), data);
        // RSA is checked with the public key context, while CMAC and ECDSA are checked with the
        // same SecureData that signed.
        Object[][] cases = {
            {SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_SHA256, rsaPublic, rsaSignature},
            {SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_AES_128_CMAC, cmacKey, cmac},
            {SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA_SHA256, ecKey, ecdsa},
        };
        for (Object[] c : cases) {
            byte[] good = (byte[]) c[2];
            assertTrue(verifies((SignatureAlgorithm) c[0], (SecureData) c[1], good, data), c[0].toString());
            byte[] changed = good.clone();
            // Flipping the low bit of the middle byte, byte 64 of a 128-byte RSA signature, must
            // make verification fail.
            changed[changed.length / 2] ^= 1;
            assertFalse(verifies((SignatureAlgorithm) c[0], (SecureData) c[1], changed, data), c[0].toString());
        }
    }

    @Test
    void digestTakesSecureData() throws Exception {
        Transform digest = Engine.createTransform(Transform.TransformType.SKB_TRANSFORM_TYPE_DIGEST,
                new DigestTransformParameters(Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA384));
        // Offset 2 with length 5 takes bytes 2 to 6, the same range as copyOfRange(…, 2, 7); the
        // secure data is then hashed after them.
        digest.addBytes(bytes(10, 1), 2, 5);
        digest.addSecureData(raw(bytes(16, 2)));
        assertArrayEquals(MessageDigest.getInstance("SHA-384").digest(concat(Arrays.copyOfRange(bytes(10, 1), 2, 7),
                bytes(16, 2))), digest.getOutput());
    }

    @Test
    void wrappedDataComesBack() throws Exception {
        byte[] kekBytes = bytes(16, 4);
        SecureData kek = raw(kekBytes);
        byte[] secret = bytes(24, 5);
        SecureData data = raw(secret);
        // The JDK opens each form: CBC and CTR carry their IV in front.
        Object[][] cases = {
            {CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_ECB, null, null, "AES/ECB/NoPadding"},
            {CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_CBC, new AesWrapParameters(bytes(16, 6)),
                new AesUnwrapParameters(Cipher.CbcPadding.SKB_CBC_PADDING_TYPE_XMLENC), "AES/CBC/ISO10126Padding"},
            {CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_CTR, null, null, "AES/CTR/NoPadding"},
            {CipherAlgorithm.SKB_CIPHER_ALGORITHM_NIST_AES, null, null, "AES/KW/NoPadding"},
        };
        for (Object[] c : cases) {
            CipherAlgorithm algorithm = (CipherAlgorithm) c[0];
            // ECB here has no padding, so it gets 32 bytes, two whole blocks; the other modes take
            // the 24-byte secret.
            SecureData input = algorithm.name().endsWith("ECB") ? raw(bytes(32, 5)) : data;
            byte[] wrapped = input.wrap(algorithm, (WrappingParameters) c[1], kek);
            String transformation = (String) c[3];
            // "/C" matches only the CBC and CTR transformations, whose wrapped output begins with
            // a 16-byte IV; ECB and KW carry none.
            int ivLength = transformation.contains("/C") ? 16 : 0;
            byte[] iv = (ivLength == 0) ? null : Arrays.copyOf(wrapped, ivLength);
            assertArrayEquals(plain(input), jdk(transformation, javax.crypto.Cipher.DECRYPT_MODE, kekBytes, iv,
                    Arrays.copyOfRange(wrapped, ivLength, wrapped.length)), transformation);
            // Only the CBC case fixes an IV, and that IV must be the one placed in front of the
            // output.
            if (c[1] != null) {
                assertArrayEquals(bytes(16, 6), iv);
            }
            // The unwrap parameters of each case apply here; for CBC that is XMLENC padding, which
            // the JDK reads as ISO10126Padding.
            SecureData back = Engine.createDataFromWrapped(wrapped, SecureData.DataType.SKB_DATA_TYPE_BYTES,
                    SecureData.DataFormat.SKB_DATA_FORMAT_RAW, algorithm, (WrappingParameters) c[2], kek);
            assertArrayEquals(plain(input), plain(back), transformation);
        }
        // The JDK's plain OAEPPadding opens this, so the engine's RSA_OAEP wrap uses the same
        // defaults.
        byte[] oaep = data.wrap(CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP, null, rsaPublic);
        javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPPadding");
        jdk.init(javax.crypto.Cipher.DECRYPT_MODE, rsa.getPrivate());
        assertArrayEquals(secret, jdk.doFinal(oaep));
        assertArrayEquals(secret, plain(Engine.createDataFromWrapped(oaep, SecureData.DataType.SKB_DATA_TYPE_BYTES,
                SecureData.DataFormat.SKB_DATA_FORMAT_RAW, CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP, null, rsaPrivate)));

        // With no IV parameters and null associated data, the wrap must still round-trip to the
        // plain secret.
        SecureData fromPlain = Engine.wrapDataFromPlain(secret, SecureData.DataType.SKB_DATA_TYPE_BYTES,
                SecureData.DataFormat.SKB_DATA_FORMAT_RAW, CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_CBC, null, kek, null);
        assertArrayEquals(secret, plain(fromPlain));
        try {
            // The same call with one byte of associated data must be refused as not supported.
            Engine.wrapDataFromPlain(secret, SecureData.DataType.SKB_DATA_TYPE_BYTES, SecureData.DataFormat.SKB_DATA_FORMAT_RAW,
                    CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_CBC, null, kek, new byte[1]);
            fail("associated data");
        } catch (SkbException e) {
            assertCode(SkbException.ERROR_NOT_SUPPORTED, e);
        }
    }
}
