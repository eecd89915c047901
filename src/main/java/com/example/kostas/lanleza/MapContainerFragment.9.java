package com.example.kostas.lanleza;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.model.LatLng;
import definitions.CallUnexpectedKilled;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import interfaces.GetCallDetailsIF;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import map.CameraPositionWrapper;
import map.MapWrapper;
import map.MapWrapperMapFragment;
import map.MapWrapperMarker;
import map.PolygonWrapper;
import objects.Favorite;
import objects.Taxi;

import org.apache.commons.lang3.ArrayUtils;

public class MapContainerFragment extends Fragment implements GetCallDetailsIF, MapWrapperMapFragment.OnMapReadyListener {

	protected Timer geocodeTimer;
	protected AsyncTask<LatLng, Void, Address> geocodeMarkerTask;

	boolean getting_taxi_positions;
	EditText map_search;
	ListView search_results_list;
	MapWrapperMapFragment mapFragment;
	ArrayList<Taxi> taxi_array_list;
	boolean call_button_when_info_clicked;
	MapWrapperMarker marker_for_est_time_info;
	ImageView iq_marker, bottom_bar_filter;
	LinearLayout type_selected_linear;
	TextView type_selected_string;
	int occupied_taxis_counter;
	boolean moved_map;
	private Integer nearest_est_time;
	Boolean get_vehtypes, map_is_loaded, centered_after_search,
			allow_center_map, active_taxi_handler;
	Location my_location_global;
	private Geocoder geocoder;
	MapWrapper map_2;
	PolygonWrapper nearby_polygon;
	private String selected_car_type;
	private BroadcastReceiver respondLastPositionReceiver;
	boolean approve_call_taxi;

	private LatLng previousTarget = new LatLng(0, 0);

	/**
	 * Ray-casting point-in-polygon test. Returns false when the polygon is null. With an empty
	 * point list j starts at -1, the loop never runs, and the result is false.
	 */
	Boolean PointInPolygon(LatLng point, PolygonWrapper polygon) {

		Boolean c = false;

		if (polygon == null) {
			debug("nearby_polygon null");
			return c;
		} else {
			List<LatLng> points = polygon.getPoints();

			// ray casting: toggle on every polygon edge crossed by the ray from the point
			for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {

				// The first clause holds only when the two latitudes differ, and &&
				// short-circuits, so the division below never divides by zero. Using >= on both
				// ends means a vertex lying exactly on the ray's latitude is counted for only one
				// of its two edges.
				if (((points.get(i).latitude >= point.latitude) != (points
						.get(j).latitude >= point.latitude))
						&& (point.longitude <= (points.get(j).longitude - points
								.get(i).longitude)
								* (point.latitude - points.get(i).latitude)
								/ (points.get(j).latitude - points.get(i).latitude)
								+ points.get(i).longitude)) {

					// Each crossing flips the result. An odd number of crossings means the point
					// is inside.
					c = !c;

				}
			}

			return c;
		}
	}

	/**
	 * Debounces reverse geocoding. Every camera change cancels the pending timer and task, so only
	 * a change followed by 750 ms of quiet starts a geocode.
	 */
	public void new_update_address_text_after_delay(
			final CameraPositionWrapper cameraPosition) {
		final CameraPositionWrapper arg0 = cameraPosition;

		LatLng my_lat_lng = arg0.getTarget(); // center of map

		boolean inside_nearby_polygon = PointInPolygon(my_lat_lng, // is the center inside the polygon
				nearby_polygon);

		// Both branches request vehicle types again. Leaving the nearby polygon also clears the
		// chosen car type and hides its label.
		if (map_search.getVisibility() == View.VISIBLE) // if status visible
		{
			if (!inside_nearby_polygon) // and inside_nearby_polygon is false
			{
				// Empty the location & get new vehicles inside the Nearby
				// Polygon
				get_vehtypes = true; // get suitable vehicles with this new
										// location
				selected_car_type = "";
				bottom_bar_filter.setVisibility(View.VISIBLE);
				type_selected_linear.setVisibility(View.INVISIBLE); // hide the
																	// selected
																	// vehicle
				type_selected_string.setText("");
			} else {
				get_vehtypes = true; // get suitable vehicles with this new
										// location
			}
		}

		if (geocodeMarkerTask != null) {
			geocodeMarkerTask.cancel(true);
		}

		if (geocodeTimer != null) {
			geocodeTimer.cancel();
			geocodeTimer.purge();
		}

		// Removes the estimate marker so a stale pickup time is not shown while the map moves.
		if (marker_for_est_time_info != null) {
			marker_for_est_time_info.remove();
		}

		geocodeTimer = new Timer();

		// The Timer fires on its own thread. The task is started through runOnUiThread because
		// AsyncTask.execute must be called from the main thread.
		geocodeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
				geocodeMarkerTask = new geocodeMarker();
				geocodeMarkerTask
				.execute(new LatLng[] { arg0.getTarget() });
			}
		});
			}
		}, 750);
	}

	private static void debug(String format, Object... args) {
	}

	@Override
	public void onMapReady(MapWrapper map) {

		map_2 = map;

		int serverLatitude = ServerSettingHandler.DefaultGeoY(getActivity());
		int serverLongitude = ServerSettingHandler.DefaultGeoX(getActivity());
		// The server default is an integer in millionths of a degree, e.g. 37983810 / 1000000 =
		// 37.98381. A float keeps only about seven significant digits, so the last digit may
		// shift.
		float latitude = ((float) serverLatitude) / 1000000;
		float longitude = ((float) serverLongitude) / 1000000;
		map_2.animateCamera(new LatLng(latitude, longitude));

		// Handles both create and edit broadcasts. The button listeners are replaced on every
		// broadcast, so each click acts on the favorite from the latest intent.
		respondLastPositionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				toggleFavorites(true);

				NavigationDrawerFragment.lock_unlock(1);

				final EditText favoriteNameEditText = (EditText) getView()
						.findViewById(R.id.favoriteNameEditText);
				favoriteNameEditText.setError(null);

				final Favorite handledFavorite = intent
						.getParcelableExtra("favoriteKey");

				final boolean isCreateFavorite = intent.getAction().equals(
						"gr.lanleza.client.CREATE_FAVORITE_ACTION");
				final boolean isEditFavorite = intent.getAction().equals(
						"gr.lanleza.client.EDIT_FAVORITE_ACTION");

				// The camera jumps to the favorite on edit, or on create when the moveToLoc extra
				// is true. Otherwise the current camera position stays.
				if (isEditFavorite
						|| intent.getBooleanExtra("moveToLoc", false)) {
					map_2.animateCamera(new LatLng(
							handledFavorite.getLatitude(), handledFavorite
									.getLongitude()));
				}

				// The name is prefilled for edits and typed favorites. A new general favorite
				// starts empty.
				if (isEditFavorite
						|| handledFavorite.getType() != Favorite.FavoriteType.GENERAL) {
					favoriteNameEditText.setText(handledFavorite.getName());
				} else {
					favoriteNameEditText.setText("");
				}

				getView().findViewById(R.id.favoriteButtonsCancelButton)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								NavigationDrawerFragment.lock_unlock(0);
								toggleFavorites(false);
								showFavorites();
							}
						});

				getView().findViewById(R.id.favoriteButtonsPositiveButton)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// The saved position is the camera target at the moment of the
								// click, not the favorite's original coordinates.
								LatLng updatedLoc = map_2.getCameraPosition()
										.getTarget();

								String name = favoriteNameEditText.getText()
										.toString();

								if (name.length() == 0) {
									favoriteNameEditText
											.setError(getString(R.string.invalid_favorite_name));
								} else {

									Favorite[] favorites = UserProfileHandler
											.favorites(getActivity());

									// The duplicate-name check runs only when creating. It ignores
									// case and skips an entry with the same id, so edits may keep
									// or reuse any name.
									for (Favorite fav : favorites) {
										if (isCreateFavorite
												&& name.equalsIgnoreCase(fav
														.getName())
												&& fav.getId() != handledFavorite
														.getId()) {
											favoriteNameEditText
													.setError(getString(R.string.invalid_favorite_name_already_exists));
											return;
										}
									}

									handledFavorite.setName(name);

									handledFavorite.setLatitude(updatedLoc.latitude);
									handledFavorite
											.setLongitude(updatedLoc.longitude);

									if (isCreateFavorite) {
										// Each non-general type is kept at most once. An existing
										// entry of the same type is replaced at its index.
										if (!handledFavorite.getType().equals(
												Favorite.FavoriteType.GENERAL)) { // if
																			// we
																			// have
																			// selected
																			// an
																			// icon

											boolean search = false;

											for (Favorite fav : favorites) {
												if (fav.getType().equals(
														handledFavorite
																.getType())) { // a favorite of the
																				// selected type
																				// exists: replace
																				// it at the same
																				// index
													search = true;
													int i = ArrayUtils
															.indexOf(favorites,
																	fav);
													// ArrayUtils.remove and insert return new arrays, so
													// the result must be reassigned.
													Favorite[] temp = ArrayUtils
															.remove(favorites,
																	i);
													favorites = ArrayUtils
															.insert(
																	i,
																	temp,
																	new Favorite[] { handledFavorite });
													break;
												}
											}

											if (!search) { // if the current
															// type was not
															// found in the
															// list then put
															// it in it
													int index = 0;
													// A new WORK goes to index 1 when any HOME exists,
													// else to index 0. Every other new typed favorite
													// goes to index 0. E.g. [HOME, g1] plus WORK gives
													// [HOME, WORK, g1].
													if (handledFavorite.getType()
															.equals(Favorite.FavoriteType.WORK)) {
														for (Favorite fav : favorites) {
															if (fav.getType()
																	.equals(Favorite.FavoriteType.HOME)) {
																index = 1;
																break;
															}
														}
													}

													favorites = ArrayUtils
															.insert(index,
																	favorites,
																	new Favorite[] { handledFavorite });
												}
										} else { // add a general favorite
													// at the end
											favorites = ArrayUtils.add(
													favorites, handledFavorite);
										}
									}

									// The for-each walks the array as it was when the loop began.
									// Every entry whose id matches is swapped in place, keeping
									// list order.
									if (isEditFavorite) { // replace the
															// edited favorite
															// keeping its
															// position
										for (Favorite fav : favorites) {
											if (fav.getId() == handledFavorite
													.getId()) {
												int i = ArrayUtils.indexOf(
														favorites, fav);
												Favorite[] temp = ArrayUtils
														.remove(favorites, i);
												favorites = ArrayUtils.insert(
														i, temp,
														new Favorite[] { handledFavorite });
											}
										}
									}

									Toast.makeText(getActivity(),
											R.string.favorites_updated,
											Toast.LENGTH_LONG).show();
									// The whole array is saved after the toast. The drawer lock
									// taken on broadcast is released only here or on cancel.
									UserProfileHandler.save_favorites(
											getActivity(), favorites);

									NavigationDrawerFragment.lock_unlock(0);
									toggleFavorites(false);
									showFavorites();
								}
							}
						});
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("gr.lanleza.client.CREATE_FAVORITE_ACTION");
		intentFilter.addAction("gr.lanleza.client.EDIT_FAVORITE_ACTION");
		
		NavigationDrawerFragment.getInstance().registerReceiver(
				respondLastPositionReceiver, intentFilter);

		map_2.setMyLocationEnabled(true);
		map_2.getUiSettings().setMyLocationButtonEnabled(true);
		change_position_of_my_location_button(mapFragment);
		map_2.getUiSettings().setZoomControlsEnabled(false);
		map_2.getUiSettings().setCompassEnabled(false);
	
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
				new Intent("gr.lanleza.client.SETTINGS_UPDATED_ACTION"));

		geocoder = new Geocoder(getActivity());

		map_2.setOnMyLocationChangeListener(new MapWrapper.OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location myLocation) {
				my_location_global = myLocation;
				if (my_location_global != null) {
					debug(String.format(Locale.US, "my location long-lat: %.6f %.6f",
							my_location_global.getLongitude(),
							my_location_global.getLatitude()));
				}
				// my_location_global is updated on every fix, even when centering is off.
				if (allow_center_map) {
					center_map_on_my_location(myLocation);
				}

			}
		});

		map_2.setOnMapLoadedCallback(new MapWrapper.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				map_is_loaded = true;
				
				if (ServerSettingHandler.campaignsEnabled(getActivity())) {
    				debug("Campaigns enabled");
    		        get_first_screen_campaigns();
    			}
				
				//check if there are previous killed calls and ask user to resume the killed call
				if ( map_search.getVisibility() == View.VISIBLE ) 
				{
					// An empty id means no killed call is pending. The check only runs when the
					// search bar is visible.
					String killed_call_id = CallUnexpectedKilled.killed_call_id(getActivity());
					if(!killed_call_id.equals (""))
					{
						ask_if_resume_killed_call(killed_call_id); 
					}
					
				}
				
				time_to_nearest_taxi(); 
			}

		});

		// Update everything when camera changes.
		map_2.setOnCameraChangeListener(new MapWrapper.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPositionWrapper cameraPosition) {

				if (!centered_after_search) {
					debug("onCameraChange %s", cameraPosition.getTarget().toString());
					// previousTarget starts at (0,0), so the first real camera change is normally
					// not negligible. Geocoding waits until the map has loaded.
					if (MapWrapper.negligentMovement(cameraPosition.getTarget(), previousTarget)) {
						debug("Negligent movement");
					} else {
						previousTarget = cameraPosition.getTarget();
						if (map_is_loaded) {
							new_update_address_text_after_delay(cameraPosition);
						}
						debug("map.setOnCameraChangeListener !centered_after_search");
					}

				}else {
					// The first camera change after a search-centering consumes the flag. It
					// refreshes car types and the estimate instead of geocoding.
					centered_after_search = false;

					if (marker_for_est_time_info != null) {
						marker_for_est_time_info.remove();
					}

					// Makes the estimate window show its loading state until fresh data arrives.
					moved_map = true; // refresh the loader
					refresh_car_types();
					time_to_nearest_taxi();
					debug("map.setOnCameraChangeListener centered_after_search");
				}
			}
		});

		map_2.setOnMarkerClickListener(new MapWrapper.OnMarkerClickListener() {
			boolean doNotMoveCameraToCenterMarker = true;

			@Override
			public boolean onMarkerClick(MapWrapperMarker marker) {
				// Returns true for every marker.
				return doNotMoveCameraToCenterMarker;
			}
		});

		// Hide list with search results...
		map_2.setOnMapClickListener(new MapWrapper.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng arg0) {
				if (search_results_list.getVisibility() == View.VISIBLE) {
					search_results_list.setAdapter(null);
					search_results_list.setVisibility(View.GONE);
				}
			}
		});

		// Adapter for est_time_info_window
		map_2.setInfoWindowAdapter(new MapWrapper.InfoWindowAdapter() {

			public View previousView;
			@Override
			public View getInfoWindow(MapWrapperMarker marker) {
				return null;
			}

			@Override
			public View getInfoContents(MapWrapperMarker marker) {
				final MapWrapperMarker test_marker = marker;
				View myContentsView = null;

				if( test_marker.equalsToMarker(marker_for_est_time_info) ){
				// Both call flags are reset on each render. Only the "estimate ready" branch turns
				// on the call button.
				approve_call_taxi = false;
				call_button_when_info_clicked = false;
				debug("Called getInfoContents for marker_for_est_time_info" + marker_for_est_time_info);
				myContentsView = getActivity().getLayoutInflater().inflate(
						R.layout.est_time_info_window, null);
			
				   RelativeLayout est_loader_relative = (RelativeLayout) myContentsView.findViewById(R.id.est_loader_relative);
				   ProgressBar bar = (ProgressBar) myContentsView.findViewById(R.id.est_loader);  
				    
				   LinearLayout est_title_sub_lin = (LinearLayout) myContentsView.findViewById(R.id.est_title_sub_lin); 
				   /**********  TITLES *********/
				   TextView est_time_title = (TextView) myContentsView
						    .findViewById(R.id.est_time_title);
						  
				   TextView est_time_sub = (TextView) myContentsView
						    .findViewById(R.id.est_time_sub);
						 
				   /****THE IMAGE *****/
				   RelativeLayout est_image_relative = (RelativeLayout) myContentsView
						    .findViewById(R.id.est_image_relative);
				   
				   ImageView est_time_image = (ImageView) myContentsView
						    .findViewById(R.id.est_time_image);
				    
				   /*****  MIN WORDS *****/
				   TextView est_min_num = (TextView) myContentsView
						    .findViewById(R.id.est_min_num);
				
				   TextView est_min_text = (TextView) myContentsView
						    .findViewById(R.id.est_min_text);
				      
				   /****** ARROW **********/
				   ImageView est_time_arrow = (ImageView) myContentsView
						    .findViewById(R.id.est_time_arrow);
				     
				   Space infoAdapterBottomHeightView =
				    (Space) myContentsView.findViewById(R.id.infoAdapterBottomHeightView);
				   // The spacer is half the centre marker's height.
				   LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(1, iq_marker.getHeight()/2);
				   infoAdapterBottomHeightView.setLayoutParams(lp);
				   // Integer.MAX_VALUE marks that no estimate exists. The branches are checked in
				   // order, so the all-occupied case is reached only when an earlier branch fails.
				   if( ( (taxi_array_list.size()>0) && (nearest_est_time != Integer.MAX_VALUE) )  && ( !map_search.getText().toString().equals(getResources().getText(R.string.no_address))   ) && active_taxi_handler  )
				   {
					   double nearest_est_time_doub = (double) nearest_est_time;
					   // Values under 2 after dividing by 60 round up, larger ones round down, and
					   // 0 becomes 1. E.g. 30 → 0.5 → 1, 90 → 1.5 → 2, 150 → 2.5 → 2, 0 → 1.
					   nearest_est_time_doub = nearest_est_time_doub/60;
					   if (nearest_est_time_doub < 2){
						   nearest_est_time_doub = Math.ceil(nearest_est_time_doub);
					   }
					   else {
						   nearest_est_time_doub = Math.floor(nearest_est_time_doub);
					   }

					   if(nearest_est_time_doub == 0){ 
						   nearest_est_time_doub = 1; 
					   }

					   String nearest_est_time_string = String.format(Locale.US, "%.0f", nearest_est_time_doub);
					   
					 
					    
					   // While the map is moving or positions are being fetched, the loader is
					   // shown instead of a number.
					   if( moved_map || getting_taxi_positions)
					   {
						   est_time_title.setText(getResources().getString(R.string.loading_text)); 
						   est_time_sub.setText(getResources().getString(R.string.PROGRESS_DIALOG)); 

						   est_loader_relative.setVisibility(View.VISIBLE);
						   est_image_relative.setVisibility(View.GONE);
						   est_time_arrow.setVisibility(View.GONE);
						   
					   }
					   else {
						   
						   est_time_title.setText(getResources().getString(R.string.est_pickup_time)); 
						   est_time_sub.setText(getResources().getString(R.string.est_pickup_call_now)); 
						   est_min_num.setText(nearest_est_time_string);
						   est_min_text.setText(getResources().getString(R.string.min_text)); 
						   approve_call_taxi = true;
						   call_button_when_info_clicked = true;
					   }
				   }
				   else if(  (taxi_array_list.size() == 0) && active_taxi_handler    )
				   {
					   if( moved_map || getting_taxi_positions)
					   {

						   est_time_title.setText(getResources().getString(R.string.loading_text)); 
						   est_time_sub.setText(getResources().getString(R.string.PROGRESS_DIALOG)); 

						   est_loader_relative.setVisibility(View.VISIBLE);
						   est_image_relative.setVisibility(View.GONE);
						   est_time_arrow.setVisibility(View.GONE);
					   }
					   else {
						   LinearLayout.LayoutParams lp_text = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						   lp_text.setMargins(20, 20, 20, 20);
						   est_title_sub_lin.setLayoutParams(lp_text);

						   est_time_title.setText(getResources().getString(R.string.no_taxis_found)); 
						   est_time_sub.setVisibility(View.GONE); 
						   est_image_relative.setVisibility(View.GONE);
						   est_time_arrow.setVisibility(View.GONE);
						   est_loader_relative.setVisibility(View.GONE);
					   }
				   }
				   else if(  (occupied_taxis_counter == taxi_array_list.size() )  &&  (occupied_taxis_counter!=0) && active_taxi_handler    )
				   {	   if( moved_map || getting_taxi_positions)
				   {
					   est_time_title.setText(getResources().getString(R.string.loading_text)); 
					   est_time_sub.setText(getResources().getString(R.string.PROGRESS_DIALOG)); 

					   est_loader_relative.setVisibility(View.VISIBLE);
					   est_image_relative.setVisibility(View.GONE);
					   est_time_arrow.setVisibility(View.GONE);
				   }
				   else {
					   LinearLayout.LayoutParams lp_text = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					   lp_text.setMargins(20, 20, 20, 20);
					   est_title_sub_lin.setLayoutParams(lp_text); 
					   est_time_title.setText(getResources().getString(R.string.no_taxis_found)); 
					   est_time_sub.setVisibility(View.GONE); 
					   est_loader_relative.setVisibility(View.GONE); 
					   est_image_relative.setVisibility(View.GONE);
					   est_time_arrow.setVisibility(View.GONE);
					   //at this point we have visible taxies but they are occupied
					   approve_call_taxi = true; 
				   }

				   }
				// Hides the view from the previous render so only the newest one is visible.
				if(previousView != null){
					previousView.setVisibility(View.GONE);
				}
				
				previousView = myContentsView;
				
				} // end of if est_time_info_window marker

				// Only the estimate marker gets custom contents. Every other marker gets null.
				if( test_marker.equalsToMarker(marker_for_est_time_info) ){ 
					return myContentsView; 
				}  
				else { 
					return null;
				}
				} // end of getInfoContents

				// the center marker is the little iq marker
				public View getCenterMarker() {
					return iq_marker;
				}
		}); 

		map_2.setOnInfoWindowClickListener(new MapWrapper.OnInfoWindowClickListener() {
			public void onInfoWindowClick(MapWrapperMarker marker) {

				// Calls only if the last render of this marker enabled the call button.
				if ( (marker.equalsToMarker(marker_for_est_time_info)) && (call_button_when_info_clicked) ) {
						call_taxi_clicked();
				}
			}
		});
	}

}
