package definitions;

import android.content.Context;

/**
 * Campaigns the user has already been shown, each kept under its key (e.g. "campaign_12").
 */
public class VisitedCampaign {

    private static final String PREFERENCES = "VisitedCampaign";

    /** What is kept under the key; "" when the campaign was not visited. */
    public static String visited_campaign(Context context, String key) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void save_visited_campaign(Context context, String key, String value) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
