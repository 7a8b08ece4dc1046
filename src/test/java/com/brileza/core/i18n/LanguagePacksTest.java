/*
 * Tests LanguagePacks. Loading a .lang properties file copies it into a languages folder under the
 * user's home and lists it beside English. translate then looks keys up in the pack, falling back
 * to English and then to the key itself. A pack must name this program in pack.app and give a
 * usable pack.code; other broken input raises PackException with no detail. select only records a
 * choice that init applies, after which Translations serves the pack's texts and number format.
 */
package com.brileza.core.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguagePacksTest {

    @TempDir
    Path dir;

    /**
     * Runs before and after every test so that no pack or stored choice leaks between tests or
     * stays in the user's home.
     */
    @BeforeEach
    @AfterEach
    void englishAndNoPacks() throws IOException {
        Path app = Path.of(System.getProperty("user.home"), ".brileza");
        if (Files.exists(app)) {
            try (Stream<Path> files = Files.walk(app)) {
                // Reverse order visits children before their folder, so each folder is empty when
                // it is deleted.
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        }
        // Reloads the state from the now-empty folder, leaving English only.
        LanguagePacks.init();
    }

    private Path pack(String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text, StandardCharsets.UTF_8);
    }

    @Test
    void installedPackIsListedAndFallsBackToEnglish() throws Exception {
        LanguagePacks.LanguagePack installed = LanguagePacks.load(pack("de.lang",
                "pack.app=BrileZa\npack.code=de\npack.name=Deutsch\nui.scan=Durchsuchen\n"
                        + "ui.alreadyAdded={0} ist schon in der Liste.\n"));

        assertEquals(new LanguagePacks.LanguagePack("de", "Deutsch"), installed);
        // The pack is stored under its code, not under the name of the file it was loaded from.
        assertTrue(Files.isRegularFile(Path.of(System.getProperty("user.home"),
                ".brileza", "languages", "de.lang")));
        // English is listed first.
        assertEquals("en", LanguagePacks.available().getFirst().code());
        assertTrue(LanguagePacks.available().contains(installed));
        assertEquals("Durchsuchen", LanguagePacks.translate("de", "ui.scan"));
        // {0} is replaced by the first argument.
        assertEquals("/x ist schon in der Liste.",
                LanguagePacks.translate("de", "ui.alreadyAdded", "/x"));
        // Missing from the pack: English; missing everywhere: the key itself.
        assertEquals(LanguagePacks.translate("en", "ui.cancel"),
                LanguagePacks.translate("de", "ui.cancel"));
        assertEquals("no.such.key", LanguagePacks.translate("de", "no.such.key"));
    }

    @Test
    void packOfAnotherProgramNamesIt() throws IOException {
        LanguagePacks.PackException refused = assertThrows(LanguagePacks.PackException.class,
                () -> LanguagePacks.load(pack("fr.lang",
                        "pack.app=OtherMail\npack.code=fr\npack.name=Français\n")));
        // detail carries the other program's name from pack.app, so the message can name it.
        assertEquals("OtherMail", refused.detail());
    }

    @Test
    void brokenFilesAreInvalidWithoutDetail() throws IOException {
        Path noCode = pack("a.lang", "pack.app=BrileZa\npack.name=Nameless\n");
        // Bytes that are not valid text.
        Path notText = Files.write(dir.resolve("b.lang"), new byte[] {(byte) 0xff, (byte) 0xfe, 0x00});
        // A code with path steps is refused; as de.lang above shows, the code names the stored
        // file.
        Path unsafeCode = pack("c.lang", "pack.app=BrileZa\npack.code=../x\npack.name=X\n");
        for (Path broken : new Path[] {noCode, notText, unsafeCode, dir.resolve("missing.lang")}) {
            assertNull(assertThrows(LanguagePacks.PackException.class,
                    () -> LanguagePacks.load(broken)).detail(), broken.toString());
        }
        // None of the broken files was installed, so only English remains.
        assertEquals(1, LanguagePacks.available().size());
    }

    @Test
    void selectWaitsForInit() throws Exception {
        LanguagePacks.load(pack("de.lang",
                "pack.app=BrileZa\npack.code=de\npack.name=Deutsch\nui.scan=Durchsuchen\n"));
        // Without init, the choice is recorded but not yet in effect.
        LanguagePacks.select("de");
        assertEquals("en", Translations.currentCode());

        LanguagePacks.init();
        assertEquals("de", Translations.currentCode());
        assertEquals("Deutsch", Translations.currentName());
        assertEquals("Durchsuchen", Translations.text("ui.scan"));
        // With de in effect, formatNumber groups thousands with a dot and uses a decimal comma,
        // turning 1234.56 into 1.234,6 with one fraction digit.
        assertEquals("1.234,6", Translations.formatNumber(1234.56));
    }
}
