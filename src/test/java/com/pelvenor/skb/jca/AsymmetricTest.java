/*
 * Checks the provider's asymmetric services against the JDK's default providers and Bouncy
 * Castle's low-level engines. setUp makes one 2048-bit RSA pair with the JDK and imports its
 * private half into the provider once through PKCS#8. The RSA tests then decrypt, unwrap and sign
 * with that imported key while the JDK or Bouncy Castle does the public side. The EC, ECDH and DH
 * tests generate pairs in the provider and rebuild public keys as JDK keys wherever the JDK
 * verifies or agrees. The last test checks inputs that the provider must refuse.
 */
package com.pelvenor.skb.jca;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.pelvenor.skb.TestSupport;
import com.pelvenor.skb.provider.SkbDhParameterSpec;
import com.pelvenor.skb.provider.SkbEcParameterSpec;
import com.pelvenor.skb.provider.SkbEcPublicKeySpec;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.AESWrapEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.util.DigestFactory;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AsymmetricTest {

    /**
     * Set once in setUp before any test runs and only read afterwards, so all RSA tests share one
     * modulus of 256 bytes.
     */
    private static KeyPair rsa;
    /**
     * The provider's copy of rsa's private half, so it pairs with rsa.getPublic().
     */
    private static PrivateKey skbRsa;

    @BeforeAll
    static void setUp() throws Exception {
        // Must come before any getInstance call that names the provider; without it those calls
        // find no such provider.
        TestSupport.register();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        rsa = generator.generateKeyPair();
        skbRsa = KeyFactory.getInstance("RSA", "Pelvenor")
                .generatePrivate(new PKCS8EncodedKeySpec(rsa.getPrivate().getEncoded()));
    }

    private static ECPublicKey jdkPublic(ECPublicKey key) throws Exception {
        // Copies point W and the curve parameters into a key made by the JDK's own EC KeyFactory,
        // so the JDK side gets a key of its own kind.
        return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(key.getW(), key.getParams()));
    }

    @Test
    void rsaKeyFactoryImportsAndTranslates() throws Exception {
        // Compared by simple class name because the key class is not imported here.
        assertEquals("SkbRsaPrivateKey", skbRsa.getClass().getSimpleName());
        // translateKey takes the JDK's private key object directly, without going through a key
        // spec.
        Key translated = KeyFactory.getInstance("RSA", "Pelvenor").translateKey(rsa.getPrivate());
        assertEquals("SkbRsaPrivateKey", translated.getClass().getSimpleName());
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Pelvenor");
        cipher.init(Cipher.DECRYPT_MODE, translated);
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jdk.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
        // Twenty bytes stay well under the PKCS#1 v1.5 limit of 256 − 11 = 245 bytes for this
        // modulus.
        assertArrayEquals(TestSupport.bytes(20, 1), cipher.doFinal(jdk.doFinal(TestSupport.bytes(20, 1))));
    }

    @Test
    void rsaDecryptsWhatTheJdkEncrypted() throws Exception {
        byte[] data = TestSupport.bytes(40, 7);
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jdk.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Pelvenor");
        cipher.init(Cipher.DECRYPT_MODE, skbRsa);
        assertArrayEquals(data, cipher.doFinal(jdk.doFinal(data)));

        jdk = Cipher.getInstance("RSA/ECB/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
        // Raw RSA needs a full 256-byte block; the 40 data bytes are right-aligned after 216 zero
        // bytes, so the value is below the modulus and decryption must return all 256 bytes,
        // leading zeros included.
        byte[] block = new byte[256];
        System.arraycopy(data, 0, block, 256 - data.length, data.length);
        cipher = Cipher.getInstance("RSA/ECB/NoPadding", "Pelvenor");
        cipher.init(Cipher.DECRYPT_MODE, skbRsa);
        assertArrayEquals(block, cipher.doFinal(jdk.doFinal(block)));

        for (String digest : new String[] {"MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512"}) {
            // Turns "SHA256" into "SHA-256" for the JDK's OAEP spec and leaves "MD5" as it is; the
            // provider's transformation name keeps the form without a dash.
            String name = digest.startsWith("SHA") ? "SHA-" + digest.substring(3) : digest;
            jdk = Cipher.getInstance("RSA/ECB/OAEPPadding");
            // An explicit spec makes the JDK use the same digest for MGF1 as for the OAEP hash,
            // matching the provider's transformation; with SHA-512, 40 bytes still fit under 256 −
            // 2·64 − 2 = 126.
            jdk.init(Cipher.ENCRYPT_MODE, rsa.getPublic(), new OAEPParameterSpec(name, "MGF1",
                    new MGF1ParameterSpec(name), PSource.PSpecified.DEFAULT));
            cipher = Cipher.getInstance("RSA/ECB/OAEPWith" + digest + "AndMGF1Padding", "Pelvenor");
            cipher.init(Cipher.DECRYPT_MODE, skbRsa);
            assertArrayEquals(data, cipher.doFinal(jdk.doFinal(data)), digest);
        }
    }

    @Test
    void rsaUnwrapsSecretKeys() throws Exception {
        byte[] raw = TestSupport.bytes(16, 3);
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jdk.init(Cipher.WRAP_MODE, rsa.getPublic());
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Pelvenor");
        cipher.init(Cipher.UNWRAP_MODE, skbRsa);
        // The unwrapped key comes from the provider; assertAesKey shows that it encrypts like a
        // JDK AES key of raw.
        Key key = cipher.unwrap(jdk.wrap(new SecretKeySpec(raw, "AES")), "AES", Cipher.SECRET_KEY);
        TestSupport.assertAesKey(raw, key);

        // CMLA: C1 is Z under RSA, C2 the key wrapped under the first 16 bytes of SHA-256(Z || 00000001).
        RSAPublicKey pub = (RSAPublicKey) rsa.getPublic();
        byte[] z = TestSupport.bytes(256, 9);
        // A leading byte of 1 keeps z as an integer below the 2048-bit modulus, whose top byte is
        // at least 0x80.
        z[0] = 1;
        RSAEngine engine = new RSAEngine();
        engine.init(true, new RSAKeyParameters(false, pub.getModulus(), pub.getPublicExponent()));
        // Raw public-key RSA on the 256-byte z gives a 256-byte C1.
        byte[] c1 = engine.processBlock(z, 0, 256);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(z);
        // The counter 1 is appended as a four-byte big-endian integer after z.
        sha.update(new byte[] {0, 0, 0, 1});
        AESWrapEngine wrap = new AESWrapEngine();
        // The first 16 of SHA-256's 32 bytes form an AES-128 key-encryption key.
        wrap.init(true, new KeyParameter(Arrays.copyOf(sha.digest(), 16)));
        // AES key wrap adds 8 bytes, so the 16-byte key gives a 24-byte C2 and the blob is 256 +
        // 24 = 280 bytes, C1 first.
        byte[] c2 = wrap.wrap(raw, 0, raw.length);
        byte[] blob = Arrays.copyOf(c1, c1.length + c2.length);
        System.arraycopy(c2, 0, blob, c1.length, c2.length);
        Cipher cmla = Cipher.getInstance("RSA/CMLA/NoPadding", "Pelvenor");
        cmla.init(Cipher.UNWRAP_MODE, skbRsa);
        TestSupport.assertAesKey(raw, cmla.unwrap(blob, "AES", Cipher.SECRET_KEY));
    }

    @Test
    void rsaSignaturesVerify() throws Exception {
        byte[] data = TestSupport.bytes(77, 5);
        // The JDK verifies each PKCS#1 v1.5 signature made by the provider, including NONEwithRSA
        // over the raw 77 bytes.
        for (String name : new String[] {"NONEwithRSA", "SHA1withRSA", "SHA224withRSA", "SHA256withRSA",
                "SHA384withRSA", "SHA512withRSA", "MD5withRSA"}) {
            Signature signer = Signature.getInstance(name, "Pelvenor");
            signer.initSign(skbRsa);
            signer.update(data);
            Signature verifier = Signature.getInstance(name);
            verifier.initVerify(rsa.getPublic());
            verifier.update(data);
            assertTrue(verifier.verify(signer.sign()), name);
        }
        RSAPublicKey pub = (RSAPublicKey) rsa.getPublic();
        for (String digest : new String[] {"SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "MD5"}) {
            // The provider names PSS as digest + "WITHRSAANDMGF1"; Bouncy Castle's PSSSigner
            // verifies these signatures because the JDK uses a different name.
            Signature signer = Signature.getInstance(digest + "WITHRSAANDMGF1", "Pelvenor");
            signer.initSign(skbRsa);
            signer.update(data);
            // Picks the Bouncy Castle digest that matches the name; any other name falls through
            // to SHA-512.
            org.bouncycastle.crypto.Digest bcDigest = digest.equals("MD5") ? DigestFactory.createMD5()
                    : digest.equals("SHA1") ? DigestFactory.createSHA1() : digest.equals("SHA224")
                    ? DigestFactory.createSHA224() : digest.equals("SHA256") ? DigestFactory.createSHA256()
                    : digest.equals("SHA384") ? DigestFactory.createSHA384() : DigestFactory.createSHA512();
            // With one digest, PSSSigner uses it for both the hash and MGF1 and expects a salt as
            // long as the digest, e.g. 32 bytes for SHA256, so the provider must sign with those
            // choices.
            PSSSigner verifier = new PSSSigner(new RSAEngine(), bcDigest, bcDigest.getDigestSize());
            verifier.init(false, new RSAKeyParameters(false, pub.getModulus(), pub.getPublicExponent()));
            verifier.update(data, 0, data.length);
            assertTrue(verifier.verifySignature(signer.sign()), digest);
        }
        // The salt is 32 bytes and the trailer field is 1, with SHA-256 for both the hash and
        // MGF1.
        PSSParameterSpec spec = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
        AlgorithmParameters pss = AlgorithmParameters.getInstance("PSS", "Pelvenor");
        pss.init(spec);
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("RSASSA-PSS");
        jdk.init(spec);
        // The provider's encoding of the parameters must match the JDK's DER byte for byte.
        assertArrayEquals(jdk.getEncoded(), pss.getEncoded());
        // The same parameter service is also reached under the signature's name, and it must
        // decode the JDK's encoding back to salt 32 and SHA-256.
        AlgorithmParameters decoded = AlgorithmParameters.getInstance("SHA256WITHRSAANDMGF1", "Pelvenor");
        decoded.init(jdk.getEncoded());
        assertEquals(32, decoded.getParameterSpec(PSSParameterSpec.class).getSaltLength());
        assertEquals("SHA-256", decoded.getParameterSpec(PSSParameterSpec.class).getDigestAlgorithm());
    }

    @Test
    void ecKeysHoldTheirPublicPoint() throws Exception {
        X9ECParameters curve = ECNamedCurveTable.getByName("secp256r1");
        // d is the unsigned integer of 32 bytes with seed 17.
        BigInteger d = new BigInteger(1, TestSupport.bytes(32, 17));
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec("secp256r1"));
        // The private scalar is imported with the JDK's secp256r1 parameters, which are taken from
        // AlgorithmParameters.
        PrivateKey key = KeyFactory.getInstance("EC", "Pelvenor").generatePrivate(
                new ECPrivateKeySpec(d, params.getParameterSpec(ECParameterSpec.class)));
        ECPublicKey pub = (ECPublicKey) KeyFactory.getInstance("EC", "Pelvenor")
                .generatePublic(new SkbEcPublicKeySpec("EC", new SkbEcParameterSpec(256), key));
        // d·G is computed independently with Bouncy Castle; normalize gives the affine coordinates
        // that the provider's point must equal.
        ECPoint expected = curve.getG().multiply(d).normalize();
        assertEquals(expected.getAffineXCoord().toBigInteger(), pub.getW().getAffineX());
        assertEquals(expected.getAffineYCoord().toBigInteger(), pub.getW().getAffineY());
    }

    @Test
    void ecdsaSignaturesVerify() throws Exception {
        byte[] data = TestSupport.bytes(50, 8);
        for (int bits : new int[] {256, 384, 521}) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "Pelvenor");
            // The JDK's verifying ties the generated public point to its private key.
            if (bits == 384) {
                // The 384-bit size goes through the parameter spec and the other sizes through the
                // int form, so both ways of initialising are tested.
                generator.initialize(new SkbEcParameterSpec(bits));
            } else {
                generator.initialize(bits);
            }
            KeyPair pair = generator.generateKeyPair();
            // The JDK verifier gets a JDK copy of the provider's public key.
            ECPublicKey pub = jdkPublic((ECPublicKey) pair.getPublic());
            for (String name : new String[] {"ECDSA", "NONEwithECDSA", "SHA1withECDSA", "SHA224withECDSA",
                    "SHA256withECDSA", "SHA384withECDSA", "SHA512withECDSA", "MD5withECDSA"}) {
                Signature signer = Signature.getInstance(name, "Pelvenor");
                // Provider signatures need the curve size; asymmetricRefusals shows that initSign
                // fails without it.
                signer.setParameter(new SkbEcParameterSpec(bits));
                signer.initSign(pair.getPrivate());
                // The NONE variants treat the input as an already computed hash, so they get 32
                // bytes; the JDK's NONEwithECDSA reads its input the same way.
                byte[] input = name.startsWith("NONE") ? Arrays.copyOf(data, 32) : data;
                signer.update(input);
                // The provider's plain "ECDSA" is checked as SHA1withECDSA, and MD5withECDSA is
                // checked as NONEwithECDSA over the MD5 digest computed on the next lines.
                String jdkName = name.equals("ECDSA") ? "SHA1withECDSA" : name.startsWith("MD5") ? "NONEwithECDSA" : name;
                Signature verifier = Signature.getInstance(jdkName);
                verifier.initVerify(pub);
                verifier.update(name.startsWith("MD5") ? MessageDigest.getInstance("MD5").digest(input) : input);
                assertTrue(verifier.verify(signer.sign()), name + " " + bits);
            }
        }
    }

    @Test
    void eccElGamalDecryptsAndUnwraps() throws Exception {
        X9ECParameters curve = ECNamedCurveTable.getByName("secp256r1");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "Pelvenor");
        generator.initialize(256);
        KeyPair pair = generator.generateKeyPair();
        ECPublicKey pub = (ECPublicKey) pair.getPublic();
        // Rebuilds the provider's public point Q on Bouncy Castle's curve so the ciphertext can be
        // built by hand.
        ECPoint q = curve.getCurve().createPoint(pub.getW().getAffineX(), pub.getW().getAffineY());
        // M = 123456789·G is a known curve point; the expected plaintext is its x coordinate.
        ECPoint m = curve.getG().multiply(BigInteger.valueOf(123456789)).normalize();
        BigInteger k = BigInteger.valueOf(987654321);
        // C1 = k·G; the uncompressed encoding is 0x04 followed by X and Y, 65 bytes, and dropping
        // the first byte leaves the 64 bytes X‖Y.
        byte[] c1 = Arrays.copyOfRange(curve.getG().multiply(k).normalize().getEncoded(false), 1, 65);
        // C2 = M + k·Q in the same 64-byte form; decryption with d gets M back as C2 − d·C1.
        byte[] c2 = Arrays.copyOfRange(m.add(q.multiply(k)).normalize().getEncoded(false), 1, 65);
        // The 128-byte blob holds C1 in bytes 0–63 and C2 in bytes 64–127.
        byte[] blob = Arrays.copyOf(c1, 128);
        System.arraycopy(c2, 0, blob, 64, 64);
        // The 32-byte big-endian x coordinate of M is what the provider must return.
        byte[] message = m.getAffineXCoord().getEncoded();

        Cipher cipher = Cipher.getInstance("ECCELGAMAL", "Pelvenor");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate(), new SkbEcParameterSpec(256));
        assertArrayEquals(message, cipher.doFinal(blob));
        cipher.init(Cipher.UNWRAP_MODE, pair.getPrivate(), new SkbEcParameterSpec(256));
        // The same blob, unwrapped, must give an AES key whose raw bytes are that 32-byte
        // coordinate, which is an AES-256 key.
        TestSupport.assertAesKey(message, cipher.unwrap(blob, "AES", Cipher.SECRET_KEY));
    }

    @Test
    void ecdhAgreesWithTheJdkAndItself() throws Exception {
        byte[] data = TestSupport.bytes(16, 6);
        for (int bits : new int[] {256, 521}) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDH", "Pelvenor");
            generator.initialize(bits);
            KeyPair ours = generator.generateKeyPair();
            KeyPair other = generator.generateKeyPair();
            KeyPairGenerator jdkGenerator = KeyPairGenerator.getInstance("EC");
            // The JDK's pair uses the named curve of the same size, e.g. secp521r1 for 521.
            jdkGenerator.initialize(new ECGenParameterSpec("secp" + bits + "r1"));
            KeyPair jdk = jdkGenerator.generateKeyPair();

            KeyAgreement agreement = KeyAgreement.getInstance("ECDH", "Pelvenor");
            agreement.init(ours.getPrivate());
            // The provider accepts the JDK's public key as it is; in the other direction the
            // provider's key is first rebuilt through jdkPublic.
            agreement.doPhase(jdk.getPublic(), true);
            SecretKey secret = agreement.generateSecret("AES");
            KeyAgreement jdkAgreement = KeyAgreement.getInstance("ECDH");
            jdkAgreement.init(jdk.getPrivate());
            jdkAgreement.doPhase(jdkPublic((ECPublicKey) ours.getPublic()), true);
            // The JDK's secret is the raw x coordinate, 32 bytes for P-256 and 66 for P-521; the
            // provider's "AES" secret must equal its first 32 bytes.
            TestSupport.assertAesKey(Arrays.copyOf(jdkAgreement.generateSecret(), 32), secret);

            // init starts a new agreement, so the same object is reused for a second run between
            // two provider pairs.
            agreement.init(ours.getPrivate());
            agreement.doPhase(other.getPublic(), true);
            byte[] mine = TestSupport.encryptAes(agreement.generateSecret("AES128"), data);
            agreement.init(other.getPrivate());
            agreement.doPhase(ours.getPublic(), true);
            // Both sides derive an "AES128" key that is never exported, so equal ciphertexts show
            // that the two secrets match.
            assertArrayEquals(mine, TestSupport.encryptAes(agreement.generateSecret("AES128"), data));
        }
    }

    @Test
    void dhAgreesWithTheJdk() throws Exception {
        KeyPairGenerator jdkGenerator = KeyPairGenerator.getInstance("DH");
        jdkGenerator.initialize(1024);
        KeyPair jdk = jdkGenerator.generateKeyPair();
        javax.crypto.spec.DHParameterSpec group = ((DHPublicKey) jdk.getPublic()).getParams();
        // toByteArray of the 1024-bit prime gives 129 bytes, with a leading zero sign byte because
        // the top bit is set; dropping it leaves the 128 unsigned bytes.
        byte[] prime = Arrays.copyOfRange(group.getP().toByteArray(), 1, 129);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", "Pelvenor");
        // The provider's spec gets the 128-byte prime and the JDK's group spec, so its pair lies
        // in the same group as the JDK's pair.
        generator.initialize(new SkbDhParameterSpec(prime, null, group));
        KeyPair ours = generator.generateKeyPair();
        KeyAgreement agreement = KeyAgreement.getInstance("DH", "Pelvenor");
        agreement.init(ours.getPrivate());
        agreement.doPhase(jdk.getPublic(), true);
        SecretKey secret = agreement.generateSecret("AES");

        KeyAgreement jdkAgreement = KeyAgreement.getInstance("DH");
        jdkAgreement.init(jdk.getPrivate());
        // The JDK agreement needs a JDK DH key, so the provider's y is combined with the group's p
        // and g.
        PublicKey oursForJdk = KeyFactory.getInstance("DH").generatePublic(
                new DHPublicKeySpec(((DHPublicKey) ours.getPublic()).getY(), group.getP(), group.getG()));
        jdkAgreement.doPhase(oursForJdk, true);
        // The provider's AES key must equal the first 32 bytes of the JDK's 128-byte shared
        // secret.
        TestSupport.assertAesKey(Arrays.copyOf(jdkAgreement.generateSecret(), 32), secret);
    }

    @Test
    void asymmetricRefusals() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "Pelvenor");
        generator.initialize(256);
        Signature signer = Signature.getInstance("SHA256withECDSA", "Pelvenor");
        try {
            // The pair is generated normally, but setParameter is not called, so initSign must
            // throw InvalidKeyException.
            signer.initSign(generator.generateKeyPair().getPrivate());
            fail("an EC key without its parameter spec");
        } catch (InvalidKeyException expected) {
        }
        KeyPairGenerator ecdh = KeyPairGenerator.getInstance("ECDH", "Pelvenor");
        ecdh.initialize(256);
        KeyPair pair = ecdh.generateKeyPair();
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH", "Pelvenor");
        agreement.init(pair.getPrivate());
        KeyPairGenerator dh = KeyPairGenerator.getInstance("DH");
        dh.initialize(1024);
        try {
            // A DH public key passed to an ECDH agreement must be rejected at doPhase.
            agreement.doPhase(dh.generateKeyPair().getPublic(), true);
            fail("a DH peer key in ECDH");
        } catch (InvalidKeyException expected) {
        }
        try {
            // Only a final phase is accepted, so lastPhase false must throw IllegalStateException.
            agreement.doPhase(pair.getPublic(), false);
            fail("an intermediate phase");
        } catch (IllegalStateException expected) {
        }
    }
}
