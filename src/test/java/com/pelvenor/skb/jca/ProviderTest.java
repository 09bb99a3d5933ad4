/*
 * Checks provider-wide behaviour of both registered providers: their version and info text, their
 * message digests against the JDK's, secret key import through SecretKeyFactory together with its
 * refusals, and the export of keys into persistent specs. Results are compared with the JDK's own
 * digests, ciphers and signers. The export test changes the engine's global device id: a spec made
 * under one id is refused under another and accepted again once the first id is restored.
 */
package com.pelvenor.skb.jca;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.pelvenor.skb.Engine;
import com.pelvenor.skb.TestSupport;
import com.pelvenor.skb.provider.SkbEcParameterSpec;
import com.pelvenor.skb.provider.SkbExportedKeySpec;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProviderTest {

    @BeforeAll
    static void register() throws Exception {
        TestSupport.register();
    }

    @Test
    void providersReportVersionAndEngineInfo() {
        for (String name : new String[] {"Pelvenor", "PelvenorHighSpeedAes"}) {
            Provider provider = Security.getProvider(name);
            assertEquals(1.0, provider.getVersion(), 0.0);
            // The info text must start with the provider's name and "JCE provider 1.000" on its
            // own line, and must also name the implementation and export key version 1.
            assertTrue(provider.getInfo().startsWith(name + " JCE provider 1.000\n"), provider.getInfo());
            assertTrue(provider.getInfo().contains("Implementation: engine stand-in"), provider.getInfo());
            assertTrue(provider.getInfo().contains("Export key version: 1"), provider.getInfo());
        }
    }

    @Test
    void digestsEqualTheJdks() throws Exception {
        byte[] data = TestSupport.bytes(300, 3);
        for (String name : new String[] {"SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "MD5"}) {
            MessageDigest digest = MessageDigest.getInstance(name, "Pelvenor");
            byte[] expected = MessageDigest.getInstance(name).digest(data);
            // One single-byte update followed by an offset update of the remaining 299 bytes must
            // hash like a one-shot JDK digest.
            digest.update(data[0]);
            digest.update(data, 1, data.length - 1);
            assertArrayEquals(expected, digest.digest(), name);
            // The digest starts again from empty input.
            assertArrayEquals(expected, digest.digest(data), name);
        }
    }

    @Test
    void secretKeyFactoryImportsRawKeys() throws Exception {
        // The 24 bytes serve as a DES key (DESKeySpec reads only the first 8), a DESede key, and
        // an AES-192 key.
        byte[] raw = TestSupport.bytes(24, 2);
        // Sixteen bytes are two DES blocks or one AES block, so NoPadding accepts them in every
        // case.
        byte[] data = TestSupport.bytes(16, 4);
        // A JDK key is translated into the provider's own.
        Key[] keys = {SecretKeyFactory.getInstance("DES", "Pelvenor").generateSecret(new DESKeySpec(raw)),
            SecretKeyFactory.getInstance("DESede", "Pelvenor").generateSecret(new DESedeKeySpec(raw)),
            SecretKeyFactory.getInstance("AES", "Pelvenor").translateKey(new SecretKeySpec(raw, "AES"))};
        String[] names = {"DES", "DESede", "AES"};
        for (int i = 0; i < keys.length; i++) {
            String transformation = names[i] + "/ECB/NoPadding";
            Cipher cipher = Cipher.getInstance(transformation, "Pelvenor");
            cipher.init(Cipher.ENCRYPT_MODE, keys[i]);
            // The JDK reference uses only the first 8 bytes for DES (i == 0) and all 24 bytes
            // otherwise.
            assertArrayEquals(TestSupport.jdk(transformation, Cipher.ENCRYPT_MODE, Arrays.copyOf(raw, i == 0 ? 8 : 24),
                    null, data), cipher.doFinal(data), names[i]);
        }
    }

    @Test
    void secretKeyFactoryRefusals() throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("AES", "Pelvenor");
        try {
            // The spec's algorithm name is DES, which does not match this AES factory.
            factory.generateSecret(new SecretKeySpec(TestSupport.bytes(16, 1), "DES"));
            fail("wrong algorithm name");
        } catch (InvalidKeySpecException expected) {
        }
        try {
            factory.generateSecret(new DESKeySpec(TestSupport.bytes(8, 1)));
            fail("DES key spec in an AES factory");
        } catch (InvalidKeySpecException expected) {
        }
        // Reports X.509 as its format while holding raw bytes; generateSecret must refuse it with
        // InvalidKeySpecException, and translateKey must refuse it with InvalidKeyException.
        SecretKeySpec notRaw = new SecretKeySpec(TestSupport.bytes(16, 1), "AES") {
            private static final long serialVersionUID = 1L;

            @Override
            public String getFormat() {
                return "X.509";
            }
        };
        try {
            factory.generateSecret(notRaw);
            fail("non-RAW format");
        } catch (InvalidKeySpecException expected) {
        }
        try {
            factory.translateKey(notRaw);
            fail("non-RAW format");
        } catch (InvalidKeyException expected) {
        }
    }

    @Test
    void exportedKeyComesBackUntilTheDeviceChanges() throws Exception {
        // The device id is global engine state, and exported specs are bound to the id in force
        // when they are made.
        Engine.setDeviceId(TestSupport.bytes(8, 40));
        SecretKeyFactory factory = SecretKeyFactory.getInstance("AES", "Pelvenor");
        byte[] raw = TestSupport.bytes(16, 5);
        // Exporting into SkbExportedKeySpec and passing that spec back to generateSecret must give
        // a key that still encrypts like raw.
        SkbExportedKeySpec spec = (SkbExportedKeySpec) factory.getKeySpec(TestSupport.secretKey("AES", raw),
                SkbExportedKeySpec.class);
        TestSupport.assertAesKey(raw, factory.generateSecret(spec));

        // RSA and EC private keys go out through the KeyFactory and come back to sign.
        byte[] data = TestSupport.bytes(32, 9);
        KeyPairGenerator rsaGenerator = KeyPairGenerator.getInstance("RSA");
        rsaGenerator.initialize(1024);
        KeyPair rsa = rsaGenerator.generateKeyPair();
        KeyFactory rsaFactory = KeyFactory.getInstance("RSA", "Pelvenor");
        // The key is imported through PKCS#8, exported, and imported again in one expression.
        PrivateKey rsaBack = rsaFactory.generatePrivate(rsaFactory.getKeySpec(rsaFactory.generatePrivate(
                new PKCS8EncodedKeySpec(rsa.getPrivate().getEncoded())), SkbExportedKeySpec.class));
        Signature jdk = Signature.getInstance("SHA256withRSA");
        jdk.initSign(rsa.getPrivate());
        jdk.update(data);
        Signature signer = Signature.getInstance("SHA256withRSA", "Pelvenor");
        signer.initSign(rsaBack);
        signer.update(data);
        // PKCS#1 v1.5 signatures are deterministic, so equal bytes with the JDK show that the RSA
        // key survived the round trip.
        assertArrayEquals(jdk.sign(), signer.sign());

        KeyPairGenerator ecGenerator = KeyPairGenerator.getInstance("EC");
        ecGenerator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair ec = ecGenerator.generateKeyPair();
        ECPrivateKey ecPrivate = (ECPrivateKey) ec.getPrivate();
        KeyFactory ecFactory = KeyFactory.getInstance("EC", "Pelvenor");
        // The EC key is imported from S and the JDK's parameters, then exported and imported again
        // in the same way as the RSA key.
        PrivateKey ecBack = ecFactory.generatePrivate(ecFactory.getKeySpec(ecFactory.generatePrivate(
                new ECPrivateKeySpec(ecPrivate.getS(), ecPrivate.getParams())), SkbExportedKeySpec.class));
        signer = Signature.getInstance("SHA256withECDSA", "Pelvenor");
        signer.setParameter(new SkbEcParameterSpec(256));
        signer.initSign(ecBack);
        signer.update(data);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(ec.getPublic());
        verifier.update(data);
        // ECDSA signatures are randomized, so the JDK verifies the signature instead of comparing
        // bytes.
        assertTrue(verifier.verify(signer.sign()));

        // Under a different device id the same spec must be refused with InvalidKeySpecException.
        Engine.setDeviceId(TestSupport.bytes(8, 41));
        try {
            factory.generateSecret(spec);
            fail("persistent blob of another device");
        } catch (InvalidKeySpecException expected2) {
        }
        // Restoring the first id makes the same spec import again, so the refusal depended only on
        // the device id.
        Engine.setDeviceId(TestSupport.bytes(8, 40));
        TestSupport.assertAesKey(raw, factory.generateSecret(spec));
    }
}
