/*
 * Implements a single-shot AES cipher for the JCE on top of the SKB high-speed cipher, for keys
 * held as SKB SecureData. javax.crypto.Cipher sets mode and padding first. engineInit then stores
 * the key and direction, picks the SKB algorithm from mode and key size, creates the SKB cipher,
 * and finally takes or generates the IV. Each engineDoFinal passes the whole input and the stored
 * IV to that cipher, and incremental updates are rejected. Only NoPadding is accepted, and SKB
 * algorithms are mapped for ECB, CBC and CTR.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Cipher;
import com.pelvenor.skb.Engine;
import com.pelvenor.skb.parameters.CipherParameters;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

final class SkbHighSpeedAesSpi extends CipherSpi {

    /**
     * Its name, AES, is also the service name the provider registers.
     */
    enum Algo {
        AES;
    }
    private enum Mode {
        NONE, CBC, CTR, ECB;
    }
    private enum Pad {
        NOPADDING, ISO10126PADDING, PKCS5PADDING;
    }

    /**
     * CBC and CTR need an IV; in ECB any supplied IV is ignored and none is generated.
     */
    private static final Set<Mode> MODES_WITH_IV = new HashSet<Mode>(Arrays.asList(Mode.CBC, Mode.CTR));

    /**
     * Key sizes in bits that setSkbAlgorithm accepts; they match the keys of each inner map below.
     */
    private static final List<Integer> AES_KEY_SIZES =
            Arrays.asList(128, 192, 256);
    
    // AES cipher algorithm map, entries are keyed by [mode][key-size]
    // -- mode
    // -- key-size in bits
    private static final Map<Mode, Map<Integer, Cipher.CipherAlgorithm>> AES_SKB_ALGORITHM_MAP =
            new HashMap<Mode, Map<Integer, Cipher.CipherAlgorithm>>();
    
    // Initialize static SKB AES algorithm mappings
    static {
        
        // ECB
        Map<Integer, Cipher.CipherAlgorithm> aesEcbAlgorithms = new HashMap<Integer, Cipher.CipherAlgorithm>();
        aesEcbAlgorithms.put(128, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_ECB);
        aesEcbAlgorithms.put(192, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_192_ECB);
        aesEcbAlgorithms.put(256, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_256_ECB);
        
        // CBC
        Map<Integer, Cipher.CipherAlgorithm> aesCbcAlgorithms = new HashMap<Integer, Cipher.CipherAlgorithm>();
        aesCbcAlgorithms.put(128, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_CBC);
        aesCbcAlgorithms.put(192, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_192_CBC);
        aesCbcAlgorithms.put(256, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_256_CBC);
        
        // CTR
        Map<Integer, Cipher.CipherAlgorithm> aesCtrAlgorithms = new HashMap<Integer, Cipher.CipherAlgorithm>();
        aesCtrAlgorithms.put(128, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_CTR);
        aesCtrAlgorithms.put(192, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_192_CTR);
        aesCtrAlgorithms.put(256, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_256_CTR);
        
        AES_SKB_ALGORITHM_MAP.put(Mode.ECB, aesEcbAlgorithms);
        AES_SKB_ALGORITHM_MAP.put(Mode.CBC, aesCbcAlgorithms);
        AES_SKB_ALGORITHM_MAP.put(Mode.CTR, aesCtrAlgorithms);
    }

    private Cipher.CipherAlgorithm skbAlgorithm;
    private CipherParameters skbParameters;
    /**
     * Created during init and reused by every engineDoFinal until the next init.
     */
    private Cipher cipher;

    /**
     * Only echoes AlgorithmParameters given to engineInit; an IV generated here is not put into
     * it.
     */
    private AlgorithmParameters params;

    private SkbSecureKey key;
    private int opmode;

    private Mode mode;
    private Pad padding;
    private int blockSize;
    /**
     * Either taken from the init parameters or generated for encryption; it is handed to SKB on
     * each engineDoFinal rather than when the cipher is created.
     */
    private byte[] iv;

    /**
     * The defaults match an AES/ECB/PKCS5Padding request, and PKCS5 padding is refused at init, so
     * a caller that never sets padding cannot initialise this cipher.
     */
    SkbHighSpeedAesSpi() {
        
        // Perform integrity check
        SkbIntegrity.selfIntegrityChecking();

        // Set initial values
        skbAlgorithm = null;
        skbParameters = null;
        mode = Mode.ECB;
        padding = Pad.PKCS5PADDING;
        // AES block size in bytes, which is also the length of any generated IV.
        blockSize = 16;
    }

    @Override
    protected void engineSetMode(String modeSpec) throws NoSuchAlgorithmException {
        try {
            // Matching ignores case; a name that is not one of the Mode constants fails valueOf
            // and is reported as NoSuchAlgorithmException.
            mode = Mode.valueOf(modeSpec.toUpperCase());
        } catch (Exception ex) {
            throw new NoSuchAlgorithmException("Unsupported cipher mode: " + modeSpec);
        }
    }

    @Override
    protected void engineSetPadding(String paddingSpec) throws NoSuchPaddingException {
        try {
            padding = Pad.valueOf(paddingSpec.toUpperCase(Locale.ROOT));
        } catch (Exception ex) {
            throw new NoSuchPaddingException("Unsupported cipher padding: " + paddingSpec);
        }
    }

    /**
     * Used only in error messages, for example "AES/ECB/PKCS5PADDING".
     */
    private String getTransformation() {
        return String.format("%s/%s/%s", Algo.AES, mode, padding);
    }

    private void initCipher() throws Exception {
        // Identify operation mode
        if (opmode != javax.crypto.Cipher.ENCRYPT_MODE && opmode != javax.crypto.Cipher.DECRYPT_MODE) {
            throw new IllegalStateException("Invalid operation mode: " + opmode);
        }

        // Process only for non-padded case.
        if (padding != Pad.NOPADDING) {
            throw new NoSuchAlgorithmException("Unsupported cipher transformation: " + getTransformation());
        }

        // Save encrypt/decrypt operation
        Cipher.CipherDirection skbDirection = Cipher.CipherDirection.SKB_CIPHER_DIRECTION_ENCRYPT;
        if (opmode == javax.crypto.Cipher.DECRYPT_MODE) {
            skbDirection = Cipher.CipherDirection.SKB_CIPHER_DIRECTION_DECRYPT;
        }

        // Create cipher instance
        // NOTE: skbParameters is null
        cipher = Engine.createCipher(skbAlgorithm, skbDirection, Cipher.SKB_CIPHER_FLAG_HIGH_SPEED, skbParameters, key.getSecureData());
    }

    /**
     * Needs opmode and mode already set, so init calls it last. For example, CBC encryption with
     * no IV draws 16 random bytes from SKB, while CBC decryption with no IV is refused because the
     * IV used at encryption is required.
     */
    private void setRandomIv() throws InvalidKeyException {
        if (iv == null && MODES_WITH_IV.contains(mode)) {
            if (opmode == javax.crypto.Cipher.DECRYPT_MODE) {
                throw new InvalidKeyException("No IV specified for decryption");
            }

            // Auto-generate IV
            try {
                iv = Engine.getRandomBytes(blockSize);
            } catch (Exception ex) {
                throw new RuntimeException("Failed to get Random Bytes from SKB library", ex);
            }
        }
    }

    /**
     * Requires key and mode to be set. For example, a 24-byte key gives 192 bits, which with CBC
     * selects the AES-192-CBC algorithm; a 20-byte key gives 160 bits and is refused.
     */
    private void setSkbAlgorithm() throws InvalidKeyException, NoSuchPaddingException {
        // Verify padding
        if (padding == Pad.NOPADDING) {
            // Then verify key size
            int keySizeInBits = key.getSize() * 8;
            if (AES_KEY_SIZES.contains(keySizeInBits)) {
                skbAlgorithm = AES_SKB_ALGORITHM_MAP.get(mode).get(keySizeInBits);
            } else {
                throw new InvalidKeyException("Invalid AES key size: " + keySizeInBits);
            }
        } else {
            throw new NoSuchPaddingException("Unsupported padding for AES transformation: " + getTransformation());
        }
    }

    /**
     * Order matters: the algorithm must be chosen before the SKB cipher is created, and the IV
     * step comes last. Failures from the first two steps, including an unsupported padding,
     * surface as InvalidKeyException with the cause attached.
     */
    private void init(int opmode, Key key) throws InvalidKeyException {
        if (!(key instanceof SkbSecureKey)) {
            throw new InvalidKeyException("Unsupported key class: " + key.getClass());
        }

        this.key = (SkbSecureKey) key;
        this.opmode = opmode;

        try {
            setSkbAlgorithm();
            initCipher();
        } catch (Exception ex) {
            throw new InvalidKeyException(ex);
        }

        setRandomIv();
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // state reset, random is not used
        this.iv = null;
        this.params = null;
        // Because iv was cleared, CBC or CTR encryption gets a fresh IV from SKB, while decryption
        // fails for lack of one.
        init(opmode, key);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // state reset
        this.iv = null;
        this.params = null;

        // The spec is ignored for ECB.
        if (params != null && MODES_WITH_IV.contains(mode)) {
            if (params instanceof IvParameterSpec) {
                this.iv = ((IvParameterSpec) params).getIV();
            } else {
                throw new InvalidAlgorithmParameterException("Failed to find IV parameters");
            }
        }
        // A null spec leaves iv null, so CBC or CTR then behaves as in the overload without
        // parameters.
        init(opmode, key);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // state reset
        this.iv = null;
        // Unlike the spec overload, this one keeps the parameters object so engineGetParameters
        // can return it.
        this.params = params;

        if (params != null && MODES_WITH_IV.contains(mode)) {
            try {
                // Only an IV is extracted; in CBC or CTR, parameters that cannot yield an
                // IvParameterSpec are refused.
                this.iv = params.getParameterSpec(IvParameterSpec.class).getIV();
            } catch (InvalidParameterSpecException ex) {
                throw new InvalidAlgorithmParameterException("Failed to find IV parameters");
            }
        }
        init(opmode, key);
    }

    @Override
    protected int engineGetBlockSize() {
        return blockSize;
    }

    @Override
    protected byte[] engineGetIV() {
        // Returns the stored array itself, which is null in ECB or before init.
        return iv;
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // Converts the key's byte size to bits; for example, 32 bytes give 256.
        if (key instanceof SkbSecureKey) {
            int sizeInBytes = ((SkbSecureKey) key).getSize();
            return sizeInBytes * 8;
        }

        throw new InvalidKeyException("Unsupported key class: " + key.getClass());
    }

    /**
     * Because nothing is added or removed, 48 input bytes need exactly 48 output bytes.
     */
    @Override
    protected int engineGetOutputSize(int inputLen) {
        // no paddings
        return inputLen;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        // Null unless engineInit received AlgorithmParameters.
        return params;
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // All data must go through a single doFinal call.
        throw new UnsupportedOperationException("Multi-part encryption/decryption not supported");
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
        throw new UnsupportedOperationException("Multi-part encryption/decryption not supported");
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
        // Sized by engineGetOutputSize, that is, the input length; the copy below trims it if SKB
        // writes fewer bytes.
        byte[] output = new byte[engineGetOutputSize(inputLen)];

        int len = engineDoFinal(input, inputOffset, inputLen, output, 0);

        // truncate if over-allocation happened
        if (len < output.length) {
            final byte[] trunc = new byte[len];
            System.arraycopy(output, 0, trunc, 0, len);
            output = trunc;
        }
        return output;
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        try {
            // Passes the same stored IV on every call until the next init. SKB failures are
            // rethrown unchecked because this signature declares no exceptions.
            return cipher.processBuffer(input, inputOffset, inputLen, iv, output, outputOffset);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
