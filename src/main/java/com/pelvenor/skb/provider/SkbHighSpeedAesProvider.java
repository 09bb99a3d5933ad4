/*
 * Registers a JCE provider that offers one AES Cipher service backed by the SKB high-speed cipher.
 * When the class loads, the provider version is parsed from the package's implementation version.
 * Construction then queries Engine for SKB details to build the description text and registers the
 * service. Constructing the provider therefore needs a working SKB engine, and any Engine failure
 * propagates out of the constructor.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Engine;

import java.security.Provider;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class SkbHighSpeedAesProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String PROVIDER_NAME = "PelvenorHighSpeedAes";
    private static final double VERSION;
    private static final String INFO_FORMAT =
        "%s JCE provider %.3f\n" +
        "    (c) 2016 Sample Vendor\n" +
        "    http://www.vendor.example\n" +
        "    Flags: %#010x\n" +
        "    Implementation: %s\n" +
        "    Diversification id: %s\n" +
        "    Export id: %s\n" +
        "    Export key version: %s\n" +
        "    SKB API version: %d.%d.%d\n" +
        "    Key cache: %s\n" +
        "    Key cache capacity: %s\n";

    // Calculate version
    static {
        // Only the first two dot-separated parts are kept so the version fits a double: "2.5.7"
        // becomes 2.5 and "3" becomes 3.0. With no implementation version, the provider reports
        // 0.0.
        double versionValue = 0.0;
        String version = SkbHighSpeedAesProvider.class.getPackage().getImplementationVersion();
        if (version != null) {
            String versionComponents[] = version.split("\\.");
            if (versionComponents == null || versionComponents.length == 0) {
                version = "0.0";
            } else if (versionComponents.length == 1) {
                version = versionComponents[0];
            } else {
                version = versionComponents[0] + "." + versionComponents[1];
            }
            versionValue = Double.parseDouble(version);
        }
        VERSION = versionValue;
    }

    public SkbHighSpeedAesProvider() throws Exception {
        super(PROVIDER_NAME, VERSION, getSkbInfo());

        // Populate supported services
        initServices();
    }

    /**
     * Static because it runs as an argument to the super constructor, before any instance exists;
     * it formats the SKB flags, API version and properties into the info text.
     */
    private static String getSkbInfo() throws Exception {
        // Get SKB info
        Engine.Info skbInfo = Engine.getInfo();
        Engine.ApiVersion skbVersion = skbInfo.version;
        Properties skbProperties = skbInfo.properties;

        // Build info string
        return String.format(INFO_FORMAT, PROVIDER_NAME, VERSION, skbInfo.flags,
                skbProperties.getProperty("implementation"),
                skbProperties.getProperty("diversification_guid"),
                skbProperties.getProperty("export_guid"),
                skbProperties.getProperty("export_key_version"),
                skbVersion.major, skbVersion.minor, skbVersion.revision,
                skbProperties.getProperty("key_cache"),
                skbProperties.getProperty("key_cache_max_items"));
    }

    private void initServices() {
        final Map<String, String> attributes = new HashMap<String, String>();
        // The JCA uses this attribute to offer the service only for keys of the SkbKey class.
        attributes.put("SupportedKeyClasses", "com.pelvenor.skb.provider.SkbKey");
        // The service name comes from the Algo enum, so it is registered as "AES"; mode and
        // padding are left to the SPI.
        putService(new Provider.Service(this, "Cipher", SkbHighSpeedAesSpi.Algo.AES.toString(),
            "com.pelvenor.skb.provider.SkbHighSpeedAesSpi", null, attributes) {
                // Builds the SPI directly, so the JCA never has to reach its package-private
                // constructor through reflection.
                @Override
                public Object newInstance(Object param) {
                    return new SkbHighSpeedAesSpi();
                }
            });
    }
}
