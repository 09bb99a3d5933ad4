/*
 * Builds the JCA provider that exposes the engine's operations. The constructor passes the
 * provider name, a version derived from the package manifest and a description assembled from
 * engine info, then registers services. Each engine type gets one Service per name taken from that
 * SPI's Algo enum, or from the digest name map, and each Service builds its SPI directly with the
 * registered name. AlgorithmParameters are added as plain property entries that point at classes
 * by name. Because getSkbInfo runs while the super call's arguments are evaluated, a failing
 * engine query makes the constructor throw before any service exists.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Engine;

import java.security.Provider;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class SkbProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String PROVIDER_NAME = "Pelvenor";

    /**
     * Set once in the static block below; it is 0.0 when the package carries no implementation
     * version.
     */
    private static final double VERSION;

    /**
     * The arguments in getSkbInfo follow these placeholders in order. %.3f prints a version of 1.2
     * as 1.200, and %#010x prints flags with a 0x prefix, zero-padded to ten characters, so 255
     * becomes 0x000000ff.
     */
    private static final String INFO_FORMAT = "%s JCE provider %.3f\n" +
            "    (c) 2016 Example Vendor\n" +
            "    http://www.vendor.example\n" +
            "    Flags: %#010x\n" +
            "    Implementation: %s\n" +
            "    Diversification id: %s\n" +
            "    Export id: %s\n" +
            "    Export key version: %s\n" +
            "    SKB API version: %d.%d.%d\n" +
            "    Key cache: %s\n" +
            "    Key cache capacity: %s\n";

    static {
        double version = 0.0;

        // Package.getImplementationVersion returns null when the manifest has no such entry, which
        // leaves version at 0.0.
        String strVersion = SkbProvider.class.getPackage().getImplementationVersion();
        if (strVersion != null) {
            // Only major and minor are kept, so the string parses as a double: "2.5.1" becomes
            // "2.5" and then 2.5, and a single "3" becomes 3.0.
            String versionComponents[] = strVersion.split("\\.");
            if ((versionComponents == null) || (versionComponents.length == 0)) {
                strVersion = "0.0";
            } else if (versionComponents.length == 1) {
                strVersion = versionComponents[0];
            } else {
                strVersion = versionComponents[0] + "." + versionComponents[1];
            }
            version = Double.parseDouble(strVersion);
        }

        VERSION = version;
    }

    /**
     * Declared to throw Exception because getSkbInfo queries the engine; services are registered
     * only after super has stored the name, version and info.
     */
    public SkbProvider() throws Exception {
        super(PROVIDER_NAME, VERSION, getSkbInfo());
        initServices();
    }

    private static String getSkbInfo() throws Exception {
        Engine.Info info = Engine.getInfo();
        Engine.ApiVersion apiVersion = info.version;
        Properties properties = info.properties;
        // Absent properties come back from getProperty as null and are printed as the text null
        // rather than failing.
        return String.format(INFO_FORMAT, PROVIDER_NAME, VERSION, info.flags,
                properties.getProperty("implementation"),
                properties.getProperty("diversification_guid"),
                properties.getProperty("export_guid"),
                properties.getProperty("export_key_version"),
                apiVersion.major, apiVersion.minor, apiVersion.revision,
                properties.getProperty("key_cache"),
                properties.getProperty("key_cache_max_items")
        );
    }

    private void initServices() {
        for (SkbKeyFactorySpi.Algo algo : SkbKeyFactorySpi.Algo.values()) {
            initKeyFactorySpi(algo.toString());
        }
        for (SkbSecretKeyFactorySpi.Algo algo : SkbSecretKeyFactorySpi.Algo.values()) {
            initSecretKeyFactorySpi(algo.toString());
        }
        for (SkbKeyPairGeneratorSpi.Algo algo : SkbKeyPairGeneratorSpi.Algo.values()) {
            initKeyPairGeneratorSpi(algo.toString());
        }
        for (SkbKeyGeneratorSpi.Algo algo : SkbKeyGeneratorSpi.Algo.values()) {
            initKeyGeneratorSpi(algo.toString());
        }
        for (SkbCipherSpi.Algo algo : SkbCipherSpi.Algo.values()) {
            initCipherSpi(algo.toString());
        }
        for (SkbMacSpi.Algo algo : SkbMacSpi.Algo.values()) {
            initMacSpi(algo.toString());
        }
        // Digest names come from the same map the digest SPI uses to resolve them, so every
        // registered name resolves there.
        for (String algo : SkbMessageDigestSpi.SKB_ALGORITHM_MAP.keySet()) {
            initMessageDigestSpi(algo);
        }
        for (SkbSignatureSpi.Algo algo : SkbSignatureSpi.Algo.values()) {
            initSignatureSpi(algo.toString());
        }
        for (SkbKeyAgreementSpi.Algo algo : SkbKeyAgreementSpi.Algo.values()) {
            initKeyAgreementSpi(algo.toString());
        }
        initAlgorithmParameters();
    }

    private void initKeyAgreementSpi(String algorithm) {
        final Map<String, String> attributes = new HashMap<String, String>();
        // SupportedKeyClasses lets Service.supportsParameter accept only keys that are instances
        // of SkbKey when the JCA picks a provider for init; the Cipher, Mac and Signature services
        // set the same attribute.
        attributes.put("SupportedKeyClasses", "com.pelvenor.skb.provider.SkbKey");
        Service service = new Service(this, "KeyAgreement", algorithm,
                "com.pelvenor.skb.provider.SkbKeyAgreementSpi", null, attributes) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new SkbKeyAgreementSpi(getAlgorithm());
            }
        };
        putService(service);
    }

    private void initCipherSpi(String algorithm) {
        final Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("SupportedKeyClasses", "com.pelvenor.skb.provider.SkbKey");
        Service service = new Service(this, "Cipher", algorithm,
                "com.pelvenor.skb.provider.SkbCipherSpi", null, attributes) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new SkbCipherSpi(getAlgorithm());
            }
        };
        putService(service);
    }

    private void initAlgorithmParameters() {
        // These are legacy property entries: the JCA loads the named class when AES parameters,
        // such as an IV, are requested from this provider.
        put("AlgorithmParameters.AES", "com.pelvenor.bouncycastle.jcajce.provider.symmetric.util.IvAlgorithmParameters");

        put("AlgorithmParameters.PSS", "com.pelvenor.bouncycastle.jcajce.provider.asymmetric.rsa.AlgorithmParametersSpi$PSS");
        // Alias entries make each SHA*WITHRSAANDMGF1 name resolve to the PSS entry above.
        put("Alg.Alias.AlgorithmParameters.SHA1WITHRSAANDMGF1", "PSS");
        put("Alg.Alias.AlgorithmParameters.SHA224WITHRSAANDMGF1", "PSS");
        put("Alg.Alias.AlgorithmParameters.SHA256WITHRSAANDMGF1", "PSS");
        put("Alg.Alias.AlgorithmParameters.SHA384WITHRSAANDMGF1", "PSS");
        put("Alg.Alias.AlgorithmParameters.SHA512WITHRSAANDMGF1", "PSS");
    }

    private void initKeyFactorySpi(final String algorithm) {
        Map<String, String> attributes = new HashMap<String, String>();
        // SupportedKeyFormats tells supportsParameter to accept only keys whose format is PKCS#8.
        attributes.put("SupportedKeyFormats", "PKCS#8");
        Service service = new Service(this, "KeyFactory", algorithm,
                "com.pelvenor.skb.provider.SkbKeyFactorySpi", null, attributes) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new SkbKeyFactorySpi(getAlgorithm());
            }
        };
        putService(service);
    }

    private void initKeyGeneratorSpi(final String algorithm) {
        // Null attributes put no key-class or format limit on this service, as with the
        // MessageDigest service below.
        Service service = new Service(this, "KeyGenerator", algorithm,
                "com.pelvenor.skb.provider.SkbKeyGeneratorSpi", null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new SkbKeyGeneratorSpi(getAlgorithm());
            }
        };
        putService(service);
    }

    private void initKeyPairGeneratorSpi(final String algorithm) {
        Service service = new Service(this, "KeyPairGenerator", algorithm,
                "com.pelvenor.skb.provider.SkbKeyPairGeneratorSpi", null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new SkbKeyPairGeneratorSpi(getAlgorithm());
            }
        };
        putService(service);
    }

    private void initMacSpi(final String algorithm) {
        final Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("SupportedKeyClasses", "com.pelvenor.skb.provider.SkbKey");
        Service service = new Service(this, "Mac", algorithm,
                "com.pelvenor.skb.provider.SkbMacSpi", null, attributes) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new SkbMacSpi(getAlgorithm());
            }
        };
        putService(service);
    }

    private void initMessageDigestSpi(final String algorithm) {
        Service service = new Service(this, "MessageDigest", algorithm,
                "com.pelvenor.skb.provider.SkbMessageDigestSpi", null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new SkbMessageDigestSpi(getAlgorithm());
            }
        };
        putService(service);
    }

    private void initSecretKeyFactorySpi(final String algorithm) {
        final Map<String, String> attributes = new HashMap<String, String>();
        // RAW is the same format SkbSecretKeyFactorySpi checks for in specs and translated keys.
        attributes.put("SupportedKeyFormats", "RAW");
        Service service = new Service(this, "SecretKeyFactory", algorithm,
                "com.pelvenor.skb.provider.SkbSecretKeyFactorySpi", null, attributes) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new SkbSecretKeyFactorySpi(getAlgorithm());
            }
        };
        putService(service);
    }

    private void initSignatureSpi(final String algorithm) {
        final Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("SupportedKeyClasses", "com.pelvenor.skb.provider.SkbKey");
        Service service = new Service(this, "Signature", algorithm,
                "com.pelvenor.skb.provider.SkbSignatureSpi", null, attributes) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new SkbSignatureSpi(getAlgorithm());
            }
        };
        putService(service);
    }
}
