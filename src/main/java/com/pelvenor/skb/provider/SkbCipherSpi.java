/*
 * Implements a JCA cipher on top of the SKB engine, and accepts only SkbSecureKey keys. The
 * constructor fixes the algorithm and takes its default mode and padding, and engineSetMode and
 * engineSetPadding may replace them. Each engineInit variant clears the IV, takes an IV or ECC
 * parameters from its argument, then calls init. init checks the key, maps algorithm, mode,
 * padding and key size to an SKB algorithm, checks it against the opmode, builds an engine cipher
 * for encrypt or decrypt only, and supplies a random IV where one is needed. Data goes through a
 * single engineDoFinal call, and keys go through engineWrap and engineUnwrap, which use the SKB
 * algorithm and IV left by the last init.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Cipher;
import com.pelvenor.skb.Engine;
import com.pelvenor.skb.SecureData;
import com.pelvenor.skb.parameters.AesUnwrapParameters;
import com.pelvenor.skb.parameters.AesWrapParameters;
import com.pelvenor.skb.parameters.CipherParameters;
import com.pelvenor.skb.parameters.WrappingParameters;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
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

final class SkbCipherSpi extends CipherSpi {

    /**
     * Parsed from the provider's algorithm name in the constructor. engineWrap also parses the
     * wrapping key's algorithm name into it, so those names must match a constant here.
     */
    enum Algo {
        AES, DES, DESEDE, RSA, ECCELGAMAL, AESWRAP
    }

    /**
     * Only these algorithms take an IV from the init parameters or get a random IV, and only when
     * the mode is also in MODES_WITH_IV.
     */
    private static final Set<Algo> BLOCK_CIPHERS = new HashSet<Algo>(Arrays.asList(Algo.AES, Algo.DES, Algo.DESEDE));

    private enum Mode {
        NONE, CBC, CTR, ECB, CMLA
    }

    /**
     * Modes that carry an IV, both for reading it from init parameters and for generating one in
     * setRandomIv.
     */
    private static final Set<Mode> MODES_WITH_IV = new HashSet<Mode>(Arrays.asList(Mode.CBC, Mode.CTR));

    private enum Pad {
        NOPADDING, ISO10126PADDING, PKCS1PADDING, PKCS5PADDING,
        OAEPWITHMD5ANDMGF1PADDING,
        OAEPWITHSHA1ANDMGF1PADDING,
        OAEPWITHSHA224ANDMGF1PADDING,
        OAEPWITHSHA256ANDMGF1PADDING,
        OAEPWITHSHA384ANDMGF1PADDING,
        OAEPWITHSHA512ANDMGF1PADDING
    }

    // Map transformation algorithms to default modes/paddings
    private static final Map<Algo,Mode> DEFAULT_MODE_MAP = new HashMap<Algo,Mode>();
    private static final Map<Algo,Pad> DEFAULT_PADDING_MAP = new HashMap<Algo,Pad>();

    private static final List<Integer> AES_KEY_SIZES = Arrays.asList(128, 192, 256);
    /**
     * Maps mode, then key size in bits, to the SKB AES algorithm. CMLA has no entry because it
     * does not depend on key size, and setSkbAlgorithm handles it separately.
     */
    private static final Map<Mode, Map<Integer, Cipher.CipherAlgorithm>> AES_SKB_ALGORITHM_MAP = new HashMap<Mode, Map<Integer, Cipher.CipherAlgorithm>>();

    static {
        DEFAULT_MODE_MAP.put(Algo.AES, Mode.ECB);
        DEFAULT_MODE_MAP.put(Algo.DES, Mode.ECB);
        DEFAULT_MODE_MAP.put(Algo.DESEDE, Mode.ECB);
        DEFAULT_MODE_MAP.put(Algo.ECCELGAMAL, Mode.NONE);
        DEFAULT_MODE_MAP.put(Algo.RSA, Mode.NONE);
        DEFAULT_MODE_MAP.put(Algo.AESWRAP, Mode.NONE);

        // The AES default is PKCS5PADDING, which setSkbAlgorithm rejects for every AES mode. An
        // AES cipher therefore needs engineSetPadding with NoPadding, or ISO10126Padding in CBC,
        // before init succeeds.
        DEFAULT_PADDING_MAP.put(Algo.AES, Pad.PKCS5PADDING);
        DEFAULT_PADDING_MAP.put(Algo.DES, Pad.NOPADDING);
        DEFAULT_PADDING_MAP.put(Algo.DESEDE, Pad.NOPADDING);
        DEFAULT_PADDING_MAP.put(Algo.ECCELGAMAL, Pad.NOPADDING);
        DEFAULT_PADDING_MAP.put(Algo.RSA, Pad.PKCS1PADDING);
        DEFAULT_PADDING_MAP.put(Algo.AESWRAP, Pad.NOPADDING);


        Map<Integer, Cipher.CipherAlgorithm> aesEcbAlgorithms = new HashMap<Integer, Cipher.CipherAlgorithm>();
        aesEcbAlgorithms.put(128, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_ECB);
        aesEcbAlgorithms.put(192, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_192_ECB);
        aesEcbAlgorithms.put(256, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_256_ECB);

        Map<Integer, Cipher.CipherAlgorithm> aesCbcAlgorithms = new HashMap<Integer, Cipher.CipherAlgorithm>();
        aesCbcAlgorithms.put(128, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_CBC);
        aesCbcAlgorithms.put(192, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_192_CBC);
        aesCbcAlgorithms.put(256, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_256_CBC);

        Map<Integer, Cipher.CipherAlgorithm> aesCtrAlgorithms = new HashMap<Integer, Cipher.CipherAlgorithm>();
        aesCtrAlgorithms.put(128, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_CTR);
        aesCtrAlgorithms.put(192, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_192_CTR);
        aesCtrAlgorithms.put(256, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_256_CTR);
        
        AES_SKB_ALGORITHM_MAP.put(Mode.ECB, aesEcbAlgorithms);
        AES_SKB_ALGORITHM_MAP.put(Mode.CBC, aesCbcAlgorithms);
        AES_SKB_ALGORITHM_MAP.put(Mode.CTR, aesCtrAlgorithms);
    }

    // Algorithm selection
    private final Algo algorithm;
    /**
     * Chosen anew by setSkbAlgorithm on each init. engineWrap and engineUnwrap also pass it to
     * SKB, so both depend on the last init.
     */
    private Cipher.CipherAlgorithm skbAlgorithm;
    /**
     * Set only from an SkbEcParameterSpec in engineInit. It goes to Engine.createCipher and, for
     * ECCELGAMAL unwrap, is cast to WrappingParameters.
     */
    private CipherParameters skbParameters;

    // Initialized by engineInit()
    private Cipher cipher;
    /**
     * Holds only what the AlgorithmParameters variant of engineInit received, and the other two
     * variants set it to null. engineGetParameters returns it as is, so a generated random IV
     * never shows up here.
     */
    private AlgorithmParameters params;
    private SkbSecureKey key;
    /**
     * One of the javax.crypto.Cipher mode constants. verifyAlgorithmAndOpmode rejects any other
     * value with IllegalStateException, and init wraps that in InvalidKeyException.
     */
    private int opmode;

    private Mode mode;
    private Pad padding;
    private int blockSize;
    /**
     * Passed to the engine on every engineDoFinal, and returned by engineGetIV without a copy.
     */
    private byte[] iv; // set by engineInit()


    SkbCipherSpi(String algorithm) {

        SkbIntegrity.selfIntegrityChecking ();

        skbAlgorithm = null;
        skbParameters = null;
        // The name is upper-cased before lookup, so "AESWrap" selects AESWRAP. A name with no
        // matching constant makes valueOf throw IllegalArgumentException.
        this.algorithm = Algo.valueOf(algorithm.toUpperCase());
        this.mode = DEFAULT_MODE_MAP.get(this.algorithm);
        this.padding = DEFAULT_PADDING_MAP.get(this.algorithm);
    }

    // **** Setup and initialization ****

    @Override
    protected void engineSetMode(String modeName) throws NoSuchAlgorithmException {
        try {
            // Any failure, including a null name, becomes NoSuchAlgorithmException. The new mode
            // takes effect only at the next init, because setSkbAlgorithm runs there.
            mode = Mode.valueOf(modeName.toUpperCase());
        } catch(Exception e) {
            throw new NoSuchAlgorithmException("Unsupported cipher mode: " + modeName);
        }
    }

    @Override
    protected void engineSetPadding(String paddingName) throws NoSuchPaddingException {
        try {
            padding = Pad.valueOf(paddingName.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            throw new NoSuchPaddingException("Unsupported cipher padding: " + paddingName);
        }
    }

    /**
     * Returns transformation string.
     */
    private String getTransformation() {
        // For example, DES with CBC and NoPadding gives "DES/CBC/NOPADDING". It is used only in
        // error messages.
        return String.format("%s/%s/%s", algorithm, mode, padding);
    }

    /**
     * Sets the skbAlgorithm and blockSize fields.
     */
    private void setSkbAlgorithm() throws NoSuchAlgorithmException,
                                          InvalidKeyException, NoSuchPaddingException {
        // Cleared first so that the null check at the end catches every combination that no branch
        // accepts.
        skbAlgorithm = null;
        switch (algorithm) {
            case AES:
                blockSize = 16;
                if (AES_SKB_ALGORITHM_MAP.containsKey(mode)) { 
                    // In a mode from the map, AES allows only NOPADDING, or ISO10126PADDING
                    // together with CBC. For example, CBC with ISO10126PADDING passes, but ECB
                    // with ISO10126PADDING throws.
                    if (padding != Pad.NOPADDING && (mode != Mode.CBC || padding != Pad.ISO10126PADDING)) {
                        throw new NoSuchPaddingException("Unsupported padding for AES transformation: " + getTransformation());
                    }
                    
                    // Converts bytes to bits. A 16-byte key gives 128 and selects the 128-bit
                    // algorithm for the mode, while a 20-byte key gives 160 and is rejected.
                    int keySize = key.getSize() * 8;
                    if (!AES_KEY_SIZES.contains(keySize)) {
                        throw new InvalidKeyException("Invalid AES key size: " + keySize);
                    }
                    
                    skbAlgorithm = AES_SKB_ALGORITHM_MAP.get(mode).get(keySize);
                } else if (mode == Mode.CMLA && padding == Pad.NOPADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_CMLA;
                }
                break;

            case DES:
                blockSize = 8;
                // DES and DESEDE accept only ECB or CBC, each with NOPADDING.
                if (mode == Mode.ECB && padding == Pad.NOPADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_DES_ECB;
                } else if (mode == Mode.CBC && padding == Pad.NOPADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_DES_CBC;
                }
                break;

            case DESEDE:
                blockSize = 8;
                if (mode == Mode.ECB && padding == Pad.NOPADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_TRIPLE_DES_ECB;
                } else if (mode == Mode.CBC && padding == Pad.NOPADDING) {
                    skbAlgorithm =  Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_TRIPLE_DES_CBC;
                }
                break;

            case RSA:
                // Same algorithm for none and ECB mode. Padding parameter is used to select algorithm.
                if (mode == Mode.CMLA && padding == Pad.NOPADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_CMLA;
                }
                else if (mode == Mode.NONE || mode == Mode.ECB) {
                    if (padding == Pad.NOPADDING) {
                        skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA;
                    } else if (padding == Pad.PKCS1PADDING) {
                        skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_1_5;
                    } else if (padding == Pad.OAEPWITHMD5ANDMGF1PADDING) {
                        skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP_MD5;
                    } else if (padding == Pad.OAEPWITHSHA1ANDMGF1PADDING) {
                        skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP;
                    } else if (padding == Pad.OAEPWITHSHA224ANDMGF1PADDING) {
                        skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA224;
                    } else if (padding == Pad.OAEPWITHSHA256ANDMGF1PADDING) {
                        skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA256;
                    } else if (padding == Pad.OAEPWITHSHA384ANDMGF1PADDING) {
                        skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA384;
                    } else if (padding == Pad.OAEPWITHSHA512ANDMGF1PADDING) {
                        skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA512;
                    }
                }
                break;

            case ECCELGAMAL:
                if (mode == Mode.NONE && padding == Pad.NOPADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_ECC_ELGAMAL;
                }
                break;

            case AESWRAP:
                // No actual mode/padding in AES wrap.
                if (mode == Mode.NONE && padding == Pad.NOPADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_NIST_AES;
                }
                break;
        }

        // Every algorithm, mode and padding combination that no branch above accepted ends here.
        if (skbAlgorithm == null) {
            throw new NoSuchAlgorithmException("Unsupported cipher transformation: " + getTransformation());
        }
    }

    /**
     * Verifies that the algorithm is supported for the opmode.
     */
    private void verifyAlgorithmAndOpmode() throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException {
        boolean isSupported;
        switch (opmode) {
            case javax.crypto.Cipher.ENCRYPT_MODE:
                // Only symmetric algorithms can encrypt. AES must use NOPADDING, which also lets
                // AES CMLA through. RSA, ECCELGAMAL and AESWRAP are refused.
                isSupported = (algorithm == Algo.DES || algorithm == Algo.DESEDE
                             || algorithm == Algo.AES && padding == Pad.NOPADDING);
                if (!isSupported) {
                    throw new NoSuchAlgorithmException("Unsupported cipher transformation for ENCRYPT_MODE: " +
                                                       getTransformation());
                }
                break;

            case javax.crypto.Cipher.DECRYPT_MODE:
                // Decryption is open to DES, DESEDE, non-CMLA AES with NOPADDING, non-CMLA RSA and
                // ECCELGAMAL.
                isSupported = (algorithm == Algo.DES || algorithm == Algo.DESEDE
                    || (algorithm == Algo.AES && mode != Mode.CMLA && padding == Pad.NOPADDING)
                    || (algorithm == Algo.RSA && mode != Mode.CMLA) || algorithm == Algo.ECCELGAMAL);

                if (!isSupported) {
                    throw new NoSuchAlgorithmException("Unsupported cipher transformation for DECRYPT_MODE: " +
                                                       getTransformation());
                }
                break;

            case javax.crypto.Cipher.WRAP_MODE:
                // setSkbAlgorithm accepts ISO10126PADDING only with CBC, so wrapping is limited to
                // AES-CBC with that padding.
                isSupported = (algorithm == Algo.AES && padding == Pad.ISO10126PADDING);
                if (!isSupported) {
                    throw new NoSuchAlgorithmException("Unsupported cipher transformation for WRAP_MODE: " +
                                                       getTransformation());
                }
                break;

            case javax.crypto.Cipher.UNWRAP_MODE:
                // Every algorithm except DES and DESEDE can unwrap.
                isSupported = (algorithm == Algo.AES || algorithm == Algo.RSA ||
                        skbAlgorithm == Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_CMLA ||
                        algorithm == Algo.ECCELGAMAL || algorithm == Algo.AESWRAP);
                if (!isSupported) {
                    throw new NoSuchAlgorithmException("Unsupported cipher transformation for UNWRAP_MODE: " +
                                                       getTransformation());
                }
                break;

            default:
                throw new IllegalStateException("Invalid operation mode: " + opmode);
        }
    }

    /**
     * Initializes SKB cipher.
     */
    private void initCipher() throws Exception {
        // Builds an engine cipher only for ENCRYPT_MODE and DECRYPT_MODE. Wrap and unwrap leave
        // cipher unset and work through SecureData and Engine calls in engineWrap and
        // engineUnwrap.
        switch (opmode) {
            case javax.crypto.Cipher.ENCRYPT_MODE:
                if (key instanceof PrivateKey) {
                    throw new InvalidKeyException("Unsupported encryption key class: " + key.getClass());
                }
                // Uses the SKB algorithm from setSkbAlgorithm, any ECC parameters from engineInit,
                // and the key's secure data. The IV is supplied later, on each processBuffer call.
                cipher = Engine.createCipher(skbAlgorithm, Cipher.CipherDirection.SKB_CIPHER_DIRECTION_ENCRYPT,
                                             0, skbParameters, key.getSecureData());
                break;

            case javax.crypto.Cipher.DECRYPT_MODE:
                if (key instanceof PublicKey) {
                    throw new InvalidKeyException("Unsupported decryption key class: " + key.getClass());
                }
                cipher = Engine.createCipher(skbAlgorithm, Cipher.CipherDirection.SKB_CIPHER_DIRECTION_DECRYPT,
                                             0, skbParameters, key.getSecureData());
                break;

            // Only the key class is checked here, because engineWrap does the work with the key
            // stored by init.
            case javax.crypto.Cipher.WRAP_MODE:
                if (key instanceof PrivateKey) {
                    throw new InvalidKeyException("Unsupported wrapping key class: " + key.getClass());
                }
                break;

            case javax.crypto.Cipher.UNWRAP_MODE:
                if (key instanceof PublicKey) {
                    throw new InvalidKeyException("Unsupported unwrapping key class: " + key.getClass());
                }
                break;

            default:
                // We have already verified opmode
                break;
        }
    }

    /**
     * Generates random IV if not explicitly specified.
     */
    private void setRandomIv() throws InvalidKeyException {
        // Runs only when no IV came from the init parameters and the mode is CBC or CTR.
        // Decryption cannot guess the IV, so it fails, as does any algorithm outside
        // BLOCK_CIPHERS.
        if (iv == null && MODES_WITH_IV.contains(mode)) {
            if (opmode == javax.crypto.Cipher.DECRYPT_MODE || !BLOCK_CIPHERS.contains(algorithm)) {
                throw new InvalidKeyException("No IV specified for decryption");
            }

            // The IV length is the block size that setSkbAlgorithm set, for example 16 bytes for
            // AES-CBC. Failures become RuntimeException rather than InvalidKeyException.
            try {
                // Create random initialization vector
                iv = Engine.getRandomBytes(blockSize);
            } catch (Exception e) {
                throw new RuntimeException("Failed to get Random Bytes from SKB library", e);
            }
        }
    }

    /**
     * Initializes cipher and does sanity checking.
     */
    private void init(int opmode, Key key) throws InvalidKeyException {
        // Key and opmode are stored before the checks, because setSkbAlgorithm reads the key size
        // and the later steps read opmode.
        if (!(key instanceof SkbSecureKey)) {
            throw new InvalidKeyException("Unsupported key class: " + key.getClass());
        }
        this.key = (SkbSecureKey)key;
        this.opmode = opmode;

        // The order matters: verifyAlgorithmAndOpmode checks skbAlgorithm, and initCipher uses it,
        // so setSkbAlgorithm must run first.
        try {
            setSkbAlgorithm();
            verifyAlgorithmAndOpmode();
            initCipher();
        } catch (Exception e) {
            // Every setup failure, including an unsupported transformation or padding, reaches the
            // caller as an InvalidKeyException with the original as its cause.
            throw new InvalidKeyException(e);
        }

        // Runs last, so blockSize has already been set by setSkbAlgorithm for the block ciphers.
        setRandomIv();
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // Clears any IV and parameters from an earlier init, so setRandomIv() creates a fresh IV
        // for CBC and CTR encryption.
        iv = null;
        params = null;
        init(opmode, key);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
                              throws InvalidKeyException, InvalidAlgorithmParameterException {
        iv = null;
        params = null;
        // Other spec types leave skbParameters unchanged. The value stays in the field across
        // later inits until another SkbEcParameterSpec replaces it.
        if (spec instanceof SkbEcParameterSpec) {
            skbParameters = ((SkbEcParameterSpec) spec).getEccParameters();
        }
        // For a block cipher in CBC or CTR, a non-null spec must be an IvParameterSpec. A null
        // spec falls through to a random IV for encryption, and to an error for decryption.
        if (spec != null && BLOCK_CIPHERS.contains(algorithm) && MODES_WITH_IV.contains(mode)) {
            if (!(spec instanceof IvParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Failed to find IV parameters");
            }
            iv = ((IvParameterSpec)spec).getIV();
        }
        init(opmode, key);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        iv = null;
        // Stored even when no IV is read from it, so engineGetParameters returns exactly what the
        // caller passed.
        this.params = params;
        if (params != null && BLOCK_CIPHERS.contains(algorithm) && MODES_WITH_IV.contains(mode)) {
            try {
                // Parameters that cannot produce an IvParameterSpec become
                // InvalidAlgorithmParameterException.
                iv = params.getParameterSpec(IvParameterSpec.class).getIV();
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException("Failed to find IV parameters");
            }
        }
        init(opmode, key);
    }


    // **** Operation ****

    @Override
    protected int engineGetBlockSize() {
        return blockSize;
    }

    @Override
    protected byte[] engineGetIV() {
        return iv;
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // Public keys are measured from their key material, while SkbSecureKey reports a byte
        // count. For example, 256 bytes gives 2048 bits.
        if (key instanceof RSAPublicKey) {
            // Key size in bits
            return ((RSAPublicKey)key).getModulus().bitLength();
        } else if (key instanceof ECPublicKey) {
            // By definition the size of ECDSA key is equal to field size, i.e. p order of elliptic curve.
            ECParameterSpec ecParameterSpec = ((ECPublicKey) key).getParams();
            // An EC public key without curve parameters cannot give a field size, so this is
            // treated as a runtime failure rather than a bad key.
            if (ecParameterSpec == null) {
                throw new RuntimeException("No implicitly CA ECC parameters specified in SkbProvider");
            }
            return ecParameterSpec.getCurve().getField().getFieldSize();
        } else if (key instanceof SkbSecureKey) {
            int keySize = ((SkbSecureKey)key).getSize();
            // An SkbSecureKey whose size is zero or negative falls through to the
            // InvalidKeyException below.
            if (keySize > 0) {
                // Length in bits
                return 8 * keySize;
            }
        }
        throw new InvalidKeyException("Unsupported key class: " + key.getClass());
    }

    /**
     * Returns maximum output size for the opmode.
     */
    @Override
    protected int engineGetOutputSize(int inputLen) {
        try {
            switch (algorithm) {
                case AES:
                case DES:
                case DESEDE:
                    // Without padding, or when decrypting, the output never exceeds the input.
                    // When encrypting with padding, the size rounds up to the next whole block and
                    // adds a full block when the input is already aligned. For example, with
                    // 16-byte blocks, 20 gives 32 and 32 gives 48.
                    if (padding == Pad.NOPADDING || opmode == javax.crypto.Cipher.DECRYPT_MODE) {
                        return inputLen;
                    } else {
                        return inputLen + blockSize - (inputLen % blockSize);
                    }

                case RSA:
                    // Maximum key byte length plus one
                    return (engineGetKeySize(key) + 7) / 8 + 1;

                // For ECC ElGamal, the bound is the key's byte size, whatever the input length.
                case ECCELGAMAL:
                    return key.getSize();

                // AESWRAP and any other algorithm land here. The catch below wraps this exception,
                // like any failure from engineGetKeySize, in a RuntimeException.
                default:
                    throw new IllegalStateException("Invalid call to engineGetOutputSize(). Please report the issue. Opmode: " + 
                                                    opmode + ", transformation: " + getTransformation());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        // Null unless the AlgorithmParameters variant of engineInit was used with a non-null
        // value.
        return params;
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // Only single-shot processing is offered, so all data must go through one engineDoFinal
        // call.
        throw new UnsupportedOperationException("Multi-part encryption/decryption not supported");
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                               throws ShortBufferException {
        throw new UnsupportedOperationException("Multi-part encryption/decryption not supported");
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
        // Allocates the upper bound from engineGetOutputSize, then trims to the count the engine
        // reports. For example, RSA with a 2048-bit SkbSecureKey allocates 2055/8+1 = 257 bytes.
        byte[] output = new byte[engineGetOutputSize(inputLen)];
        final int n = engineDoFinal(input, inputOffset, inputLen, output, 0);

        if (n < output.length) {
            byte[] temp = new byte[n];
            System.arraycopy(output, 0, temp, 0, n);
            output = temp;
        }
        return output;
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                                byte[] output, int outputOffset) {
        try {
            // The whole input is processed in one engine call, with the IV from init. In WRAP_MODE
            // or UNWRAP_MODE no cipher exists, so this call fails and the failure surfaces as a
            // RuntimeException.
            return cipher.processBuffer(input, inputOffset, inputLen, iv, output, outputOffset);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected byte[] engineWrap(Key key) throws InvalidKeyException {

        // The key from init wraps the argument key, so init must have run in a mode that stored an
        // SKB wrapping key.
        SkbSecureKey wrappingKey = this.key;

        if (!(key instanceof SkbSecureKey)) {
            throw new InvalidKeyException("Unsupported wrapping key class: " + key.getClass());
        }
        SkbSecureKey baseKey = (SkbSecureKey)key;

        // Selects by the wrapping key's own algorithm name. A name with no Algo constant makes
        // valueOf throw IllegalArgumentException before the switch runs.
        switch(Algo.valueOf(wrappingKey.getAlgorithm().toUpperCase())) {
            case AES:
                WrappingParameters params = null;
                // The IV from init, explicit or random, is passed as wrap parameters unless it is
                // missing or the mode is CTR. In those cases the SDK gets null parameters.
                if (iv != null && mode != Mode.CTR){
                    params = new AesWrapParameters(iv);
                }
                try {
                    // Wraps with the SKB algorithm from init, for example 128-bit AES-CBC, and
                    // returns the wrapped bytes from SKB. Any failure becomes a RuntimeException.
                    return baseKey.getSecureData().wrap(skbAlgorithm, params, wrappingKey.getSecureData());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

            default:
                throw new InvalidKeyException("Unsupported wrapping key algorithm: " + wrappingKey.getAlgorithm());
        }
    }

    /**
     * Compares javax.crypto.Cipher key-type constants, such as SECRET_KEY against PRIVATE_KEY.
     */
    private void verifyCipherType(int actual, int expected) throws InvalidKeyException {
        if (actual != expected)
            throw new InvalidKeyException("Invalid unwrap key type: " + actual);
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKeyEncoding, String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {

        SecureData wrapped;
        // The name is used exactly as given, with no upper-casing. A name with no SkbSlicing.Algo
        // constant makes valueOf throw IllegalArgumentException instead of
        // NoSuchAlgorithmException.
        SkbSlicing.Algo wrapAlgo = SkbSlicing.Algo.valueOf(wrappedKeyAlgorithm);

        SecureData.DataType wrapped_type;
        SecureData.DataFormat wrapped_format;

        switch (wrapAlgo) {
            case AES:
            case AES128:
            case AES192:
            case AES256:
            case DES:
                // Symmetric keys must be requested as SECRET_KEY and are unwrapped as raw bytes.
                verifyCipherType(wrappedKeyType, javax.crypto.Cipher.SECRET_KEY);
                wrapped_type = SecureData.DataType.SKB_DATA_TYPE_BYTES;
                wrapped_format = SecureData.DataFormat.SKB_DATA_FORMAT_RAW;
                break;
            // EC key names require PRIVATE_KEY and use the ECC binary private-key format.
            case EC:
            case ECDSA:
            case ECDH:
                verifyCipherType(wrappedKeyType, javax.crypto.Cipher.PRIVATE_KEY);
                wrapped_type = SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY;
                wrapped_format = SecureData.DataFormat.SKB_DATA_FORMAT_ECC_BINARY;
                break;
            // RSA keys require PRIVATE_KEY and are unwrapped from PKCS#8.
            case RSA:
                verifyCipherType(wrappedKeyType, javax.crypto.Cipher.PRIVATE_KEY);
                wrapped_type = SecureData.DataType.SKB_DATA_TYPE_RSA_PRIVATE_KEY;
                wrapped_format = SecureData.DataFormat.SKB_DATA_FORMAT_PKCS8;
                break;
            default:
                throw new NoSuchAlgorithmException("Unsupported wrapped key algorithm: " + wrappedKeyAlgorithm);
        }
        // Parameters for the unwrapping algorithm
        WrappingParameters wrappingParameters = null;
        // RSA wrapped keys always get null parameters. Otherwise, AES-CBC maps its padding to an
        // SKB CBC padding type, and any other AES mode gets null.
        if (wrapAlgo != SkbSlicing.Algo.RSA) {
            if (algorithm == Algo.AES && mode == Mode.CBC) {
                if (padding == Pad.ISO10126PADDING)
                    wrappingParameters = new AesUnwrapParameters(Cipher.CbcPadding.SKB_CBC_PADDING_TYPE_XMLENC);
                else if (padding == Pad.NOPADDING)
                    wrappingParameters = new AesUnwrapParameters(Cipher.CbcPadding.SKB_CBC_PADDING_TYPE_NONE);
            }  else if (algorithm == Algo.ECCELGAMAL) {
                // Reuses the ECC parameters from an SkbEcParameterSpec given to engineInit. If
                // none was given, this passes null.
                wrappingParameters = (WrappingParameters)skbParameters;
            }
        }
        try {
            // Decrypts inside SKB with the algorithm chosen at init and the unwrapping key's
            // secure data, so the key material is not returned as plain bytes here.
            wrapped = Engine.createDataFromWrapped(wrappedKeyEncoding, wrapped_type, wrapped_format, skbAlgorithm,
                                              wrappingParameters, key.getSecureData());

            // Applied to every unwrap without padding except AESWRAP. The default PKCS1PADDING for
            // RSA skips this step.
            if (algorithm != Algo.AESWRAP && padding == Pad.NOPADDING) {
                wrapped = SkbSlicing.adjustSecureData(wrapAlgo, wrapped);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // The returned key class follows the wrapped key's algorithm family and keeps the caller's
        // algorithm name.
        if (wrapAlgo == SkbSlicing.Algo.RSA) {
            return new SkbRsaPrivateKey(wrappedKeyAlgorithm, wrapped);
        } else if (SkbSlicing.isEC(wrapAlgo)) {
            return new SkbEcPrivateKey(wrappedKeyAlgorithm, wrapped);
        } else {
            return new SkbSecretKey(wrappedKeyAlgorithm, wrapped);
        }
    }
}
