package com.example.kostas.lanleza;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import definitions.CallDataHandler;
import definitions.CallUnexpectedKilled;

import interfaces.GetCallDetailsIF;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import map.MapWrapper;
import map.MapWrapperMapFragment;
import map.MapWrapperMarker;
import map.MapWrapperMarkerOptions;

import misc.ConvertMetrics;
import objects.CarType;
import objects.Taxi;
import org.json.JSONException;

/**
 * A fragment hosting the map. It shows a pick-up estimate marker, the call-taxi dialog, and the
 * prompt to resume a call that was killed unexpectedly.
 */
public class MapContainerFragment extends Fragment implements GetCallDetailsIF, MapWrapperMapFragment.OnMapReadyListener {

    ArrayList<Taxi> taxi_array_list;
    ArrayList<CarType> car_types;
    ImageView iq_marker;
    MapWrapperMarker marker_for_est_time_info;
    MapWrapper map_2;
    EditText map_search;
    AlphaAnimation loading_problem_animation;
    TextView loading_problem_text;
    List<Address> current_address_results = new ArrayList<Address>(); // keep addresses from geo-coder
    private String selected_car_type;
    private Integer nearest_est_time;

    private boolean showingFavorites;

    /**
     * Keeps the estimate info window and the favorites panel from showing together. It requires
     * the fragment's view to exist.
     */
    private void toggleFavorites(boolean value) {
        showingFavorites = value;

        getView().findViewById(R.id.favoriteButtonsContainer).setVisibility(value ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.favoriteNameContainer).setVisibility(value ? View.VISIBLE : View.GONE);

        if (marker_for_est_time_info != null) {
            if (value) {
                marker_for_est_time_info.hideInfoWindow();
            } else {
                marker_for_est_time_info.showInfoWindow();
            }
        }
    }

    private void showFavorites() {
        // The settings broadcast is sent before the side bar visibility is toggled.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("gr.lanleza.client.SETTINGS_UPDATED_ACTION"));
        NavigationDrawerFragment.change_visibility_side_bar();
    }

    int occupied_taxis_counter;
    Boolean active_taxi_handler;
    String call_id;

    //-----------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------take_snapshot_and_show_call_taxi--------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------------------------------------
    public void take_snapshot_and_show_call_taxi() {
        // The snapshot is requested on the UI thread. Its callback posts back to the UI thread
        // because it touches the activity, writes the file and shows a dialog.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                class TempSnapshotReady implements MapWrapper.SnapshotReadyCallback {

                    @Override
                    public void onSnapshotReady(final Bitmap bitmap) {
                        // Write image to disk
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                debug("On snapshot");
                                // Crops a band 70dp tall centred on the snapshot's vertical
                                // midpoint, across the full width. At density 3 on a 1920px-tall
                                // snapshot, 35dp is 105px, so the band runs from y=855 for 210px.
                                Bitmap croppedBmp = Bitmap.
                                        createBitmap(bitmap, 0, bitmap.getHeight()/2 - (int)ConvertMetrics.convertDpToPixel(35,getActivity()), bitmap.getWidth(), (int)ConvertMetrics.convertDpToPixel(70,getActivity()));
                                // Uses a fixed name in the app's internal files directory, so each
                                // snapshot overwrites the previous preview.
                                File file = new File(getActivity().getFilesDir(), "lanleza_map_preview.png");
                                try {

                                    file.createNewFile();
                                    FileOutputStream ostream = new FileOutputStream(file);
                                    croppedBmp.compress(Bitmap.CompressFormat.PNG, 75, ostream);
                                    ostream.close();
                                    debug("Saved: " + file.getAbsolutePath());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    debug("Didn't Save map preview ");
                                }

                                // Only the first geocoder result is used. A null or empty list
                                // shows the invalid-place toast instead of the dialog.
                                if (current_address_results != null) {
                                    if (current_address_results.size() > 0) {
                                        Address adr = current_address_results.get(0);

                                        // Missing address lines are saved as empty strings rather
                                        // than null.
                                        String address_name = "";
                                        if (adr.getAddressLine(0) != null) {
                                            address_name = adr.getAddressLine(0);
                                        }
                                        String city = "";
                                        if (adr.getAddressLine(1) != null) {
                                            city = adr.getAddressLine(1);
                                        }
                                        double lon, lat;
                                        lon = adr.getLongitude();
                                        lat = adr.getLatitude();

                                        // Stores degrees as int micro-degrees, truncating toward
                                        // zero, so 37.9838105 becomes 37983810. Values up to
                                        // ±180,000,000 fit in an int.
                                        int lat_int = (int) (lat * Math.pow(10, 6));
                                        int lon_int = (int) (lon * Math.pow(10, 6));
                                        debug("lon_int: " + lon_int + " lat_int: " + lat_int);
                                        // save data
                                        CallDataHandler.save_pick_up_address(getActivity(), address_name);
                                        CallDataHandler.save_pick_up_city(getActivity(), city);
                                        CallDataHandler.save_pick_up_long_int(getActivity(), lon_int);
                                        CallDataHandler.save_pick_up_lat_int(getActivity(), lat_int);

                                        Bundle send_bundle = new Bundle();
                                        // An empty selected_car_type sends only "car_type". Any
                                        // other value is looked up by car id to add the image url
                                        // and name. The field must be non-null.
                                        if (selected_car_type.equals("")) { // *********** check if there is a selected car type
                                            send_bundle.putString("car_type", selected_car_type);
                                        } else {
                                            // falls back to the first car type when no id matches
                                            int index = 0;
                                            int i = 0;

                                            for (CarType type :  car_types) {
                                                if (type.getCar_id().toString().equals(selected_car_type)) {
                                                    index = i;
                                                    break;
                                                }
                                                i ++;
                                            }

                                            // car_types must be non-empty here, even when no id
                                            // matches, because index 0 is read.
                                            CarType car_type_temp = car_types.get(index);
                                            String car_url_temp = car_type_temp.getImage_url();
                                            String car_name_temp = car_type_temp.getName();
                                            send_bundle.putString("car_type", selected_car_type);
                                            send_bundle.putString("car_url", car_url_temp);
                                            send_bundle.putString("car_name", car_name_temp);
                                        }

                                        // nearest_est_time is in seconds, and Integer.MAX_VALUE
                                        // means no estimate. It must be non-null here, because the
                                        // comparison and the division unbox it.
                                        if (taxi_array_list.size() > 0 && nearest_est_time != Integer.MAX_VALUE) { // put the est time
                                            String time_in_string;
                                            double time_in_minutes = nearest_est_time / 60.0; // time_in_seconds/60 ==> time_in_minutes

                                            // Under two minutes rounds up and two minutes or more
                                            // rounds down. For example, 45s gives 0.75, which
                                            // becomes 1; 90s gives 1.5, which becomes 2; 150s
                                            // gives 2.5, which becomes 2.
                                            if (time_in_minutes < 2) {
                                                time_in_minutes = Math.ceil(time_in_minutes);
                                            } else {
                                                time_in_minutes = Math.floor(time_in_minutes);
                                            }

                                            // Only an estimate of exactly 0s reaches zero here. It
                                            // is shown as 1 so the text never reads "0".
                                            if (time_in_minutes == 0) {
                                                time_in_minutes = 1.0;
                                            }

                                            time_in_string = String.format(Locale.US, "%.0f", time_in_minutes);
                                            send_bundle.putString("approximate_time_of_nearest_taxi", time_in_string);
                                        } else {
                                            send_bundle.putString("approximate_time_of_nearest_taxi", "");
                                        }

                                        CallTaxiDialogFragment callTaxiDialog = new CallTaxiDialogFragment();

                                        callTaxiDialog.setArguments(send_bundle);
                                        callTaxiDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                                        callTaxiDialog.show(getFragmentManager(), "call_taxi_dialog_fragment");
                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.not_valid_place), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.not_valid_place), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }


                TempSnapshotReady tempSnapshotReady = new TempSnapshotReady();
                map_2.snapshot(tempSnapshotReady);

            }
        });
    }


    //-----------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------time_to_nearest_taxi--------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------------------------------------
    public void time_to_nearest_taxi() {
        // The marker icon is scaled to half of iq_marker's size. Before layout that size is 0, and
        // createScaledBitmap throws on a zero width or height.
        if(iq_marker.getHeight()<1 || iq_marker.getWidth()<1) {
            return;
        }
        // There are three cases, and each needs active_taxi_handler, which must be non-null
        // because it is unboxed. The first is an estimate plus a resolved address, the second is
        // no taxis at all, and the third is every listed taxi occupied. Each call adds a new
        // marker, and only the latest is kept in marker_for_est_time_info.
        if (taxi_array_list.size() > 0 && nearest_est_time != Integer.MAX_VALUE && !map_search.getText().toString().equals(getResources().getText(R.string.no_address)) && active_taxi_handler) {
            String time_in_string;
            double time_in_minutes = nearest_est_time / 60.0; // time_in_seconds/60 ==> time_in_minutes

            if (time_in_minutes < 2) {
                time_in_minutes = Math.ceil(time_in_minutes);
            } else {
                time_in_minutes = Math.floor(time_in_minutes);
            }

            if (time_in_minutes == 0) {
                time_in_minutes = 1.0;
            }

            time_in_string = String.format(Locale.US, "%.0f", time_in_minutes);

            Bitmap bm_iq_marker_transparent = BitmapFactory.decodeResource(getResources(), R.drawable.iq_marker_transparent_half);

            marker_for_est_time_info = map_2.addMarker(new MapWrapperMarkerOptions()
                    .position(map_2.getCameraPosition().getTarget())
                    .icon(Bitmap.createScaledBitmap( bm_iq_marker_transparent,
                            iq_marker.getWidth() / 2, iq_marker.getHeight() / 2, true)));

            if (!showingFavorites) {
                marker_for_est_time_info.showInfoWindow();
            }
        } else if (taxi_array_list.size() == 0 && active_taxi_handler) {
            Bitmap bm_iq_marker_transparent = BitmapFactory.decodeResource(getResources(), R.drawable.iq_marker_transparent_half);

            marker_for_est_time_info = map_2.addMarker(new MapWrapperMarkerOptions()
                    .position(map_2.getCameraPosition().getTarget())
                    .icon(Bitmap.createScaledBitmap(bm_iq_marker_transparent,
                            iq_marker.getWidth() / 2, iq_marker.getHeight() / 2, true)));

            if (!showingFavorites) {
                marker_for_est_time_info.showInfoWindow();
            }
        } else if (occupied_taxis_counter == taxi_array_list.size() && occupied_taxis_counter != 0 && active_taxi_handler) {
            Bitmap bm_iq_marker_transparent = BitmapFactory.decodeResource(getResources(), R.drawable.iq_marker_transparent_half);

            marker_for_est_time_info = map_2.addMarker(new MapWrapperMarkerOptions()
                    .position(map_2.getCameraPosition().getTarget())
                    .icon(Bitmap.createScaledBitmap(bm_iq_marker_transparent,
                            iq_marker.getWidth() / 2, iq_marker.getHeight() / 2, true)));

            if (!showingFavorites) {
                marker_for_est_time_info.showInfoWindow();
            }
        }
    }

    /**
     * distance_string fills the placeholder in different_location. OK continues to the snapshot
     * and call dialog, and Cancel leaves everything unchanged. The dialog cannot be dismissed
     * without choosing.
     */
    private void ask_about_distance (String distance_string) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(String.format(Locale.US, getResources().getString(R.string.different_location), distance_string))
                .setTitle(getResources().getString(R.string.alert))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        take_snapshot_and_show_call_taxi();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    //--------------------------------------------------------------------------------------------------------------------------------
    //-----------------------------------ask_if_resume_killed_call---------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------
    private void ask_if_resume_killed_call(String killed_call_id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String destination = "-";
        // getString throws JSONException when the key is absent. The exception is caught, so the
        // "-" default stands. An empty stored value is also shown as "-".
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("destination") != null) {
                destination = CallDataHandler.call_taxi_data(getActivity()).getString("destination");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (destination.equals("")) {
            destination = "-";
        }

        String taxi_num = "";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("taxis_num") != null) {
                taxi_num = CallDataHandler.call_taxi_data(getActivity()).getString("taxis_num");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String selected_car_type = "";
        if (!this.selected_car_type.equals("")) {
            selected_car_type = this.selected_car_type;
        }

        // "0" means no adjusted address number, and only other values are appended to the address.
        String adjusted_address_num = "0";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("adjusted_address_num") != null) {
                adjusted_address_num = CallDataHandler.call_taxi_data(getActivity()).getString("adjusted_address_num");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        String date_time = "";
        Calendar calendar = Calendar.getInstance();
        long time_millisecs = CallUnexpectedKilled.killed_time(getActivity());
        // A stored time of 0 means none was recorded, and the date part of the message is then
        // left empty. The calendar uses the device's default time zone.
        if (time_millisecs != 0) {
            calendar.setTimeInMillis(time_millisecs);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DATE);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);


            // Calendar.MONTH counts from 0, so January is 0 and becomes 1.
            month = month + 1;

            String year_str = String.format(Locale.US, "%d", year);
            String month_str;
            // Single-digit fields are zero-padded, so month 4 becomes "04" and minute 7 becomes
            // "07", giving the form year/MM/dd HH:mm.
            if (month < 10) {
                month_str = String.format(Locale.US, "0%d", month);
            } else {
                month_str = String.format(Locale.US, "%d", month);
            }

            String day_str;
            if (day < 10) {
                day_str = String.format(Locale.US, "0%d", day);
            } else {
                day_str = String.format(Locale.US, "%d", day);
            }

            String hour_str;
            if (hour < 10) {
                hour_str = String.format(Locale.US, "0%d", hour);
            } else {
                hour_str = String.format(Locale.US, "%d", hour);
            }

            String minutes_str;
            if (minutes < 10) {
                minutes_str = String.format(Locale.US, "0%d", minutes);
            } else {
                minutes_str = String.format(Locale.US, "%d", minutes);
            }


            date_time = String.format(Locale.US, "%s/%s/%s %s:%s", year_str, month_str, day_str, hour_str, minutes_str);
        }

        String full_address = String.format(Locale.US, "%s %s", CallDataHandler.pick_up_address(getActivity()), CallDataHandler.pick_up_city(getActivity()));
        if (!adjusted_address_num.equals("0")) {
            full_address = String.format(Locale.US, "%s %s", full_address, adjusted_address_num);
        }

        // The format string takes its four arguments in this order: time, address, number of
        // taxis, destination.
        String message = String.format(Locale.US, getResources().getString(R.string.incomplete_request_message), date_time, full_address, taxi_num, destination);

        // There is only a Resume button and the dialog cannot be cancelled, so closing it always
        // resumes the killed call under its id.
        builder.setMessage(message).setTitle("Resume request")
                .setPositiveButton("Resume", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        call_id = killed_call_id;
                        resume_killed_call_mode();
                    }
                })
                .setCancelable(false)
                .create()
                .show();

    }

    /**
     * An empty id and a time of 0 are the "no killed call" values. The 0 matches the check in
     * ask_if_resume_killed_call.
     */
    public void save_empty_killed_call() {
        CallUnexpectedKilled.save_killed_call_id(getActivity(), "");
        CallUnexpectedKilled.save_killed_time(getActivity(), 0L);
    }

    public void show_problem_connection() {
        loading_problem_text.setVisibility(View.VISIBLE);
        // A fade from 0 to 1 that reverses forever gives a pulsing warning. The text's old
        // animation is cleared first so repeated calls restart it cleanly.
        loading_problem_animation = new AlphaAnimation(0.0f, 1.0f);
        loading_problem_animation.setDuration(getResources().getInteger(R.integer.problem_loading_duration));
        loading_problem_animation.setRepeatMode(Animation.REVERSE);
        loading_problem_animation.setRepeatCount(Animation.INFINITE);
        loading_problem_text.clearAnimation();
        loading_problem_text.setAnimation(loading_problem_animation);
        loading_problem_text.startAnimation(loading_problem_animation);
    }

    public void hide_problem_connection() {
        // INVISIBLE keeps the text's layout space, so hiding it does not shift the views around
        // it.
        loading_problem_text.setVisibility(View.INVISIBLE);
        loading_problem_text.clearAnimation();
    }
}
