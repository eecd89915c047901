/*
 * Builds and sends a taxi request from a dialog. The pickup address and coordinates come from
 * CallDataHandler. The destination is typed in (and geocoded when the field loses focus) or picked
 * from the saved favorites. The confirm button works as a three-state machine. In state 1 it
 * checks the input and either asks the server for a cost with Volley (when destination coordinates
 * are known) or goes straight to the summary screen. go_to_second_screen then sets state 2 for an
 * immediate call or state 3 for a scheduled one. State 2 stores the call data, sets will_call_taxi
 * and dismisses, and onDismiss switches the map fragment to waiting mode. State 3 sends the
 * appointment and, on an OK reply, adds a calendar event. The destination is kept as strings of
 * degrees times one million, shared by the favorite listener, searchByAddress, get_cost and both
 * request builders.
 */
package com.example.kostas.lanleza;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import definitions.CallDataHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import misc.CalendarHandler;
import misc.JsonParamsToString;

import objects.Favorite;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The arguments must hold non-null strings under "car_type" and
 * "approximate_time_of_nearest_taxi", because both values are compared with equals. "car_url" and
 * "car_name" are read only when car_type is non-empty.
 */
public class CallTaxiDialogFragment extends DialogFragment{

    /**
     * The spinner's own touches are swallowed, so it opens only through performClick from
     * selectFavoriteButton.
     */
    private Spinner selectFavoriteDestinationSpinner;
    private ImageView selectFavoriteButton;
    private FavoritesAdapter favoritesAdapter;

    Button cancel_button;
    Button confirm_button;

    CheckBox schedule_button;
    /**
     * Static, so one value is shared by every instance. schedule_appointment reads it and expects
     * the form "year/month/day hour:minute", with a single space between the date and the time.
     */
    static public String call_taxi_date_variable;
    /**
     * Static reference to this instance's date view. onDestroyView clears it so the static does
     * not keep a destroyed view alive.
     */
    static TextView call_taxi_date;
    TextView call_taxi_address;
    EditText call_taxi_destination;
    EditText call_taxi_note;

    /**
     * 1 means the first screen; 2 means the summary for an immediate call; 3 means the summary for
     * a scheduled call. Only go_to_second_screen moves the state past 1.
     */
    Integer confirm_button_state;
    TextView confirm_taxi_number_text;
    TextView confirm_taxi_passengers_text;
    TextView confirm_taxi_date_text;
    TextView confirm_taxi_pickup_text;
    TextView confirm_taxi_destination_text;
    TextView confirm_taxi_notes_text;
    TextView confirm_taxi_time_text;
    TextView confirm_taxi_cost_text;
    EditText confirm_taxi_pickup_num;

    LinearLayout taxi_request_linear;
    LinearLayout confirm_taxi_request_linear;
    TextView header_first_line;
    /**
     * When this is an empty string, the summary hides the estimated-arrival line.
     */
    String approximate_time_of_nearest_taxi;
    /**
     * Set to true only on the place-call path (state 2). onDismiss uses it to decide whether the
     * map must enter waiting mode.
     */
    Boolean will_call_taxi;
    View rootView;

    /**
     * Numbers_passengers runs from 1 to max_persons. multiplier is the largest passenger count
     * allowed per taxi when the two counters are kept in step.
     */
    int max_persons;
    int multiplier;

    ArrayList<Integer> Numbers_taxis;
    ArrayList<Integer> Numbers_passengers;
    /**
     * Indexes into Numbers_taxis and Numbers_passengers. Both lists start at 1, so the chosen
     * count is always the index plus one.
     */
    private Integer number_of_taxis_index;
    private Integer number_of_persons_index;

    private Bitmap image_path;

    SharedPreferences shared_preferences;

    ProgressDialog loader;
    RequestQueue queue_request;

    /**
     * An empty string means no car type was chosen. In that case the car image and name are left
     * as in the layout, and the appointment request sends "-1".
     */
    String car_type;

    /**
     * Destination latitude and longitude as decimal strings of degrees times one million. Empty
     * strings mean no known destination, which skips the cost request and leaves dest_lat/dest_lng
     * out of the parameters.
     */
    String des_lat_str;
    String des_lon_str;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // Clears the static only if it still points at this instance's view, so a newer instance's
        // view is never cleared by accident.
        if (call_taxi_date != null && call_taxi_date == rootView.findViewById(R.id.call_taxi_date)) {
            call_taxi_date = null;
        }
        if (queue_request != null) {
            // Stops the queue's dispatchers, so requests still queued are not processed after the
            // view is gone.
            queue_request.stop();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // These are reset on every view creation, so a re-created dialog always starts on the
        // first screen with no destination.
        will_call_taxi=false;
        confirm_button_state=1;
        des_lon_str = "";
        des_lat_str = "";

        // Each view gets its own queue, created here and stopped in onDestroyView.
        queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();

        car_type = getArguments().getString("car_type");
        String car_url = null;
        String car_name = null;
        if (! car_type.equals("")) {
            car_url = getArguments().getString("car_url");
            car_name = getArguments().getString("car_name");
        }
        approximate_time_of_nearest_taxi = getArguments().getString("approximate_time_of_nearest_taxi");


        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        rootView = inflater.inflate(R.layout.dialog_fragment_call_taxi, container, false);
        taxi_request_linear = (LinearLayout) rootView.findViewById(R.id.taxi_request_linear);
        confirm_taxi_request_linear = (LinearLayout) rootView.findViewById(R.id.confirm_taxi_request_linear);
        header_first_line = (TextView) rootView.findViewById(R.id.header_first_line);
        call_taxi_address = (TextView) rootView.findViewById(R.id.call_taxi_address);
        confirm_taxi_number_text = (TextView) rootView.findViewById(R.id.confirm_taxi_number_text);
        confirm_taxi_passengers_text = (TextView) rootView.findViewById(R.id.confirm_taxi_passengers_text);
        confirm_taxi_date_text = (TextView) rootView.findViewById(R.id.confirm_taxi_date_text);
        confirm_taxi_pickup_text = (TextView) rootView.findViewById(R.id.confirm_taxi_pickup_text);
        confirm_taxi_destination_text = (TextView) rootView.findViewById(R.id.confirm_taxi_destination_text);
        confirm_taxi_notes_text = (TextView) rootView.findViewById(R.id.confirm_taxi_notes_text);
        confirm_taxi_time_text = (TextView) rootView.findViewById(R.id.confirm_taxi_time_text);
        confirm_taxi_cost_text = (TextView) rootView.findViewById(R.id.confirm_taxi_cost_text);
        confirm_taxi_pickup_num = (EditText) rootView.findViewById(R.id.confirm_taxi_pickup_num);

        // The loader is not cancelable, so the user cannot leave the dialog while a cost or
        // appointment request is pending. Each response and error callback dismisses it.
        loader = new ProgressDialog(getActivity());
        loader.setCancelable(false);

        selectFavoriteButton = (ImageView) rootView.findViewById(R.id.selectFavoriteButton);

        selectFavoriteDestinationSpinner = (Spinner) rootView.findViewById(R.id.selectFavoriteDestinationSpinner);
        // Passing true puts a blank entry first whenever favorites exist; choosing that entry
        // clears the destination.
        favoritesAdapter = new FavoritesAdapter(getActivity(), true);
        selectFavoriteDestinationSpinner.setAdapter(favoritesAdapter);

        //Disable the spinner to not be open when the user clicks on it
        selectFavoriteDestinationSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        call_taxi_destination = (EditText) rootView.findViewById(R.id.call_taxi_destination);
        call_taxi_note = (EditText) rootView.findViewById(R.id.call_taxi_note);
        call_taxi_date = (TextView) rootView.findViewById(R.id.call_taxi_date);

        call_taxi_destination.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the editor action to the default handling, such as moving
                // focus, which in turn can trigger the focus listener below.
                return false;
            }
        });

        call_taxi_destination.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Geocoding runs only when focus leaves the field. Text typed without a later
                // focus change has no coordinates, and the cost step is then skipped.
                if (! hasFocus) {
                    searchByAddress(call_taxi_destination.getText().toString());
                }
            }
        });

        call_taxi_destination.setText(null);
        selectFavoriteDestinationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Favorite favorite = (Favorite) parent.getAdapter().getItem(position);
                // The blank entry is detected by its class rather than by its name. Choosing it
                // clears both the coordinates and the text.
                if (FavoritesAdapter.EmptyFavorite.class.isAssignableFrom(favorite.getClass())) {
                    des_lon_str = "";
                    des_lat_str = "";
                    call_taxi_destination.setText(null);
                } else {
                    double lon = favorite.getLongitude();
                    double lat = favorite.getLatitude();
                    // With Locale.US and the default precision of six decimals, a longitude of
                    // 23.727539 becomes "23.727539", and dropping the point gives "23727539". That
                    // matches the degrees-times-one-million form that searchByAddress produces.
                    des_lon_str = String.format(Locale.US, "%6f", lon).replace(".",	"").replace(",","");
                    des_lat_str = String.format(Locale.US, "%6f", lat).replace(".",	"").replace(",","");
                    call_taxi_destination.setText(favorite.getName());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        selectFavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no favorites the adapter holds no entries, so an alert is shown instead of
                // an empty drop-down. The empty Runnable means OK only closes the alert.
                if (!favoritesAdapter.hasFavorites()) {
                    favoritesAdapter.showNoFavoritesAlert(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                } else {
                    // setDropDownWidth exists only from API 16, hence the version check. Matching
                    // the destination field's width lines the list up under it.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        selectFavoriteDestinationSpinner.setDropDownWidth(call_taxi_destination.getWidth());
                    }
                    selectFavoriteDestinationSpinner.performClick();
                }
            }
        });

        // The taxi counts run from 1 to 5 and the passenger counts from 1 to 20, and the buttons
        // below move only within these lists.
        Numbers_taxis = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            Numbers_taxis.add(i);
        }

        Numbers_passengers = new ArrayList<>();
        multiplier = 4;
        max_persons = 20;
        for (int i = 1; i <= max_persons; i++) {
            Numbers_passengers.add(i);
        }

        // Both counters start at index 0, that is one taxi and one passenger, which keeps taxis ≤
        // passengers ≤ taxis × multiplier.
        number_of_taxis_index = 0;
        number_of_persons_index = 0;

        String full_address = CallDataHandler.pick_up_address(getActivity()) + " " + CallDataHandler.pick_up_city(getActivity());
        call_taxi_address.setText(full_address);

        ImageView preview_image = (ImageView) rootView.findViewById(R.id.call_taxi_preview_image);
        // The preview is read from the app's private files directory. If the file is absent or
        // cannot be decoded, decodeFile returns null and the image view is left without a bitmap.
        File file = new File(getActivity().getFilesDir(), "lanleza_map_preview.png");
        Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        preview_image.setImageBitmap(myBitmap);

        cancel_button = (Button) rootView.findViewById(R.id.call_taxi_cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        confirm_button = (Button) rootView.findViewById(R.id.call_taxi_confirm);
        confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First screen. A scheduled call needs a non-empty date text before it can move
                // on; an immediate call always moves on.
                if (confirm_button_state == 1) {
                    Log.i("Call Taxi", "Confirm clicked");
                    Boolean proceed = false;
                    if (schedule_button.isChecked()) {
                        if (!call_taxi_date.getText().toString().equals("") && call_taxi_date.getText().toString() != null) {
                            proceed = true;
                        } else {
                            // The alert's OK does nothing beyond closing it, so the user stays on
                            // the first screen to pick a date.
                            AlertDialog.Builder builder =
                                    new AlertDialog.Builder(getActivity());
                            builder.setTitle(getResources().getString(R.string.invalid_date))
                                    .setMessage(getResources().getString(R.string.select_appointment_date))
                                    .setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    })
                                    .setCancelable(false)
                                    .create()
                                    .show();
                        }
                    } else {
                        proceed = true;
                    }
                    if (proceed) {
                        Log.i("LanleZa", "confirm_button proceed des_lat_str: " + des_lat_str + " des_lon_str: " + des_lon_str);
                        // IF has selected a destination
                        if( !des_lon_str.equals("") && !des_lat_str.equals("")) {
                            // get_cost is asynchronous. It reaches go_to_second_screen from its
                            // Volley callbacks, after the server replies or fails.
                            get_cost();
                        }
                        else {
                            go_to_second_screen(false, "");
                        }
                    }
                } else if (confirm_button_state == 2) {
                    // Immediate call. An empty street-number field is sent as "0".
                    String adjusted_address_num = confirm_taxi_pickup_num.getText().toString();
                    if (!adjusted_address_num.isEmpty()) {
                        adjusted_address_num = confirm_taxi_pickup_num.getText().toString();
                    } else {
                        adjusted_address_num = "0";
                    }
                    // Save data for later
                    JSONObject params = new JSONObject();
                    try {
                        params.put("pick_up_address", CallDataHandler.pick_up_address(getActivity()));
                        params.put("pick_up_city", CallDataHandler.pick_up_city(getActivity()));
                        params.put("note", call_taxi_note.getText().toString());
                        params.put("pick_up_long", CallDataHandler.pick_up_long_int(getActivity()));
                        params.put("pick_up_lat", CallDataHandler.pick_up_lat_int(getActivity()));
                        params.put("taxis_num", Numbers_taxis.get(number_of_taxis_index));
                        params.put("pass_num", Numbers_passengers.get(number_of_persons_index));
                        params.put("destination", call_taxi_destination.getText().toString());
                        params.put("adjusted_address_num", adjusted_address_num);
                        if (des_lat_str.length() > 0 && des_lon_str.length() > 0) {
                            params.put("dest_lat", des_lat_str);
                            params.put("dest_lng", des_lon_str);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The data is saved only if at least one field made it into the object before
                    // any JSONException.
                    if (params.length() != 0) {
                        CallDataHandler.save_call_taxi_data(getActivity(), params);
                    }

                    Log.i("Call Taxi", "Place call clicked");
                    // Both flags are written as false before dismissing. will_call_taxi is set
                    // before dismiss() so that onDismiss, which runs as part of dismissing,
                    // already sees true.
                    shared_preferences.edit().putBoolean("get_taxis_flag", false).apply();
                    shared_preferences.edit().putBoolean("is_appointment", false).apply();
                    will_call_taxi = true;
                    getDialog().dismiss();

                    Log.i("Call Taxi", "get_taxis_flag");
                } else if (confirm_button_state == 3) {
                    // Scheduled call. The dialog stays open until the server replies; a successful
                    // reply's alert then dismisses it.
                    schedule_appointment();
                } else {
                    Log.i("Call Taxi", "Something terrible happened");
                }
            }
        });

        TextView taxis_num_text = (TextView) rootView.findViewById(R.id.call_taxi_cars_num);
        taxis_num_text.setText("x" + Numbers_taxis.get(number_of_taxis_index).toString());

        TextView persons_num_text = (TextView) rootView.findViewById(R.id.call_taxi_persons_num);
        persons_num_text.setText("x" + Numbers_passengers.get(number_of_persons_index).toString());

        ImageView minus_cars_button = (ImageView) rootView.findViewById(R.id.call_taxi_cars_minus);
        minus_cars_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Call Taxi", "Minus Cars clicked");
                // Removing a taxi can leave too many passengers, and they are then capped at taxis
                // × multiplier. Example: 3 taxis and 12 passengers, then minus gives 2 taxis; 8 <
                // 12, so the index becomes (1+1)*4-1 = 7, which is 8 passengers.
                if (number_of_taxis_index - 1 >= 0) {
                    number_of_taxis_index--;
                    taxis_num_text.setText("x" + Numbers_taxis.get(number_of_taxis_index).toString());
                    int taxis_num = Numbers_taxis.get(number_of_taxis_index);
                    if (multiplier * taxis_num < Numbers_passengers.get(number_of_persons_index)) {
                        number_of_persons_index = (number_of_taxis_index + 1) * multiplier - 1;
                        persons_num_text.setText("x" + Numbers_passengers.get(number_of_persons_index).toString());
                    }
                }
            }
        });
        ImageView plus_cars_button = (ImageView) rootView.findViewById(R.id.call_taxi_cars_plus);
        plus_cars_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Call Taxi", "Plus Cars clicked");
                // Adding a taxi raises the passengers to at least one per taxi. Example: 2 taxis
                // and 2 passengers, then plus gives 3 taxis; 2 ≤ 3, so the passenger index is set
                // to the taxi index, which is 3 passengers.
                if (number_of_taxis_index + 1 < Numbers_taxis.size()) {
                    number_of_taxis_index++;
                    taxis_num_text.setText("x" + Numbers_taxis.get(number_of_taxis_index).toString());
                    if (Numbers_passengers.get(number_of_persons_index) <= Numbers_taxis.get(number_of_taxis_index)) {
                        number_of_persons_index = number_of_taxis_index;
                        persons_num_text.setText("x" + Numbers_passengers.get(number_of_persons_index).toString());
                    }
                }
            }
        });
        ImageView minus_persons_button = (ImageView) rootView.findViewById(R.id.call_taxi_persons_minus);
        minus_persons_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Call Taxi", "Minus Persons clicked");
                // Dropping one passenger below the taxi count removes one taxi. Example: 3 taxis
                // and 3 passengers, then minus gives 2 passengers; 2 < 3, so taxis become 2.
                if (number_of_persons_index - 1 >= 0) {
                    number_of_persons_index--;
                    persons_num_text.setText("x" + Numbers_passengers.get(number_of_persons_index).toString());
                    if (Numbers_passengers.get(number_of_persons_index) < Numbers_taxis.get(number_of_taxis_index)) {
                        number_of_taxis_index--;
                        taxis_num_text.setText("x" + Numbers_taxis.get(number_of_taxis_index).toString());
                    }
                }
            }
        });
        ImageView plus_persons_button = (ImageView) rootView.findViewById(R.id.call_taxi_persons_plus);
        plus_persons_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Call Taxi", "Plus Persons clicked");
                // Going over taxis × multiplier adds one taxi. Example: 2 taxis and 8 passengers,
                // then plus gives 9 > 8, so taxis become 3. The top of 20 passengers equals 5 × 4,
                // so the taxi index stays within its list.
                if (number_of_persons_index + 1 < Numbers_passengers.size()) {
                    number_of_persons_index++;
                    persons_num_text.setText("x" + Numbers_passengers.get(number_of_persons_index).toString());
                    if (Numbers_passengers.get(number_of_persons_index) > Numbers_taxis.get(number_of_taxis_index) * multiplier) {
                        number_of_taxis_index++;
                        taxis_num_text.setText("x" + Numbers_taxis.get(number_of_taxis_index).toString());
                    }
                }
            }
        });

        LinearLayout call_type_more_linear = (LinearLayout) rootView.findViewById(R.id.call_type_more_linear);

        schedule_button = (CheckBox) rootView.findViewById(R.id.call_taxi_schedule_button);
        schedule_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box brightens the date and opens the picker with who_called = 1.
                // Unchecking only dims the date, and any date already shown stays in place.
                if (isChecked) {
                    call_taxi_date.setAlpha(1.0f);

                    Bundle bundle = new Bundle();
                    bundle.putInt("who_called", 1);

                    DateTimePicker newFragment = new DateTimePicker();
                    newFragment.setArguments(bundle);
                    newFragment.show(getFragmentManager(), "datetimePicker");
                } else {
                    call_taxi_date.setAlpha(0.5f);
                }
            }
        });
        call_taxi_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the date reopens the picker only while scheduling is on.
                if (schedule_button.isChecked()) {
                    Log.i("Call taxi", "date clicked");
                    Bundle bundle = new Bundle();
                    bundle.putInt("who_called", 1);

                    DateTimePicker newFragment = new DateTimePicker();
                    newFragment.setArguments(bundle);
                    newFragment.show(getFragmentManager(), "datetimePicker");
                }
            }
        });

        LinearLayout car_linear = (LinearLayout) rootView.findViewById(R.id.call_taxi_car_linear);
        ImageView car_image = (ImageView) rootView.findViewById(R.id.call_taxi_cars_image);
        TextView car_title = (TextView) rootView.findViewById(R.id.call_taxi_car_type);
        ImageView person_image = (ImageView) rootView.findViewById(R.id.call_taxi_persons_image);

        // The car image and title are filled only when a car type was passed; otherwise the
        // layout's defaults remain.
        if (! car_type.equals("")) {
            Picasso.with(getActivity()).setIndicatorsEnabled(false);
            Picasso.with(getActivity()).load(car_url).into(car_image);
            car_title.setText(car_name);
        }

        Button more_button = (Button) rootView.findViewById(R.id.call_taxi_more);
        more_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reveals the extra call-type options and hides the button that reveals them, so
                // this happens once per view.
                more_button.setVisibility(View.GONE);
                call_type_more_linear.setVisibility(View.VISIBLE);

                float car_linear_x = car_linear.getX();
                float car_linear_width_half = car_linear.getWidth() / 2;
                float person_width_half = person_image.getWidth() / 2;

                float position = car_linear_x + (car_linear_width_half - person_width_half);
            }
        });

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Changes this dialog window's attributes in place, giving it the up/down animation style.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }

    /**
     * Forward-geocodes the typed text and asks for at most one match. On a match it stores the
     * coordinates as degrees times one million and replaces the text with the formatted address.
     * On no match or an IOException both coordinates are cleared, so the cost step is skipped.
     */
    protected void searchByAddress(String locationName) {

        try {
            // Gets/Creates Geocoder Object
            Geocoder fwdGeocoder = new Geocoder(getActivity());

            List<Address> result = fwdGeocoder.getFromLocationName(locationName, 1);

            if (result.size() > 0) {
                double lon = result.get(0).getLongitude();
                double lat = result.get(0).getLatitude();
                Log.i("LanleZa", "searchByAddress lat: " + lat + " lon: " + lon);
                // The cast truncates toward zero. A latitude of 37.9838 gives 37983800, which is
                // formatted as "37983800".
                int lat_int = (int) (lat*Math.pow(10, 6));
                int lon_int = (int) (lon*Math.pow(10, 6));
                des_lat_str = String.format(Locale.US, "%d", lat_int);
                des_lon_str = String.format(Locale.US, "%d", lon_int);
                call_taxi_destination.setText(formatAddress(result.get(0)));
                Log.i("Map", "results: " + result);
                Log.i("LanleZa", "searchByAddress>1 des_lat_str: " + des_lat_str + " des_lon_str: " + des_lon_str);
            } else {
                des_lon_str = "";
                des_lat_str = "";
                Log.i("LanleZa", "!searchByAddress>1 des_lat_str: " + des_lat_str + " des_lon_str: " + des_lon_str);
            }

        } catch (IOException e) {
            // A geocoder failure is handled like no match, so a stale destination from earlier is
            // not kept.
            des_lon_str = "";
            des_lat_str = "";
            Log.d("", e.getMessage());
        }
   }

    /**
     * Needs both destination strings to be non-empty numbers; the confirm handler checks this
     * before calling. It turns both points back into degrees and measures the straight-line
     * distance. It then asks the server for the cost and goes to the summary from the callbacks,
     * with the cost on success and without it on error.
     */
    public void get_cost() {
        double des_lat = Double.parseDouble(des_lat_str);
        double des_lng = Double.parseDouble(des_lon_str);
        des_lat /= Math.pow(10, 6);
        des_lng /= Math.pow(10, 6);

        // The pickup coordinates are stored as integers in degrees times one million, the same
        // form as the destination strings, so both are divided by 10^6.
        double my_lat_d = CallDataHandler.pick_up_lat_int(getActivity()) / Math.pow(10, 6);
        double my_lng_d = CallDataHandler.pick_up_long_int(getActivity()) / Math.pow(10, 6);

        Log.i("LanleZa", "my_lat_d: " + my_lat_d + " my_lng_d: " + my_lng_d + " des_lat: " + des_lat + " des_lng: " + des_lng);
        float[] results = new float[4];
        Location.distanceBetween(my_lat_d, my_lng_d, des_lat, des_lng, results);
        // results[0] holds the distance in meters, sent rounded to whole meters. For example,
        // 1234.6 m becomes "1235".
        String distance = String.format(Locale.US, "%.0f", results[0]);
        Log.d("RouteCostTask", "Distance: " + distance);

        JSONObject params = new JSONObject();
        try {
            params.put("tp", "cost");
            params.put("startX", CallDataHandler.pick_up_long_int(getActivity()));
            params.put("startY", CallDataHandler.pick_up_lat_int(getActivity()));
            params.put("calltype", "call");
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            params.put("endX", des_lon_str);
            params.put("endY", des_lat_str);
            params.put("dist", distance);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Android's JSONObject.toString returns null when serialising fails, and then no request
        // is sent.
        if (params.toString() != null) {
            String stringParams = JsonParamsToString.convertToString(params);
            // The first "&" is turned into "?", so the parameter string can be appended straight
            // to the server URL as its query.
            stringParams = stringParams.replaceFirst("&", "?");

            String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));
            String url = web_server_url;
            url += stringParams;
            Log.i("LanleZa", "Cost URL: " + web_server_url);
            loader.setTitle(getResources().getString(R.string.calculating_cost));
            loader.setMessage(getResources().getString(R.string.wait_while_loading));
            loader.show();
            // Unlike the appointment request, this one keeps Volley's default retry policy. The
            // raw response body is shown as the cost.
            StringRequest myReq = new StringRequest(Request.Method.GET,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i("LanleZa", "Cost response: " + response);
                            loader.dismiss();
                            go_to_second_screen(true, response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("LanleZa", "Appointment response error: " + error);
                    loader.dismiss();
                    Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    // A failed cost lookup still moves on to the summary, just without the cost
                    // line, so the user can still place the call.
                    go_to_second_screen(false, "");
                }
            });
            queue_request.add(myReq);
        }
    }

    /**
     * Joins up to three address lines: the first and second with a space, and the third after a
     * comma. For example, "Main St 1", "City" and "Country" give "Main St 1 City,Country". A
     * missing second or third line is simply left out.
     */
    public static String formatAddress(Address add) {
        String address = add.getAddressLine(0);
        String city = add.getAddressLine(1);
        String country = add.getAddressLine(2);
        String formatedAddress = address + (city != null ?  " " + city : "") + (country != null ? "," + country : "");
        return formatedAddress;
    }

    /**
     * Sends a scheduled request built from call_taxi_date_variable and the current form values. On
     * a reply containing "OK" it adds a calendar event and shows a confirmation whose OK closes
     * the dialog. will_call_taxi stays false on this path, so onDismiss leaves the map as it is.
     */
    public void schedule_appointment() {
        Log.i("LanleZa", "Called Schedule appointment");

        // Schedule appointment
        String date_string = call_taxi_date_variable;
        // The stored date is split on the space, then on "/" for year, month and day, and on ":"
        // for hour and minute. A value in any other form fails here with a parse or index
        // exception.
        String date_only = date_string.split(" ")[0];
        String time_only = date_string.split(" ")[1];

        Integer year = Integer.parseInt(date_only.split("/")[0]);
        Integer month = Integer.parseInt(date_only.split("/")[1]);
        Integer day = Integer.parseInt(date_only.split("/")[2]);
        Integer hour = Integer.parseInt(time_only.split(":")[0]);
        Integer minutes = Integer.parseInt(time_only.split(":")[1]);
        Calendar app_date = Calendar.getInstance();
        // Calendar months start at 0, hence month-1. The seconds and milliseconds keep the values
        // from getInstance.
        app_date.set(year, month-1, day, hour, minutes);
        final long app_date_millis = app_date.getTimeInMillis();
        if (date_string.length() > 0) {
            final String temp_car_type;
            // The server receives "-1" when no car type was passed.
            if (car_type.equals("")) {
                temp_car_type = "-1";
            } else {
                temp_car_type = car_type;
            }
            String temp_note = "";
            if (call_taxi_note.getText().toString() != null) {
                temp_note = call_taxi_note.getText().toString();
            }
            String temp_destination = "";
            if (call_taxi_destination.getText().toString() != null) {
                temp_destination = call_taxi_destination.getText().toString();
            }
            // As on the immediate path, an empty street-number field is sent as "0".
            String adjusted_address_num = confirm_taxi_pickup_num.getText().toString();
            if (!adjusted_address_num.isEmpty()) {
                adjusted_address_num = confirm_taxi_pickup_num.getText().toString();
            } else {
                adjusted_address_num = "0";
            }

            JSONObject params = new JSONObject();
            try {
                // Text values are URI-encoded one by one before going into the query string.
                // Numbers and fixed codes go in as they are.
                params.put("cc", "Android");
                params.put("tp", "sa");
                params.put("cp", Uri.encode(UserProfileHandler.mobile(getActivity())));
                params.put("rnm", Uri.encode(CallDataHandler.pick_up_address(getActivity())));
                params.put("mn", Uri.encode(CallDataHandler.pick_up_city(getActivity())));
                params.put("rn", Uri.encode(adjusted_address_num));
                params.put("cm", Uri.encode(temp_note));
                params.put("gx", CallDataHandler.pick_up_long_int(getActivity()));
                params.put("gy", CallDataHandler.pick_up_lat_int(getActivity()));
                params.put("tn", Numbers_taxis.get(number_of_taxis_index));
                params.put("calltype", "call");
                params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
                params.put("dn", Uri.encode(temp_destination));
                params.put("pn", Uri.encode(UserProfileHandler.fname(getActivity()) + " " + UserProfileHandler.sname(getActivity())));
                params.put("vt", temp_car_type);
                params.put("push", Uri.encode(UserProfileHandler.gcm_id(getActivity())));
                params.put("pass_no", Numbers_passengers.get(number_of_persons_index));
                params.put("dt", Uri.encode(date_string));
                if (des_lat_str.length() > 0 && des_lon_str.length() > 0) {
                    params.put("dest_lat", des_lat_str);
                    params.put("dest_lng", des_lon_str);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i("LanleZa", "Long: " + CallDataHandler.pick_up_long_int(getActivity()));
            Log.i("LanleZa", "Lat: " + CallDataHandler.pick_up_lat_int(getActivity()));
            if (params.toString() != null) {
                String stringParams = JsonParamsToString.convertToString(params);
                stringParams = stringParams.replaceFirst("&", "?");
                String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));

                String url = web_server_url;
                url += stringParams;

                Log.i("LanleZa", "Store appointment: " + web_server_url);

                loader.setTitle(getResources().getString(R.string.sending_request));
                loader.setMessage(getResources().getString(R.string.wait_while_loading));
                loader.show();
                final String finalTemp_destination = temp_destination;
                StringRequest myReq = new StringRequest(Request.Method.GET,
                        url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.i("LanleZa", "appointment response: " + response);
                                // Success is judged by "OK" appearing anywhere in the body. The
                                // server id is then taken from the second CRLF-separated line and
                                // stored with the calendar event.
                                if (response.contains("OK")) {
                                    String[] parts = response.split("\r\n");
                                    String server_id = parts[1];
                                    // Save event in default calendar
                                    String location_for_calendar = CallDataHandler.pick_up_address(getActivity()) + " " + CallDataHandler.pick_up_city(getActivity());
                                    // The calendar title uses the date as shown in the view, while
                                    // the event time uses app_date_millis parsed above.
                                    String title = String.format(Locale.US, getResources().getString(R.string.taxi_appointment_on), call_taxi_date.getText().toString());
                                    String description = getResources().getString(R.string.pick_up_address_for_calendar) + location_for_calendar;
                                    if (!finalTemp_destination.equals("")) {
                                        description += " " + getResources().getString(R.string.pick_up_destination_for_calendar) + finalTemp_destination;
                                    }
                                    CalendarHandler.save_event(getActivity(), app_date_millis, title, description, location_for_calendar, server_id);
                                    loader.dismiss();

                                    AlertDialog.Builder builder =
                                            new AlertDialog.Builder(getActivity());
                                    builder.setMessage(getResources().getString(R.string.appointment_sent))
                                            .setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                        // Closing the confirmation also closes the taxi
                                                        // dialog.
                                                        getDialog().dismiss();
                                                }
                                            })
                                            .setCancelable(false)
                                            .create()
                                            .show();
                                } else {
                                    loader.dismiss();
                                    Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error or timeout the dialog stays on the summary screen, so
                        // the user can press Schedule again.
                        Log.i("LanleZa", "Appointment response error: " + error);
                        Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        loader.dismiss();
                    }
                });
                // No retries, so that only one request is sent
                int DEFAULT_TIMEOUT_MS = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
                int DEFAULT_MAX_RETRIES = 0;
                float DEFAULT_BACKOFF_MULT = 1f;
                myReq.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
                queue_request.add(myReq);
            } else {
                Log.i("LanleZa", "Null params");
            }
        } else {
            Log.i("LanleZa", "Something went wrong with epoch (epoch=0)");
        }
    }

    /**
     * Swaps the form for the summary and fills each line from the current form state. It then
     * points the confirm button at state 2 (immediate) or state 3 (scheduled). show_cost decides
     * whether the cost line is shown, and cost is placed in the template followed by the user's
     * currency.
     */
    public void go_to_second_screen(Boolean show_cost, String cost) {
        taxi_request_linear.setVisibility(View.GONE);
        confirm_taxi_request_linear.setVisibility(View.VISIBLE);

        call_taxi_address.setVisibility(View.INVISIBLE);

        header_first_line.setText(getResources().getString(R.string.confirm_taxi_request_confirmation));
        confirm_taxi_number_text.setText(String.format(Locale.US, getResources().getString(R.string.confirm_taxi_taxi_num), Numbers_taxis.get(number_of_taxis_index).toString()));

        String full_address = CallDataHandler.pick_up_address(getActivity()) + " " + CallDataHandler.pick_up_city(getActivity());
        confirm_taxi_pickup_text.setText(String.format(Locale.US, getResources().getString(R.string.confirm_taxi_pickup), full_address));
        confirm_taxi_pickup_text.setVisibility(View.VISIBLE);

        // A single passenger is implied, so the passenger line is hidden only when the count is 1.
        if (Numbers_passengers.get(number_of_persons_index) == 1) {
            confirm_taxi_passengers_text.setVisibility(View.GONE);
        } else {
            confirm_taxi_passengers_text.setVisibility(View.VISIBLE);
            confirm_taxi_passengers_text.setText(String.format(Locale.US, getResources().getString(R.string.confirm_taxi_pass_num), Numbers_passengers.get(number_of_persons_index).toString()));
        }
        if (call_taxi_destination.getText().toString() != null && !call_taxi_destination.getText().toString().equals("")) {
            confirm_taxi_destination_text.setVisibility(View.VISIBLE);
            confirm_taxi_destination_text.setText(String.format(Locale.US, getResources().getString(R.string.confirm_taxi_destination), call_taxi_destination.getText().toString()));
        } else {
            confirm_taxi_destination_text.setVisibility(View.GONE);
        }
        if (call_taxi_note.getText().toString() != null && !call_taxi_note.getText().toString().equals("")) {
            confirm_taxi_notes_text.setVisibility(View.VISIBLE);
            confirm_taxi_notes_text.setText(String.format(Locale.US, getResources().getString(R.string.confirm_taxi_notes), call_taxi_note.getText().toString()));
        } else {
            confirm_taxi_notes_text.setVisibility(View.GONE);
        }
        // The estimated-arrival line is set only for immediate calls. For scheduled calls its
        // visibility is left as the layout sets it.
        if (!schedule_button.isChecked()) {
            if (approximate_time_of_nearest_taxi.equals("")) {
                confirm_taxi_time_text.setVisibility(View.GONE);
            } else {
                confirm_taxi_time_text.setVisibility(View.VISIBLE);
                confirm_taxi_time_text.setText(String.format(Locale.US, getResources().getString(R.string.time_approximate_for_taxi), approximate_time_of_nearest_taxi));
            }
        }

        // The cost line is only ever made visible here, never hidden, so when show_cost is false
        // it keeps the layout's own visibility.
        if (show_cost) {
            confirm_taxi_cost_text.setVisibility(View.VISIBLE);
            confirm_taxi_cost_text.setText(String.format(Locale.US, getResources().getString(R.string.confirm_taxi_cost), cost) + UserProfileHandler.Currency(getActivity()));
        }
        // The checkbox state at this moment fixes which action the next confirm press takes.
        if (!schedule_button.isChecked()) {
            confirm_button_state = 2;
            confirm_button.setText(getResources().getText(R.string.place_call));
            confirm_taxi_date_text.setVisibility(View.GONE);
        } else {
            confirm_button_state = 3;
            confirm_button.setText(getResources().getString(R.string.schedule));
            confirm_taxi_date_text.setVisibility(View.VISIBLE);
            confirm_taxi_date_text.setText(String.format(Locale.US, getResources().getString(R.string.confirm_taxi_date), call_taxi_date.getText().toString()));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);
        // Only a placed immediate call switches the map. Cancel, scheduling and any other dismiss
        // leave it as it is.
        if (will_call_taxi) {
            // Need the map fragment to change to "waiting_for_taxi" mode
            MapContainerFragment df;
            // The map fragment is found by tag in the same fragment manager and cast to
            // MapContainerFragment. If it is missing, this is only logged.
            Fragment map_frag = getFragmentManager().findFragmentByTag("map_container_fragment");
            if (map_frag != null) {
                df = (MapContainerFragment) map_frag;
                df.change_to_waiting_taxi_mode();
            } else {
                Log.i("LanleZa", "map_frag is null");
            }
        }
        Log.i("LanleZa", "Dismissed");
    }

    /**
     * Adapter over the user's favorites, loaded once at construction. When asked, and only if
     * favorites exist, it adds a blank EmptyFavorite at position 0 that stands for "no
     * destination".
     */
    public static class FavoritesAdapter extends BaseAdapter {
        /**
         * Held weakly, so the adapter does not keep the activity alive; context.get() is read
         * whenever a cell or alert is built.
         */
        private WeakReference<Context> context;
        private Favorite[] favorites;
        private final boolean hasFavorites;

        public FavoritesAdapter(Context context, boolean addEmpty) {
            this.context = new WeakReference<>(context);

            favorites = UserProfileHandler.favorites(context);
            // Worked out before the blank entry is inserted, so it reflects only the real
            // favorites. A lone blank entry therefore never counts as having favorites.
            hasFavorites = favorites.length > 0;
            if (addEmpty && hasFavorites) {
                // ArrayUtils.insert returns a new array with the blank entry at index 0, shifting
                // the real favorites by one position.
                favorites = ArrayUtils.insert(0, favorites, new EmptyFavorite());
            }
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent);
        }

        @Override
        public int getCount() {
            return favorites.length;
        }

        @Override
        public Favorite getItem(int position) {
            return favorites[position];
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0. Selection goes through getItem(position), so the id is
            // never used.
            return 0;
        }

        /**
         * Reuses convertView when given one and otherwise inflates a favorites cell of fixed
         * height. The blank entry shows no text and no icon; GENERAL favorites show only their
         * name; other types also show their type's drawable.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(context.get()).inflate(R.layout.favorites_cell, null);
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) context.get().getResources().getDimension(R.dimen.cell_height)));
            }

            Favorite favorite = getItem(position);
            TextView favoritesCellTextView = (TextView) view.findViewById(R.id.favoritesCellTextView);
            ImageView favoritesCellImageView = (ImageView) view.findViewById(R.id.favoritesCellImageView);
            // Checked by class, the same way as in the selection listener, so a real favorite with
            // an empty name still shows as a normal row.
            if (FavoritesAdapter.EmptyFavorite.class.isAssignableFrom(favorite.getClass())) {
                favoritesCellTextView.setText(null);
                favoritesCellImageView.setVisibility(View.GONE);
            } else {
                favoritesCellTextView.setText(favorite.getName());
                if (favorite.getType().equals(Favorite.FavoriteType.GENERAL)) {
                    favoritesCellImageView.setVisibility(View.GONE);
                } else {
                    favoritesCellImageView.setVisibility(View.VISIBLE);
                    favoritesCellImageView.setImageResource(favorite.getType().getDrawable());
                }
            }

            return view;
        }

        /**
         * True only if the user had at least one stored favorite when the adapter was built.
         */
        public boolean hasFavorites() {
            return hasFavorites;
        }

        /**
         * Shows an alert saying there are no favorites. The given Runnable, if not null, runs when
         * OK is pressed.
         */
        public void showNoFavoritesAlert(final Runnable runnable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context.get());
            builder.setTitle(R.string.favorites);
            builder.setMessage(R.string.favorites_do_not_exist);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            });
            builder.create().show();

        }

        /**
         * An inner class, so each instance belongs to the adapter that created it. It has an empty
         * name and type GENERAL and is told apart from real favorites only by its class.
         */
        public class EmptyFavorite extends Favorite {
            public EmptyFavorite() {
                super("", FavoriteType.GENERAL);
            }
        }
    }

}
