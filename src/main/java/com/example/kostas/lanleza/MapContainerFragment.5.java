package com.example.kostas.lanleza;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.model.LatLng;

import definitions.CallDataHandler;
import definitions.ServerSettingHandler;

import interfaces.GetCallDetailsIF;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import map.MapWrapper;
import map.MapWrapperMapFragment;
import map.MapWrapperMarker;
import map.MapWrapperMarkerOptions;
import map.PolylineWrapper;
import map.ProjectionWrapper;

import objects.AreaType;
import objects.CallResult;
import objects.CarType;
import objects.Taxi;
import org.json.JSONException;

/**
 * Map screen that shows nearby taxis, follows taxis coming to a placed call and marks a call
 * completed. Nearby taxis live in taxi_array_list and use type 0 in the helper methods; coming
 * taxis live in coming_taxi_array_list and use type 1.
 */
public class MapContainerFragment extends Fragment implements GetCallDetailsIF, MapWrapperMapFragment.OnMapReadyListener {



    //////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////  TAXIS ///////////////////////////////////
    /////////////////////////////////// ~ ///////////////////////////////////////
    public static ArrayList<CallResult> call_results_array;

    ArrayList<Taxi> taxi_array_list, coming_taxi_array_list;
    boolean moved_map;
    MapWrapperMapFragment mapFragment;
    MapWrapper map_2;
    RelativeLayout bottom_bar_main, bottom_bar_cars;
    LinearLayout type_selected_linear;
    LinearLayout complete_linear_button, completed_linear_top;
    LinearLayout call_results_container;
    private Integer nearest_est_time;
    Boolean allow_center_map, finished_showing_taxis, finished_get_call_results, finished_get_taxi_positions, centered_after_search;
    ImageView iq_marker;
    EditText map_search;
    List<Address> current_address_results = new ArrayList<>();
    SharedPreferences shared_preferences;
    private String selected_car_type;
    int finished_coming_animations_counter;
    int finished_nearby_animations_counter;
    int occupied_taxis_counter;
    Button call_results_cancel;
    public static Button complete_call_pay;
    ImageView bottom_bar_filter, bottom_bar_menu;
    TextView call_results_pickup_address;
    ListView search_results_list;
    ProgressBar coming_taxis_progressBar;
    String call_id;
    public static ProgressDialog loader;

    long call_result_millisecs;
    View rootView;

    private Geocoder geocoder;

    Handler get_near_by_handler, taxi_positions_handler;
    Boolean active_taxi_positions_handler;
    boolean approve_call_taxi;
    boolean call_button_when_info_clicked;

    /**
     * Syncs the nearby taxis on the map with taxis_new. Taxis that are gone get removed, new taxis
     * get a marker, and kept taxis get updated. A marker is animated only when the taxi is new or
     * its linux time changed.
     */
    public void showTaxisOnMap(ArrayList<Taxi> taxis_new, ArrayList<CarType> newCarTypes, ArrayList<AreaType> newAreaTypes) {

        // Start the filter bar to user can interact with it from start
        filter_bar_handler(newCarTypes, newAreaTypes);

        // Next we must remove preexisting taxis from previous calls that don't have a equal taxi
        // in taxis_new, we keep a current array (taxi_array_list) with taxis from previous calls
        // so we can compare. We keep this array because we don't want to remove all of taxi from
        // previous calls and recreate they again in the map, we want to remove and recreate just
        // the new taxis or changed ones

        // Taxis that need to be removed
        ArrayList<Taxi> taxis_for_removal = new ArrayList<>();

        // Loop through all taxis in taxi_array_list (current taxis in map)
        for (Taxi taxi : taxi_array_list) {

            // Return the taxi from taxi_new array if is exists or null if not
            // With the following line we check if the taxis on the map also exist in
            // the taxis for this call (taxis_new), if not their IDs will not match resulting is
            // a null value assign to taxi_from_taxis_new
            Taxi taxi_from_taxis_new = getTaxiById(taxi.getTaxino(), taxis_new);

            // If taxi_new is null this means that this taxi in taxis_array_list is old and is not
            // included in this call, so we mark it for removal
            if (taxi_from_taxis_new == null) {
                // Taxis are collected first and removed afterwards, so taxi_array_list is not
                // changed while the loop above runs over it.
                taxis_for_removal.add(taxi);
            }
        }

        // Remove all taxis from taxi_for_removal array
        removeTaxisFromMap(taxis_for_removal, 0);

        // Reset the counter of finished nearby taxi animations
        finished_nearby_animations_counter = 0;

        // Loop through all the taxis for the current call (taxis_new)
        for (Taxi taxi_new : taxis_new) {

            // See if this item is in taxi_array_list and keep it in taxi_from_taxis
            // If the taxi exists, then it is a preexisting taxi from previous calls, otherwise is a
            // taxi that needs to be added
            Taxi taxi_from_taxis = getTaxiById(taxi_new.getTaxino(), taxi_array_list);

            // We keep this flag to see if this taxi has renewed to decide if we are going to ani
            // mate the taxi polyline on the map or not
            Boolean taxi_epoch_changed = false;

            MapWrapperMarker marker;
            float taxis_alpha;

            // If taxi_from_taxis is null then this is a new taxi
            if (taxi_from_taxis == null) {

                // A new taxi always counts as changed, so it animates along its polyline from the
                // first point.
                taxi_epoch_changed = true;

                // Set the values of the new taxi (taxi_new)
                taxi_from_taxis = taxi_new;

                // Set the initial position to be the first coordinate of the polyline array
                PolylineWrapper taxi_poly = taxi_from_taxis.getPolyline();
                List<LatLng> taxi_points = taxi_poly.getPoints();

                // If the taxi has no polyline array (or it is empty) then the last coordinate must
                // be set as initial taxi position on map
                LatLng lat_lng_first;
                if (taxi_points.size() > 0) {
                    lat_lng_first = taxi_points.get(0);
                } else {
                    lat_lng_first = taxi_from_taxis.getLast_coordinate();
                }

                // Get the taxi bitmap, first check if the file type exists on system (stored from
                // initial call) if not use the default type from R class
                Bitmap myBitmap;
                // A per-type icon named "veh_<type>.png" in the app files directory is used if
                // present. Otherwise the bundled generic icon is used.
                File imgFile = new File(getActivity().getFilesDir(), "veh_" + taxi_from_taxis.getType() + ".png");

                if (imgFile.exists()) {
                    debug("Cartype file exists");
                    myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                } else {
                    debug("Cartype file not exists");
                    myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.veh_type_any);
                }

                // Resize the bitmap to the standard marker height, keeping its aspect ratio
                double ratio = (double) myBitmap.getWidth() / myBitmap.getHeight();
                // getDimension returns pixels as a float, and the cast drops the fraction.
                // Example: a 120 x 60 bitmap with a 40 px marker height gives a ratio of 2.0 and a
                // width of 80.
                int marker_height = (int) getActivity().getResources().getDimension(R.dimen.taxi_marker_height);
                int marker_width = (int) (ratio * marker_height);

                // Set the taxi marker alpha value based on the accounts of it's mask (if this is
                // a taxi filed for a passenger then alpha must be set to 0.3
                if (taxi_from_taxis.getMask() == 0) {
                    taxis_alpha = 1.0F;
                } else {
                    taxis_alpha = 0.3F;
                    // Only masked taxis add to this counter. This method never resets it.
                    occupied_taxis_counter++;
                }


                debug("bitmap width: " + myBitmap.getWidth() + " bitmap height: " + myBitmap.getHeight());
                debug("bitmap new width: " + marker_width + " bitmap new height: " + marker_height);

                // Create the new marker, set the marker position, icon and snippet, also set the
                // anchor points to 0.5 , so rotation will occur on the middle of the icon
                marker = map_2.addMarker(new MapWrapperMarkerOptions()
                                .position(lat_lng_first)
                                .icon(Bitmap.createScaledBitmap(myBitmap, marker_width, marker_height, false))
                                .anchor(0.5F, 0.5F)
                        .snippet(taxi_from_taxis.getTaxino())
                        .alpha(taxis_alpha)
                );

                // Now set the marker to the taxi_from_taxis item, to link this taxi in taxi_array
                // list with the marker on the map
                taxi_from_taxis.setMarker(marker);

                // Add the new taxi to taxi_array_list
                taxi_array_list.add(taxi_from_taxis);

            }
            // If the taxi is not null then it is a taxi from a previous call, so we update the
            // preexisting taxi with the new values. We animate it again only when the data of this
            // taxi are new, we can decide this from the linux time of this taxi, if taxi_new
            // linux time is diff from the one in taxi_from_taxis then the taxi has changed.
            else {

                // Check the linux time between old and new taxi values, if they are not equal then
                // the taxi has new data
                if (!(taxi_from_taxis.getLinux_time().equals(taxi_new.getLinux_time()))) {
                    taxi_epoch_changed = true;
                }

                // Now check the valid (VALID param), if it is not valid then the lat and long of
                // the taxi are not valid, so we keep the previous position of the taxi

                // Update the values of the preexisting taxi item with the new values
                if (taxi_new.getValid()) {
                    taxi_from_taxis.setLat(taxi_new.getLat());
                    taxi_from_taxis.setLng(taxi_new.getLng());
                    taxi_from_taxis.setLast_coordinate(taxi_new.getLast_coordinate());
                }

                // Update the orientation of the vehicle
                taxi_from_taxis.setOrient(taxi_new.getOrient());
                // Set the Date of the taxi
                taxi_from_taxis.setDate(taxi_new.getDate());
                // Set the mask of the taxi
                taxi_from_taxis.setMask(taxi_new.getMask());
                // Set the type of the taxi
                taxi_from_taxis.setType(taxi_new.getType());
                // Set the estimated time of the taxi
                taxi_from_taxis.setEst_time(taxi_new.getEst_time());
                // Set the linux time of the taxi
                taxi_from_taxis.setLinux_time(taxi_new.getLinux_time());
                // Set the valid taxi option
                taxi_from_taxis.setValid(taxi_new.getValid());

                // Now we must prepare to set the new polyline values to this existing taxi, to do
                // this we must first remove the old polyline values from the polyline itself and
                // remove the old polyline from map, otherwise every time a new polyline will be
                // added to the existing one
                taxi_from_taxis.getPolyline().getPoints().clear();
                // Without this, the old line would stay drawn on the map next to the new one.
                taxi_from_taxis.getPolyline().remove();

                // Now set the new values of poly (the array with the coordinates) and
                // also set the value of the Polyline itself
                taxi_from_taxis.setPoly(taxi_new.getPoly());
                taxi_from_taxis.setPolyline(taxi_new.getPolyline());

                // Set the marker alpha value based on the accounts of it's mask (if this is
                // a taxi filed for a passenger then alpha must be set to 0.3
                if (taxi_from_taxis.getMask() == 0) {
                    taxis_alpha = 1.0F;
                } else {
                    taxis_alpha = 0.3F;
                    occupied_taxis_counter++;
                }

                // Now we must change the marker icon based on the vehicle type of this taxi
                // Get the taxi bitmap, first check if the file type exists on system (stored from
                // initial call) if not use the default type from R class
                Bitmap myBitmap;
                File imgFile = new File(getActivity().getFilesDir(), "veh_" + taxi_from_taxis.getType() + ".png");

                if (imgFile.exists()) {
                    debug("Cartype file exists");
                    myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                } else {
                    debug("Cartype file not exists");
                    myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.veh_type_any);
                }

                // Resize the bitmap to the standard marker height, keeping its aspect ratio
                double ratio = (double) myBitmap.getWidth() / myBitmap.getHeight();
                int marker_height = (int) getActivity().getResources().getDimension(R.dimen.taxi_marker_height);
                int marker_width = (int) (ratio * marker_height);

                // Get the marker for this taxi from map
                marker = taxi_from_taxis.getMarker();
                // Now set the new icon to the existing marker
                marker.setIcon(getActivity(), Bitmap.createScaledBitmap(myBitmap, marker_width, marker_height, false));
                // Now change the alpha value of it
                marker.setAlpha(taxis_alpha);
                // Add the marker to the taxi item
                taxi_from_taxis.setMarker(marker);

                // taxi_from_taxis came out of taxi_array_list, so this puts the same object back
                // at its own index.
                updateTaxiWithId(taxi_from_taxis, 0);

            }
            // Get the polyline points of the taxi to animate the marker along them
            PolylineWrapper taxi_poly = taxi_from_taxis.getPolyline();
            List<LatLng> taxi_points = taxi_poly.getPoints();

            // If this taxi have a new polyline then run the animation otherwise set the new marker
            // position directly
            if (taxi_from_taxis.getPolyline() != null) {
                // This animates only when there are points, the data is new and the position is
                // valid. Otherwise the marker jumps to the last coordinate and counts as finished
                // right away.
                if (taxi_points.size() > 0 && taxi_epoch_changed && taxi_from_taxis.getValid()) {
                    animateMarker(marker, taxi_points, 0, false, 0);
                } else {
                    // Going to alpha 0 around the position change hides the jump, and the next
                    // line restores the taxi's alpha.
                    marker.setAlpha(0.0F);
                    marker.setPosition(taxi_from_taxis.getLast_coordinate());
                    marker.setAlpha(taxis_alpha);
                    finished_nearby_animations_counter++;
                    checkIsAllTaxisFinished(0);
                }
            } else {
                marker.setAlpha(0.0F);
                marker.setPosition(taxi_from_taxis.getLast_coordinate());
                marker.setAlpha(taxis_alpha);
                finished_nearby_animations_counter++;
                checkIsAllTaxisFinished(0);
            }


        }
        // This catches the case where no animation was started at all, for example when taxis_new
        // is empty.
        checkIsAllTaxisFinished(0);
        moved_map = false;
        hideCallOutLoaderGettingTaxiPositions();
    }

    /**
     * Type 0 checks the nearby taxis and type 1 checks the coming taxis. The >= comparison still
     * sets the flag if the counter ends up past the list size. With an empty list, a counter of 0
     * already counts as finished.
     */
    public void  checkIsAllTaxisFinished(int type) {

        if (type == 0 && finished_nearby_animations_counter >= taxi_array_list.size()) {
            finished_showing_taxis = true;
        }
        else if (type == 1 && finished_coming_animations_counter >= coming_taxi_array_list.size()) {
            finished_get_taxi_positions = true;
        }
    }

    /**
     * Linear search that returns the first taxi whose taxino equals taxiID, or null when there is
     * none. Every taxi in the list needs a non-null taxino, because equals is called on it.
     */
    public Taxi getTaxiById(String taxiID, ArrayList<Taxi> taxis) {
        for(Taxi taxi : taxis) {
            if (taxi.getTaxino().equals(taxiID)) {
                return taxi;
            }
        }
        return null;
    }

    /**
     * Puts taxi_new in place of every entry with the same taxino. Calling set while iterating is
     * allowed because the list size never changes.
     */
    public void updateTaxiWithId(Taxi taxi_new, int type) {

        int i = 0;

        if (type==0) {
            for(Taxi taxi : taxi_array_list) {
                if (taxi.getTaxino().equals(taxi_new.getTaxino())) {
                    taxi_array_list.set(i, taxi_new);
                }
                i+=1;
            }
        }
        else if (type == 1) {
            for(Taxi taxi : coming_taxi_array_list) {
                if (taxi.getTaxino().equals(taxi_new.getTaxino())) {
                    coming_taxi_array_list.set(i, taxi_new);
                }
                i+=1;
            }
        }
    }

    /**
     * For each taxi this clears its points, takes its polyline and marker off the map, and drops
     * it from the list chosen by type. The loop runs over the list passed in, so removing from the
     * field list does not disturb it.
     */
    public void removeTaxisFromMap(ArrayList<Taxi> taxis_for_removal, int type) {

        if (type==0) {
            for(Taxi taxi_for_removal : taxis_for_removal) {
                taxi_for_removal.getPolyline().getPoints().clear();
                taxi_for_removal.getPolyline().remove();
                taxi_for_removal.getMarker().remove();
                taxi_array_list.remove(taxi_for_removal);
            }
        }
        else if (type == 1) {
            for(Taxi taxi_for_removal : taxis_for_removal) {
                taxi_for_removal.getPolyline().getPoints().clear();
                taxi_for_removal.getPolyline().remove();
                taxi_for_removal.getMarker().remove();
                coming_taxi_array_list.remove(taxi_for_removal);
            }
        }


    }

    /**
     * Moves the marker to taxi_points[index] in a straight line over 500 ms, redrawing every 16
     * ms. It then starts again for index + 1, so one path of n points takes about n * 500 ms. Each
     * call makes a new Handler on the calling thread, so call it from the main thread.
     */
    public void animateMarker(final MapWrapperMarker marker, final List<LatLng> taxi_points, final int index,
                              final boolean hideMarker, final int type) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final ProjectionWrapper proj = map_2.getProjection();
        final Point startPoint = proj.toScreenLocation(marker.getPosition());
        // The start is the marker's current position, passed through the projection and back to
        // screen coordinates.
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // Progress runs from 0 to 1 over 500 ms. For example, 250 ms in gives t = 0.5,
                // which puts the marker halfway between the start and the target.
                float t = interpolator.getInterpolation((float) elapsed
                        / 500);
                double lng = t * taxi_points.get(index).longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * taxi_points.get(index).latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    // A hidden marker stops here: it does not go on to the next point and is never
                    // counted as finished.
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                        if (index < taxi_points.size() - 1) {
                            int temp = index + 1;
                            animateMarker(marker, taxi_points, temp, false, type);
                        } else {
                            // The counter goes up only once the last point of the path is reached.
                            // That is what lets checkIsAllTaxisFinished tell when every animation
                            // is done.
                            if (type==0)
                                finished_nearby_animations_counter += 1;
                            else if (type==1)
                                finished_coming_animations_counter += 1;

                            // Check if all taxis have finished their animations
                            checkIsAllTaxisFinished(type);
                        }
                    }
                }
            }
        });
    }
    //////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////// ~ //////////////////////////////////////////
    ///////////////////////////////////  TAXIS ///////////////////////////////////

    protected void searchByAddress(String locationName) {
        try {
            // getFromLocationName blocks until the geocoder answers and returns at most 10 matches
            // here.
            final List<Address> results = geocoder.getFromLocationName(locationName, 10);
            // Handle case of no address found.
            if (results.size() > 0) {

                search_results_list.setVisibility(View.VISIBLE);

                Log.i("Map", "results: " + results);

                ListAdapter ad = addressToList(getActivity(), results);

                // Handle selection of an address.
                search_results_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                            long arg3) {
                        // arg2 is the tapped row. The rows were built in the same order as
                        // results, so it indexes straight into them.
                        Address adrs = results.get(arg2);
                        current_address_results = results;
                        map_search.setText(formatAddress(adrs));
                        centered_after_search = true;
                        Location selected_location = new Location("");
                        selected_location.setLatitude(adrs.getLatitude());
                        selected_location.setLongitude(adrs.getLongitude());
                        center_map_on_my_location(selected_location);
                        // Clearing the adapter and hiding the list once a pick is made stops stale
                        // matches from showing again.
                        search_results_list.setAdapter(null);
                        search_results_list.setVisibility(View.GONE);
                    }
                });
                search_results_list.setAdapter(ad);
            } else {
                search_results_list.setVisibility(View.GONE);
            }
        } catch (IOException e1) {
            // On an I/O failure the result list keeps whatever it showed before.
            Log.d("", e1.getMessage());
        }
    }

    public static ListAdapter addressToList(Activity act, List<Address> results) {
        List<String> addresses = new ArrayList<>(results.size());
        for (Address add : results) {
            addresses.add(formatAddress(add));
        }
        int layout = R.layout.search_address_list_item;
        ListAdapter ad = new ArrayAdapter<>(act,
                layout, addresses);
        return ad;
    }

    public static String formatAddress(Address add) {
        String second = add.getAddressLine(1);
        String third = add.getAddressLine(2);
        return add.getAddressLine(0) +
                (second != null ? " " + second : "") +
                (third != null ? "," + third : "");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        debug("MapContainer in Destroy");
    }

    @Override
    public void onResume() {
        super.onResume();

        debug("MapContainer on Resume");

        // Every resume starts with these flags cleared.
        centered_after_search = false;
        approve_call_taxi = false;
        call_button_when_info_clicked = false;

        // The map is requested only when Google Maps is installed. onMapReady will not run
        // otherwise.
        if (MapWrapper.isGoogleMapsInstalled(getActivity())) {
            allow_center_map = true;
            mapFragment.getMapAsync(this);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        debug("MapContainer on Pause");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        debug("MapContainer on DestroyView");

        // Set all flags to default for next use
        finished_showing_taxis = false;
        finished_get_call_results = false;
        finished_get_taxi_positions = false;

        // Remove the handlers callbacks
        get_near_by_handler.removeCallbacksAndMessages(null);

        taxi_positions_handler.removeCallbacksAndMessages(null);
    }

    public void change_to_waiting_taxi_mode() {

        // Nearby-taxi requests are turned off while waiting for a taxi.
        shared_preferences.edit().putBoolean("get_taxis_flag", false).apply();

        taxi_array_list.clear();

        // MAX_VALUE stands for "no estimate yet", so any real estimate compares as smaller.
        nearest_est_time = Integer.MAX_VALUE;

        collapse(bottom_bar_cars, getActivity());

        iq_marker.setVisibility(View.GONE);

        bottom_bar_menu.setVisibility(View.INVISIBLE);

        // Hide the filter icon, or the selected type indicator when a car type is selected
        if (selected_car_type.equals("")) {
            bottom_bar_filter.setVisibility(View.INVISIBLE);
        } else {
            type_selected_linear.setVisibility(View.INVISIBLE);
        }

        bottom_bar_main.setBackgroundColor(getResources().getColor(R.color.black_bar));
        map_search.setVisibility(View.VISIBLE);
        call_results_container.setVisibility(View.GONE);
        NavigationDrawerFragment.lock_unlock(1);
        request_taxis();
    }

    public void change_to_taxis_coming() {
        collapse(bottom_bar_cars, getActivity());
        loader.dismiss();
        coming_taxis_progressBar.setVisibility(View.VISIBLE);
        bottom_bar_menu.setVisibility(View.INVISIBLE);

        // Hide the filter icon, or the selected type indicator when a car type is selected
        if (selected_car_type.equals("")) {
            bottom_bar_filter.setVisibility(View.INVISIBLE);
        } else {
            type_selected_linear.setVisibility(View.INVISIBLE);
        }

        bottom_bar_main.setBackgroundColor(getResources().getColor(R.color.black_bar));

        map_search.setVisibility(View.GONE);

        call_results_container.setVisibility(View.VISIBLE);

        // The cancel button is shown only for these two server ids. complete_call_mode hides it
        // for the same ids.
        if (getResources().getString(R.string.server_id).equals("45") || getResources().getString(R.string.server_id).equals("57")) {
            call_results_cancel.setVisibility(View.VISIBLE);
        }

        call_results_pickup_address.setText(String.format(Locale.US, "%s: %s %s", getActivity().getResources().getString(R.string.pickup_word),
                CallDataHandler.pick_up_address(getActivity()), CallDataHandler.pick_up_city(getActivity())));

        NavigationDrawerFragment.lock_unlock(1);

        // The in-memory flag and the stored flag are set together so both report that position
        // polling is on.
        active_taxi_positions_handler = true;
        shared_preferences.edit().putBoolean("get_taxi_positions_flag", true).apply();

        // Without any call results there is nothing to follow. The call is stored as empty and the
        // screen goes back to default mode.
        if (call_results_array.size() > 0) {
            map_2.clear();
            // The flag is set before polling starts, and the map is cleared of the nearby taxis
            // first.
            finished_get_taxi_positions = true;
            get_coming_taxis_interval();
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.no_available_taxis), Toast.LENGTH_SHORT).show();
            save_empty_killed_call();
            restore_to_default_mode();
        }

    }

    public void resume_killed_call_mode() {

        loader.setTitle(getResources().getString(R.string.sending_request));
        loader.setMessage(getResources().getString(R.string.wait_while_loading));
        loader.show();

        collapse(bottom_bar_cars, getActivity());

        iq_marker.setVisibility(View.GONE);
        bottom_bar_menu.setVisibility(View.INVISIBLE);

        // Hide the filter icon, or the selected type indicator when a car type is selected
        if (selected_car_type.equals("")) {
            bottom_bar_filter.setVisibility(View.INVISIBLE);
        } else {
            type_selected_linear.setVisibility(View.INVISIBLE);
        }

        bottom_bar_main.setBackgroundColor(getResources().getColor(R.color.black_bar));
        map_search.setVisibility(View.VISIBLE);
        call_results_container.setVisibility(View.GONE);
        NavigationDrawerFragment.lock_unlock(1);

        debug("Resume killed call");

        String taxi_num = "";
        try {
            // org.json getString throws JSONException when the key is missing, so taxi_num stays
            // "" in that case.
            if (CallDataHandler.call_taxi_data(getActivity()).getString("taxis_num") != null) {
                taxi_num = CallDataHandler.call_taxi_data(getActivity()).getString("taxis_num");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Marks when the call-results request began.
        call_result_millisecs = System.currentTimeMillis();
        shared_preferences.edit().putBoolean("get_taxis_flag", false).apply();
        get_call_results(taxi_num);
    }

    public void complete_call_mode() {

        complete_linear_button.setVisibility(View.INVISIBLE);
        completed_linear_top.setVisibility(View.VISIBLE);

        if (getResources().getString(R.string.server_id).equals("45") || getResources().getString(R.string.server_id).equals("57")) {
            call_results_cancel.setVisibility(View.GONE);
        }

        if (ServerSettingHandler.paymentEnabled(getActivity())) {
            complete_call_pay.setVisibility(View.VISIBLE);
        } else {
            complete_call_pay.setVisibility(View.GONE);
        }

        // Stop polling the positions of the coming taxis
        active_taxi_positions_handler = false;
        shared_preferences.edit().putBoolean("get_taxi_positions_flag", false).apply();

        // The call is finished, so the stored call is replaced by an empty one.
        save_empty_killed_call();

        // Remove cancel options and taxi num and show green tick to indicate order was completed
        for (int i = 0; i < call_results_array.size(); i++) {

            // Only update the rows that exist in the layout
            View car_view = rootView.findViewWithTag("coming_car_image" + i);
            View cancel_view = rootView.findViewWithTag("coming_car_cancel" + i);

            if (car_view != null && cancel_view != null) {

                ImageView car = (ImageView) rootView.findViewWithTag("coming_car_image" + i);
                LinearLayout cancel = (LinearLayout) rootView.findViewWithTag("coming_car_cancel" + i);
                TextView textView_taxi_no = (TextView) rootView.findViewWithTag("coming_car_number" + i);

                car.setImageResource(R.drawable.tick_circle);

                cancel.setVisibility(View.INVISIBLE);
                textView_taxi_no.setVisibility(View.INVISIBLE);

                int tick_height = (int) getResources().getDimension(R.dimen.call_row_tick_height);

                // The tick gets a fixed height in place of the car image's size.
                car.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, tick_height));

            }
        }

        get_points_task(1, -1, call_id);
    }
}
