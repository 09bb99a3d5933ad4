/*
 * Checks the symmetric services of the Pelvenor and PelvenorHighSpeedAes JCA providers: AES, DES
 * and DESede ciphers, key generators, key wrapping, HMAC and AES-CMAC. Results are compared with
 * reference output from TestSupport.jdk, from the JDK's own providers, or with fixed AES-CMAC
 * values. The register hook runs once before any test so that those provider names can be found.
 * Several tests share aesEqualsTheJdks, which runs ECB, CBC and CTR without padding in both
 * directions for each key length. For IV modes it also checks one more encryption with an IV the
 * provider chooses. Refusal cases expect InvalidKeyException or InvalidParameterException, some
 * also checking the cause's message.
 */
package com.pelvenor.skb.jca;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.pelvenor.skb.TestSupport;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SymmetricTest {

    /**
     * The tests name the providers "Pelvenor" and "PelvenorHighSpeedAes", and they rely on
     * TestSupport.register having made both available before the first getInstance.
     */
    @BeforeAll
    static void register() throws Exception {
        TestSupport.register();
    }

    /** Encrypts and decrypts as the JDK does, with the IV given and with the one the provider makes. */
    private static void aesEqualsTheJdks(String provider, int... lengths) throws Exception {
        // 48 bytes is exactly three AES blocks, so NoPadding is accepted by ECB and CBC as well as
        // CTR.
        byte[] data = TestSupport.bytes(48, 11);
        byte[] iv = TestSupport.bytes(16, 99);
        // Each length is in bytes: 16, 24 and 32 give AES-128, AES-192 and AES-256.
        for (int length : lengths) {
            byte[] raw = TestSupport.bytes(length, length);
            SecretKey key = TestSupport.secretKey("AES", raw);
            for (String mode : new String[] {"ECB", "CBC", "CTR"}) {
                String transformation = "AES/" + mode + "/NoPadding";
                // ECB takes no IV, so null goes both to init, which the JCA treats as no
                // parameters, and to the reference call.
                IvParameterSpec spec = mode.equals("ECB") ? null : new IvParameterSpec(iv);
                byte[] expected = TestSupport.jdk(transformation, Cipher.ENCRYPT_MODE, raw, spec == null ? null : iv, data);
                Cipher cipher = Cipher.getInstance(transformation, provider);
                cipher.init(Cipher.ENCRYPT_MODE, key, spec);
                assertArrayEquals(expected, cipher.doFinal(data), transformation + " " + length);
                // Decrypting the reference ciphertext must give the plaintext back, so the decrypt
                // direction is checked on its own and not only by a round trip.
                cipher.init(Cipher.DECRYPT_MODE, key, spec);
                assertArrayEquals(data, cipher.doFinal(expected), transformation + " " + length);
                // With no IV given, an encrypting CBC or CTR cipher makes its own. getIV reads
                // that IV so the reference can be computed with the same bytes. ECB is skipped
                // because it has none.
                if (spec != null) {
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    assertArrayEquals(TestSupport.jdk(transformation, Cipher.ENCRYPT_MODE, raw, cipher.getIV(), data),
                            cipher.doFinal(data), transformation + " " + length);
                }
            }
        }
    }

    @Test
    void keyGeneratorsMakeKeysOfTheirSize() throws Exception {
        // The key's length, seen by wrapping it under a key whose bytes the JDK has.
        byte[] kek = TestSupport.bytes(16, 20);
        // The wrapped output is the 16-byte IV followed by the padded ciphertext, which is how the
        // decryption below splits it.
        Cipher wrapper = Cipher.getInstance("AES/CBC/ISO10126Padding", "Pelvenor");
        wrapper.init(Cipher.WRAP_MODE, TestSupport.secretKey("AES", kek));
        // Each row holds the algorithm, the size in bits passed to init, and the expected key
        // length in bytes. For example, AES at 192 bits gives 24 bytes.
        Object[][] cases = {{"AES", 128, 16}, {"AES", 192, 24}, {"AES", 256, 32}, {"DES", 0, 8}, {"DESede", 0, 24},
            {"HmacSHA224", 0, 28}};
        for (Object[] c : cases) {
            KeyGenerator generator = KeyGenerator.getInstance((String) c[0], "Pelvenor");
            // A size of 0 skips init, so DES, DESede and HmacSHA224 keep the generator's default,
            // expected here as 8, 24 and 28 bytes.
            if ((Integer) c[1] > 0) {
                generator.init((Integer) c[1]);
            }
            byte[] wrapped = wrapper.wrap(generator.generateKey());
            // The reference decryption removes the ISO 10126 padding, so the result is as long as
            // the key. For example, a 28-byte HmacSHA224 key pads to 32 bytes and is wrapped as 16
            // + 32.
            byte[] key = TestSupport.jdk("AES/CBC/ISO10126Padding", Cipher.DECRYPT_MODE, kek,
                    Arrays.copyOf(wrapped, 16), Arrays.copyOfRange(wrapped, 16, wrapped.length));
            assertEquals(c[2], key.length, c[0] + " " + c[1]);
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "Pelvenor");
        // Neither 0 nor 100 is an AES key size, so init must throw InvalidParameterException for
        // each.
        for (int bits : new int[] {0, 100}) {
            try {
                generator.init(bits);
                fail("key size " + bits);
            } catch (InvalidParameterException expected) {
            }
        }
    }

    @Test
    void ciphersEqualTheJdks() throws Exception {
        // AES is checked at all three key lengths, then DES and DESede, whose 8-byte blocks also
        // divide the 48 data bytes.
        aesEqualsTheJdks("Pelvenor", 16, 24, 32);
        byte[] data = TestSupport.bytes(48, 11);
        byte[] desIv = TestSupport.bytes(8, 5);
        for (String name : new String[] {"DES", "DESede"}) {
            // DES takes an 8-byte key and DESede a 24-byte one.
            byte[] raw = TestSupport.bytes(name.equals("DES") ? 8 : 24, 3);
            SecretKey key = TestSupport.secretKey(name, raw);
            Cipher ecb = Cipher.getInstance(name + "/ECB/NoPadding", "Pelvenor");
            ecb.init(Cipher.ENCRYPT_MODE, key);
            assertArrayEquals(TestSupport.jdk(name + "/ECB/NoPadding", Cipher.ENCRYPT_MODE, raw, null, data),
                    ecb.doFinal(data));
            Cipher cbc = Cipher.getInstance(name + "/CBC/NoPadding", "Pelvenor");
            // CBC is checked only in decryption, with the 8-byte IV that the DES block size needs.
            // The data are decrypted as if they were ciphertext, which NoPadding allows for whole
            // blocks.
            cbc.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(desIv));
            assertArrayEquals(TestSupport.jdk(name + "/CBC/NoPadding", Cipher.DECRYPT_MODE, raw, desIv, data),
                    cbc.doFinal(data));
        }
    }

    @Test
    void ivComesFromAlgorithmParameters() throws Exception {
        byte[] raw = TestSupport.bytes(16, 1);
        byte[] data = TestSupport.bytes(32, 2);
        SecretKey key = TestSupport.secretKey("AES", raw);
        // The parameters carry TestSupport.bytes(16, 3), and the expected result is computed with
        // those same bytes, so a match shows that the IV came from the parameters.
        AlgorithmParameters params = AlgorithmParameters.getInstance("AES", "Pelvenor");
        params.init(new IvParameterSpec(TestSupport.bytes(16, 3)));
        // Both providers must accept AlgorithmParameters produced by the Pelvenor provider.
        for (String provider : new String[] {"Pelvenor", "PelvenorHighSpeedAes"}) {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding", provider);
            cipher.init(Cipher.ENCRYPT_MODE, key, params);
            assertArrayEquals(TestSupport.jdk("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, raw, TestSupport.bytes(16, 3), data),
                    cipher.doFinal(data), provider);
            // A later IvParameterSpec takes the place of the parameters.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(TestSupport.bytes(16, 4)));
            assertArrayEquals(TestSupport.jdk("AES/CBC/NoPadding", Cipher.DECRYPT_MODE, raw, TestSupport.bytes(16, 4), data),
                    cipher.doFinal(data), provider);
            // After an init with a plain IvParameterSpec, getParameters is expected to give null
            // in both providers.
            assertNull(cipher.getParameters(), provider);
            cipher.init(Cipher.ENCRYPT_MODE, key, params);
            // A later init with no parameters must not keep those of the init before it.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            assertNull(cipher.getParameters(), provider);
        }
    }

    @Test
    void paddingNamesAreReadInATurkishLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // In the tr-TR locale, case conversion turns "i" and "I" into dotted and dotless forms.
        // Names such as "NoPadding" must still be recognised when the default locale is Turkish.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            aesEqualsTheJdks("Pelvenor", 16);
            aesEqualsTheJdks("PelvenorHighSpeedAes", 16);
        } finally {
            // The old default is restored in finally, so later tests in the same JVM do not run
            // under Turkish case rules.
            Locale.setDefault(locale);
        }
    }

    @Test
    void highSpeedAesEqualsTheJdks() throws Exception {
        aesEqualsTheJdks("PelvenorHighSpeedAes", 16, 32);
        // The high-speed provider hands out a padded AES transformation from getInstance but must
        // refuse it at init with InvalidKeyException.
        Cipher padded = Cipher.getInstance("AES/CBC/PKCS5Padding", "PelvenorHighSpeedAes");
        try {
            padded.init(Cipher.ENCRYPT_MODE, TestSupport.secretKey("AES", TestSupport.bytes(16, 6)));
            fail("padding in the high-speed provider");
        } catch (InvalidKeyException expected) {
        }
    }

    @Test
    void keysWrapAndUnwrap() throws Exception {
        byte[] kekRaw = TestSupport.bytes(16, 20);
        SecretKey kek = TestSupport.secretKey("AES", kekRaw);
        byte[] raw = TestSupport.bytes(32, 30);
        SecretKey key = TestSupport.secretKey("AES", raw);

        Cipher wrapper = Cipher.getInstance("AES/CBC/ISO10126Padding", "Pelvenor");
        wrapper.init(Cipher.WRAP_MODE, kek);
        byte[] wrapped = wrapper.wrap(key);
        // A 32-byte key under ISO10126Padding gains a whole 16-byte padding block, giving 48
        // bytes, and the 16-byte IV in front makes 64.
        assertEquals(16 + 48, wrapped.length);
        wrapper.init(Cipher.UNWRAP_MODE, kek);
        TestSupport.assertAesKey(raw, wrapper.unwrap(wrapped, "AES", Cipher.SECRET_KEY));
        // Without the padding taken off, the bytes are sliced to the key asked for.
        Cipher noPadding = Cipher.getInstance("AES/CBC/NoPadding", "Pelvenor");
        noPadding.init(Cipher.UNWRAP_MODE, kek);
        // AES256 names a 32-byte key, so of the 48 decrypted bytes only the first 32 must form the
        // key.
        TestSupport.assertAesKey(raw, noPadding.unwrap(wrapped, "AES256", Cipher.SECRET_KEY));

        // The JDK's ECB encryption of the 32 raw bytes is the wrapped form used for both the DES
        // unwrap and the CMLA checks below.
        byte[] ecbWrapped = TestSupport.jdk("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, kekRaw, null, raw);
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding", "Pelvenor");
        ecb.init(Cipher.UNWRAP_MODE, kek);
        // Unwrapping as DES must keep only the first 8 of the 32 decrypted bytes, which the
        // reference DES encryption with Arrays.copyOf(raw, 8) confirms.
        Key des = ecb.unwrap(ecbWrapped, "DES", Cipher.SECRET_KEY);
        Cipher desCipher = Cipher.getInstance("DES/ECB/NoPadding", "Pelvenor");
        desCipher.init(Cipher.ENCRYPT_MODE, des);
        byte[] data = TestSupport.bytes(16, 40);
        assertArrayEquals(TestSupport.jdk("DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, Arrays.copyOf(raw, 8), null, data),
                desCipher.doFinal(data));

        Cipher jdkWrap = Cipher.getInstance("AESWrap");
        jdkWrap.init(Cipher.WRAP_MODE, new SecretKeySpec(kekRaw, "AES"));
        // The JDK's AESWrap output is unwrapped by Pelvenor's AESWRAP, so both must use the same
        // wrap format. The two names differ only in case, which JCA algorithm lookup ignores.
        Cipher aesWrap = Cipher.getInstance("AESWRAP", "Pelvenor");
        aesWrap.init(Cipher.UNWRAP_MODE, kek);
        Key unwrapped = aesWrap.unwrap(jdkWrap.wrap(new SecretKeySpec(raw, "AES")), "AES", Cipher.SECRET_KEY);
        TestSupport.assertAesKey(raw, unwrapped);

        // For a 32-byte input, AES/CMLA/NoPadding must give the same bytes as AES-ECB, both when
        // encrypting and when unwrapping.
        Cipher cmla = Cipher.getInstance("AES/CMLA/NoPadding", "Pelvenor");
        cmla.init(Cipher.ENCRYPT_MODE, kek);
        assertArrayEquals(ecbWrapped, cmla.doFinal(raw));
        cmla.init(Cipher.UNWRAP_MODE, kek);
        TestSupport.assertAesKey(raw, cmla.unwrap(ecbWrapped, "AES", Cipher.SECRET_KEY));
    }

    @Test
    void macsEqualTheJdksAndRfc4493() throws Exception {
        byte[] data = TestSupport.bytes(100, 12);
        for (String name : new String[] {"HmacSHA1", "HmacSHA224", "HmacSHA256", "HmacSHA384", "HmacSHA512", "HmacMD5"}) {
            // The same 24 raw key bytes serve every HMAC. The JDK gets them in a SecretKeySpec,
            // and Pelvenor gets them through TestSupport.secretKey.
            byte[] raw = TestSupport.bytes(24, 13);
            Mac jdk = Mac.getInstance(name);
            jdk.init(new SecretKeySpec(raw, name));
            byte[] expected = jdk.doFinal(data);
            Mac mac = Mac.getInstance(name, "Pelvenor");
            mac.init(TestSupport.secretKey(name, raw));
            // The single byte fed and then cleared by reset must leave no trace, or the first tag
            // would differ.
            mac.update(data[0]);
            mac.reset();
            mac.update(data);
            assertArrayEquals(expected, mac.doFinal(), name);
            // doFinal resets the Mac, so a second call over the same data must give the same tag
            // again.
            assertArrayEquals(expected, mac.doFinal(data), name);
        }
        // The expected tags are the published AES-CMAC example values for an empty message and for
        // one 16-byte block.
        Mac cmac = Mac.getInstance("AESCMAC", "Pelvenor");
        cmac.init(TestSupport.secretKey("AES", hex("2b3f4c92420bce57e3989dce43c2c7c5")));
        assertArrayEquals(hex("bb1d6929e95937287fa37d129b756746"), cmac.doFinal());
        assertArrayEquals(hex("070a16b46b4d4144f79bdd9dd04a287c"), cmac.doFinal(hex("6bc1bee22e409f96e93d7e117393172a")));
    }

    static byte[] hex(String text) {
        // The "10" prefix makes the top byte 0x10, which keeps the leading zero bytes of text and
        // stops toByteArray adding a sign byte; that first byte is then dropped. For example,
        // "00ff" gives 0x1000ff, bytes 10 00 ff, returned as 00 ff.
        byte[] bytes = new BigInteger("10" + text, 16).toByteArray();
        return Arrays.copyOfRange(bytes, 1, bytes.length);
    }

    @Test
    void cipherAndMacRefusals() throws Exception {
        SecretKey aes = TestSupport.secretKey("AES", TestSupport.bytes(16, 1));
        Cipher padded = Cipher.getInstance("AES/CBC/ISO10126Padding", "Pelvenor");
        try {
            // ISO10126Padding must be refused in ENCRYPT_MODE, though other tests use it in
            // WRAP_MODE. The cause's message names the mode.
            padded.init(Cipher.ENCRYPT_MODE, aes);
            fail("ISO10126Padding is for wrapping only");
        } catch (InvalidKeyException expected) {
            assertTrue(expected.getCause().getMessage().contains("ENCRYPT_MODE"));
        }
        try {
            // 20 bytes is 160 bits, not an AES key size, and the cause's message reports the size
            // in bits.
            TestSupport.encryptAes(TestSupport.secretKey("AES", TestSupport.bytes(20, 1)), new byte[16]);
            fail("a 160-bit AES key");
        } catch (InvalidKeyException expected) {
            assertTrue(expected.getCause().getMessage().contains("Invalid AES key size: 160"));
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "Pelvenor");
        // A 256-bit EC private key serves as a key of the wrong kind, first for the DES cipher and
        // then for the HMAC.
        generator.initialize(256);
        PrivateKey ecKey = generator.generateKeyPair().getPrivate();
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding", "Pelvenor");
        try {
            des.init(Cipher.ENCRYPT_MODE, ecKey);
            fail("a private key for encryption");
        } catch (InvalidKeyException expected) {
            assertTrue(expected.getCause().getMessage().contains("Unsupported encryption key class"));
        }
        try {
            // A plain SecretKeySpec must be refused even at a valid DES length, so DES keys here
            // have to be in the provider's own form.
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[8], "DES"));
            fail("a key of another provider");
        } catch (InvalidKeyException expected) {
        }
        Mac mac = Mac.getInstance("HmacSHA256", "Pelvenor");
        try {
            mac.init(ecKey);
            fail("a private key for a MAC");
        } catch (InvalidKeyException expected) {
        }
        Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding", "Pelvenor");
        try {
            // CBC decryption cannot choose its own IV, so init without one must fail, unlike
            // encryption in aesEqualsTheJdks.
            cbc.init(Cipher.DECRYPT_MODE, aes);
            fail("decryption without an IV");
        } catch (InvalidKeyException expected) {
        }
    }
}
