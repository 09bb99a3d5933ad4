package com.pelvenor.skb.provider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The provider's self-integrity check, run first by every SPI constructor.
 */
final class SkbIntegrity {

    /**
     * Set after the first check that passes; a failed check is run again on the next call.
     */
    private static volatile boolean verified = false;

    private SkbIntegrity() {
    }

    /**
     * Verifies the jar that holds the provider's classes. Every entry is read through with
     * verification on, so an entry altered after signing throws SecurityException; in a signed
     * jar, an entry with no signer throws it too. Classes not loaded from a jar pass.
     */
    static void selfIntegrityChecking() {
        if (verified) {
            return;
        }
        synchronized (SkbIntegrity.class) {
            if (!verified) {
                verifyJar();
                verified = true;
            }
        }
    }

    private static void verifyJar() {
        CodeSource codeSource = SkbIntegrity.class.getProtectionDomain().getCodeSource();
        if (codeSource == null || codeSource.getLocation() == null) {
            return;
        }
        File file;
        try {
            file = new File(codeSource.getLocation().toURI());
        } catch (Exception e) {
            throw new SecurityException("Cannot locate provider jar: " + codeSource.getLocation(), e);
        }
        if (!file.isFile()) {
            return;
        }

        String unsigned = null;
        boolean signed = false;
        byte[] buffer = new byte[8192];
        try {
            JarFile jar = new JarFile(file, true);
            try {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    // Reading the entry to its end checks its digest against the signature.
                    InputStream in = jar.getInputStream(entry);
                    try {
                        while (in.read(buffer) != -1) {
                        }
                    } finally {
                        in.close();
                    }
                    if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                        continue;
                    }
                    if (entry.getCodeSigners() != null) {
                        signed = true;
                    } else if (unsigned == null) {
                        unsigned = entry.getName();
                    }
                }
            } finally {
                jar.close();
            }
        } catch (IOException e) {
            throw new SecurityException("Cannot read provider jar: " + file, e);
        }
        if (signed && unsigned != null) {
            throw new SecurityException("Unsigned entry in signed provider jar: " + unsigned);
        }
    }
}
