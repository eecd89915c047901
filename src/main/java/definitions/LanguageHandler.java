package definitions;

import android.content.Context;
import android.os.Bundle;

import java.util.Locale;

/**
 * The language the app is shown in.
 */
public class LanguageHandler {

    /**
     * The language code for the app's Locale: that of the user's choice ("el_GR" gives "el"), else
     * the server's default language, else the device's. The bundle is the caller's saved state and
     * changes nothing.
     */
    public static String changeAppLanguage(Bundle savedInstanceState, Context context) {
        String language = UserProfileHandler.user_language(context);
        if (language == null || language.isEmpty()) {
            language = ServerSettingHandler.defaultLanguage(context);
        }
        if (language.isEmpty()) {
            language = Locale.getDefault().getLanguage();
        }
        return language.split("_")[0];
    }
}
