package com.pelvenor.skb.parameters;

import com.pelvenor.skb.SecureData;

/**
 * Parameter class for ECDH key agreement.
 */
public class EcdhParameters implements KeyAgreementParameters {
    /**
     * Final fields with no setters: the curve, domain parameters and key reference stay fixed once
     * built.
     */
    private final EccCurves.Curve curve;
    private final EccDomainParameters domainParameters;
    private final SecureData private_key;

    /**
     * Create parameters for ECDH calculation.
     *
     * @param curve            The ECC curve to use for calcs.
     * @param domainParameters The ECC domain parameters for custom curves (or NULL for "standard" curves).
     * @param privateKey       The private key to use.
     */
    public EcdhParameters(EccCurves.Curve curve, EccDomainParameters domainParameters, SecureData privateKey) {
        // Nothing checks that curve and domainParameters agree, or that privateKey is non-null.
        this.curve = curve;
        this.domainParameters = domainParameters;
        this.private_key = privateKey;
    }

    /**
     * Create parameters for ECDH calculation with a custom curve.
     *
     * @param domainParameters The ECC domain parameters
     * @param privateKey       The private key to use.
     */
    public EcdhParameters(EccDomainParameters domainParameters, SecureData privateKey) {
        // Always the custom curve; the domain parameters carry its description.
        this.curve = EccCurves.Curve.SKB_ECC_CURVE_CUSTOM;
        this.domainParameters = domainParameters;
        this.private_key = privateKey;
    }

    /**
     * Set ECC parameters using fixed curve length.
     *
     * @param curveLength The curve length in bits. Curves currently supported: 160, 192, 224, 256, 384, 521
     * @param privateKey  The private key to use.
     */
    public EcdhParameters(int curveLength, SecureData privateKey) {
        // Unknown lengths throw before any field is set; because the check precedes the lookup,
        // get never returns null here.
        if (!EccCurves.ECC_CURVE_MAP.containsKey(curveLength)) {
            throw new RuntimeException("Invalid ECC fixed curve length" + curveLength);
        }

        this.curve = EccCurves.ECC_CURVE_MAP.get(curveLength);
        // Standard curves are named by the enum alone, so no domain parameters are kept.
        this.domainParameters = null;
        this.private_key = privateKey;
    }

    /**
     * Get the ECC curve.
     *
     * @return The ECC curve
     */
    public EccCurves.Curve getCurve() {
        return curve;
    }

    /**
     * Get the ECC domain parameters (or NULL for "standard" curves).
     *
     * @return EccDomainParameters
     */
    public EccDomainParameters getDomainParameters() {
        return domainParameters;
    }

    /**
     * Get the private key.
     *
     * @return SecureData with the private key
     */
    public SecureData getPrivateKey() {
        return private_key;
    }
}
