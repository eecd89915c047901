package com.example.kostas.lanleza;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import interfaces.GetCallDetailsIF;
import java.util.ArrayList;
import map.MapWrapper;
import map.MapWrapperMapFragment;
import misc.PaypalNew;

import objects.AreaType;
import objects.CallResult;
import objects.CarType;
import objects.City;
import objects.Favorite;
import objects.Taxi;

/**
 * Main map screen. It hosts the map fragment, the taxi-type bar, search, favorites, the current
 * call's results and the completion controls. It receives call details and map-ready callbacks.
 */
public class MapContainerFragment extends Fragment implements GetCallDetailsIF,MapWrapperMapFragment.OnMapReadyListener
{
    boolean  getting_taxi_positions;
    /**
     * The static fields assigned in this method are overwritten each time a view is created, so
     * they always refer to the newest instance's objects.
     */
    public static ArrayList<CallResult> call_results_array;
    ArrayList<String> coming_taxis_arrivated;

    public static RequestQueue queue_request;
    public static Button complete_call_pay;
    Button complete_call_campaigns,complete_call_finish;
    public static CheckBox visible_or_not;
    public static ProgressDialog loader;
    static FragmentManager temp_fragment_manager;
    ListView call_results_list;
    ArrayList<CallResult> call_results_data;
    Button call_results_cancel;
    LinearLayout complete_linear_button,completed_linear_top;
    TextView call_results_pickup_address;
    LinearLayout call_results_container;

    String call_id;

    ArrayList<AreaType> area_types;
    ArrayList<City> cities_list;

    TextView taxis_summary_text;
    LinearLayout cars_container,type_selected_linear;
    ArrayList<CarType> car_types;
    ImageView change_map_type,iq_marker;
    ProgressBar coming_taxis_progressBar;

    View rootView;
    MapWrapperMapFragment mapFragment;
    RelativeLayout bottom_bar_main;
    RelativeLayout bottom_bar_cars;
    Boolean finished_changed_cam;
    Boolean finished_get_taxi_positions;

    ListView search_results_list;
    ImageView bottom_bar_menu,bottom_bar_filter,bottom_coming_view_close;
    Boolean show_car_types,finished_get_call_results,finished_showing_taxis,map_is_loaded;
    EditText map_search;
    private Spinner mapContainerSelectFavoriteSpinner;
    TextView loading_problem_text,type_selected_string,bottom_coming_driver_details,bottom_coming_car_details;
    TextView taxi_more,driver_more;
    MapWrapper map_2;
    FrameLayout popup_container;
    RelativeLayout bottom_coming_view_driver,bottom_coming_view_car;
    ImageView bottom_coming_driver_photo,bottom_coming_car_photo;
    SharedPreferences shared_preferences;
    ImageView bottom_bar_cars_left,bottom_bar_cars_right;
    LinearLayout bottom_coming_view;
    Boolean get_vehtypes;
    ArrayList<Taxi> taxi_array_list;
    ArrayList<Taxi> taxi_array_list_new;
    ArrayList<Taxi> coming_taxi_array_list;
    ArrayList<Taxi> coming_taxi_array_list_new;
    Handler taxi_positions_handler;
    Handler get_near_by_handler;
    Boolean active_taxi_handler;
    private ImageView mapContainerSelectUnlockMapButton;
    /**
     * The map starts locked. The first tap on the unlock button asks for confirmation; tapping it
     * again while unlocked re-locks without asking.
     */
    private boolean mapManuallyLocked = true;
    private BroadcastReceiver settingsReceiver;
    int occupied_taxis_counter;
    private Integer nearest_est_time;
    private String selected_car_type;


    /**
     * Builds the view and resets all per-screen state. When Google Maps is available, it also
     * attaches the map and starts polling.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // The map wrapper is set up first, with the user's map type and the server token, before
        // the map fragment is created further down.
        map.MapWrapper.Init(this.getActivity(), UserProfileHandler.user_map_type(getActivity()),ServerSettingHandler.mapBoxToken(getActivity()));

        show_car_types=false;
        car_types=new ArrayList<>();
        area_types=new ArrayList<>();
        cities_list=new ArrayList<>();
        taxi_array_list=new ArrayList<>();
        taxi_array_list_new=new ArrayList<>();
        coming_taxi_array_list=new ArrayList<>();
        coming_taxi_array_list_new=new ArrayList<>();
        getting_taxi_positions=true;
        occupied_taxis_counter=0;

        // Reaching this screen turns autologin on.
        UserProfileHandler.save_autologin(this.getActivity(),true);

        check_gps_enabled_or_not();
        temp_fragment_manager=getFragmentManager();

        call_results_array=new ArrayList<>();
        coming_taxis_arrivated=new ArrayList<>();

        call_results_data=new ArrayList<>();

        // This loader is shared through a static field and cannot be dismissed by the user.
        loader=new ProgressDialog(getActivity());
        loader.setCancelable(false);

        call_id="";
        shared_preferences= PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Polling of taxis starts enabled each time the view is built. The value is read back
        // below as active_taxi_handler.
        shared_preferences.edit().putBoolean("get_taxis_flag",true).apply();
        queue_request = Volley.newRequestQueue(getActivity());
        finished_showing_taxis=true;
        finished_get_call_results=true;
        finished_get_taxi_positions=true;
        queue_request.start();
        finished_changed_cam=true;
        // The largest int stands for "no estimate yet".
        nearest_est_time=Integer.MAX_VALUE;
        selected_car_type="";
        // This stays false until the map reports ready. Until then the map-type button does
        // nothing.
        map_is_loaded=false;


        // The city list is fetched only when the server enables cities.
        if(ServerSettingHandler.citiesEnabled(getActivity()))
            get_cities_json();



        rootView = inflater.inflate(R.layout.fragment_map_container, container, false);


        bottom_coming_view =(LinearLayout) rootView.findViewById(R.id.bottom_coming_view);

        bottom_coming_view_driver =(RelativeLayout) rootView.findViewById(R.id.bottom_coming_view_driver);
        bottom_coming_view_car =(RelativeLayout) rootView.findViewById(R.id.bottom_coming_view_car);
        bottom_coming_view_close =(ImageView) rootView.findViewById(R.id.bottom_coming_view_close);
        bottom_coming_driver_photo =(ImageView) rootView.findViewById(R.id.bottom_coming_driver_photo);
        bottom_coming_car_photo =(ImageView) rootView.findViewById(R.id.bottom_coming_car_photo);
        bottom_coming_driver_details =(TextView) rootView.findViewById(R.id.bottom_coming_driver_details);
        bottom_coming_car_details =(TextView) rootView.findViewById(R.id.bottom_coming_car_details);
        driver_more=(TextView) rootView.findViewById(R.id.driver_more);
        taxi_more=(TextView) rootView.findViewById(R.id.taxi_more);

        bottom_coming_view_driver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any visibility other than INVISIBLE, GONE included, becomes INVISIBLE. INVISIBLE
                // keeps the details' space in the layout.
                if(bottom_coming_driver_details.getVisibility()==View.INVISIBLE){
                    bottom_coming_driver_details.setVisibility(View.VISIBLE);
                }else{
                    bottom_coming_driver_details.setVisibility(View.INVISIBLE);
                }
            }
        });

        bottom_coming_view_car.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bottom_coming_car_details.getVisibility()==View.INVISIBLE){
                    bottom_coming_car_details.setVisibility(View.VISIBLE);
                }else{
                    bottom_coming_car_details.setVisibility(View.INVISIBLE);
                }
            }
        });


        bottom_coming_view_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVISIBLE hides the panel but keeps its layout space.
                bottom_coming_view.setVisibility(View.INVISIBLE);

            }
        });

        change_map_type=(ImageView) rootView.findViewById(R.id.change_map_type);
        change_map_type.setVisibility(View.VISIBLE);

        change_map_type.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // switch between map mode 0 and map mode 1
                if (map_is_loaded)
                {
                    if (map_2.getMapMode() == 0)
                        map_2.setMapMode(1);
                    else
                        map_2.setMapMode(0);
                }

            }
        });

        loading_problem_text=(TextView)rootView.findViewById(R.id.loading_problem_text);

        type_selected_linear=(LinearLayout)rootView.findViewById(R.id.type_selected_linear);
        type_selected_string=(TextView)rootView.findViewById(R.id.type_selected_string);

        iq_marker=(ImageView)rootView.findViewById(R.id.iq_marker);

        popup_container=(FrameLayout)rootView.findViewById(R.id.popup_container);

        coming_taxis_progressBar=(ProgressBar)rootView.findViewById(R.id.coming_taxis_progressBar);
        taxis_summary_text=(TextView)rootView.findViewById(R.id.taxis_summary_text);

        call_results_container=(LinearLayout)rootView.findViewById(R.id.call_results_container);
        call_results_pickup_address=(TextView)rootView.findViewById(R.id.call_results_pickup_address);
        call_results_list=(ListView)rootView.findViewById(R.id.call_results_list);
        call_results_cancel=(Button)rootView.findViewById(R.id.call_results_cancel);

        call_results_cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // The dialog cannot be dismissed by tapping outside it, so the user must choose OK
                // or Cancel. Only OK cancels the call.
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());

                builder.setTitle(getResources().getString(R.string.cancel_call)).
                        setMessage(getResources().getString(R.string.cancel_all_taxis)).
                        setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                cancel_call(0);

                            }
                        }).setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setCancelable(false).create().show();

            }
        });






        mapContainerSelectFavoriteSpinner=(Spinner)rootView.findViewById(R.id.mapContainerSelectFavoriteSpinner);
        // Returning true consumes every touch, so the spinner never opens from a tap on itself; it
        // opens only through performClick() from the favorites button below.
        mapContainerSelectFavoriteSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mapContainerSelectFavoriteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Favorite f = (Favorite) parent.getAdapter().getItem(position);
                // Placeholder EmptyFavorite rows do not move the camera. map_2 can still be null
                // here if the map is not ready yet.
                if(!CallTaxiDialogFragment.FavoritesAdapter.EmptyFavorite.class.isAssignableFrom(f.getClass())) {
                    if (map_2 != null) {
                        map_2.animateCamera(new LatLng(f.getLatitude(), f.getLongitude()));
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        ImageView mapContainerSelectFavoriteButton=(ImageView)rootView.findViewById(R.id.mapContainerSelectFavoriteButton);
        mapContainerSelectFavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallTaxiDialogFragment.FavoritesAdapter f = new CallTaxiDialogFragment.FavoritesAdapter(getActivity(), true);
                // With no favorites saved, an alert is shown instead, and showFavorites runs as
                // its callback. Otherwise the spinner gets the adapter and is opened from code.
                if(!f.hasFavorites()) {
                    f.showNoFavoritesAlert(new Runnable(){
                        @Override
                        public void run() {
                            showFavorites();
                        }
                    });
                }else{
                    mapContainerSelectFavoriteSpinner.setAdapter(f);
                    // setDropDownWidth needs API 16, which is the first level above
                    // ICE_CREAM_SANDWICH_MR1. The drop-down is sized to match the search field.
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        mapContainerSelectFavoriteSpinner.setDropDownWidth(map_search.getWidth());
                    }
                    mapContainerSelectFavoriteSpinner.performClick();
                }
            }
        });

        mapContainerSelectUnlockMapButton=(ImageView)rootView.findViewById(R.id.mapContainerSelectUnlockMapButton);
        mapContainerSelectUnlockMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locking needs no confirmation; only unlocking shows the dialog.
                if(!mapManuallyLocked) {
                    toggleMapLock(true);
                }else{
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(getActivity());

                    builder.setTitle(R.string.unlock_map_ttl).
                            setMessage(R.string.unlock_map_msg).
                            setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    toggleMapLock(false);
                                }
                            }).setNegativeButton(R.string.no, null);
                    builder.create().show();
                }
            }
        });

        complete_linear_button=(LinearLayout)rootView.findViewById(R.id.complete_linear);

        complete_linear_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());

                // Completion runs only after confirmation in a non-cancelable dialog.
                builder.setTitle(getResources().getString(R.string.complete_bottom_right)).
                        setMessage(getResources().getString(R.string.complete_successfully_call)).
                        setPositiveButton(getResources().getString(R.string.complete),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        complete_call_mode();

                                    }
                                }).setNegativeButton(
                        getResources().getString(R.string.Cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                debug("Cancel");

                            }
                        }).setCancelable(false).create().show();

            }
        });

        completed_linear_top=(LinearLayout)rootView.findViewById(R.id.completed_linear_top);

        complete_call_pay=(Button)rootView.findViewById(R.id.complete_call_pay);
        // The pay button is shown only when the server settings enable payment. Campaigns below
        // follow the same rule.
        if (ServerSettingHandler.paymentEnabled(getActivity()))
            complete_call_pay.setVisibility(View.VISIBLE);
        else
            complete_call_pay.setVisibility(View.GONE);


        complete_call_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // pay for the call
                debug("Pay");
                get_cost_from_server();

            }
        });

        complete_call_finish=(Button)rootView.findViewById(R.id.complete_call_finish);
        complete_call_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                debug("Finish");
                // The empty finished call is saved before the screen returns to its default state.
                save_empty_killed_call();
                restore_to_default_mode();

            }
        });


        complete_call_campaigns=(Button)rootView.findViewById(R.id.complete_call_campaigns);
        complete_call_campaigns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                debug("Campaigns");
                CampaignsListDialogFragment campaigns_list_fragmnet=new CampaignsListDialogFragment();
                // Style 0 is DialogFragment.STYLE_NORMAL, shown with the full-screen theme.
                campaigns_list_fragmnet.setStyle(0, R.style.full_screen_dialog);
                campaigns_list_fragmnet.show(getFragmentManager(), "campaigns_list_dialog_fragment");

            }
        });



        if (ServerSettingHandler.campaignsEnabled(getActivity()))
            complete_call_campaigns.setVisibility(View.VISIBLE);
        else
            complete_call_campaigns.setVisibility(View.GONE);



        visible_or_not=(CheckBox)rootView.findViewById(R.id.visible_or_not);


        visible_or_not.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                debug("at last");
            }
        });
        cars_container=(LinearLayout)rootView.findViewById(R.id.carsAllLinear);

        final HorizontalScrollView sv=(HorizontalScrollView)rootView.findViewById(R.id.carsScroll);
        bottom_bar_cars_left=(ImageView)rootView.findViewById(R.id.bottom_bar_cars_left);
        bottom_bar_cars_right=(ImageView)rootView.findViewById(R.id.bottom_bar_cars_right);

        // getLayoutDirection() exists only from API 17. On older devices the arrows are never
        // mirrored.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            // api 17 and above
            Configuration config = getResources().getConfiguration();

            // mirror the scroll arrows for right-to-left layouts
            if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
            {
                // A scale of -1 on X flips the arrow images horizontally in place.
                bottom_bar_cars_left.setScaleX(-1f);
                bottom_bar_cars_right.setScaleX(-1f);

            }
        }




        bottom_bar_cars_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scroll step and its direction come from integer resources, so they can
                // differ per configuration.
                sv.scrollBy(getResources().getInteger(R.integer.cars_scroll_left), 0);
            }
        });

        bottom_bar_cars_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sv.scrollBy(getResources().getInteger(R.integer.cars_scroll_right), 0);
            }
        });



        map_search=(EditText)rootView.findViewById(R.id.map_search);



        // Returning false lets the keyboard action continue with its default handling.
        map_search.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {

                if (actionId== EditorInfo.IME_ACTION_DONE)
                {
                    debug("Pressed done");
                }
                return false;
            }
        });


        bottom_bar_main=(RelativeLayout)rootView.findViewById(R.id.bottom_bar_main);
        bottom_bar_cars=(RelativeLayout)rootView.findViewById(R.id.bottom_bar_cars);



        search_results_list=(ListView)rootView.findViewById(R.id.searchResulsListView);



        // The map fragment, the PayPal service and the taxi polling below are set up only when
        // Google Maps is installed. Without it, map_2 is never given a map here, and the handlers
        // that check map_2 for null rely on that check.
        if(MapWrapper.isGoogleMapsInstalled(getActivity()))
        {
            mapFragment = MapWrapperMapFragment.newInstance(getActivity());

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            fragmentTransaction.replace(R.id.map_frame_layout, mapFragment.getFragment());
            // commit() is asynchronous, so the map fragment attaches after this method returns.
            fragmentTransaction.commit();


            PaypalNew.StartPaypalService(getActivity(),getResources().getString(R.string.app_name),ServerSettingHandler.paypalVendorID(getActivity()),ServerSettingHandler.paypalVendorIDLive(getActivity()),ServerSettingHandler.paypalLive(getActivity()));


        }


        bottom_bar_menu =(ImageView) rootView.findViewById(R.id.bottom_bar_show);
        bottom_bar_menu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NavigationDrawerFragment.change_visibility_side_bar();
            }
        });


        bottom_bar_filter=(ImageView) rootView.findViewById(R.id.bottom_bar_filter);

        bottom_bar_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The filter icon and the selected-type bar toggle the same car-type panel.
                if(bottom_bar_cars.getVisibility()==View.VISIBLE){
                    collapse(bottom_bar_cars,getActivity());
                }else{
                    expand(bottom_bar_cars,getActivity());
                }

            }
        });

        get_vehtypes=true;



        type_selected_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(bottom_bar_cars.getVisibility()==View.VISIBLE){
                    collapse(bottom_bar_cars,getActivity());
                }else{
                    expand(bottom_bar_cars,getActivity());
                }

            }
        });


        // The handlers are created before get_near_by_interval() starts polling, which would use
        // them.
        if(MapWrapper.isGoogleMapsInstalled(getActivity()))
        {
            get_near_by_handler=new Handler();
            taxi_positions_handler=new Handler();
            // The flag was written as true in onCreateView, and apply() updates the in-memory
            // preferences at once, so this read yields true on this path.
            active_taxi_handler=shared_preferences.getBoolean("get_taxis_flag", true);
            debug("1: " + active_taxi_handler);
            // Starts the repeating nearby-taxi request.
            get_near_by_interval();



            // A view holds a single editor-action listener, so this replaces the one set earlier.
            // When Google Maps is installed, GO runs an address search and DONE no longer logs.
            map_search.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
                {

                    if (actionId == EditorInfo.IME_ACTION_GO)
                    {
                        searchByAddress(textView.getText().toString());
                    }
                    return false;
                }
            });

        }

        settingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The map and view updates are posted to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(map_2 != null) {
                            boolean user_map_touch_enabled = UserProfileHandler.user_map_touch_enabled(getActivity());
                            // Gestures stay on if the user setting allows map touch, or if the map
                            // was unlocked by hand. The unlock button is shown only when the
                            // setting leaves touch off, because only then does it do anything.
                            boolean gestures_enabled = user_map_touch_enabled || !mapManuallyLocked;
                            mapContainerSelectUnlockMapButton.setVisibility(user_map_touch_enabled ? View.GONE : View.VISIBLE);
                            map_2.getUiSettings().setAllGesturesEnabled(gestures_enabled);
                        }
                    }
                });
            }
        };
        // Settings changes arrive as this broadcast through the navigation drawer. Each one
        // recomputes the gesture lock above.
        NavigationDrawerFragment.getInstance().registerReceiver(settingsReceiver, new IntentFilter("gr.lanleza.client.SETTINGS_UPDATED_ACTION"));

        return rootView;
    }

}
