package com.example.kostas.lanleza;

import Adapters.ComingTaxisAdapter;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import definitions.CallDataHandler;
import definitions.CallUnexpectedKilled;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import interfaces.GetCallDetailsIF;
import java.util.ArrayList;
import java.util.Locale;
import map.MapWrapper;
import map.MapWrapperMapFragment;
import misc.JsonParamsToString;
import misc.RandomNumber;
import objects.CallResult;
import objects.Taxi;
import org.json.JSONException;
import org.json.JSONObject;

public class MapContainerFragment extends Fragment implements MapWrapperMapFragment.OnMapReadyListener, GetCallDetailsIF {

    public static RequestQueue queue_request;

    static FragmentManager temp_fragment_manager;
    public static ArrayList<CallResult> call_results_array;
    String call_id;
    TextView bottom_coming_driver_details, bottom_coming_car_details;
    LinearLayout bottom_coming_view, call_results_container;
    ImageView bottom_coming_driver_photo, bottom_coming_car_photo, change_map_type;
    ListView call_results_list;
    ProgressBar coming_taxis_progressBar;
    ArrayList<CallResult> call_results_data;
    ArrayList<String> coming_taxis_arrivated;
    MapWrapper map_2;
    SharedPreferences shared_preferences;
    ArrayList<Taxi> coming_taxi_array_list;
    RelativeLayout bottom_bar_main;
    ComingTaxisAdapter coming_taxis_adapter;

    /**
     * Rebuilds the coming-taxi rows from call_results_array and coming_taxi_array_list, paired by
     * index. If the two sizes differ, no rows are built and the list keeps whatever adapter it
     * already had. Arrival notifications and completing the call are also driven from here.
     */
    public void update_coming_taxis_list() {
        coming_taxis_progressBar.setVisibility(View.GONE);

        call_results_data.clear();
        // A size mismatch skips the whole rebuild, so distances and arrival checks wait for the
        // next update.
        if (call_results_array.size() == coming_taxi_array_list.size()) {
            for (int i = 0; i < call_results_array.size(); i++) {
                Taxi coming_taxi = coming_taxi_array_list.get(i);

                // Pickup coordinates are stored as integers in millionths of a degree. For
                // example, 37983810 becomes 37.983810.
                double me_lat = CallDataHandler.pick_up_lat_int(getActivity()) / (Math.pow(10, 6));
                double me_lng = CallDataHandler.pick_up_long_int(getActivity()) / (Math.pow(10, 6));
                double taxi_lat = coming_taxi.getLast_coordinate().latitude;
                double taxi_lng = coming_taxi.getLast_coordinate().longitude;

                // The empty provider name is fine here because these Locations exist only to feed
                // distanceTo.
                Location me = new Location("");
                me.setLatitude(me_lat);
                me.setLongitude(me_lng);

                Location taxi = new Location("");
                taxi.setLatitude(taxi_lat);
                taxi.setLongitude(taxi_lng);

                String distance_string;
                float distance_meters = me.distanceTo(taxi);
                Integer distance_meters_int = Math.round(distance_meters);

                Log.i("switch_to_app_cust_dist", "switch_to_app_cust_dist: " + ServerSettingHandler.switch_to_app_cust_dist(getActivity()).toString());
                // The threshold is compared in meters. taxi_arrived_notification skips taxi
                // numbers it has already announced, so refreshing this list repeatedly notifies
                // once per taxi.
                if (distance_meters <= ServerSettingHandler.switch_to_app_cust_dist(getActivity()).intValue()) {
                    taxi_arrived_notification(call_results_array.get(i).getTaxi_no());
                }

                // Any unit setting containing "k", in any case, is shown in kilometers; every
                // other value falls through to miles.
                if (UserProfileHandler.user_distance_metric(getActivity()).toLowerCase().contains("k")) {
                    float distance_in_kms = distance_meters / 1000.0f;
                    // Locale.US keeps the decimal point a dot whatever the device language. For
                    // example, 1534 m gives "1.53" plus the kilometers label.
                    distance_string = String.format(Locale.US, "%.2f %s", distance_in_kms, getResources().getString(R.string.kilometers));
                } else {

                    // Meters are first converted to kilometers, then to miles. For example, 1500 m
                    // gives 1.5 km times 0.621371, shown as "0.93".
                    float distance_miles = (distance_meters / 1000.0f) * 0.621371f;
                    distance_string = String.format(Locale.US, "%.2f %s", distance_miles, getResources().getString(R.string.miles));
                }

                // Each row combines the call data at index i with the live status and phone of the
                // taxi at the same index. That pairing is only valid because both lists have the
                // same size.
                CallResult temp_call_result = new CallResult(
                        call_results_array.get(i).getTaxi_no(),
                        call_results_array.get(i).getPlate_no(),
                        call_results_array.get(i).getTaxi_type(),
                        distance_string,
                        coming_taxi.getTaxi_status(),
                        call_results_array.get(i).getTaxi_call_id(),
                        call_results_array.get(i).getDriver_image_url(),
                        call_results_array.get(i).getCar_image_url(),
                        call_results_array.get(i).getDriver_fname(),
                        call_results_array.get(i).getDriver_lname(),
                        coming_taxi_array_list.get(i).getDriver_phone(),
                        call_results_array.get(i).getDriver_id());

                call_results_data.add(temp_call_result);
            }
        }

        // With zero rows the adapter is not replaced, so the previous rows stay on screen.
        if (call_results_data.size() > 0) {

            coming_taxis_adapter = new ComingTaxisAdapter(getActivity(), R.layout.call_results_row, call_results_data);
            call_results_list.setAdapter(coming_taxis_adapter);
            call_results_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    debug("Coming List: zoom on taxi currently disabled");
                    // The click position indexes call_results_data. coming_taxi_array_list can
                    // change size after the rows were built, so it is bounds-checked before
                    // zooming.
                    if (coming_taxi_array_list.size() > position) {
                        Taxi coming_taxi = coming_taxi_array_list.get(position);
                        map_2.animateCamera(coming_taxi.getLast_coordinate());
                    }
                    Picasso.with(getActivity()).setIndicatorsEnabled(false);
                    Picasso.with(getActivity()).load(call_results_data.get(position).getDriver_image_url())
                            .placeholder(R.drawable.no_driver_photo)
                            .error(R.drawable.no_driver_photo)
                            .into(bottom_coming_driver_photo);

                    Picasso.with(getActivity()).setIndicatorsEnabled(false);
                    Picasso.with(getActivity()).load(call_results_data.get(position).getCar_image_url())
                            .placeholder(R.drawable.no_car_photo)
                            .error(R.drawable.no_car_photo)
                            .into(bottom_coming_car_photo);

                    debug("driver image url: " + call_results_data.get(position).getDriver_image_url());
                    debug("car image url: " + call_results_data.get(position).getCar_image_url());

                    String driver_details = String.format(Locale.US, "%s\n%s\n%s",
                            call_results_data.get(position).getDriver_fname(),
                            call_results_data.get(position).getDriver_lname(),
                            call_results_data.get(position).getDriver_phone());

                    String car_details = String.format(Locale.US, "Taxi:%s\nModel:%s\nLicence:%s",
                            call_results_data.get(position).getTaxi_no(),
                            call_results_data.get(position).getTaxi_type(),
                            call_results_data.get(position).getPlate_no());

                    bottom_coming_driver_details.setText(driver_details);
                    bottom_coming_car_details.setText(car_details);

                    bottom_coming_view.setVisibility(View.VISIBLE);
                }
            });

            int boarding_or_fault_ = boarding_or_fault();
            debug("boarding_or_fault: " + boarding_or_fault_);
            debug("coming_taxi_array_list size: " + coming_taxi_array_list.size());
            // The call completes only when every coming taxi counts as boarding or fault. The
            // non-zero check keeps an empty taxi list from completing the call.
            if (boarding_or_fault_ == coming_taxi_array_list.size() && boarding_or_fault_ != 0) {
                debug("All are boarding_or_fault all");
                complete_call_mode();
            }
        }

    }

    /**
     * Counts the taxis whose status is 3 or 254. A null status throws here.
     */
    public int boarding_or_fault() {
        int boarding_or_fault = 0;
        for (Taxi taxi : coming_taxi_array_list) {
            debug("taxi_status: " + taxi.getTaxi_status());
            if (taxi.getTaxi_status().equals(3) || taxi.getTaxi_status().equals(254)) {
                boarding_or_fault++;
            }
        }
        return boarding_or_fault;
    }
    // notifications

    public void taxi_arrived_notification(String taxi_no) {
        Bitmap picture = BitmapFactory.decodeResource(getResources(), R.drawable.bottom_bar_taxi);

        // coming_taxis_arrivated lives as long as this fragment instance and prevents a repeat
        // notification for the same taxi number.
        if (!coming_taxis_arrivated.contains(taxi_no)) {
            NotificationCompat.Builder mBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(getActivity())
                    .setSmallIcon(R.drawable.iq_white)
                    .setContentTitle(getString(R.string.taxi_has_arrived_local))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(
                            String.format(Locale.US, getString(R.string.taxi_has_arrived_local_number), taxi_no)))
                    .setContentText(String.format(Locale.US, getString(R.string.taxi_has_arrived_local_number), taxi_no))
                    .setLargeIcon(picture);

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(alarmSound);

            NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // Each notification gets a random id, so a new one usually does not replace an earlier
            // one. Two notifications that draw the same id still replace each other.
            mNotificationManager.notify(RandomNumber.RandomInt(1, 1000), mBuilder.build());

            coming_taxis_arrivated.add(taxi_no);
        }
    }

    public void won_points_notification(String point_won) {
        Bitmap picture = BitmapFactory.decodeResource(getResources(), R.drawable.side_bar_campaigns);

        NotificationCompat.Builder mBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(getActivity())
                .setSmallIcon(R.drawable.iq_white)
                .setContentTitle(getString(R.string.congratulations_text))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(
                        String.format(Locale.US, getString(R.string.won_number_of_points), point_won)))
                .setContentText(String.format(Locale.US, getString(R.string.won_number_of_points), point_won))
                .setLargeIcon(picture);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);

        Intent resultIntent = new Intent(getActivity(), MapActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.setType("campaigns_list");

        // Request code 0 with FLAG_UPDATE_CURRENT means every points notification shares one
        // PendingIntent, updated to the latest intent.
        PendingIntent pi = PendingIntent.getActivity(getActivity(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pi);

        // Gets an instance of the NotificationManager service
        NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotificationManager.notify(RandomNumber.RandomInt(1, 1000), mBuilder.build());

    }

    /**
     * Sends the cancel request for the current call. A who_canceled of 0 cancels silently, 2
     * offers to repeat the call, and any other value shows no dialog. On an OK reply the map is
     * cleared and default mode restored in every case.
     */
    public void cancel_call(final int who_canceled) {
        // The killed-call record is cleared before the request is sent, so it stays cleared even
        // if the request fails.
        save_empty_killed_call();

        String clientcallid = shared_preferences.getString("clientcallid", "");

        JSONObject parameters = new JSONObject();
        try {
            parameters.put("tp", "cc");
            parameters.put("calltype", "call");
            parameters.put("CallID", call_id);
            // The token and client call id are URI-encoded here because they go into a GET query
            // string.
            parameters.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            parameters.put("clientcallid", Uri.encode(clientcallid));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        if (parameters.toString() != null) {
            String temp_params = JsonParamsToString.convertToString(parameters);
            // The first '&' is turned into '?' so the joined parameters form the query after the
            // base URL.
            temp_params = temp_params.replaceFirst("&", "?");

            String cancel_call_url_no_params = String.format(Locale.US, "%s%s",
                    ServerSettingHandler.web_server_url(getActivity()),
                    ServerSettingHandler.postfix_url(getActivity()));

            String cancel_call_url;
            cancel_call_url = cancel_call_url_no_params + temp_params;

            // the query string carries the user token, so only the base URL is logged
            debug("Cancel Call URL: " + cancel_call_url_no_params);

            StringRequest stringRequest = new StringRequest(
                    Request.Method.GET,
                    cancel_call_url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i("Cancel Call", "Response from Cancel Call: " + response);

                            // Success is any reply that contains "OK" anywhere in its text.
                            boolean cancel_call_response = (response.contains("OK")) ? true : false;
                            AlertDialog.Builder alert_dialog_builder = new AlertDialog.Builder(getActivity());
                            if (cancel_call_response) {

                                switch (who_canceled) {
                                    case 0:
                                        debug("Call canceled by me");
                                        break;
                                    case 2:
                                        alert_dialog_builder.setTitle(getResources().getString(R.string.no_taxis_found))
                                                .setMessage(getResources().getString(R.string.repeat_call_msg))
                                                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        debug("clicked no repeat");
                                                    }
                                                })
                                                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Choosing yes starts waiting for a taxi again.
                                                        change_to_waiting_taxi_mode();
                                                    }
                                                })
                                                .setCancelable(false)
                                                .create().show();
                                        break;
                                }


                                map_2.clear();
                                restore_to_default_mode();
                            } else {
                                debug("Couldn't cancel call " + call_id);
                            }
                            // The results container is hidden whether or not the cancel succeeded.
                            if (call_results_container.getVisibility() == View.VISIBLE) {
                                call_results_container.setVisibility(View.GONE);
                            }

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("Cancel Call", "Error Response when Cancelling Call: " + error);
                    Toast.makeText(getActivity(), getResources().getText(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                }
            });

            stringRequest.setTag("cancel_call");
            queue_request.add(stringRequest);
        }
    }

    /**
     * This static variant works from any Context and reads the client call id from the default
     * preferences. It depends on the static queue_request already holding a queue.
     */
    public static void cancel_taxi(final Context context, final String taxi_id) {

        // Clears the stored killed call id and time before the request goes out.
        CallUnexpectedKilled.save_killed_call_id(context, "");
        CallUnexpectedKilled.save_killed_time(context, 0L);

        SharedPreferences defaultSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        String clientcallid = defaultSharedPreference.getString("clientcallid", "");

        JSONObject parameters = new JSONObject();
        try {
            parameters.put("tp", "cc");
            parameters.put("calltype", "call");
            parameters.put("CallID", taxi_id);
            parameters.put("token", Uri.encode(UserProfileHandler.token(context)));
            parameters.put("clientcallid", Uri.encode(clientcallid));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        if (parameters.toString() != null) {
            String temp_params = JsonParamsToString.convertToString(parameters);
            temp_params = temp_params.replaceFirst("&", "?");

            String cancel_call_url_no_params = String.format(Locale.US, "%s%s",
                    ServerSettingHandler.web_server_url(context),
                    ServerSettingHandler.postfix_url(context));

            String cancel_call_url;
            cancel_call_url = cancel_call_url_no_params + temp_params;

            // the query string carries the user token, so only the base URL is logged
            debug("Cancel Taxi URL: " + cancel_call_url_no_params);

            StringRequest stringRequest = new StringRequest(
                    Request.Method.GET,
                    cancel_call_url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i("Cancel Call", "Response from Cancel Call: " + response);

                            // As in cancel_call, any reply containing "OK" counts as success.
                            boolean cancel_call_response = (response.contains("OK")) ? true : false;
                            AlertDialog.Builder alert_dialog_builder;

                            if (cancel_call_response) {
                                // The given context has to be able to show a dialog, which in
                                // Android means an Activity context.
                                alert_dialog_builder = new AlertDialog.Builder(context);
                                alert_dialog_builder.setTitle(context.getResources().getString(R.string.call_canceled))
                                        .setMessage(context.getString(R.string.call_canceled))
                                        .setNegativeButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setCancelable(false)
                                        .create().show();
                            } else {
                                Toast.makeText(context, context.getResources().getText(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                debug("Couldn't cancel taxi " + taxi_id);
                            }


                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("Cancel Call", "Error Response when Cancelling Call: " + error);
                    Toast.makeText(context, context.getResources().getText(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                }
            });

            stringRequest.setTag("cancel_taxi");
            queue_request.add(stringRequest);
        }
    }

    /**
     * Static helper that shows the message dialog through temp_fragment_manager, which must
     * already be set.
     */
    public static void send_message_to_driver(String taxi_no, String taxi_call_id, String msg) {

        Bundle message_to_driver_args = new Bundle();

        message_to_driver_args.putString("taxi_no", taxi_no);
        message_to_driver_args.putString("taxi_call_id", taxi_call_id);
        message_to_driver_args.putString("msgCateg", msg);

        DialogFragment message_to_driver_dialog = new MessageToDriverDialogFragment();
        message_to_driver_dialog.setArguments(message_to_driver_args);
        message_to_driver_dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
        message_to_driver_dialog.show(temp_fragment_manager, "message_to_driver_dialog");
    }

    /**
     * Moves the my-location button to the bottom right, 10 px above the bottom bar. Once it has a
     * measured size, the map-type button gets the same size and is stacked 10 px above it. Margins
     * are raw pixels.
     */
    public void change_position_of_my_location_button(MapWrapperMapFragment mapFragment) {

        final View locationButton = mapFragment.getLocationButton();
        if (locationButton != null) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
            // change position
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            // For example, with a bar 120 px high, the button's bottom margin is 130 px.
            rlp.setMargins(0, 0, 10, getView().findViewById(R.id.bottom_bar_main).getHeight() + 10);
            locationButton.setLayoutParams(rlp);

            locationButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Before the first layout the button reports zero size, so the listener waits
                    // for a real size and then removes itself, running the placement once.
                    if (locationButton.getWidth() >= 1 && locationButton.getHeight() >= 1) {
                        locationButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        RelativeLayout.LayoutParams mapTypeLps = new RelativeLayout.LayoutParams(locationButton.getWidth(), locationButton.getHeight());
                        mapTypeLps.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                        mapTypeLps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        mapTypeLps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        // Continuing the example, with a bar of 120 and a button of 100, the
                        // map-type button sits at 120 + 10 + 10 + 100 = 240 px from the bottom.
                        mapTypeLps.setMargins(0, 0, 10, getView().findViewById(R.id.bottom_bar_main).getHeight() + 10 + 10 + locationButton.getHeight());
                        change_map_type.setLayoutParams(mapTypeLps);
                    }
                }
            });
        }
    }

    /**
     * Returns a mutable copy of the resource bitmap with gText drawn horizontally centered. The
     * resource itself is left unchanged.
     */
    public Bitmap drawTextToBitmap(Context gContext, int gResId, String gText) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, gResId);

        // A decoded bitmap may report no config, and copy needs one, so ARGB_8888 is used in that
        // case.
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // text color
        paint.setColor(getResources().getColor(R.color.yellow));
        // text size in pixels
        paint.setTextSize((int) (20 * scale));
        // text shadow
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

        // draw text to the Canvas center
        Rect bounds = new Rect();
        paint.getTextBounds(gText, 0, gText.length(), bounds);
        // For example, a 200 px wide bitmap and 80 px wide text give x = 60.
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        // The baseline sits at the vertical center plus half the text height, then 50 px lower.
        // This is a fixed pixel offset that does not scale with density.
        int y = (bitmap.getHeight() + bounds.height()) / 2 + 50;

        canvas.drawText(gText, x, y, paint);

        return bitmap;
    }

    /**
     * Only the GPS provider is checked. Network location being on does not prevent the prompt.
     */
    private void check_gps_enabled_or_not() {
        final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        }
    }

    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getActivity().getString(R.string.disabled_gps))
                .setTitle(getResources().getString(R.string.alert))
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Opens the system location settings. No result is read back, so nothing
                        // re-checks GPS when the user returns.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();

        alert.show();
    }

}
