package com.brileza.core.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * The built-in English texts plus the language packs the user installed under
 * ~/.brileza/languages. A pack is a UTF-8 properties file with the header keys pack.app,
 * pack.code and pack.name; a key missing from a pack falls back to English.
 */
public final class LanguagePacks {

    /** One language the picker can offer. */
    public record LanguagePack(String code, String name) {
    }

    /**
     * A file that is not a pack of this program. detail() names the other program when the file
     * is a pack of another one, and is null when the file is simply unreadable or incomplete.
     */
    public static final class PackException extends Exception {
        private final String detail;

        PackException(String detail) {
            super(detail == null ? "not a language pack" : "a language pack of " + detail);
            this.detail = detail;
        }

        public String detail() {
            return detail;
        }
    }

    private static final String APP = "BrileZa";
    private static final String ENGLISH = "en";
    private static final Properties english = readEnglish();

    /** Installed packs by code, read again by init() and after each install. */
    private static volatile Map<String, Properties> installed = Map.of();
    private static volatile String current = ENGLISH;

    private LanguagePacks() {
    }

    /**
     * Applies the language chosen by select(), else the system's language when a pack for it is
     * installed, else English. Only this call changes the current language, so a choice made
     * while a plan is open waits for the next start.
     */
    public static void init() {
        installed = readInstalled();
        String chosen = null;
        try {
            Path choice = appDir().resolve("language");
            if (Files.isRegularFile(choice)) {
                chosen = Files.readString(choice, StandardCharsets.UTF_8).trim();
            }
        } catch (IOException ignored) {
            // an unreadable choice counts as none
        }
        if (chosen == null || !has(chosen)) {
            chosen = has(systemLanguage()) ? systemLanguage() : ENGLISH;
        }
        current = chosen;
    }

    static String current() {
        return current;
    }

    /** English first, then the installed packs by code. */
    public static List<LanguagePack> available() {
        List<LanguagePack> packs = new ArrayList<>();
        packs.add(new LanguagePack(ENGLISH, languageName(ENGLISH)));
        installed.keySet().stream()
                .filter(code -> !code.equals(ENGLISH))
                .forEach(code -> packs.add(new LanguagePack(code, languageName(code))));
        return packs;
    }

    /** Remembers the choice for the next init(); the current language stays as it is. */
    public static void select(String code) {
        try {
            Files.createDirectories(appDir());
            Files.writeString(appDir().resolve("language"), code, StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // the choice is then not remembered across starts
        }
    }

    /** The text for key in the given language, falling back to English and then to the key. */
    public static String translate(String code, String key, Object... args) {
        Properties pack = installed.get(code);
        String pattern = pack == null ? null : pack.getProperty(key);
        if (pattern == null) {
            pattern = english.getProperty(key, key);
        }
        if (args == null || args.length == 0) {
            return pattern;
        }
        return new MessageFormat(pattern, locale(code)).format(args);
    }

    /** The language's own name from its pack, or the code when no pack has it. */
    public static String languageName(String code) {
        Properties pack = installed.get(code);
        if (pack != null) {
            return pack.getProperty("pack.name", code);
        }
        return ENGLISH.equals(code) ? english.getProperty("pack.name", code) : code;
    }

    /**
     * Checks a pack file and installs it as ~/.brileza/languages/&lt;code&gt;.lang.
     *
     * @throws PackException when the file is unreadable, lacks its code or name, or belongs to
     *                       another program
     */
    public static LanguagePack load(Path file) throws PackException {
        Properties pack;
        try {
            pack = read(file);
        } catch (IOException | IllegalArgumentException e) {
            throw new PackException(null);
        }
        String app = pack.getProperty("pack.app", "").trim();
        if (!app.isEmpty() && !APP.equals(app)) {
            throw new PackException(app);
        }
        String code = pack.getProperty("pack.code", "").trim();
        String name = pack.getProperty("pack.name", "").trim();
        // The code becomes a file name, so only letters, digits, - and _ are taken.
        if (app.isEmpty() || name.isEmpty() || !code.matches("[A-Za-z0-9_-]+")) {
            throw new PackException(null);
        }
        try {
            Path dir = appDir().resolve("languages");
            Files.createDirectories(dir);
            Files.copy(file, dir.resolve(code + ".lang"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new PackException(null);
        }
        installed = readInstalled();
        return new LanguagePack(code, name);
    }

    /** True while no pack is installed for the system's language, so the site is worth a look. */
    public static boolean showSiteHint() {
        return !has(systemLanguage());
    }

    static Locale locale(String code) {
        return Locale.forLanguageTag(code.replace('_', '-'));
    }

    private static boolean has(String code) {
        return ENGLISH.equals(code) || installed.containsKey(code);
    }

    private static String systemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    private static Path appDir() {
        return Path.of(System.getProperty("user.home"), ".brileza");
    }

    private static Properties readEnglish() {
        Properties texts = new Properties();
        try (InputStream in = LanguagePacks.class.getResourceAsStream("en.lang")) {
            if (in != null) {
                texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
            // keys then show as themselves
        }
        return texts;
    }

    private static Properties read(Path file) throws IOException {
        Properties texts = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            texts.load(reader);
        }
        return texts;
    }

    /** Every valid pack under ~/.brileza/languages, by its code; broken files are passed over. */
    private static Map<String, Properties> readInstalled() {
        Map<String, Properties> packs = new TreeMap<>();
        Path dir = appDir().resolve("languages");
        if (!Files.isDirectory(dir)) {
            return packs;
        }
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".lang")).toList()) {
                try {
                    Properties pack = read(file);
                    String code = pack.getProperty("pack.code", "").trim();
                    if (!code.isEmpty()) {
                        packs.put(code, pack);
                    }
                } catch (IOException | IllegalArgumentException ignored) {
                    // a broken pack is left out of the list
                }
            }
        } catch (IOException ignored) {
            // no packs then
        }
        return packs;
    }
}
