/*
 * Checks that DataContractSerialization.fromJSON fills response types from JSON text. It also
 * checks that an Area decodes its encoded polygon and answers whether a point lies inside, and
 * that a Gson adapter maps TariffExtraType to its number. Plain JUnit; nothing here needs Android.
 */
package datacontractserialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;

import meter.TariffExtra.TariffExtraType;

import misc.Area;
import misc.PolygonHelper;
import misc.SetDeviceEssentials;

import objects.SetDeviceBaseResponse;

import org.junit.Test;

import torrivan.BaseResponse;

public class ResponseAdaptersTest {

    @Test
    public void baseResponseFillsItsDataMembers() {
        // The unknown key "Other" is ignored rather than failing the parse.
        BaseResponse ok = DataContractSerialization.fromJSON(BaseResponse.class,
                "{\"Result\":\"ok\",\"Error\":\"\",\"ErrorCode\":0,\"Other\":1}");
        assertTrue(ok.ok());
        assertEquals(0, ok.getErrorCode());

        BaseResponse error = DataContractSerialization.fromJSON(BaseResponse.class,
                "{\"Result\":\"ERROR\",\"Error\":\"busy\",\"ErrorCode\":7}");
        assertFalse(error.ok());
        assertEquals("busy", error.getError());
        assertEquals(7, error.getErrorCode());

        // An empty object parses but is not ok; text that is not JSON yields null instead of an
        // exception.
        assertFalse(DataContractSerialization.fromJSON(BaseResponse.class, "{}").ok());
        assertNull(DataContractSerialization.fromJSON(BaseResponse.class, "not json"));
    }

    @Test
    public void registrationReplyCodes() {
        SetDeviceBaseResponse registered = DataContractSerialization.fromJSON(SetDeviceBaseResponse.class,
                "{\"resultcode\":0,\"errormsg\":\"\"}");
        assertEquals(SetDeviceEssentials.Success.REG_SUCCESS.code, registered.getResultCode());

        SetDeviceBaseResponse moved = DataContractSerialization.fromJSON(SetDeviceBaseResponse.class,
                "{\"resultcode\":4,\"errormsg\":\"other server\",\"smartaxiURL\":\"http://localhost:8081/\"}");
        assertEquals(SetDeviceEssentials.Error.REGISTER_ON_OTHER_SERVER_CODE.getCode(), moved.getResultCode());
        assertEquals("http://localhost:8081/", moved.getSmartaxiURL());
    }

    @Test
    public void areaFromJsonKnowsItsInside() {
        String ring = PolygonHelper.endcodePolygon(Arrays.asList(new LatLng(37.95, 23.70), new LatLng(37.95, 23.76),
                new LatLng(38.01, 23.76), new LatLng(38.01, 23.70)));
        Area area = DataContractSerialization.fromJSON(Area.class,
                "{\"ID\":3,\"area_name\":\"Centre\",\"area_poly\":\"" + ring.replace("\\", "\\\\") + "\",\"allow\":true}");
        assertTrue(area.isAllow());

        // The polygon is built from the encoded string only on this call, before the polyline and
        // contains are used.
        area.constructPolygon();
        assertEquals(4, area.getPolyline().size());
        // The ring spans latitude 37.95 to 38.01, so 37.98 is inside and 38.05 lies north of it.
        assertTrue(area.contains(new LatLng(37.98, 23.73)));
        assertFalse(area.contains(new LatLng(38.05, 23.73)));
    }

    @Test
    public void tariffExtraTypeTravelsAsItsNumber() {
        // The FIXED constant itself is registered as the type adapter, so the enum serves as its
        // own Gson adapter.
        Gson gson = new GsonBuilder().registerTypeAdapter(TariffExtraType.class, TariffExtraType.FIXED).create();
        assertEquals(TariffExtraType.PERCENT, gson.fromJson("4", TariffExtraType.class));
        // 4 reads as PERCENT, while 99, which matches no constant, falls back to FIXED.
        assertEquals(TariffExtraType.FIXED, gson.fromJson("99", TariffExtraType.class));
        assertEquals("1", gson.toJson(TariffExtraType.PER_METER));
    }
}
