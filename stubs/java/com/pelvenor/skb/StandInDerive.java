// Engine stand-in (stubs/), not the engine: part of the replacement for the native library
// SecureKeyBoxJava, which cannot be had here. See README.md.
package com.pelvenor.skb;

import com.pelvenor.skb.parameters.CipherDerivationParameters;
import com.pelvenor.skb.parameters.DerivationParameters;
import com.pelvenor.skb.parameters.GenericDerivationParameters;
import com.pelvenor.skb.parameters.Nist800108CounterCmacAes128Parameters;
import com.pelvenor.skb.parameters.OmaDrmKdf2DerivationParameters;
import com.pelvenor.skb.parameters.RawBytesFromEccPrivateDerivationParameters;
import com.pelvenor.skb.parameters.SelectBytesDerivationParameters;
import com.pelvenor.skb.parameters.Sha1DerivationParameters;
import com.pelvenor.skb.parameters.Sha256DerivationParameters;
import com.pelvenor.skb.parameters.ShaAesDerivationParameters;
import com.pelvenor.skb.parameters.SliceDerivationParameters;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Engine stand-in, not the engine: SecureData.derive. Every derivation gives BYTES.
 */
final class StandInDerive {

    private StandInDerive() {
    }

    private static void require(boolean condition) throws SkbException {
        StandIn.check(condition, SkbException.ERROR_INVALID_PARAMETERS);
    }

    private static byte[] orEmpty(byte[] bytes) {
        return bytes == null ? new byte[0] : bytes;
    }

    static StandInData derive(StandInData data, SecureData.DerivationAlgorithm algorithm, DerivationParameters params)
            throws SkbException {
        require(algorithm != null);
        if (algorithm == SecureData.DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_RAW_BYTES_FROM_ECC_PRIVATE) {
            require(data.type == SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY
                    && params instanceof RawBytesFromEccPrivateDerivationParameters);
            byte[] out = StandIn.fixed(data.scalar, data.size());
            if ((((RawBytesFromEccPrivateDerivationParameters) params).getFlags()
                    & RawBytesFromEccPrivateDerivationParameters.SKB_DERIVATION_FLAG_OUTPUT_IN_BIG_ENDIAN) == 0) {
                reverse(out);
            }
            return StandInData.bytes(out);
        }
        require(data.type == SecureData.DataType.SKB_DATA_TYPE_BYTES);
        byte[] in = data.bytes;
        switch (algorithm) {
            case SKB_DERIVATION_ALGORITHM_SLICE:
            case SKB_DERIVATION_ALGORITHM_BLOCK_SLICE: {
                require(params instanceof SliceDerivationParameters);
                long offset = ((SliceDerivationParameters) params).getOffset();
                long size = ((SliceDerivationParameters) params).getSize();
                require(offset >= 0 && size > 0 && offset + size <= in.length);
                require(algorithm == SecureData.DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_SLICE
                        || (offset % 16 == 0 && size % 16 == 0));
                return StandInData.bytes(Arrays.copyOfRange(in, (int) offset, (int) (offset + size)));
            }
            case SKB_DERIVATION_ALGORITHM_XOR: {
                require(params instanceof GenericDerivationParameters);
                GenericDerivationParameters generic = (GenericDerivationParameters) params;
                byte[] other;
                if (generic.getSecureInput() != null) {
                    other = StandInCiphers.keyBytes(StandIn.data(generic.getSecureInput()), 0);
                } else {
                    require(generic.getPlainInput() != null && generic.getPlainInputSize() >= 0
                            && generic.getPlainInputSize() <= generic.getPlainInput().length);
                    other = Arrays.copyOf(generic.getPlainInput(), (int) generic.getPlainInputSize());
                }
                require(other.length == in.length);
                byte[] out = new byte[in.length];
                for (int i = 0; i < in.length; i++) {
                    out[i] = (byte) (in[i] ^ other[i]);
                }
                return StandInData.bytes(out);
            }
            case SKB_DERIVATION_ALGORITHM_SELECT_BYTES: {
                require(params instanceof SelectBytesDerivationParameters);
                SelectBytesDerivationParameters select = (SelectBytesDerivationParameters) params;
                require(select.getVariant() != null);
                int first = (select.getVariant()
                        == SelectBytesDerivationParameters.SelectBytesDerivationVariant.SKB_SELECT_BYTES_DERIVATION_ODD_BYTES)
                        ? 1 : 0;
                long size = select.getSize();
                require(size > 0 && first + 2 * (size - 1) < in.length);
                byte[] out = new byte[(int) size];
                for (int i = 0; i < size; i++) {
                    out[i] = in[first + 2 * i];
                }
                return StandInData.bytes(out);
            }
            case SKB_DERIVATION_ALGORITHM_SHA_1: {
                require(params instanceof Sha1DerivationParameters);
                long rounds = ((Sha1DerivationParameters) params).getRoundCount();
                long size = ((Sha1DerivationParameters) params).getOutputSize();
                require(rounds >= 1 && size > 0 && size <= 20);
                byte[] out = in;
                for (long i = 0; i < rounds; i++) {
                    out = StandInTransforms.hash(StandInTransforms.digest("SHA1"), out);
                }
                return StandInData.bytes(Arrays.copyOf(out, (int) size));
            }
            case SKB_DERIVATION_ALGORITHM_SHA_256:
            case SKB_DERIVATION_ALGORITHM_SHA_384: {
                require(params == null || params instanceof Sha256DerivationParameters);
                byte[] plain1 = params == null ? null : ((Sha256DerivationParameters) params).getPlain1();
                byte[] plain2 = params == null ? null : ((Sha256DerivationParameters) params).getPlain2();
                Digest digest = StandInTransforms.digest(
                        algorithm == SecureData.DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_SHA_256 ? "SHA256" : "SHA384");
                return StandInData.bytes(StandInTransforms.hash(digest,
                        StandIn.concat(StandIn.concat(orEmpty(plain1), in), orEmpty(plain2))));
            }
            case SKB_DERIVATION_ALGORITHM_REVERSE_BYTES: {
                require(params == null);
                byte[] out = in.clone();
                reverse(out);
                return StandInData.bytes(out);
            }
            case SKB_DERIVATION_ALGORITHM_NIST_800_108_COUNTER_CMAC_AES128:
            case SKB_DERIVATION_ALGORITHM_NIST_800_108_COUNTER_CMAC_AES128_L16BIT:
                require(params instanceof Nist800108CounterCmacAes128Parameters && in.length == 16);
                return StandInData.bytes(nist800108(in, (Nist800108CounterCmacAes128Parameters) params,
                        algorithm == SecureData.DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_NIST_800_108_COUNTER_CMAC_AES128_L16BIT));
            case SKB_DERIVATION_ALGORITHM_OMA_DRM_KDF2: {
                require(params instanceof OmaDrmKdf2DerivationParameters);
                long size = ((OmaDrmKdf2DerivationParameters) params).getOutputSize();
                byte[] label = orEmpty(((OmaDrmKdf2DerivationParameters) params).getLabel());
                require(size > 0);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int i = 1; out.size() < size; i++) {
                    byte[] counter = {(byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i};
                    byte[] block = StandInTransforms.hash(StandInTransforms.digest("SHA1"),
                            StandIn.concat(StandIn.concat(in, counter), label));
                    out.write(block, 0, block.length);
                }
                return StandInData.bytes(Arrays.copyOf(out.toByteArray(), (int) size));
            }
            case SKB_DERIVATION_ALGORITHM_CMLA_KDF: {
                require(params instanceof GenericDerivationParameters);
                GenericDerivationParameters generic = (GenericDerivationParameters) params;
                byte[] other = orEmpty(generic.getPlainInput());
                require(generic.getPlainInputSize() >= 0 && generic.getPlainInputSize() <= other.length);
                other = Arrays.copyOf(other, (int) generic.getPlainInputSize());
                return StandInData.bytes(StandIn.sha256(StandIn.concat(StandIn.concat(in, new byte[] {0, 0, 0, 1}),
                        other)));
            }
            case SKB_DERIVATION_ALGORITHM_SHA_AES: {
                require(params instanceof ShaAesDerivationParameters);
                ShaAesDerivationParameters shaAes = (ShaAesDerivationParameters) params;
                require(shaAes.getSecureP() != null);
                byte[] secret = StandInCiphers.keyBytes(StandIn.data(shaAes.getSecureP()), 0);
                byte[] key = Arrays.copyOf(StandIn.sha256(StandIn.concat(StandIn.concat(orEmpty(shaAes.getPlain1()), in),
                        orEmpty(shaAes.getPlain2()))), 16);
                return StandInData.bytes(StandInCiphers.run(Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_ECB,
                        true, null, StandInData.bytes(key), null, secret));
            }
            case SKB_DERIVATION_ALGORITHM_CIPHER: {
                require(params instanceof CipherDerivationParameters);
                CipherDerivationParameters cipher = (CipherDerivationParameters) params;
                require(cipher.getAlgorithm() != null && cipher.getDirection() != null && cipher.getCipherKey() != null);
                byte[] iv = cipher.getIv();
                if (iv != null) {
                    require(cipher.getIvSize() >= 0 && cipher.getIvSize() <= iv.length);
                    iv = Arrays.copyOf(iv, (int) cipher.getIvSize());
                }
                StandInCiphers run = new StandInCiphers(cipher.getAlgorithm(),
                        cipher.getDirection() == Cipher.CipherDirection.SKB_CIPHER_DIRECTION_ENCRYPT,
                        cipher.getCipherParameters(), StandIn.data(cipher.getCipherKey()));
                return StandInData.bytes(run.process(in, iv));
            }
            default:
                throw StandIn.error(SkbException.ERROR_NOT_SUPPORTED);
        }
    }

    private static void reverse(byte[] bytes) {
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
    }

    /** K(i) = AES-CMAC(key, [i]1 || label || 00 || context || [L]4 or [L]2), L in bits. */
    private static byte[] nist800108(byte[] key, Nist800108CounterCmacAes128Parameters params, boolean l16)
            throws SkbException {
        long size = params.getOutputSize();
        byte[] label = orEmpty(params.getLabel());
        byte[] context = orEmpty(params.getContext());
        require(size > 0 && size * 8 < (l16 ? 0x10000 : 0x80000000L) && (size + 15) / 16 <= 255
                && params.getLabelSize() >= 0 && params.getLabelSize() <= label.length
                && params.getContextSize() >= 0 && params.getContextSize() <= context.length);
        long bits = size * 8;
        byte[] length = l16 ? new byte[] {(byte) (bits >>> 8), (byte) bits}
                : new byte[] {(byte) (bits >>> 24), (byte) (bits >>> 16), (byte) (bits >>> 8), (byte) bits};
        byte[] fixed = StandIn.concat(StandIn.concat(Arrays.copyOf(label, (int) params.getLabelSize()), new byte[1]),
                StandIn.concat(Arrays.copyOf(context, (int) params.getContextSize()), length));
        CMac cmac = new CMac(AESEngine.newInstance());
        cmac.init(new KeyParameter(key));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] block = new byte[16];
        for (int i = 1; out.size() < size; i++) {
            cmac.update((byte) i);
            cmac.update(fixed, 0, fixed.length);
            cmac.doFinal(block, 0);
            out.write(block, 0, 16);
        }
        return Arrays.copyOf(out.toByteArray(), (int) size);
    }
}
