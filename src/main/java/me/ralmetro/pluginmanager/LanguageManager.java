/*
 * Loads per-language message tables from JSON and returns localized, formatted chat text. load
 * fills the static langMessages map for each language. It prefers the file in the plugin's lang
 * folder and falls back to the copy bundled in the jar. getMessage chooses a table from the
 * sender's client locale, falls back to English for each missing key, and formats the result. load
 * must run first; until then every lookup returns the missing-key text.
 */
package me.ralmetro.pluginmanager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class LanguageManager {

    /**
     * Each constant's code is the JSON file name stem, so TR reads lang/tr.json.
     */
    public enum Language {
        TR("tr"),
        EN("en"),
        ES("es"),
        RU("ru");

        private final String code;

        Language(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * load stores a map for every language, even an empty one, so after load the lookup here is
     * never null.
     */
    private static final Map<Language, Map<String, String>> langMessages = new HashMap<>();
    private static final Gson gson = new Gson();

    private LanguageManager() {
    }

    public static void load(PluginManagerPlus plugin) {
        File langFolder = new File(plugin.getDataFolder(), "lang");
        if (!langFolder.exists()) {
            langFolder.mkdirs();
        }

        for (Language lang : Language.values()) {
            String fileName = lang.getCode() + ".json";
            File langFile = new File(langFolder, fileName);
            
            // Copies the bundled default out only when no file exists, so edited files are never
            // overwritten (replace is false). A failure here is only logged, and the reading steps
            // below still run.
            if (!langFile.exists()) {
                try {
                    plugin.saveResource("lang/" + fileName, false);
                } catch (Exception e) {
                    plugin.getLogger().warning("Could not save language file " + fileName + " from jar resources: " + e.getMessage());
                }
            }

            Map<String, String> translations = new HashMap<>();
            
            // Önce harici klasördekini okumayı dene
            if (langFile.exists()) {
                // Decodes explicitly as UTF-8, so Turkish, Spanish and Russian text does not
                // depend on the platform's default charset.
                try (InputStreamReader reader = new InputStreamReader(new FileInputStream(langFile), StandardCharsets.UTF_8)) {
                    // The anonymous TypeToken subclass keeps the Map<String, String> generic type
                    // for Gson. An empty file yields null, hence the check.
                    Map<String, String> map = gson.fromJson(reader, new TypeToken<Map<String, String>>() {}.getType());
                    if (map != null) {
                        translations.putAll(map);
                    }
                } catch (Exception e) {
                    plugin.getLogger().severe("Error loading language file " + fileName + ": " + e.getMessage());
                }
            } 
            
            // Okunamadıysa veya boşsa jar içindekini kullan
            if (translations.isEmpty()) {
                // Runs when the external file is absent, unreadable or has no entries. A partial
                // external file is kept as is, and the keys it lacks fall back to English at
                // lookup time.
                try (InputStream in = plugin.getResource("lang/" + fileName)) {
                    if (in != null) {
                        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                            Map<String, String> map = gson.fromJson(reader, new TypeToken<Map<String, String>>() {}.getType());
                            if (map != null) {
                                translations.putAll(map);
                            }
                        }
                    }
                } catch (Exception e) {
                    plugin.getLogger().severe("Error loading fallback language resource " + fileName + ": " + e.getMessage());
                }
            }

            langMessages.put(lang, translations);
        }
    }

    /**
     * Console and other non-player senders get English. Players are matched by locale prefix:
     * tr_tr gives TR, while an unmatched locale such as de_de gives English.
     */
    public static Language getLanguage(CommandSender sender) {
        if (sender instanceof Player) {
            String locale = ((Player) sender).getLocale().toLowerCase(Locale.ENGLISH);
            if (locale.startsWith("tr")) {
                return Language.TR;
            } else if (locale.startsWith("es")) {
                return Language.ES;
            } else if (locale.startsWith("ru")) {
                return Language.RU;
            }
        }
        return Language.EN;
    }

    public static String getMessage(CommandSender sender, String key, Object... args) {
        Language lang = getLanguage(sender);
        return getMessage(lang, key, args);
    }

    public static String getMessage(Language lang, String key, Object... args) {
        Map<String, String> translations = langMessages.get(lang);
        String msg = null;
        
        if (translations != null) {
            msg = translations.get(key);
        }

        // Fallback olarak İngilizce
        if (msg == null && lang != Language.EN) {
            Map<String, String> enTranslations = langMessages.get(Language.EN);
            if (enTranslations != null) {
                msg = enTranslations.get(key);
            }
        }

        if (msg == null) {
            return "\u00A7cMissing key: " + key;
        }

        // Always runs through String.format, even with no args, so a literal percent sign in a
        // message must be written as %%.
        return String.format(msg, args);
    }
}
