/*
 * Saves JSON replies through ServerSettingHandler.save_server_settings on the application context
 * and reads each setting back through its getter. The first test checks value types: strings,
 * booleans, a numeric flag, integers, a decimal and a per-language array. The second checks that a
 * later save replaces the earlier settings instead of merging with them.
 */
package definitions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void servInfoReplyIsReadBackUnderItsKeys() throws Exception {
        ServerSettingHandler.save_server_settings(context, new JSONObject("{"
                + "\"web_server_url\":\"http://localhost:8080/\",\"postfix_url\":\"client.aspx\","
                + "\"smartaxiURL\":null,\"mapTypes\":\"MAPBOX,CUSTOM_OSM\",\"dateFormat\":\"DD/MM/YYYY\","
                + "\"campaignsEnabled\":true,\"paymentEnabled\":false,\"sms_call_enabled\":1,"
                + "\"DefaultGeoX\":23727500,\"DefaultGeoY\":37983800,\"cancelCallTimeout\":90,"
                + "\"switch_to_app_cust_dist\":150.0,"
                + "\"share_link\":[{\"el\":\"link-el\",\"en\":\"link-en\"}]}"));

        assertEquals("http://localhost:8080/client.aspx",
                ServerSettingHandler.web_server_url(context) + ServerSettingHandler.postfix_url(context));
        // The JSON null comes back as the text "null", not as an empty string.
        assertEquals("null", ServerSettingHandler.smartaxiURL(context));
        assertEquals("MAPBOX,CUSTOM_OSM", ServerSettingHandler.mapTypes(context));
        assertEquals("DD/MM/YYYY", ServerSettingHandler.dateFormat(context));
        assertTrue(ServerSettingHandler.campaignsEnabled(context));
        assertFalse(ServerSettingHandler.paymentEnabled(context));
        // The integer 1 reads back as true.
        assertTrue(ServerSettingHandler.sms_call_enabled(context));
        assertEquals(23727500, ServerSettingHandler.DefaultGeoX(context));
        assertEquals(37983800, ServerSettingHandler.DefaultGeoY(context));
        assertEquals(90, ServerSettingHandler.cancelCallTimeout(context));
        // 150.0 is kept as a number; intValue gives 150.
        assertEquals(150, ServerSettingHandler.switch_to_app_cust_dist(context).intValue());
        assertEquals("link-en", ServerSettingHandler.share_link(context, 0, "en"));
        // Index 1 lies past the one-entry array, so the lookup yields "".
        assertEquals("", ServerSettingHandler.share_link(context, 1, "en"));
    }

    @Test
    public void aLaterReplyReplacesTheSettings() throws Exception {
        ServerSettingHandler.save_server_settings(context,
                new JSONObject("{\"smartaxiURL\":\"http://localhost:8081\",\"citiesEnabled\":true,\"call_max_distance\":5000}"));
        // This second reply lacks the first reply's three keys.
        ServerSettingHandler.save_server_settings(context, new JSONObject("{\"web_server_url\":\"http://localhost:8081/\"}"));

        // Each missing key falls back to its default ("", false, 10000), so nothing from the
        // earlier reply survives.
        assertEquals("", ServerSettingHandler.smartaxiURL(context));
        assertFalse(ServerSettingHandler.citiesEnabled(context));
        assertEquals(10000, ServerSettingHandler.call_max_distance(context));
        assertEquals("http://localhost:8081/", ServerSettingHandler.web_server_url(context));
    }
}
