package map.mapbox;

/**
 * The Mapbox side of the map wrappers; only the coordinate conversion is used in this tree.
 */
public class MapBoxMapWrapper {

    public static com.mapbox.mapboxsdk.geometry.LatLng fromGoogleLatLng(com.google.android.gms.maps.model.LatLng latLng) {
        return new com.mapbox.mapboxsdk.geometry.LatLng(latLng.latitude, latLng.longitude);
    }
}
