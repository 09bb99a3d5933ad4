package com.pelvenor.skb.parameters;

/**
 * Parameter class for ECC key generation or signing.
 *
 *
 * <h3>Inheritance</h3>
 * This class implements the following interfaces:
 * <ul>
 * <li>KeyAgreementParameters
 * <li>SignExtendedParameters
 * <li>GenerateParameters
 * <li>CipherParameters
 * <li>WrappingParameters
 * </ul>
 */
public class EccParameters implements GenerateParameters, SignExtendedParameters, KeyAgreementParameters, CipherParameters, WrappingParameters {
    /**
     * Final fields with no setters keep the curve, domain parameters and random value fixed,
     * though the arrays are still shared with the caller.
     */
    private final EccCurves.Curve curve;
    private final EccDomainParameters domainParameters;
    private final int[] randomValue;

    /**
     * Create parameters for ECC key generation.
     *
     * @param curve            The curve to use.
     * @param domainParameters The ECC domain parameters or null for "standard" curves.
     * @param randomValue      The random value used for key generation (size must match domain parameters).
     */
    public EccParameters(EccCurves.Curve curve, EccDomainParameters domainParameters, int[] randomValue) {
        // No check that curve and domainParameters agree; a standard curve with non-null domain
        // parameters is stored as given.
        this.curve = curve;
        this.domainParameters = domainParameters;
        this.randomValue = randomValue;
    }

    /**
     * Create parameters for ECC key generation with a custom curve given by domain parameters.
     *
     * @param domainParameters The ECC domain parameters
     * @param randomValue      The random value used for key generation (size must match domain parameters).
     */
    public EccParameters(EccDomainParameters domainParameters, int[] randomValue) {
        // Always marks the curve as custom, so domainParameters carries the whole curve
        // description.
        this.curve = EccCurves.Curve.SKB_ECC_CURVE_CUSTOM;
        this.domainParameters = domainParameters;
        this.randomValue = randomValue;
    }

    /**
     * Create parameters for ECC key generation with a fixed curve.
     *
     * @param curveLength The curve length in bits. Curves currently supported: 160, 192, 224, 256, 384, 521
     */
    public EccParameters(int curveLength) {
        // Only lengths present in ECC_CURVE_MAP pass; for example 512 throws, while 521 maps to
        // SKB_ECC_CURVE_NIST_521.
        if (!EccCurves.ECC_CURVE_MAP.containsKey(curveLength)) {
            throw new RuntimeException("Invalid ECC fixed curve length" + curveLength);
        }

        this.curve = EccCurves.ECC_CURVE_MAP.get(curveLength);
        // Standard curves need no domain parameters, and no random value is set on this path.
        this.domainParameters = null;
        this.randomValue = null;
    }

    /**
     * Get the curve.
     *
     * @return EccCurves.Curve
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
     * Get the random value used for generation.
     *
     * @return int array of random value or NULL if not set.
     */
    public int[] getRandomValue() {
        return randomValue;
    }
}
