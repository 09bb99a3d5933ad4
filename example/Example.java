/*
 * Registers two providers with the JDK's security framework and then looks each one up by name, so
 * the addProvider calls must come before any getInstance that names a provider. A raw AES key
 * passes through the provider's AES SecretKeyFactory three times: first as a key, then as an
 * SkbExportedKeySpec, then back as a key. The digest lines run the same input through the provider
 * and through the JDK's default SHA-256, so the two printed hex strings can be compared directly.
 */
import com.pelvenor.skb.provider.SkbExportedKeySpec;
import com.pelvenor.skb.provider.SkbHighSpeedAesProvider;
import com.pelvenor.skb.provider.SkbProvider;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Security;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

/**
 * Registers both providers, prints their info, imports an AES key, exports it and takes it back,
 * and prints a SHA-256 digest made through the provider beside the JDK's.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Security.addProvider(new SkbProvider());
        Security.addProvider(new SkbHighSpeedAesProvider());
        System.out.println(Security.getProvider(SkbProvider.PROVIDER_NAME).getInfo());
        System.out.println(Security.getProvider(SkbHighSpeedAesProvider.PROVIDER_NAME).getInfo());

        // The hex value begins with 0x10, whose top bit is clear, so toByteArray adds no sign byte
        // and yields exactly 16 bytes, which is an AES-128 key.
        byte[] raw = new BigInteger("101112131415161718191a1b1c1d1e1f", 16).toByteArray();
        SecretKeyFactory factory = SecretKeyFactory.getInstance("AES", SkbProvider.PROVIDER_NAME);
        SecretKey key = factory.generateSecret(new SecretKeySpec(raw, "AES"));
        // getKeySpec is declared to return KeySpec, so the cast is needed before the exported
        // bytes can be read.
        SkbExportedKeySpec exported = (SkbExportedKeySpec) factory.getKeySpec(key, SkbExportedKeySpec.class);
        SecretKey imported = factory.generateSecret(exported);
        System.out.println("AES key exported as " + exported.getEncoded().length + " bytes and imported again as "
                + imported.getAlgorithm());

        byte[] input = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.UTF_8);
        System.out.println("SHA-256 (Pelvenor): "
                + hex(MessageDigest.getInstance("SHA-256", SkbProvider.PROVIDER_NAME).digest(input)));
        System.out.println("SHA-256 (JDK):      " + hex(MessageDigest.getInstance("SHA-256").digest(input)));
    }

    private static String hex(byte[] data) {
        // The width is two hex digits per byte, so leading zero bytes stay in the output; a
        // 32-byte SHA-256 digest becomes "%064x", and a digest that starts with 0x00 still prints
        // as 64 digits.
        return String.format("%0" + (2 * data.length) + "x", new BigInteger(1, data));
    }
}
