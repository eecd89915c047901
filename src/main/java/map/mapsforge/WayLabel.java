/*
 * Holds a text label for a map way, placed at the midpoint of the way's start and end coordinates.
 * It also carries an optional type id and an on-screen location that the caller sets later. A
 * label is built either from a JSON object or from a pipe-delimited string.
 */
package map.mapsforge;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class WayLabel
{
    public static final String PRIORITY_KEY = "priority";
    public static final String TEXT_KEY = "text";


    public static final String START_LATITUDE_KEY = "start_lat";
    public static final String START_LONGITUDE_KEY = "start_lng";
    public static final String END_LATITUDE_KEY = "end_lat";
    public static final String END_LONGITUDE_KEY = "end_lng";


    public static final int VERSION_ID = 1;
    public static final int WAY_TEXT_CONTAINER_ID = 1;
    public static final int ANDROID_POINT_TEXT_CONTAINER_ID = 2;


    private String text;

    private LatLng latLng;

    private float[] locationOnScreen;
    private Integer typeId;

    public static WayLabel fromJSON(JSONObject jsonObject) throws JSONException
    {
        WayLabel poiLabel = new WayLabel();

        poiLabel.text = jsonObject.getString(TEXT_KEY);

        double startLatitude = jsonObject.getDouble(START_LATITUDE_KEY);
        double startLongitude = jsonObject.getDouble(START_LONGITUDE_KEY);

        double endLatitude = jsonObject.getDouble(END_LATITUDE_KEY);
        double endLongitude = jsonObject.getDouble(END_LONGITUDE_KEY);

        // A plain average: start (38.0, 23.7) and end (38.2, 23.9) give (38.1, 23.8).
        poiLabel.latLng = new LatLng((startLatitude + endLatitude) / 2d, (startLongitude + endLongitude) / 2d);

        return poiLabel;
    }

    public String getText()
    {
        return text;
    }

    public LatLng getLatLng()
    {
        return latLng;
    }

    public void setLocationOnScreen(float[] locationOnScreen)
    {
        this.locationOnScreen = locationOnScreen;
    }

    public float[] getLocationOnScreen()
    {
        return locationOnScreen;
    }

    public static WayLabel fromDelimitedString(String dataStr)
    {
        WayLabel poiLabel = new WayLabel();

        // The fields are, in order: version, type id, text, start latitude, start longitude, end
        // latitude and end longitude.
        String[] components = dataStr.split("\\|");

        // The version is read after every "{" is removed. Only version 1 is parsed; any other
        // version returns a label whose text, position and type id are null.
        int versionNum = Integer.valueOf(components[0].replace("{", ""));
        if (versionNum == 1) {

            poiLabel.typeId = Integer.valueOf(components[1]);

            // Inside the text, the literal sequence of a backslash and three plus signs is turned
            // back into a pipe, because a raw pipe would split the field.
            poiLabel.text = String.valueOf(components[2]).replace("\\+++", "|");

            // Coordinates arrive as integers scaled by 1,000,000, so 37983810 becomes 37.98381.
            double startLatitude = ((Double.valueOf(components[3]) / 1000000d));
            double startLongitude = ((Double.valueOf(components[4]) / 1000000d));
            double endLatitude = ((Double.valueOf(components[5]) / 1000000d));
            double endLongitude = ((Double.valueOf(components[6]) / 1000000d));

            poiLabel.latLng = new LatLng((startLatitude + endLatitude) / 2d, (startLongitude + endLongitude) / 2d);

        }

        return poiLabel;
    }

    public Integer getTypeId() {
        return typeId;
    }

}
