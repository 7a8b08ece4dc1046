package com.brileza.core.license;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import com.brileza.core.i18n.Translations;

/**
 * Checks and stores the licence key (~/.brileza/license.key).
 *
 * <p>A key is the text a buyer pastes: base64url(payload) "." base64url(signature), where the
 * payload is UTF-8 properties text naming the holder ({@code holder=…}) and the products with
 * their licence versions ({@code products=brileza:1,other:2}), and the signature is Ed25519 over
 * the payload bytes. Only the public key is held here; licences are signed elsewhere, so nothing
 * in this program can make one.</p>
 */
public final class LicenseManager {

    /** The seller's Ed25519 public key, X.509-encoded. */
    private static final String PUBLIC_KEY =
            "MCowBQYDK2VwAyEAtzlazMIw956/2VwpzqG/eR2UvhuCW7qY5x1tkWERwzk=";

    /** What a verified key says: who holds it and which product versions it covers. */
    public record LicenseInfo(String holder, Map<String, Integer> products) {

        public boolean coversProduct(String productId) {
            return products.containsKey(productId);
        }

        /** The licence's version for that product, 0 when it does not cover it. */
        public int version(LicenseProduct product) {
            return products.getOrDefault(product.productId(), 0);
        }
    }

    /** The stored licence when it verifies, else null: a tampered or foreign file means trial. */
    public LicenseInfo current() {
        try {
            Path file = keyFile();
            return Files.isRegularFile(file) ? verify(Files.readString(file)) : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Verifies the key and stores it.
     *
     * @throws IllegalArgumentException with the reason, in the user's language, when the key is
     *                                  empty, not in the key format or not signed by the seller
     * @throws IOException              when the verified key cannot be stored
     */
    public void activate(String key) throws IOException {
        verify(key);
        Files.createDirectories(keyFile().getParent());
        Files.writeString(keyFile(), key.strip(), StandardCharsets.UTF_8);
    }

    private static LicenseInfo verify(String key) {
        // Pasted keys often carry line breaks or spaces from the mail they came in.
        String compact = key == null ? "" : key.replaceAll("\\s+", "");
        if (compact.isEmpty()) {
            throw new IllegalArgumentException(Translations.text("license.empty"));
        }
        String[] parts = compact.split("\\.");
        byte[] payload;
        byte[] signature;
        try {
            if (parts.length != 2) {
                throw new IllegalArgumentException();
            }
            payload = Base64.getUrlDecoder().decode(parts[0]);
            signature = Base64.getUrlDecoder().decode(parts[1]);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(Translations.text("license.format"));
        }
        try {
            PublicKey publicKey = KeyFactory.getInstance("Ed25519").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
            Signature check = Signature.getInstance("Ed25519");
            check.initVerify(publicKey);
            check.update(payload);
            if (!check.verify(signature)) {
                throw new IllegalArgumentException(Translations.text("license.signature"));
            }
        } catch (GeneralSecurityException e) {
            // A signature of the wrong length or shape is just as unsigned as a wrong one.
            throw new IllegalArgumentException(Translations.text("license.signature"));
        }
        return read(payload);
    }

    private static LicenseInfo read(byte[] payload) {
        Properties fields = new Properties();
        try {
            fields.load(new StringReader(new String(payload, StandardCharsets.UTF_8)));
            Map<String, Integer> products = new LinkedHashMap<>();
            for (String product : fields.getProperty("products", "").split(",")) {
                String[] idAndVersion = product.trim().split(":");
                if (idAndVersion.length == 2) {
                    products.put(idAndVersion[0].trim(), Integer.parseInt(idAndVersion[1].trim()));
                }
            }
            String holder = fields.getProperty("holder", "").trim();
            if (holder.isEmpty() || products.isEmpty()) {
                throw new IllegalArgumentException();
            }
            return new LicenseInfo(holder, products);
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalArgumentException(Translations.text("license.format"));
        }
    }

    private static Path keyFile() {
        return Path.of(System.getProperty("user.home"), ".brileza", "license.key");
    }
}
