package com.example.kostas.lanleza;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import definitions.CallDataHandler;
import definitions.CallUnexpectedKilled;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import interfaces.GetCallDetailsIF;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import map.MapWrapper;
import map.MapWrapperMapFragment;
import map.MapWrapperMarker;
import map.MapWrapperMarkerOptions;
import map.PolylineOptionsWrapper;
import map.PolylineWrapper;
import misc.JsonParamsToString;
import misc.PolylineTools;
import objects.CallResult;
import objects.Taxi;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapContainerFragment extends Fragment implements GetCallDetailsIF, MapWrapperMapFragment.OnMapReadyListener {
    public static RequestQueue queue_request;
    MapWrapper map_2;
    Integer getting_taxi_positions_counter;
    /**
     * This field is static, so it is shared by every instance of this fragment.
     */
    public static ArrayList<CallResult> call_results_array;
    ArrayList<Taxi> coming_taxi_array_list, coming_taxi_array_list_new;
    Boolean finished_get_taxi_positions;
    Handler taxi_positions_handler;
    int finished_coming_animations_counter;
    Boolean finished_showing_taxis;
    MapWrapperMarker marker_for_est_time_info;

    SharedPreferences shared_preferences;
    Handler get_near_by_handler;
    Boolean active_taxi_handler;
    Boolean active_taxi_positions_handler;

    public void get_near_by_interval(){
        debug("entered1");
        if(active_taxi_handler){
            debug("entered2");
            get_near_by_handler.postDelayed(new Runnable() {
                private long time = 0;
                @Override
                public void run() {
                    // The flag is re-read on every tick, defaulting to true. Once it reads false,
                    // nothing is re-posted and the loop ends until this method is called again.
                    active_taxi_handler = shared_preferences.getBoolean("get_taxis_flag",true);
                    debug("entered3");
                    if(active_taxi_handler) {
                        debug("entered4");
                        time += 1000;
                        debug("Getting near_by_taxis... " + time);
                        // Only one nearby fetch runs at a time. The gate is closed here and must
                        // be reopened elsewhere before the next tick can fetch again.
                        if (finished_showing_taxis) {
                            debug("entered5");
                            finished_showing_taxis = false;
                            get_nearby_taxis();
                        }
                        // The next tick is posted even while a fetch is outstanding. getResources
                        // throws if the fragment is no longer attached, so the flag must be false
                        // before detaching.
                        get_near_by_handler.postDelayed(this, getResources().getInteger(R.integer.refresh_nearby_taxis));
                    }
                }
            }, getResources().getInteger(R.integer.refresh_nearby_taxis));
        }
    }

    public void get_coming_taxis() {
        finished_get_taxi_positions = false;
        String car_ids_string = "";
        String call_ids_string = "";
        String driver_ids_string = "";
        // The three lists are parallel and follow the order of call_results_array. For example,
        // results for taxis 12 and 34 give "12,34".
        for (int i = 0; i < call_results_array.size(); i++) {
            car_ids_string += call_results_array.get(i).getTaxi_no();
            if (i < (call_results_array.size() - 1)) {
                car_ids_string += ",";
            }
            call_ids_string += call_results_array.get(i).getTaxi_call_id();
            if (i < (call_results_array.size() - 1)) {
                call_ids_string += ",";
            }
            driver_ids_string += call_results_array.get(i).getDriver_id();
            if (i < (call_results_array.size() - 1)) {
                driver_ids_string += ",";
            }
        }

        // Nothing is requested when there are no call results.
        if (!car_ids_string.isEmpty()) {
            // The counter goes up only when a request is actually built, and it is sent as dcc.
            // get_coming_taxis_interval resets it to 0.
            getting_taxi_positions_counter = getting_taxi_positions_counter + 1;
            String templong = "";
            try {
                // A missing pick-up key throws and is caught, so an empty string is sent as the
                // position.
                if (CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_long") != null) {
                    templong = CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_long");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String templat = "";
            try {
                if (CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_lat") != null) {
                    templat = CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_lat");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String clientcallid = shared_preferences.getString("clientcallid", "");

            JSONObject params = new JSONObject();
            try {
                params.put("tp", "gp_json");
                params.put("calltype", "call");
                params.put("taxi", car_ids_string);
                params.put("posx", templong);
                params.put("posy", templat);
                params.put("dcc", String.valueOf(getting_taxi_positions_counter));
                // The token and client call id are URI-encoded before being put into the
                // parameters.
                String token = Uri.encode(UserProfileHandler.token(getActivity()));
                params.put("token", token);
                params.put("CallID", call_ids_string);
                params.put("drvIDs", driver_ids_string);
                params.put("clientcallid", Uri.encode(clientcallid));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (params.toString() != null) {
                String stringParams = JsonParamsToString.convertToString(params);
                // The first '&' of the converted pairs becomes '?', so the string can be appended
                // directly after the base URL.
                stringParams = stringParams.replaceFirst("&", "?");
                String web_server_url;
                web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));

                String url = web_server_url;
                url += stringParams;
                // The query holds the user's token, so only the base URL is logged
                debug("Get Positions URL: " + web_server_url);
                JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                debug("Response of positions of coming: " + response);
                                // Any parsed response clears the connection warning, even one
                                // whose result is not OK.
                                hide_problem_connection();

                                Boolean result_bool = false;
                                Boolean call_status_bool = false;

                                try {
                                    String result_string, callStatus_string;

                                    if (response.has("result")) {
                                        result_string = response.getString("result");
                                        // This is a substring match, so any result text containing
                                        // OK counts as success.
                                        if (result_string.contains("OK")) {
                                            result_bool = true;
                                        } else {
                                            result_bool = false;
                                        }
                                    } else {
                                        result_bool = false;
                                    }

                                    // callStatus is only examined after result is OK. A false
                                    // value here therefore means either check failed.
                                    if (result_bool) {
                                        if (response.has("callStatus")) {
                                            callStatus_string = response.getString("callStatus");
                                            if (callStatus_string.contains("OK")) {
                                                call_status_bool = true;
                                            } else {
                                                call_status_bool = false;
                                            }
                                        } else {
                                            call_status_bool = false;
                                        }
                                    }

                                    if (result_bool && call_status_bool) {
                                        // The same list object is refilled on every response and
                                        // handed to showComingTaxisOnMap as the new snapshot.
                                        coming_taxi_array_list_new.clear();
                                        JSONArray coming_taxis = response.getJSONArray("taxis");
                                        // With an empty taxi list the map is left as it is, and
                                        // the flag is freed so the next tick can ask again.
                                        if (coming_taxis.length() > 0) {
                                            for (int i = 0; i < coming_taxis.length(); i++) {
                                                JSONObject coming_taxi_i = coming_taxis.getJSONObject(i);

                                                String taxi_taxino = coming_taxi_i.getString("taxino");
                                                // Coordinates arrive as degrees times 10^6 and are
                                                // only turned into a LatLng when valid is true. For
                                                // example, 37983810 becomes 37.98381.
                                                Integer taxi_lat = coming_taxi_i.getInt("lat");
                                                Integer taxi_lng = coming_taxi_i.getInt("lng");
                                                Integer taxi_orient = coming_taxi_i.getInt("orient");
                                                String taxi_date = coming_taxi_i.getString("date");
                                                // Every field read with getInt or getString here is
                                                // required. One taxi missing any of them throws,
                                                // drops the whole response, and ends in the catch
                                                // below as a connection problem.
                                                Integer taxi_callStatus = coming_taxi_i.getInt("callStatus");
                                                Integer taxi_taxiStatus = coming_taxi_i.getInt("taxiStatus");

                                                String phone_number = "";
                                                if (coming_taxi_i.has("PhoneNumber")) {
                                                    debug("Contains PhoneNumber");
                                                    phone_number = coming_taxi_i.getString("PhoneNumber");
                                                } else {
                                                    debug("Contains does not contain PhoneNumber");
                                                }

                                                String polyline_string = null;
                                                PolylineWrapper taxi_polyline = null;
                                                if (coming_taxi_i.has("poly")) {
                                                    polyline_string = coming_taxi_i.getString("poly");
                                                    List<LatLng> poly = PolylineTools.Decode(polyline_string);
                                                    PolylineOptionsWrapper polylineOptions = new PolylineOptionsWrapper();

                                                    if (poly.size() > 0) {
                                                        for (LatLng lat_lng_i : poly) {
                                                            polylineOptions.add(new LatLng((lat_lng_i.latitude), (lat_lng_i.longitude)));
                                                        }
                                                    }
                                                    // The route is added to the map at once with zero
                                                    // width, so it is not drawn. Its points serve as the
                                                    // animation path in showComingTaxisOnMap.
                                                    taxi_polyline = map_2.addPolyline(polylineOptions);
                                                    taxi_polyline.setWidth(0f);
                                                    debug("poly: " + polyline_string);
                                                }

                                                Long linux_time = null;
                                                if (coming_taxi_i.has("linuxTime")) {
                                                    linux_time = coming_taxi_i.getLong("linuxTime");
                                                }

                                                Boolean valid_position = false;
                                                if (coming_taxi_i.has("valid")) {
                                                    valid_position = coming_taxi_i.getBoolean("valid");
                                                }

                                                LatLng last_lat_lng = null;
                                                if (valid_position) {
                                                    double lat = (double) (taxi_lat);
                                                    double lng = (double) (taxi_lng);
                                                    lat = (lat / (Math.pow(10, 6)));
                                                    lng = (lng / (Math.pow(10, 6)));
                                                    last_lat_lng = new LatLng(lat, lng);
                                                }

                                                Taxi coming_taxi_new = new Taxi(taxi_taxino,
                                                        taxi_lat,
                                                        taxi_lng,
                                                        taxi_orient,
                                                        taxi_date,
                                                        null,
                                                        null,
                                                        null,
                                                        linux_time,
                                                        valid_position,
                                                        polyline_string,
                                                        taxi_polyline,
                                                        last_lat_lng,
                                                        null,
                                                        taxi_callStatus,
                                                        taxi_taxiStatus,
                                                        phone_number);
                                                coming_taxi_array_list_new.add(coming_taxi_new);
                                            }
                                            showComingTaxisOnMap(coming_taxi_array_list_new);
                                        } else {
                                            finished_get_taxi_positions = true;
                                            debug("Can not locate vehycle.");
                                            Toast.makeText(getActivity(), getResources().getString(R.string.can_not_locate_vehycle), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        debug("Either Result or callStatus not OK");

                                        if (!result_bool) {
                                            map_2.clear();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            builder.setTitle(getResources().getString(R.string.notice))
                                                    .setMessage(getResources().getText(R.string.can_not_locate_vehycle))
                                                    .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    })
                                                    .setCancelable(false)
                                                    .create()
                                                    .show();
                                        } else {
                                            map_2.clear();

                                            String temp_killed_call_id = CallUnexpectedKilled.killed_call_id(getActivity());
                                            // An empty id means no unexpectedly ended call is
                                            // recorded, and no dialog is shown.
                                            if (!temp_killed_call_id.equals("")) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setTitle(getResources().getString(R.string.call_canceled))
                                                        .setMessage(getResources().getString(R.string.call_canceled_by_driver))
                                                        .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                debug("Clicked NO");
                                                            }
                                                        })
                                                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                debug("Clicked YES");
                                                                change_to_waiting_taxi_mode();
                                                            }
                                                        })
                                                        .setCancelable(false)
                                                        .create()
                                                        .show();

                                            }
                                        }
                                        // Both dialogs are non-blocking, so the killed call is
                                        // cleared and the default mode is restored straight away,
                                        // before the user answers. A YES press then switches to
                                        // waiting-taxi mode from the default mode.
                                        save_empty_killed_call();
                                        restore_to_default_mode();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    debug("Json parsing error for gp_json");
                                    show_problem_connection();
                                    // The poll flag is freed here so that a malformed response
                                    // does not stall the position loop.
                                    finished_get_taxi_positions = true;
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                debug("Error of positions of coming: " + error);
                                show_problem_connection();
                                // A network error frees the poll flag so the next tick retries.
                                finished_get_taxi_positions = true;
                            }
                        }
                );
                queue_request.add(req);
            }
        }
    }

    /**
     * Merges a snapshot into coming_taxi_array_list by taxi number. It removes taxis that are
     * gone, adds markers for new ones, updates known ones, moves each marker, then fits the
     * camera.
     */
    public void showComingTaxisOnMap(final ArrayList<Taxi> taxis_new) {
        final ArrayList<Taxi> taxis_for_removal = new ArrayList<>();
        for (Taxi taxi : coming_taxi_array_list) {
            if (getTaxiById(taxi.getTaxino(), taxis_new) == null) {
                taxis_for_removal.add(taxi);
            }
        }

        if (marker_for_est_time_info != null) {
            marker_for_est_time_info.remove();
            marker_for_est_time_info = null;
        }

        removeTaxisFromMap(taxis_for_removal, 1);
        // This counts taxis whose marker has finished moving. It restarts at zero for each
        // snapshot, and the jump branches below increment it directly.
        finished_coming_animations_counter = 0;
        for (Taxi taxi_new : taxis_new) {
            Taxi taxi_from_taxis = getTaxiById(taxi_new.getTaxino(), coming_taxi_array_list);
            final Boolean[] taxi_epoch_changed = new Boolean[1];
            taxi_epoch_changed[0] = false;
            MapWrapperMarker marker;

            if (taxi_from_taxis == null) {
                taxi_from_taxis = taxi_new;
                // A taxi seen for the first time always counts as changed, so its marker can start
                // at the first route point and animate.
                taxi_epoch_changed[0] = true;
                PolylineWrapper taxi_poly = taxi_from_taxis.getPolyline();
                List<LatLng> taxi_points = taxi_poly != null ? taxi_poly.getPoints() : new ArrayList<LatLng>();

                // Move marker to first so as to have smooth animation.
                LatLng lat_lng_first;
                // Without route points the marker starts at the last coordinate instead.
                if (taxi_points.size() > 0) {
                    lat_lng_first = taxi_points.get(0);
                } else {
                    lat_lng_first = taxi_from_taxis.getLast_coordinate();
                }
                int coming_marker_height = (int) getResources().getDimension(R.dimen.coming_marker_height);
                // The icon is drawn with the taxi number and scaled to a square of the dimension
                // in pixels, truncated to an int.
                Bitmap myBitmap = drawTextToBitmap(getActivity(), R.drawable.coming_taxi2x, taxi_from_taxis.getTaxino());
                marker = map_2.addMarker(new MapWrapperMarkerOptions().position(lat_lng_first).
                        icon(Bitmap.createScaledBitmap(myBitmap, coming_marker_height, coming_marker_height, false)).
                        anchor(0.5f, 0.5f));
                taxi_from_taxis.setMarker(marker);
                coming_taxi_array_list.add(taxi_from_taxis);
            } else {
                // Both times are unboxed here, so a taxi already on the map must carry linuxTime
                // in every later response. The marker only re-animates when this epoch changes.
                if (taxi_from_taxis.getLinux_time().longValue() != taxi_new.getLinux_time().longValue()) {
                    taxi_epoch_changed[0] = true;
                }
                // A fix marked invalid leaves the old position and last coordinate in place. Every
                // other field, including valid, is still overwritten.
                if ((taxi_new.getValid())) { // If valid == true
                    taxi_from_taxis.setLat(taxi_new.getLat());
                    taxi_from_taxis.setLng(taxi_new.getLng());
                    taxi_from_taxis.setLast_coordinate(taxi_new.getLast_coordinate());
                }
                taxi_from_taxis.setOrient(taxi_new.getOrient());
                taxi_from_taxis.setDate(taxi_new.getDate());
                taxi_from_taxis.setMask(taxi_new.getMask());
                taxi_from_taxis.setType(taxi_new.getType());
                taxi_from_taxis.setEst_time(taxi_new.getEst_time());
                taxi_from_taxis.setLinux_time(taxi_new.getLinux_time());
                taxi_from_taxis.setValid(taxi_new.getValid());

                // Remove old polyline
                if (taxi_from_taxis.getPolyline() != null) {
                    taxi_from_taxis.getPolyline().getPoints().clear();
                    taxi_from_taxis.getPolyline().remove();
                }

                // Add new polyline
                taxi_from_taxis.setPoly(taxi_new.getPoly());
                taxi_from_taxis.setPolyline(taxi_new.getPolyline());

                // Set call_status and taxi_status
                taxi_from_taxis.setCall_status(taxi_new.getCall_status());
                taxi_from_taxis.setTaxi_status(taxi_new.getTaxi_status());
                marker = taxi_from_taxis.getMarker();
                updateTaxiWithId(taxi_from_taxis, 1);
            }

            PolylineWrapper taxi_poly = taxi_from_taxis.getPolyline();
            List<LatLng> taxi_points = taxi_poly != null ? taxi_poly.getPoints() : new ArrayList<LatLng>();
            if (taxi_from_taxis.getPolyline() != null) {
                // The marker animates along the route only when the route has points, the epoch
                // changed and the fix is valid. Otherwise it jumps straight to the last coordinate
                // and counts as finished.
                if (taxi_points.size() > 0 && taxi_epoch_changed[0] && (taxi_from_taxis.getValid())) {
                    animateMarker(marker, taxi_points, 0, false, 1);
                } else {
                    marker.setAlpha(0.0f);
                    marker.setPosition(taxi_from_taxis.getLast_coordinate());
                    marker.setAlpha(1.0f);
                    finished_coming_animations_counter++;
                    checkIsAllTaxisFinished(1);
                }
            } else {
                marker.setAlpha(0.0f);
                marker.setPosition(taxi_from_taxis.getLast_coordinate());
                marker.setAlpha(1.0f);
                finished_coming_animations_counter++;
                checkIsAllTaxisFinished(1);
            }
        }
        if (coming_taxi_array_list.size() > 0) {
            final LatLngBounds.Builder builder_for_markers = new LatLngBounds.Builder();
            ArrayList<MapWrapperMarker> markers_list = new ArrayList<MapWrapperMarker>();

            // The pick-up point is stored the same way, as degrees times 10^6. For example,
            // 23727539 becomes 23.727539.
            double pick_up_lat = (double) (CallDataHandler.pick_up_lat_int(getActivity()));
            double pick_up_lng = (double) (CallDataHandler.pick_up_long_int(getActivity()));
            pick_up_lat = (pick_up_lat / (Math.pow(10, 6)));
            pick_up_lng = (pick_up_lng / (Math.pow(10, 6)));

            Bitmap flagBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.me_flag);
            int flag_marker_height = (int) getResources().getDimension(R.dimen.flag_marker_height);
            MapWrapperMarker marker_flag = map_2.addMarker(new MapWrapperMarkerOptions().
                    position(new LatLng(pick_up_lat, pick_up_lng)).
                    icon(Bitmap.createScaledBitmap(flagBitmap, flag_marker_height, flag_marker_height, false)).
                    anchor(0.5f, 0.5f));
            for (Taxi taxi : coming_taxi_array_list) {
                markers_list.add(taxi.getMarker());
            }
            // The camera bounds cover every coming taxi marker plus the pick-up flag.
            markers_list.add(marker_flag);

            for (MapWrapperMarker marker : markers_list) {
                builder_for_markers.include(marker.getPosition());
            }
            final LatLngBounds bounds = builder_for_markers.build();

            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int x = size.x;
            int y = size.y;

            // The padding is a fifth of the screen height. For example, 1920 px gives 384 px.
            int padding = y / 5;
            map_2.animateCamera(bounds, padding);
            update_coming_taxis_list();
        }
        // This runs once more after the loop, so the check still happens when no taxi passed
        // through a jump branch, including an empty snapshot.
        checkIsAllTaxisFinished(1);
    }

    /**
     * Unlike the nearby loop, this one schedules without checking a flag on entry. The flag is
     * only read when each tick runs.
     */
    public void get_coming_taxis_interval() {
        getting_taxi_positions_counter = 0;
        taxi_positions_handler.postDelayed(new Runnable() {
            private long time = 0;
            @Override
            public void run() {
                active_taxi_positions_handler = shared_preferences.getBoolean("get_taxi_positions_flag",true);
                if(active_taxi_positions_handler){
                    time += 1000;
                    // A new request starts only after the previous response has freed this flag,
                    // so slow responses never overlap.
                    if (finished_get_taxi_positions) {
                        finished_get_taxi_positions = false;
                        get_coming_taxis();
                    } else {
                        debug("Still getting coming taxis data");
                    }
                    // The tick reschedules whether or not a fetch was started. As with the nearby
                    // loop, getResources needs the fragment to still be attached.
                    taxi_positions_handler.postDelayed(this, getResources().getInteger(R.integer.refresh_coming_taxis));
                }
            }
        }, getResources().getInteger(R.integer.refresh_coming_taxis));
    }
}
