// Engine stand-in (stubs/), not the engine: part of the replacement for the native library
// SecureKeyBoxJava, which cannot be had here. See README.md.
package com.pelvenor.skb;

import com.pelvenor.skb.parameters.EccCurves;
import com.pelvenor.skb.parameters.EccDomainParameters;
import com.pelvenor.skb.parameters.EccParameters;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;

/**
 * Engine stand-in, not the engine: one secure data object, held in plain form (BYTES, an RSA
 * private key, an RSA public key context or an ECC private key and its curve).
 */
final class StandInData {

    final SecureData.DataType type;
    final byte[] bytes;
    final RSAKeyParameters rsa;
    final BigInteger scalar;
    /** The curve an ECC key was made on, or the one its field size names; null if none. */
    final ECDomainParameters curve;
    final int fieldBits;

    private StandInData(SecureData.DataType type, byte[] bytes, RSAKeyParameters rsa, BigInteger scalar,
            ECDomainParameters curve, int fieldBits) {
        this.type = type;
        this.bytes = bytes;
        this.rsa = rsa;
        this.scalar = scalar;
        this.curve = curve;
        this.fieldBits = fieldBits;
    }

    static StandInData bytes(byte[] bytes) {
        return new StandInData(SecureData.DataType.SKB_DATA_TYPE_BYTES, bytes, null, null, null, 0);
    }

    /** An ECC private key on the curve: the given scalar, or a random one when null. */
    static StandInData ecc(ECDomainParameters curve, int[] randomValue) throws SkbException {
        BigInteger d = StandIn.number(randomValue);
        BigInteger n = curve.getN();
        while (d == null) {
            BigInteger candidate = new BigInteger(n.bitLength(), StandIn.RANDOM);
            if (candidate.signum() > 0 && candidate.compareTo(n) < 0) {
                d = candidate;
            }
        }
        StandIn.check(d.signum() > 0 && d.compareTo(n) < 0, SkbException.ERROR_INVALID_PARAMETERS);
        return new StandInData(SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY, null, null, d, curve,
                curve.getCurve().getFieldSize());
    }

    int size() {
        switch (type) {
            case SKB_DATA_TYPE_BYTES:
                return bytes.length;
            case SKB_DATA_TYPE_ECC_PRIVATE_KEY:
                return (fieldBits + 7) / 8;
            default:
                return (rsa.getModulus().bitLength() + 7) / 8;
        }
    }

    static SecureData.DataFormat plainFormat(SecureData.DataType type) {
        switch (type) {
            case SKB_DATA_TYPE_BYTES:
                return SecureData.DataFormat.SKB_DATA_FORMAT_RAW;
            case SKB_DATA_TYPE_RSA_PRIVATE_KEY:
                return SecureData.DataFormat.SKB_DATA_FORMAT_PKCS8;
            case SKB_DATA_TYPE_ECC_PRIVATE_KEY:
                return SecureData.DataFormat.SKB_DATA_FORMAT_ECC_BINARY;
            default:
                return SecureData.DataFormat.SKB_DATA_FORMAT_PKCS1;
        }
    }

    /** The data in its plain format: RAW bytes, PKCS8, ECC_BINARY or PKCS1. */
    byte[] plain() throws SkbException {
        try {
            switch (type) {
                case SKB_DATA_TYPE_BYTES:
                    return bytes.clone();
                case SKB_DATA_TYPE_RSA_PRIVATE_KEY:
                    return PrivateKeyInfoFactory.createPrivateKeyInfo(rsa).getEncoded();
                case SKB_DATA_TYPE_ECC_PRIVATE_KEY:
                    byte[] header = {(byte) (fieldBits >>> 24), (byte) (fieldBits >>> 16), (byte) (fieldBits >>> 8),
                            (byte) fieldBits};
                    return StandIn.concat(header, StandIn.fixed(scalar, size()));
                default:
                    return new RSAPublicKey(rsa.getModulus(), rsa.getExponent()).getEncoded();
            }
        } catch (java.io.IOException e) {
            throw StandIn.error(SkbException.ERROR_INTERNAL);
        }
    }

    static StandInData parse(SecureData.DataType type, SecureData.DataFormat format, byte[] data)
            throws SkbException {
        StandIn.check(type != null && format != null && data != null, SkbException.ERROR_INVALID_PARAMETERS);
        try {
            switch (type) {
                case SKB_DATA_TYPE_BYTES:
                    if (format == SecureData.DataFormat.SKB_DATA_FORMAT_RAW) {
                        return bytes(data.clone());
                    }
                    break;
                case SKB_DATA_TYPE_RSA_PRIVATE_KEY:
                    if (format == SecureData.DataFormat.SKB_DATA_FORMAT_PKCS8) {
                        Object key = PrivateKeyFactory.createKey(data);
                        StandIn.check(key instanceof RSAPrivateCrtKeyParameters, SkbException.ERROR_INVALID_FORMAT);
                        return rsa(type, (RSAKeyParameters) key);
                    }
                    if (format == SecureData.DataFormat.SKB_DATA_FORMAT_PKCS1) {
                        RSAPrivateKey key = RSAPrivateKey.getInstance(data);
                        return rsa(type, new RSAPrivateCrtKeyParameters(key.getModulus(), key.getPublicExponent(),
                                key.getPrivateExponent(), key.getPrime1(), key.getPrime2(), key.getExponent1(),
                                key.getExponent2(), key.getCoefficient()));
                    }
                    break;
                case SKB_DATA_TYPE_RSA_PUBLIC_KEY_CONTEXT:
                    if (format == SecureData.DataFormat.SKB_DATA_FORMAT_PKCS1) {
                        RSAPublicKey key = RSAPublicKey.getInstance(data);
                        return rsa(type, new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent()));
                    }
                    break;
                case SKB_DATA_TYPE_ECC_PRIVATE_KEY:
                    if (format == SecureData.DataFormat.SKB_DATA_FORMAT_ECC_BINARY) {
                        StandIn.check(data.length > 4, SkbException.ERROR_INVALID_FORMAT);
                        int bits = new BigInteger(1, Arrays.copyOf(data, 4)).intValue();
                        StandIn.check(bits > 0 && data.length == 4 + (bits + 7) / 8, SkbException.ERROR_INVALID_FORMAT);
                        BigInteger d = new BigInteger(1, Arrays.copyOfRange(data, 4, data.length));
                        ECDomainParameters curve = EccCurves.ECC_CURVE_MAP.containsKey(bits) ? named(bits) : null;
                        return new StandInData(type, null, null, d, curve, bits);
                    }
                    break;
                default:
                    break;
            }
        } catch (SkbException e) {
            throw e;
        } catch (Exception e) {
            throw StandIn.error(SkbException.ERROR_INVALID_FORMAT);
        }
        throw StandIn.error(SkbException.ERROR_NOT_SUPPORTED);
    }

    private static StandInData rsa(SecureData.DataType type, RSAKeyParameters key) {
        return new StandInData(type, null, key, null, null, 0);
    }

    // **** Curves ****

    private static ECDomainParameters named(int bits) {
        X9ECParameters curve = ECNamedCurveTable.getByName("secp" + bits + "r1");
        return new ECDomainParameters(curve);
    }

    /** The curve that EccParameters name: a fixed one, or a custom one from its domain parameters. */
    static ECDomainParameters curve(EccParameters params) throws SkbException {
        StandIn.check(params != null && params.getCurve() != null, SkbException.ERROR_INVALID_PARAMETERS);
        return curve(params.getCurve(), params.getDomainParameters());
    }

    static ECDomainParameters curve(EccCurves.Curve curve, EccDomainParameters domain) throws SkbException {
        if (curve != EccCurves.Curve.SKB_ECC_CURVE_CUSTOM) {
            for (Map.Entry<Integer, EccCurves.Curve> entry : EccCurves.ECC_CURVE_MAP.entrySet()) {
                if (entry.getValue() == curve) {
                    return named(entry.getKey());
                }
            }
        }
        StandIn.check(domain != null && domain.getPrime() != null && domain.getA() != null && domain.getGx() != null
                && domain.getGy() != null && domain.getOrder() != null, SkbException.ERROR_INVALID_PARAMETERS);
        BigInteger p = StandIn.number(domain.getPrime());
        BigInteger a = StandIn.number(domain.getA());
        BigInteger x = StandIn.number(domain.getGx());
        BigInteger y = StandIn.number(domain.getGy());
        BigInteger n = StandIn.number(domain.getOrder());
        try {
            // b follows from G: y^2 = x^3 + a x + b.
            BigInteger b = y.pow(2).subtract(x.pow(3)).subtract(a.multiply(x)).mod(p);
            ECCurve.Fp fp = new ECCurve.Fp(p, a, b, n, BigInteger.ONE);
            return new ECDomainParameters(fp, fp.createPoint(x, y), n);
        } catch (RuntimeException e) {
            throw StandIn.error(SkbException.ERROR_INVALID_PARAMETERS);
        }
    }

    /** The curve for an operation with this ECC key: the one the parameters name, else the key's. */
    ECDomainParameters curveFor(EccParameters params) throws SkbException {
        StandIn.check(type == SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY, SkbException.ERROR_INVALID_PARAMETERS);
        ECDomainParameters domain = (params == null) ? curve : curve(params);
        StandIn.check(domain != null && domain.getCurve().getFieldSize() == fieldBits
                && scalar.compareTo(domain.getN()) < 0, SkbException.ERROR_INVALID_PARAMETERS);
        return domain;
    }

    ECPoint publicPoint(EccParameters params) throws SkbException {
        return curveFor(params).getG().multiply(scalar).normalize();
    }

    /** X||Y, each field-size bytes. */
    static byte[] point(ECPoint point) throws SkbException {
        int size = (point.getCurve().getFieldSize() + 7) / 8;
        return StandIn.concat(StandIn.fixed(point.getAffineXCoord().toBigInteger(), size),
                StandIn.fixed(point.getAffineYCoord().toBigInteger(), size));
    }

    /** A point from X||Y on the curve; INVALID_PARAMETERS when it is off the curve. */
    static ECPoint point(ECDomainParameters curve, byte[] data, int offset) throws SkbException {
        int size = (curve.getCurve().getFieldSize() + 7) / 8;
        StandIn.check(data != null && data.length >= offset + 2 * size, SkbException.ERROR_INVALID_PARAMETERS);
        try {
            return curve.getCurve().validatePoint(new BigInteger(1, Arrays.copyOfRange(data, offset, offset + size)),
                    new BigInteger(1, Arrays.copyOfRange(data, offset + size, offset + 2 * size)));
        } catch (RuntimeException e) {
            throw StandIn.error(SkbException.ERROR_INVALID_PARAMETERS);
        }
    }
}
