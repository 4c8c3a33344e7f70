/*
 * Reduces arbitrary locale tags to the app's small set of languages and builds the start page for
 * one. normalize tolerates underscores, case and surrounding whitespace, and startUrlFor expects
 * an already normalized value.
 */
package app.locale;

import java.util.Locale;

/**
 * The app's languages: "en", "es", "ja", "zh" and "zh-TW", and the site URL each one starts on.
 */
public final class LocaleUtils {
    private LocaleUtils() {
    }

    /**
     * Maps a language tag such as "zh_Hant_TW" or "en-US" to one of the app's languages, or null
     * when the app has none for it.
     */
    public static String normalize(String tag) {
        if (tag == null) {
            return null;
        }
        // For example, " zh_Hant_TW " becomes "zh-hant-tw", whose first subtag is zh.
        String lower = tag.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        String language = lower.split("-", 2)[0];
        if (language.equals("zh")) {
            // Any later subtag among tw, hk, mo or hant picks traditional Chinese, so zh-HK gives
            // zh-TW while zh-CN gives zh.
            for (String part : lower.split("-")) {
                if (part.equals("tw") || part.equals("hk") || part.equals("mo") || part.equals("hant")) {
                    return "zh-TW";
                }
            }
            return "zh";
        }
        // Other languages keep only their first subtag, so en-US gives en and fr-FR gives null.
        return language.equals("en") || language.equals("es") || language.equals("ja") ? language : null;
    }

    /** "zh" starts at the site root, every other language under its own path. */
    public static String startUrlFor(String locale) {
        return "zh".equals(locale) ? "https://www.app.example" : "https://www.app.example/" + locale;
    }
}
