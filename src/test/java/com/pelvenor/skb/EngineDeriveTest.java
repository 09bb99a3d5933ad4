/*
 * Checks each SecureData derivation against a definition rebuilt with the JDK or BouncyCastle:
 * slices, byte selection, XOR, hash chains, KDFs, a cipher pass and the bytes of an ECC scalar.
 * Every case runs through derive, which loads plain bytes as raw SecureData, applies one
 * derivation and reads the result back as plain bytes.
 */
package com.pelvenor.skb;

import static com.pelvenor.skb.TestSupport.bytes;
import static com.pelvenor.skb.TestSupport.concat;
import static com.pelvenor.skb.TestSupport.jdk;
import static com.pelvenor.skb.TestSupport.plain;
import static com.pelvenor.skb.TestSupport.raw;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.pelvenor.skb.SecureData.DerivationAlgorithm;
import com.pelvenor.skb.parameters.CipherDerivationParameters;
import com.pelvenor.skb.parameters.DerivationParameters;
import com.pelvenor.skb.parameters.EccParameters;
import com.pelvenor.skb.parameters.GenericDerivationParameters;
import com.pelvenor.skb.parameters.Nist800108CounterCmacAes128Parameters;
import com.pelvenor.skb.parameters.OmaDrmKdf2DerivationParameters;
import com.pelvenor.skb.parameters.RawBytesFromEccPrivateDerivationParameters;
import com.pelvenor.skb.parameters.SelectBytesDerivationParameters;
import com.pelvenor.skb.parameters.Sha1DerivationParameters;
import com.pelvenor.skb.parameters.Sha256DerivationParameters;
import com.pelvenor.skb.parameters.ShaAesDerivationParameters;
import com.pelvenor.skb.parameters.SliceDerivationParameters;

import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.generators.KDFCounterBytesGenerator;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KDFCounterParameters;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.crypto.util.DigestFactory;
import org.junit.jupiter.api.Test;

class EngineDeriveTest {

    /**
     * A fixed 32-byte input that the tests only read.
     */
    private static final byte[] DATA = bytes(32, 1);

    private static byte[] derive(byte[] input, DerivationAlgorithm algorithm, DerivationParameters params) throws Exception {
        return plain(raw(input).derive(algorithm, params));
    }

    /**
     * The parts are hashed as one buffer, in the order given.
     */
    private static byte[] digest(String name, byte[]... parts) throws Exception {
        return MessageDigest.getInstance(name).digest(concat(parts));
    }

    @Test
    void slicesSelectsAndReverses() throws Exception {
        // Offset 3 with size 7 keeps bytes 3 to 9.
        assertArrayEquals(Arrays.copyOfRange(DATA, 3, 10),
                derive(DATA, DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_SLICE, new SliceDerivationParameters(3, 7)));
        // Offset 16 with size 16 is the second AES block of the 32 bytes.
        assertArrayEquals(Arrays.copyOfRange(DATA, 16, 32), derive(DATA,
                DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_BLOCK_SLICE, new SliceDerivationParameters(16, 16)));
        // ODD_BYTES with count 3 takes indices 1, 3 and 5; EVEN_BYTES with count 2 takes indices 0
        // and 2.
        assertArrayEquals(new byte[] {DATA[1], DATA[3], DATA[5]}, derive(DATA,
                DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_SELECT_BYTES, new SelectBytesDerivationParameters(
                        SelectBytesDerivationParameters.SelectBytesDerivationVariant.SKB_SELECT_BYTES_DERIVATION_ODD_BYTES, 3)));
        assertArrayEquals(new byte[] {DATA[0], DATA[2]}, derive(DATA,
                DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_SELECT_BYTES, new SelectBytesDerivationParameters(
                        SelectBytesDerivationParameters.SelectBytesDerivationVariant.SKB_SELECT_BYTES_DERIVATION_EVEN_BYTES, 2)));
        byte[] reversed = new byte[32];
        for (int i = 0; i < 32; i++) {
            reversed[i] = DATA[31 - i];
        }
        assertArrayEquals(reversed, derive(DATA, DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_REVERSE_BYTES, null));
    }

    @Test
    void xorsWithSecureOrPlainInput() throws Exception {
        byte[] other = bytes(32, 77);
        byte[] expected = new byte[32];
        for (int i = 0; i < 32; i++) {
            expected[i] = (byte) (DATA[i] ^ other[i]);
        }
        assertArrayEquals(expected, derive(DATA, DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_XOR,
                new GenericDerivationParameters(raw(other), null, 0)));
        // The plain operand has 37 bytes and 32 is passed alongside it, yet the result equals the
        // 32-byte XOR, so the 5 trailing zero bytes have no effect.
        assertArrayEquals(expected, derive(DATA, DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_XOR,
                new GenericDerivationParameters(null, concat(other, new byte[5]), 32)));
    }

    @Test
    void hashDerivationsEqualTheirDefinitions() throws Exception {
        byte[] p1 = bytes(5, 2);
        byte[] p2 = bytes(9, 3);
        // With parameters (2, 10) the expected value is SHA-1 applied twice, cut to its first 10
        // bytes.
        assertArrayEquals(Arrays.copyOf(digest("SHA-1", digest("SHA-1", DATA)), 10), derive(DATA,
                DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_SHA_1, new Sha1DerivationParameters(2, 10)));
        // The expected value is the SHA-256 of prefix, input and suffix joined in that order.
        assertArrayEquals(digest("SHA-256", p1, DATA, p2), derive(DATA,
                DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_SHA_256, new Sha256DerivationParameters(p1, p2)));
        assertArrayEquals(digest("SHA-384", DATA),
                derive(DATA, DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_SHA_384, null));
        // The expected value is SHA-256 of the input, a 4-byte big-endian counter of 1, and then
        // the 9 bytes of p2.
        assertArrayEquals(digest("SHA-256", DATA, new byte[] {0, 0, 0, 1}, p2), derive(DATA,
                DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_CMLA_KDF, new GenericDerivationParameters(null, p2, 9)));

        // KDF2 with SHA-1 and shared info p1; 45 bytes take three digest blocks, 20 + 20 + 5.
        KDF2BytesGenerator kdf2 = new KDF2BytesGenerator(DigestFactory.createSHA1());
        kdf2.init(new KDFParameters(DATA, p1));
        byte[] expected = new byte[45];
        kdf2.generateBytes(expected, 0, 45);
        assertArrayEquals(expected, derive(DATA, DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_OMA_DRM_KDF2,
                new OmaDrmKdf2DerivationParameters(p1, 45)));

        byte[] secret = bytes(32, 44);
        // The AES key is the first 16 bytes of SHA-256(p1 || input || p2); it encrypts the 32-byte
        // secret as two ECB blocks.
        byte[] shaKey = Arrays.copyOf(digest("SHA-256", p1, DATA, p2), 16);
        assertArrayEquals(jdk("AES/ECB/NoPadding", javax.crypto.Cipher.ENCRYPT_MODE, shaKey, null, secret), derive(DATA,
                DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_SHA_AES, new ShaAesDerivationParameters(raw(secret), p1, p2)));
    }

    @Test
    void nistCounterKdfEqualsBouncyCastles() throws Exception {
        byte[] key = bytes(16, 6);
        byte[] label = bytes(12, 7);
        byte[] context = bytes(20, 8);
        for (boolean l16 : new boolean[] {false, true}) {
            // L is 40 bytes, or 320 bits, which is 0x0140, written in 2 bytes for the L16BIT
            // variant and in 4 bytes otherwise.
            byte[] length = l16 ? new byte[] {1, 64} : new byte[] {0, 0, 1, 64};
            KDFCounterBytesGenerator generator = new KDFCounterBytesGenerator(new CMac(AESEngine.newInstance()));
            // The fixed input is the first 10 label bytes, a zero separator byte and the first 15
            // context bytes, followed by L; the final 8 sets an 8-bit counter.
            generator.init(new KDFCounterParameters(key, concat(Arrays.copyOf(label, 10), new byte[1],
                    Arrays.copyOf(context, 15), length), 8));
            byte[] expected = new byte[40];
            generator.generateBytes(expected, 0, 40);
            assertArrayEquals(expected, derive(key, l16
                    ? DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_NIST_800_108_COUNTER_CMAC_AES128_L16BIT
                    : DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_NIST_800_108_COUNTER_CMAC_AES128,
                    new Nist800108CounterCmacAes128Parameters(label, context, 10, 15, 40)));
        }
    }

    @Test
    void cipherAndEccDerivations() throws Exception {
        byte[] key = bytes(16, 9);
        byte[] iv = bytes(20, 10);
        // Only the first 16 of the 20 IV bytes are used, and the 32-byte input needs no padding
        // under AES-128-CBC.
        assertArrayEquals(jdk("AES/CBC/NoPadding", javax.crypto.Cipher.ENCRYPT_MODE, key,
                Arrays.copyOf(iv, 16), DATA), derive(DATA,
                DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_CIPHER, new CipherDerivationParameters(
                        Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_CBC,
                        Cipher.CipherDirection.SKB_CIPHER_DIRECTION_ENCRYPT, null, 0, iv, 16, raw(key))));

        // The scalar's bytes are 1, 2, ... 32.
        int[] words = {0x01020304, 0x05060708, 0x090a0b0c, 0x0d0e0f10, 0x11121314, 0x15161718, 0x191a1b1c, 0x1d1e1f20};
        SecureData ecc = Engine.generateSecureData(SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY,
                new EccParameters(com.pelvenor.skb.parameters.EccCurves.Curve.SKB_ECC_CURVE_NIST_256, null, words));
        byte[] big = new byte[32];
        byte[] little = new byte[32];
        for (int i = 0; i < 32; i++) {
            big[i] = (byte) (i + 1);
            little[i] = (byte) (32 - i);
        }
        // The big-endian flag returns the scalar's bytes 1 to 32 in order.
        assertArrayEquals(big, plain(ecc.derive(DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_RAW_BYTES_FROM_ECC_PRIVATE,
                new RawBytesFromEccPrivateDerivationParameters(
                        RawBytesFromEccPrivateDerivationParameters.SKB_DERIVATION_FLAG_OUTPUT_IN_BIG_ENDIAN))));
        // With flag 0 the same scalar comes back little-endian, 32 down to 1.
        assertArrayEquals(little, plain(ecc.derive(DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_RAW_BYTES_FROM_ECC_PRIVATE,
                new RawBytesFromEccPrivateDerivationParameters(0))));
    }
}
