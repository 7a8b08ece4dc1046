/*
 * Tests LicenseManager.activate and current. Refused keys throw IllegalArgumentException whose
 * message is the translated reason, and nothing is written to license.key in the user's app
 * folder. A stored key that fails verification leaves current null, which the test names trial.
 * Keys take the form base64url(payload) "." base64url(Ed25519 signature).
 */
package com.brileza.core.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.brileza.core.i18n.Translations;

class LicenseManagerTest {

    /**
     * The real key file in the user's home, deleted before each test.
     */
    private final Path keyFile = Path.of(System.getProperty("user.home"), ".brileza", "license.key");

    @BeforeEach
    void noStoredKey() throws Exception {
        Files.deleteIfExists(keyFile);
    }

    /** A key in the right format, signed with a key pair that is not the seller's. */
    private static String foreignSignedKey() throws Exception {
        // Payload text made of key=value lines.
        byte[] payload = "holder=Jane Doe\nproducts=brileza:9\n".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("Ed25519");
        // A freshly generated key pair, so the signature will not verify against the key the
        // manager checks with.
        signer.initSign(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate());
        signer.update(payload);
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        // URL-safe Base64 without padding for payload and signature, joined by a dot.
        return url.encodeToString(payload) + "." + url.encodeToString(signer.sign());
    }

    @Test
    void refusedKeysSayWhyAndAreNotStored() throws Exception {
        LicenseManager manager = new LicenseManager();
        // Blank input counts as empty. Text with no dot, or with three dot-separated parts, is a
        // format error. A well-formed key with a foreign signature fails on the signature.
        String[][] cases = {
                {"  \n", "license.empty"},
                {"not a licence key", "license.format"},
                {"abc.def.ghi", "license.format"},
                {foreignSignedKey(), "license.signature"},
        };
        for (String[] refused : cases) {
            IllegalArgumentException why = assertThrows(IllegalArgumentException.class,
                    () -> manager.activate(refused[0]));
            // The message is the translated text for the reason's key, so it follows the current
            // language.
            assertEquals(Translations.text(refused[1]), why.getMessage());
        }
        assertFalse(Files.exists(keyFile));
        // No licence is active after any refused key.
        assertNull(manager.current());
    }

    @Test
    void storedKeyThatDoesNotVerifyMeansTrial() throws Exception {
        Files.createDirectories(keyFile.getParent());
        // Written straight to the file, bypassing activate.
        Files.writeString(keyFile, foreignSignedKey());
        assertNull(new LicenseManager().current());
    }
}
