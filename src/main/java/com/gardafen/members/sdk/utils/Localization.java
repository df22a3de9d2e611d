/*
 * Loads the SDK's translation strings from a JSON asset chosen by the device language into
 * ApiInstance.translations. Placeholders and newlines in both keys and values are normalized so
 * that lookups with %s-style keys match.
 */
package com.gardafen.members.sdk.utils;

import com.gardafen.members.sdk.ApiInstance;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Localization {
    /**
     * Returns the language code of the app context's current configuration locale, such as "fr".
     */
    public static String getSystemLanguage() {
        return ApiInstance.appContext.getResources().getConfiguration().locale.getLanguage();
    }
    public static void loadTranslationsFile(){
        try {
            // Languages without an entry here fall back to English. For example, "de" loads
            // gardafen_sdk/translations/de.json, while "ja" loads en.json.
            Set<String> allowedLanguages = new HashSet<>(Arrays.asList("es", "pt", "fr", "el", "de", "da", "zh", "it"));

            String translationsLocale = allowedLanguages.contains(getSystemLanguage().toLowerCase()) ?
                    getSystemLanguage().toLowerCase() : "en";
            String jsonFileName = "gardafen_sdk/translations/" + translationsLocale + ".json";
            String contents = Misc.loadFileFromAssets(ApiInstance.appContext, jsonFileName);
            JSONObject jsonObject = new JSONObject(contents);
            parseTranslations(jsonObject);
        }catch (Exception e) {
            String exDetail = e.getMessage();
            Logger.TDLogE(Misc.class, "exception parsing translations file: " + exDetail);
        }
    }
    /**
     * Clears the shared map and refills it, skipping any entry whose value is not a string. "%@"
     * and "%d" become "%s", and each newline becomes a space. For example, the key "Hello %@\n" is
     * stored as "Hello %s ".
     */
    public static void parseTranslations(JSONObject translations) throws JSONException {
        Map<String, Object> translationsMap = JSON.toMap(translations);
        ApiInstance.translations.clear();
        for (Map.Entry<String, Object> entry : translationsMap.entrySet()) {
            if (!(entry.getValue() instanceof String)) continue;
            String key = entry.getKey().replaceAll("%@", "%s")
                    .replaceAll("\\\n", " ").replaceAll("%d", "%s");
            String translation = ((String) entry.getValue()).replaceAll("%@", "%s")
                    .replaceAll("\\\n", " ").replaceAll("%d", "%s");
            ApiInstance.translations.put(key, translation);
        }
    }

    /**
     * Before activityHelper is set, the English text is returned without any translation lookup.
     */
    public static String defaultNetworkError() {
        return ApiInstance.activityHelper != null ? ApiInstance.activityHelper.getLocalizedString("There has been an error. Please try again later.") :
        "There has been an error. Please try again later.";
    }

}
