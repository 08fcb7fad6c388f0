package com.fenrinia.util;

import com.ecotale.api.EcotaleAPI;
import com.hypixel.hytale.server.core.modules.i18n.I18nModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Server-wide translation helper for FenriNia.
 *
 * <p>Resolves translated messages using the player's preferred language if EcotaleAPI.isUsePlayerLanguage()
 * is enabled, otherwise falls back to the server language.</p>
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * // Translate with placeholders ({0}, {1}, ...)
 * String msg = TranslationHelper.t(playerRef, "error.insufficient_level", "Level {1} required", currentLevel, requiredLevel);
 *
 * // Translate simple message
 * String msg = TranslationHelper.t(playerRef, "menu.title", "Jobs Menu");
 * }</pre>
 *
 * @see EcotaleAPI#isUsePlayerLanguage()
 */
public class TranslationHelper {

    /**
     * Cache of the last known server language to detect changes between calls.
     */
    private static volatile String cachedServerLanguage = null;

    /**
     * Translate a message key with optional positional placeholders.
     *
     * <p>Placeholders use the format {@code {0}}, {@code {1}}, {@code {2}}, etc.</p>
     *
     * <p>Language selection:</p>
     * <ul>
     *   <li>If {@link EcotaleAPI#isUsePlayerLanguage()} returns {@code true} and the player has a
     *       language set, that language is used.</li>
     *   <li>Otherwise, the server language from {@link EcotaleAPI#getLanguage()} is used.</li>
     * </ul>
     *
     * @param player Player whose language preference to use (can be {@code null})
     * @param key i18n key without the global prefix (e.g. {@code "error.insufficient_level"})
     * @param fallback Fallback text if the key is missing in all candidate languages
     * @param args Optional arguments for positional placeholders ({@code {0}}, {@code {1}}, ...)
     * @return Translated and formatted string
     */
    public static String t(@Nullable PlayerRef player, @Nonnull String key, @Nonnull String fallback, Object... args) {
        String localized = resolve(player, key, fallback);
        try {
            String result = localized;
            // Only the first ten arguments are substituted, so tokens from {10} up stay literal
            // and any extra arguments are ignored. A null argument is inserted as the text "null".
            for (int i = 0; i < args.length && i < 10; i++) {
                String token = "{" + i + "}";
                result = result.replace(token, String.valueOf(args[i]));
            }
            return result;
        } catch (Exception e) {
            // If formatting throws, the translated text is returned without any placeholders
            // filled in.
            return localized;
        }
    }

    /**
     * Translate a simple message without placeholders.
     *
     * @param player Player whose language preference to use (can be {@code null})
     * @param key i18n key without the global prefix (e.g. {@code "menu.title"})
     * @param fallback Fallback text if the key is missing in all candidate languages
     * @return Translated string
     */
    public static String t(@Nullable PlayerRef player, @Nonnull String key, @Nonnull String fallback) {
        // No substitution happens here, so any {0}-style tokens in the message stay as written.
        return resolve(player, key, fallback);
    }

    private static String resolve(@Nullable PlayerRef player, @Nonnull String key, @Nonnull String fallback) {
        // Callers pass keys without the prefix. For example, "menu.title" is looked up as
        // "fenrinia.menu.title".
        String fullKey = "fenrinia." + key;

        // Select language: player language (if enabled and available), else server language
        String lang = getLanguageFor(player);

        I18nModule i18n = I18nModule.get();
        if (i18n == null) {
            // Without the i18n module, no language is tried at all.
            return fallback;
        }

        // Try in the selected language
        String msg = i18n.getMessage(lang, fullKey);

        // Fallback 1: try mapped default variant for base language (e.g., "pt" -> "pt-BR")
        if (msg == null) {
            // This retries with the default region for the same base language. For example, a
            // missing "pt-PT" entry falls back to "pt-BR", and "en-GB" falls back to "en-US".
            String variant = mapToDefaultVariant(lang);
            if (variant != null && !variant.equals(lang)) {
                msg = i18n.getMessage(variant, fullKey);
            }
        }

        // Fallback 2: try server language if different from selected
        if (msg == null && !lang.equals(getServerLanguage())) {

            // The server language is read again here, so a change since the selection step is
            // picked up.
            msg = i18n.getMessage(getServerLanguage(), fullKey);
        }

        return msg != null ? msg : fallback;
    }

    private static String getLanguageFor(@Nullable PlayerRef player) {
        if (player != null && EcotaleAPI.isUsePlayerLanguage()) {
            String pl = player.getLanguage();
            // An empty player language counts as unset.
            if (pl != null && !pl.isEmpty()) {
                // A player code such as "pt_BR" becomes "pt-BR", and a bare "de" becomes "de-DE".
                return normalizeLanguageCode(pl);
            }
            // Player has no language set, use server language
            return getServerLanguage();
        }
        // Config disabled or no player, use server language
        return getServerLanguage();
    }

    /**
     * Gets the current server language, with null safety.
     */
    private static String getServerLanguage() {
        String lang = EcotaleAPI.getLanguage();
        String normalized = normalizeLanguageCode(lang);

        // Update cache on first use or when language changes
        String cached = cachedServerLanguage;
        if (cached == null || !cached.equals(normalized)) {
            cachedServerLanguage = normalized;
        }

        return normalized;
    }

    private static String normalizeLanguageCode(@Nullable String lang) {
        if (lang == null || lang.isBlank()) {
            // A null or blank language always resolves to "en-US".
            return "en-US";
        }
        String cleaned = lang.replace('_', '-');
        // Only two-letter codes are expanded. Longer codes only have underscores turned into
        // dashes, and their case is kept.
        if (cleaned.length() == 2) {
            String mapped = mapToDefaultVariant(cleaned);
            return mapped != null ? mapped : cleaned;
        }
        return cleaned;
    }

    private static String mapToDefaultVariant(@Nullable String lang) {
        if (lang == null || lang.isBlank()) {
            return null;
        }
        String base = lang;
        int dash = lang.indexOf('-');
        // A leading dash is not treated as a separator, so the whole string is used as the base.
        if (dash > 0) {
            base = lang.substring(0, dash);
        }
        // The base code is matched ignoring case. Null means there is no default variant.
        return switch (base.toLowerCase()) {
            case "en" -> "en-US";
            case "es" -> "es-ES";
            case "pt" -> "pt-BR"; // Map base "pt" to Brazilian Portuguese
            case "fr" -> "fr-FR";
            case "de" -> "de-DE";
            case "ru" -> "ru-RU";
            case "ja" -> "ja-JP";
            case "zh" -> "zh-CN";
            case "tr" -> "tr-TR";
            default -> null;
        };
    }
}
