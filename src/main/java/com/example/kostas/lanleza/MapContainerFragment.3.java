package com.example.kostas.lanleza;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import interfaces.GetCallDetailsIF;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import map.CameraPositionWrapper;
import map.MapWrapper;
import map.MapWrapperMapFragment;
import objects.CarType;
import objects.Taxi;

/**
 * Hosts the map, the car-type filter bar and the pick-up distance checks that run before a call is
 * placed.
 */
public class MapContainerFragment extends Fragment implements GetCallDetailsIF, MapWrapperMapFragment.OnMapReadyListener {


    public static RequestQueue queue_request;


    LinearLayout cars_container;
    RelativeLayout bottom_bar_cars;
    ImageView bottom_bar_filter;
    EditText map_search;


    LinearLayout type_selected_linear;
    TextView type_selected_string;


    ArrayList<Taxi> taxi_array_list;
    float distanceToNearestTaxi;

    private String selected_car_type;
    ArrayList<CarType> car_types;

    MapWrapper map_2;
    Boolean allow_center_map;
    List<Address> current_address_results = new ArrayList<>();


    Boolean show_car_types;


    Location my_location_global;
    private Timer mapTimer;
    private boolean mapManuallyLocked = true;

    public void call_taxi_clicked() {

        // The car bar collapses on every press, even when the call is later refused.
        collapse
                (bottom_bar_cars
                        , getActivity());
        //看看是否安裝了Google Maps
        if (MapWrapper.isGoogleMapsInstalled(getActivity())) {

            if (my_location_global != null) {


                // When the location is known but no address has resolved yet, none of the branches
                // below run and nothing is shown.
                if (current_address_results != null && current_address_results.size() > 0) {

                    Address adr = current_address_results.get(0);
                    double lon = adr.getLongitude();
                    double lat = adr.getLatitude();


                    Location pick_up_loc = new Location("");

                    pick_up_loc.setLatitude(lat);
                    pick_up_loc.setLongitude(lon);

                    //開始計算上車點 與司機之間的距離

                    distanceToNearestTaxi = (float) Math.pow(10, 6);  //set to 1000000 meters

                    // Starts from 1,000,000 m and keeps that value when no taxi qualifies. Only
                    // taxis with both coordinates set and mask 0 count. The distance comes from
                    // getLast_coordinate, not from getLat or getLng.
                    for (Taxi taxi : taxi_array_list) {

                        if (taxi.getLat() != null && taxi.getLng() != null && taxi.getMask().equals(0)) {    //如果這台車有記錄座標的話，而且它的狀態是0

                            Location each_taxi = new Location("");  //provider name is unnecessary


                            double each_taxi_lat_double = taxi.getLast_coordinate().latitude;
                            double each_taxi_lng_double = taxi.getLast_coordinate().longitude;


                            each_taxi.setLatitude(each_taxi_lat_double);
                            each_taxi.setLongitude(each_taxi_lng_double);
                            if (each_taxi.distanceTo(pick_up_loc) < distanceToNearestTaxi) {
                                distanceToNearestTaxi = each_taxi.distanceTo(pick_up_loc);
                            }
                        }
                    }

                    debug("distanceToNearestTaxi: " + distanceToNearestTaxi);
                    debug("first_radius in meters: " + ServerSettingHandler.first_radius(getActivity()));


                    // This distance runs from the device to the first resolved address, not to any
                    // taxi.
                    float distanceInMeters = my_location_global.distanceTo
                            (pick_up_loc);
                    String distance_string;
                    // Any unit setting containing "k", in either case, counts as metric; anything
                    // else falls back to miles.
                    if (UserProfileHandler.user_distance_metric(getActivity()).toLowerCase().contains("k")) {

                        // Example: 2345 m shows as "2.35" kilometers, and 850 m shows as "850"
                        // meters.
                        if (distanceInMeters > 1000) {
                            float distanceInKilometers = distanceInMeters / 1000;
                            distance_string = String.format(Locale.US, "%.2f %s", distanceInKilometers, getResources().getString(R.string.kilometers));
                        } else {
                            distance_string = String.format(Locale.US, "%.0f %s", distanceInMeters, getResources().getString(R.string.meters));
                        }

                    } else {
                        // Example: 2345 m is 2.345 km times 0.621371, about 1.457, shown as "1.46"
                        // miles.
                        float distanceInMiles = (distanceInMeters / 1000) * 0.621371f;

                        distance_string = String.format(Locale.US, "%.2f %s", distanceInMiles, getResources().getString(R.string.miles));
                    }


                    // The maximum-distance check runs before the 150 m check, so a pick-up at or
                    // beyond call_max_distance is refused with a blocking dialog and never reaches
                    // the confirmation prompt. Distances of 150 m or less skip the prompt and go
                    // straight to the snapshot.
                    if (distanceInMeters >= ServerSettingHandler.call_max_distance(getActivity())) {

                        debug("distance is more than 10km");


                        String distance_10km;


                     if (UserProfileHandler.user_distance_metric(getActivity()).toLowerCase().contains("k")) {
                            // The dialog text always reads 10 km or 6.21 miles, whatever value
                            // call_max_distance returns.
                            distance_10km = String.format(Locale.US, "%d %s", 10, getResources().getString(R.string.kilometers));
                        }

                     else {
                            distance_10km = String.format(Locale.US, "%.2f %s", 6.21371f, getResources().getString(R.string.miles));
                        }


                        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

                        adb.setMessage(String.format(Locale.US, getResources().getString(R.string.not_more_ten_km), distance_10km));
                        adb.setTitle(getResources().getString(R.string.alert));
                        adb.setIcon(android.R.drawable.ic_dialog_alert);
                        adb.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        adb.setCancelable(false);
                        adb.create().show();


                    } else if (distanceInMeters > 150) {

                        debug("distance over 150m");
                        ask_about_distance(distance_string);
                    } else {

                        debug("fair enought distance less than 200m");
                        take_snapshot_and_show_call_taxi();
                    }
                }

            } else {
                // Without a device location the distance checks are skipped and the call goes
                // ahead directly.
                take_snapshot_and_show_call_taxi();
            }
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.cant_place_calls_no_google_maps_installed), Toast.LENGTH_SHORT).show();
        }
    }

    private void toggleMapLock(boolean lock) {
        mapManuallyLocked = lock;
        // Listeners learn of the changed lock state through this local broadcast.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("gr.lanleza.client.SETTINGS_UPDATED_ACTION"));

        // Cancelling the old timer keeps at most one relock pending, so repeated unlocks restart
        // the five-minute window instead of stacking.
        if (mapTimer != null) {
            mapTimer.cancel();
            mapTimer.purge();
        }
        if (!lock) {
            // lock the map again after five minutes
            mapTimer = new Timer();
            // TimerTask runs on the timer's background thread, so the relock is posted back to the
            // UI thread. 300000 ms is five minutes.
            mapTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toggleMapLock(true);
                        }
                    });
                }
            }, 300000L);
        }
    }

    public void center_map_on_my_location(Location my_location) {


        if (my_location != null) {

            LatLng my_lat_long = new LatLng(my_location.getLatitude(), my_location.getLongitude());

            int zoomLevel = 17;
            // Server ids "45" and "57" use zoom 16; all others use 17.
            if (getResources().getString(R.string.server_id).equals("45") || getResources().getString(R.string.server_id).equals("57")) {
                zoomLevel = 16;
            }
            map_2.animateCamera(my_lat_long, zoomLevel, 0.0f, 0.0f, new MapWrapper.CancelableCallback() {
                @Override
                public void onFinish() {

                    allow_center_map = false;

                    debug("Updated address text on finish zooming");
                }

                @Override
                public void onCancel() {

                    // Both outcomes clear allow_center_map, but only a cancelled animation
                    // refreshes the address text from where the camera stopped.
                    allow_center_map = false;

                    CameraPositionWrapper new_cam_pos = map_2.getCameraPosition();

                    new_update_address_text_after_delay(new_cam_pos);

                    debug("Updated address text on cancel zooming");
                }
            });

        } else {
            debug("Not yet got my Location");
        }
    }

    public static void expand(final View v, final Context context) {


        final int height_new = (int) context.getResources().getDimension(R.dimen.bottom_bar_height);

        v.measure(RelativeLayout.LayoutParams.MATCH_PARENT, height_new);

        final int targetHeight = height_new;

        // Height is forced to 0 before the view becomes visible, so it grows from nothing instead
        // of flashing at full size.
        v.getLayoutParams().height = 0;

        v.setVisibility(View.VISIBLE);
        // Duration is the height in px divided by density. A 112 px bar at density 2.0 animates
        // for 56 ms.
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame sets the exact target, because the int cast of targetHeight *
                // interpolatedTime can fall short.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? height_new
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    public static void collapse(final View v, final Context context) {

        // Uses the last measured height. A view that was never measured starts at 0, and its
        // animation runs for 0 ms.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.getLayoutParams().height = 0;
                    v.requestLayout();
                    // Ends INVISIBLE at height 0, which is the state expand starts from.
                    v.setVisibility(View.INVISIBLE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }

            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));

        v.startAnimation(a);
    }


    public void refresh_car_type_list(LayoutInflater inflater, final ViewGroup container, ArrayList<CarType> carTypeArrayList) {

        debug("refresh_car_type_list");


        for (final CarType carType : carTypeArrayList) {

            LinearLayout L = (LinearLayout) inflater.inflate(R.layout.car_for_scroll, container, false);

            TextView car_title = (TextView) L.findViewById(R.id.car_type_name);
            car_title.setText(carType.getName());

            ImageView car_image = (ImageView) L.findViewById(R.id.car_image);


            // Click handlers use this tag to find each row's image again through
            // container.findViewWithTag.
            car_image.setTag("car_image" + carType.getCar_id());


            Picasso.with(getActivity()).setIndicatorsEnabled(false);
            Picasso.with(getActivity())
                    .load(carType.getImage_url())
                    .into(car_image);

            // selected_car_type must be non-null. An empty string means no filter, so every image
            // stays fully opaque. Otherwise only the selected type stays opaque and the rest dim
            // to 0.5.
            if (!selected_car_type.equals(carType.getCar_id().toString())
                    && !selected_car_type.equals("")
                    ) {

                car_image.setAlpha(0.5f);

            } else {
                car_image.setAlpha(1.0f);
            }


            cars_container.addView(L);


            L.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final ImageView car_image = (ImageView) container.findViewWithTag("car_image" + carType.getCar_id());

                    // Clicking the selected type clears the filter. Clicking any other type, or
                    // any type while none is selected, makes that type the only opaque one.
                    if (!selected_car_type.equals("")) {


                        if (selected_car_type.equals(carType.getCar_id().toString())) {


                            bottom_bar_filter.setVisibility(View.VISIBLE);
                            type_selected_linear.setVisibility(View.INVISIBLE);
                            type_selected_string.setText("");


                            // These loops walk car_types, not carTypeArrayList, and skip types
                            // whose image is not under container.
                            for (CarType carType1 : car_types
                                    ) {

                                ImageView previous_image_selected = (ImageView) container.findViewWithTag("car_image" + carType1.getCar_id());

                                if (previous_image_selected != null) {
                                    previous_image_selected.setAlpha(1.0f);  //show every car type as unfiltered
                                }

                            }

                            selected_car_type = "";  //put an empty String at selected car id
                        } else {


                            bottom_bar_filter.setVisibility(View.INVISIBLE);
                            type_selected_linear.setVisibility(View.VISIBLE);
                            type_selected_string.setText(carType.getName());


                            for (CarType carType1 : car_types
                                    ) {

                                ImageView previous_image_selected = (ImageView) container.findViewWithTag("car_image" + carType1.getCar_id());

                                if (previous_image_selected != null) {
                                    previous_image_selected.setAlpha(0.5f);  //dim every car type
                                }

                            }

                            car_image.setAlpha(1.0f);  //set as selected the current one

                            selected_car_type = carType.getCar_id().toString();
                        }

                    } else {


                        bottom_bar_filter.setVisibility(View.INVISIBLE);
                        type_selected_linear.setVisibility(View.VISIBLE);
                        type_selected_string.setText(carType.getName());

                        for (CarType carType1 : car_types
                                ) {

                            ImageView previous_image_selected = (ImageView) container.findViewWithTag("car_image" + carType1.getCar_id());

                            if (previous_image_selected != null) {
                                previous_image_selected.setAlpha(0.5f);  //dim every car type
                            }

                        }

                        car_image.setAlpha(1.0f);  //set as selected the current one

                        selected_car_type = carType.getCar_id().toString();
                    }
                }

            });


            download_image(carType.getImage_url(), carType.getCar_id().toString());
        }

                // The bottom bar is updated only while the search field is visible. An empty list
                // hides it.
                if (map_search.getVisibility() == View.VISIBLE) {


                    if (carTypeArrayList.size() > 0) {

                        if (show_car_types) {

                            show_arrow_bar_with_car_types(true);

                        } else {

                            show_arrow_bar(true);
                        }
                    } else {

                        if (show_car_types) {

                            show_arrow_bar_with_car_types(false);

                        } else {

                            show_arrow_bar(false);
                        }
                    }
                }

    }

    public void show_arrow_bar_with_car_types(Boolean show) {

        if (show) {

            // Expands only when the bar is not already visible, so a repeated call does not
            // restart the animation from 0.
            if (bottom_bar_cars.getVisibility() != View.VISIBLE) {

                expand(bottom_bar_cars, getActivity());
            }


            if (!selected_car_type.equals("")) {

                type_selected_linear.setVisibility(View.VISIBLE);
            } else {


                bottom_bar_filter.setVisibility(View.VISIBLE);
            }


        } else {


            if (bottom_bar_cars.getVisibility() == View.VISIBLE) {

                collapse(bottom_bar_cars, getActivity());

            }

            bottom_bar_filter.setVisibility(View.INVISIBLE);
            type_selected_linear.setVisibility(View.INVISIBLE);

            type_selected_string.setText("");
        }

    }

    public void show_arrow_bar(Boolean show) {

        if (show) {

            if (!selected_car_type.equals("")) {

                type_selected_linear.setVisibility(View.VISIBLE);
            } else {


                bottom_bar_filter.setVisibility(View.VISIBLE);
            }


        } else {

            bottom_bar_filter.setVisibility(View.INVISIBLE);
            type_selected_linear.setVisibility(View.INVISIBLE);

            type_selected_string.setText("");
        }

    }

    public void download_image(final String url, final String car_id) {

        // The thread only enqueues the request. Volley does the network work and delivers
        // onResponse on the main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {


                // A max width and height of 0 keep the bitmap at its original size. With no error
                // listener, a failed download leaves no file and reports nothing. queue_request
                // must be set before this runs.
                ImageRequest ir = new ImageRequest(
                        url,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {

                                // The response can arrive after the fragment is detached. Without
                                // an activity there is no files directory to write to, so the
                                // image is dropped.
                                if (getActivity() != null) {
                                    File file = new File(getActivity().getFilesDir(), "veh_" + car_id + ".png");

                                    try {
                                        FileOutputStream ostream = new FileOutputStream(file);
                                        // PNG is lossless, so the quality value 75 has no effect.
                                        // The file is veh_<car_id>.png in the app's files
                                        // directory, and an existing file with that name is
                                        // overwritten.
                                        response.compress(Bitmap.CompressFormat.PNG, 75, ostream);
                                        ostream.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        },
                        0, 0, null, null);


                queue_request.add(ir);

            }
        }).start();

    }

}
