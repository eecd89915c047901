package example;

import android.net.Uri;

import com.lanleza.miscutils.R;

import fragments.SetDeviceBaseFragment;
import objects.SetDeviceBaseResponse;

/**
 * Registers the device with the dispatch servers, trying each in turn. The list is read in the base
 * constructor, before this class's own fields exist, so it comes from a static.
 */
public class DeviceRegistrationFragment extends SetDeviceBaseFragment {
    public static String[] servers = new String[0];
    public volatile String registered;
    public final java.util.List<SetDeviceBaseResponse> failures = new java.util.ArrayList<>();

    @Override
    protected String[] baseURLs() {
        return servers;
    }

    @Override
    protected String constructURL(String username, String password, String baseUrl) {
        return baseUrl + "client.aspx?calltype=setdevice&username=" + Uri.encode(username) + "&password=" + Uri.encode(password);
    }

    @Override
    protected void onSuccessfulResponse(String responseBody) {
        registered = responseBody;
    }

    @Override
    protected void onFailureResponse(SetDeviceBaseResponse response) {
        failures.add(response);
    }

    @Override
    protected String genericErrorMessage() {
        return "No answer from the server";
    }

    public void register(String username, String password) {
        performRegistration(username, password, R.string.app_name, "Registering the device");
    }
}
