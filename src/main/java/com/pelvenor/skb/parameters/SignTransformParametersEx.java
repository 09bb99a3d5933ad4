package com.pelvenor.skb.parameters;

import com.pelvenor.skb.SecureData;
import com.pelvenor.skb.Transform;

/**
 * Extended Parameter class for signing.
 */
public class SignTransformParametersEx extends SignTransformParameters {
    /**
     * Create parameters for signing.
     *
     * @param algorithm The algorithm to use for signing.
     * @param key       The key to sign with.
     * @param extension The extension to use (if any).
     */
    public SignTransformParametersEx(Transform.SignatureAlgorithm algorithm, SecureData key, SignExtendedParameters extension) {
        // The parent constructor runs first and stores algorithm and key; only then is the
        // extension set.
        super(algorithm, key);
        this.extension = extension;
    }

    /**
     * Implicitly runs the parent's no-argument constructor, so algorithm, key and extension all
     * start null.
     */
    public SignTransformParametersEx() {

    }

    /**
     * Any SignExtendedParameters, such as DsaParameters or EccParameters; null means no extension.
     */
    private SignExtendedParameters extension;

    /**
     * Get extension.
     *
     * @return SignExtendedParameters.
     */
    public SignExtendedParameters getExtension() {
        return extension;
    }

    /**
     * Set extension
     *
     * @param extension SignExtendedParameters
     */
    public void setExtension(SignExtendedParameters extension) {
        this.extension = extension;
    }
}
