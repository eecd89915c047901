/*
 * Support-library map fragment that tells its host activity when the map has finished rendering,
 * passing along an integer id fixed at creation. The ready callback registers a loaded callback,
 * and that callback hands the map and the id to the activity, but only if the activity implements
 * OnMapReadyListener.
 */
package fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

public class CustomMapFragment extends SupportMapFragment {

	private static final String LOG_TAG = "CustomMapFragment";

	private static final String VIEW_ID_KEY = "vik";

	public interface OnMapReadyListener {
		public abstract void onMapReady(GoogleMap map, int fraggid);
	}

	/**
	 * The id goes into the arguments bundle so it is still there when the framework recreates the
	 * fragment.
	 */
	public static CustomMapFragment newInstance(int id) {
		CustomMapFragment fragment = new CustomMapFragment();
		Bundle b = new Bundle();
		b.putInt(VIEW_ID_KEY, id);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		this.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(final GoogleMap googleMap) {
				// The listener waits for the loaded event, not just map readiness, so it receives
				// a map that has already rendered.
				googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
					@Override
					public void onMapLoaded() {
						FragmentActivity act = getActivity();
						// The fragment may be detached by load time; the event is then dropped.
						if (act == null) return;

						if(act instanceof OnMapReadyListener) {

							((OnMapReadyListener)act).onMapReady(googleMap, getArguments().getInt(VIEW_ID_KEY));
						}
					}
				});
			}
		});

		return v;
	}

}
