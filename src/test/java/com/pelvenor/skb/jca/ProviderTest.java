package com.pelvenor.skb.jca;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.pelvenor.skb.Engine;
import com.pelvenor.skb.provider.SkbExportedKeySpec;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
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
            digest.update(data[0]);
            digest.update(data, 1, data.length - 1);
            assertArrayEquals(expected, digest.digest(), name);
            // The digest starts again from empty input.
            assertArrayEquals(expected, digest.digest(data), name);
        }
    }

    @Test
    void secretKeyFactoryImportsRawKeys() throws Exception {
        assertEquals("SkbSecretKey", TestSupport.secretKey("AES", TestSupport.bytes(16, 1)).getClass().getSimpleName());
        assertEquals("HMACSHA256", TestSupport.secretKey("HmacSHA256", TestSupport.bytes(32, 1)).getAlgorithm());
        SecretKey des = SecretKeyFactory.getInstance("DES", "Pelvenor")
                .generateSecret(new DESKeySpec(TestSupport.bytes(8, 2)));
        assertEquals("DES", des.getAlgorithm());
        SecretKey desede = SecretKeyFactory.getInstance("DESede", "Pelvenor")
                .generateSecret(new DESedeKeySpec(TestSupport.bytes(24, 2)));
        assertEquals("DESEDE", desede.getAlgorithm());
        // A JDK key is translated into the provider's own.
        SecretKey translated = SecretKeyFactory.getInstance("AES", "Pelvenor")
                .translateKey(new SecretKeySpec(TestSupport.bytes(24, 1), "AES"));
        assertEquals("SkbSecretKey", translated.getClass().getSimpleName());
    }

    @Test
    void secretKeyFactoryRefusals() throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("AES", "Pelvenor");
        try {
            factory.generateSecret(new SecretKeySpec(TestSupport.bytes(16, 1), "DES"));
            fail("wrong algorithm name");
        } catch (InvalidKeySpecException expected) {
        }
        try {
            factory.generateSecret(new DESKeySpec(TestSupport.bytes(8, 1)));
            fail("DES key spec in an AES factory");
        } catch (InvalidKeySpecException expected) {
        }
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
        Engine.setDeviceId(TestSupport.bytes(8, 40));
        SecretKeyFactory factory = SecretKeyFactory.getInstance("AES", "Pelvenor");
        SecretKey key = TestSupport.secretKey("AES", TestSupport.bytes(16, 5));
        SkbExportedKeySpec spec = (SkbExportedKeySpec) factory.getKeySpec(key, SkbExportedKeySpec.class);
        assertEquals("AES", spec.getAlgorithm());
        SecretKey back = factory.generateSecret(spec);

        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", "Pelvenor");
        byte[] data = TestSupport.bytes(32, 9);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] expected = cipher.doFinal(data);
        cipher.init(Cipher.ENCRYPT_MODE, back);
        assertArrayEquals(expected, cipher.doFinal(data));

        Engine.setDeviceId(TestSupport.bytes(8, 41));
        try {
            factory.generateSecret(spec);
            fail("persistent blob of another device");
        } catch (InvalidKeySpecException expected2) {
        }
        Engine.setDeviceId(TestSupport.bytes(8, 40));
        assertEquals("AES", factory.generateSecret(spec).getAlgorithm());
    }
}
