package unnamed;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The languages the settings offer, each under its own name, mapped to its language tag. */
public final class LanguageRegistry {
    private static final Map<String, String> LANGUAGES;

    static {
        // Insertion order is the order of the settings list.
        Map<String, String> languages = new LinkedHashMap<>();
        languages.put("English", "en");
        languages.put("Deutsch", "de");
        languages.put("Espa\u00f1ol", "es");
        languages.put("Fran\u00e7ais", "fr");
        languages.put("Portugu\u00eas (Brasil)", "pt-BR");
        languages.put("\u65e5\u672c\u8a9e", "ja");
        languages.put("\u7b80\u4f53\u4e2d\u6587", "zh-CN");
        LANGUAGES = Collections.unmodifiableMap(languages);
    }

    /** Name -> language tag, in a stable order. */
    public static Map<String, String> getLanguages() {
        return LANGUAGES;
    }

    /** The name of the language with this tag, or null for an unknown or empty tag. */
    public static String getDisplayName(String tag) {
        for (Map.Entry<String, String> entry : LANGUAGES.entrySet()) {
            if (entry.getValue().equals(tag)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
