package com.brileza.core.i18n;

import java.text.NumberFormat;

/**
 * The texts of the current language. Every visible text of the window comes from here, so a
 * language switch followed by a rebuild shows the whole window in the new language.
 */
public final class Translations {

    private Translations() {
    }

    /**
     * The current language's pattern for key, else the English one, else the key itself; with
     * args it is formatted by MessageFormat in that language's locale.
     */
    public static String text(String key, Object... args) {
        return LanguagePacks.translate(currentCode(), key, args);
    }

    /** The code of the language applied by the last {@link LanguagePacks#init()}. */
    public static String currentCode() {
        return LanguagePacks.current();
    }

    /** The current language's own name, as its pack gives it. */
    public static String currentName() {
        return LanguagePacks.languageName(currentCode());
    }

    /**
     * A byte count, message count or elapsed time in the current locale: grouped, with at most
     * one decimal.
     */
    public static String formatNumber(Number number) {
        NumberFormat format = NumberFormat.getNumberInstance(LanguagePacks.locale(currentCode()));
        format.setGroupingUsed(true);
        format.setMaximumFractionDigits(1);
        return format.format(number);
    }
}
