// Engine stand-in (stubs/), not the engine: part of the replacement for the native library
// SecureKeyBoxJava, which cannot be had here. See README.md.
package com.pelvenor.skb;

import com.pelvenor.skb.parameters.EccParameters;
import com.pelvenor.skb.parameters.EcdhParameters;
import com.pelvenor.skb.parameters.KeyAgreementParameters;
import com.pelvenor.skb.parameters.PrimeDhParameters;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Engine stand-in, not the engine: ECDH, ECDH_STATIC and PRIME_DH (a 1024-bit prime, g = 2).
 */
final class StandInAgreement {

    private static final BigInteger TWO = BigInteger.valueOf(2);
    private static final int PRIME_DH_SIZE = 128;

    /** The ECC key (ECDH) and its curve, or the prime and exponent (PRIME_DH). */
    private final StandInData ecKey;
    private final ECDomainParameters curve;
    private final BigInteger prime;
    private final BigInteger exponent;

    StandInAgreement(KeyAgreement.KeyAgreementAlgorithm algorithm, KeyAgreementParameters params)
            throws SkbException {
        StandIn.check(algorithm != null, SkbException.ERROR_INVALID_PARAMETERS);
        StandInData ecKey = null;
        ECDomainParameters curve = null;
        BigInteger prime = null;
        BigInteger exponent = null;
        switch (algorithm) {
            case SKB_KEY_AGREEMENT_ALGORITHM_ECDH:
                StandIn.check(params instanceof EccParameters, SkbException.ERROR_INVALID_PARAMETERS);
                curve = StandInData.curve((EccParameters) params);
                ecKey = StandInData.ecc(curve, ((EccParameters) params).getRandomValue());
                break;
            case SKB_KEY_AGREEMENT_ALGORITHM_ECDH_STATIC:
                StandIn.check(params instanceof EcdhParameters, SkbException.ERROR_INVALID_PARAMETERS);
                EcdhParameters ecdh = (EcdhParameters) params;
                StandIn.check(ecdh.getCurve() != null && ecdh.getPrivateKey() != null,
                        SkbException.ERROR_INVALID_PARAMETERS);
                ecKey = StandIn.data(ecdh.getPrivateKey());
                curve = ecKey.curveFor(new EccParameters(ecdh.getCurve(), ecdh.getDomainParameters(), null));
                break;
            default:
                StandIn.check(params instanceof PrimeDhParameters, SkbException.ERROR_INVALID_PARAMETERS);
                PrimeDhParameters dh = (PrimeDhParameters) params;
                StandIn.check(dh.getData() != null && dh.getData().length == PRIME_DH_SIZE,
                        SkbException.ERROR_INVALID_PARAMETERS);
                prime = new BigInteger(1, dh.getData());
                StandIn.check(prime.bitLength() == 8 * PRIME_DH_SIZE, SkbException.ERROR_INVALID_PARAMETERS);
                exponent = StandIn.number(dh.getRandomValue());
                while (exponent == null || exponent.compareTo(TWO) < 0 || exponent.compareTo(prime.subtract(TWO)) > 0) {
                    StandIn.check(dh.getRandomValue() == null, SkbException.ERROR_INVALID_PARAMETERS);
                    exponent = new BigInteger(prime.bitLength() - 1, StandIn.RANDOM);
                }
                break;
        }
        this.ecKey = ecKey;
        this.curve = curve;
        this.prime = prime;
        this.exponent = exponent;
    }

    byte[] publicKey() throws SkbException {
        if (prime != null) {
            return StandIn.fixed(TWO.modPow(exponent, prime), PRIME_DH_SIZE);
        }
        return StandInData.point(curve.getG().multiply(ecKey.scalar).normalize());
    }

    /** size 0 gives the whole secret, else its first size bytes. */
    byte[] secret(byte[] peer, int size) throws SkbException {
        byte[] secret;
        if (prime != null) {
            StandIn.check(peer != null && peer.length == PRIME_DH_SIZE, SkbException.ERROR_INVALID_PARAMETERS);
            BigInteger y = new BigInteger(1, peer);
            StandIn.check(y.compareTo(TWO) >= 0 && y.compareTo(prime.subtract(TWO)) <= 0,
                    SkbException.ERROR_INVALID_PARAMETERS);
            secret = StandIn.fixed(y.modPow(exponent, prime), PRIME_DH_SIZE);
        } else {
            int fieldSize = (curve.getCurve().getFieldSize() + 7) / 8;
            StandIn.check(peer != null && peer.length == 2 * fieldSize, SkbException.ERROR_INVALID_PARAMETERS);
            ECPoint shared = StandInData.point(curve, peer, 0).multiply(ecKey.scalar).normalize();
            StandIn.check(!shared.isInfinity(), SkbException.ERROR_INVALID_PARAMETERS);
            secret = StandIn.fixed(shared.getAffineXCoord().toBigInteger(), fieldSize);
        }
        StandIn.check(size >= 0 && size <= secret.length, SkbException.ERROR_INVALID_PARAMETERS);
        return size == KeyAgreement.SKB_KEY_AGREEMENT_MAXIMAL_SECRET_SIZE ? secret : Arrays.copyOf(secret, size);
    }
}
