/*
 * Implements the generic UI settings interface on top of Mapbox UiSettings. Zoom controls, scroll
 * gestures, all gestures and the compass are passed straight to UiSettings. The my-location button
 * is instead announced as a local broadcast, for whichever component listens for that action.
 */
package map.mapbox;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mapbox.mapboxsdk.maps.UiSettings;

import java.lang.ref.WeakReference;

import map.UiSettingsWrapper;

public class MapWrapperUISettings extends UiSettingsWrapper
{
    /**
     * Action and extra key of the my-location broadcast; a receiver reads the boolean under
     * "enabled".
     */
    public static final String MY_LOCATION_BUTTON_ENABLED_ACTION = "gr.lanleza.client.MY_LOCATION_BUTTON_ENABLED_ACTION";
    public static final String MY_LOCATION_BUTTON_ENABLED_KEY = "enabled";
    private final WeakReference<Context> context;
    private final UiSettings uiSettings;

	public MapWrapperUISettings(Context context, UiSettings uiSettings)
	{
		this.uiSettings = uiSettings;
		this.context = new WeakReference<>(context);
	}


	@Override
	public void setMyLocationButtonEnabled(boolean enabled)
	{
		Intent intent = new Intent(MY_LOCATION_BUTTON_ENABLED_ACTION);
        intent.putExtra(MY_LOCATION_BUTTON_ENABLED_KEY, enabled);
        // The context is held only weakly, so it must still be alive when this is called; the
        // broadcast stays inside the app's process.
        LocalBroadcastManager.getInstance(context.get()).sendBroadcast(intent);
    }

	@Override
	public void setZoomControlsEnabled(boolean enabled)
	{
        uiSettings.setZoomControlsEnabled(enabled);
	}

    @Override
    public void setScrollGesturesEnabled(boolean enabled)
    {
        uiSettings.setScrollGesturesEnabled(enabled);
    }

    @Override
    public void setAllGesturesEnabled(boolean enabled)
    {
        uiSettings.setAllGesturesEnabled(enabled);
    }

    @Override
    public void setCompassEnabled(boolean compassEnabled) {
        uiSettings.setCompassEnabled(compassEnabled);
    }

}
