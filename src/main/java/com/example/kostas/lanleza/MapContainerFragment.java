/*
 * Runs a taxi-booking map screen in three modes. Default mode polls the server for nearby taxis
 * around the map centre and filters them by car type and service area. Waiting mode places a call
 * and polls for the taxis that accept it. Coming mode tracks those taxis until each reports status
 * 3 or 254. All server traffic goes through the static Volley queue_request, and each Handler loop
 * sends a new request only after the previous reply has set its finished_* flag. onMapReady wires
 * the map callbacks, including a debounced reverse geocode whose results feed call placement,
 * campaigns and the pickup-time info window.
 */
package com.example.kostas.lanleza;

import Adapters.ComingTaxisAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.squareup.picasso.Picasso;
import definitions.CallDataHandler;
import definitions.CallUnexpectedKilled;
import definitions.CitiesHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;
import definitions.VisitedCampaign;

import interfaces.GetCallDetailsIF;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import map.CameraPositionWrapper;
import map.MapWrapper;
import map.MapWrapperMapFragment;
import map.MapWrapperMarker;
import map.MapWrapperMarkerOptions;
import map.PolygonOptionsWrapper;
import map.PolygonWrapper;
import map.PolylineOptionsWrapper;
import map.PolylineWrapper;
import map.ProjectionWrapper;
import misc.ConvertMetrics;
import misc.ConvertToMd5;
import misc.JsonParamsToString;
import misc.PaypalNew;
import misc.PolygonHelper;
import misc.RandomNumber;
import misc.VehtypeMask;

import objects.AreaType;
import objects.CallResult;
import objects.Campaign;
import objects.CarType;
import objects.City;
import objects.Favorite;
import objects.Taxi;
import objects.UserRank;
import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tasks.GetCallDetailsTask;

/**
 * Fragment that drives the map screen. Holds the state it relies on: taxi and
 * call lists, the bottom bars and coming-taxi views, map and geocoding handles,
 * and a few flags and preferences.
 */
public class MapContainerFragment extends Fragment implements GetCallDetailsIF,MapWrapperMapFragment.OnMapReadyListener {

  /**
   * Debounce delay in milliseconds between the last qualifying camera change and the reverse
   * geocode of the map centre. Each new change restarts the timer, so a drag that keeps moving
   * fires one lookup 750 ms after it stops rather than one per frame.
   */
  protected static final long GEOCODE_TIMER_TIMEOUT = 750L;
  private static final String TAG = "MapContainerFragment";

  /**
   * Shows up to ten geocoder matches for a typed address. It is hidden again, with its adapter
   * removed, after the user picks a row or taps the map.
   */
  ListView search_results_list;
  // keep addresses from geo-coder
  List<Address> current_address_results = new ArrayList<>();
  /**
   * Created in onMapReady, so searchByAddress and geocodeMarker need the map to be ready before
   * they run; before that this field is null.
   */
  private Geocoder geocoder;
  /**
   * The pending reverse-geocode task. new_update_address_text_after_delay cancels it before
   * starting another, so a stale lookup cannot overwrite the search text with an older address.
   */
  protected AsyncTask<LatLng, Void, Address> geocodeMarkerTask;
  /**
   * Debounce timer for reverse geocoding; it is cancelled, purged and replaced on every qualifying
   * camera change.
   */
  protected Timer geocodeTimer;
  EditText map_search;

  /**
   * Taxis that accepted the current call, parsed from the cr_json reply. It is static and public,
   * and is read by the coming-taxi poll, the completed-row update, the cost request and
   * update_coming_taxis_list, which pairs it by index with coming_taxi_array_list.
   */
  public static ArrayList<CallResult> call_results_array;
  /**
   * Service areas, each carrying an invisible polygon on the map. refresh_car_types tests the map
   * centre against them to decide which car types apply where the user is looking.
   */
  ArrayList<AreaType> area_types;
  ArrayList<City> cities_list;
  ArrayList<Campaign> campaigns_list;
  /**
   * When true, the next nearby request asks the server for car types and areas. filter_bar_handler
   * clears it once it has used them, and it is set again when the map centre leaves
   * nearby_polygon.
   */
  Boolean get_vehtypes;
  /**
   * Taxis currently drawn in default mode, each linked to its marker and polyline. showTaxisOnMap
   * diffs every new response against this list instead of redrawing everything.
   */
  ArrayList<Taxi> taxi_array_list;
  /**
   * Scratch list refilled from each nearby response before it is handed to showTaxisOnMap.
   */
  ArrayList<Taxi> taxi_array_list_new;
  /**
   * Taxis drawn in coming mode. It plays the same diffing role as taxi_array_list, but for the
   * taxis of the accepted call.
   */
  ArrayList<Taxi> coming_taxi_array_list;
  ArrayList<Taxi> coming_taxi_array_list_new;
  /**
   * Taxi numbers already announced by taxi_arrived_notification, so each taxi triggers the arrival
   * notification at most once per call. restore_to_default_mode empties it.
   */
  ArrayList<String> coming_taxis_arrivated;
  ComingTaxisAdapter coming_taxis_adapter;
  ProgressBar coming_taxis_progressBar;
  ArrayList<CarType> car_types;
  /**
   * Currently selected car type.
   */
  private String selected_car_type;
  LinearLayout type_selected_linear;
  TextView type_selected_string;
  LinearLayout cars_container;
  /**
   * Set in onMapReady. It is null until then and stays null when Google Maps is absent, so
   * handlers that can run early check it before use.
   */
  MapWrapper mapWrapper;
  MapWrapperMapFragment mapFragment;
  /**
   * Set once the map reports it has loaded. The map-type button and the camera-driven geocoding
   * both wait for it.
   */
  Boolean map_is_loaded;
  View rootView;
  FrameLayout popup_container;
  ImageView change_map_type;
  private ImageView mapContainerSelectUnlockMapButton;
  private static final long UNLOCK_MAP_DELAY = 300000L; // 5 minutes
  final JSONObject selected_data_for_request = null;
  /**
   * Set while the info window shows an estimate or shows every taxi occupied, and reset each time
   * the window contents are rebuilt.
   */
  boolean approve_call_taxi;
  /**
   * Lets a tap on the estimate info window start call_taxi_clicked. Only the estimate state of the
   * window sets it to true.
   */
  boolean call_button_when_info_clicked;
  /**
   * Taken from the nearby reply's show_car_types key, and true when the key is missing. It decides
   * whether the car-type bar is expanded or only its controls are shown.
   */
  Boolean show_car_types;
  /**
   * Counts taxis with a non-zero mask seen during one showTaxisOnMap pass; get_nearby_taxis resets
   * it. When it equals the taxi count and is non-zero, the info window shows its no-taxis state.
   */
  int occupied_taxis_counter;
  // nearby markers
  Handler get_near_by_handler;
  /**
   * Ends up holding the linuxTime of the last taxi in the latest nearby reply that carried one.
   */
  long _latest_nearby_epoch;
  /**
   * Invisible rectangle built from the min and max bounds of the car-types block. When the map
   * centre leaves it, a fresh car-type request is made.
   */
  PolygonWrapper nearby_polygon;
  /**
   * The half-size marker at the map centre whose info window shows the pickup estimate. It is
   * removed and nulled before each reverse geocode and whenever the map is cleared, and
   * time_to_nearest_taxi recreates it when needed.
   */
  MapWrapperMarker marker_for_est_time_info;
  /**
   * Number of nearby taxis whose marker has reached its final position in the current pass.
   * checkIsAllTaxisFinished compares it with the size of taxi_array_list.
   */
  int finished_nearby_animations_counter;
  /**
   * Same counter for coming taxis, compared with the size of coming_taxi_array_list.
   */
  int finished_coming_animations_counter;
  /**
   * True after the centre moves and until the next nearby reply is drawn. While it is true, the
   * info window shows its loading state.
   */
  boolean moved_map;
  /**
   * Camera target of the last change that was not negligible. It starts at 0,0 so the first real
   * camera change is processed.
   */
  private LatLng previousTarget = new LatLng(0.0, 0.0);
  private boolean mapManuallyLocked = true; // Start locked by default
  /**
   * Re-lock timer started when the map is unlocked; toggleMapLock replaces it on each toggle.
   */
  private Timer mapTimer;
  /**
   * Latest user location reported by the map. It is null until the first fix, and in that case
   * call_taxi_clicked skips its distance checks.
   */
  Location my_location_global;
  Handler taxi_positions_handler;
  TextView taxis_summary_text;
  TextView taxi_more;
  TextView driver_more;
  /**
   * Shortest distance in meters from the pick-up point to a mask-0 taxi. call_taxi_clicked
   * recomputes it, starting from 1,000,000 m each time.
   */
  float distanceToNearestTaxi;

  /**
   * Handles the create-favorite and edit-favorite broadcasts. It is created and registered in
   * onMapReady.
   */
  private BroadcastReceiver respondLastPositionReceiver;
  /**
   * Reapplies the map-touch setting whenever the settings-updated broadcast arrives.
   */
  private BroadcastReceiver settingsReceiver;
  SharedPreferences shared_preferences;

  /**
   * Blocking progress dialog shown while a call is placed or resumed. It is static so other
   * classes can reach it.
   */
  public static ProgressDialog loader;

  //Payment Dialog
  public static PayDialogFragment pay_dialogFragment;
  //Calls and Payments
  private GetCallDetailsTask get_call_details_task;
  /**
   * Single Volley queue shared by every request here, including the static cancel_taxi. It is
   * created in onCreateView, so static callers need the fragment to have been created first.
   */
  public static RequestQueue queue_request;
  /**
   * Fragment manager saved in onCreateView for the static send_message_to_driver.
   */
  static FragmentManager temp_fragment_manager;
  public static CheckBox visible_or_not;

  /**
   * Server id of the current call. It comes from the second line of the place-call reply, or from
   * the killed-call store on resume, and is empty when there is no call.
   */
  String call_id;
  /**
   * Time in milliseconds when the call was placed or resumed. get_call_results_again measures its
   * polling timeout from this value.
   */
  long call_result_millisecs;

  /**
   * Fixed centre marker drawn over the map. Its size sets the size of the estimate marker and the
   * info window spacer, and time_to_nearest_taxi waits until it has been laid out.
   */
  ImageView iq_marker;

  /**
   * Favorites drop-down that opens only through its button; direct touches on the spinner are
   * swallowed.
   */
  private Spinner mapContainerSelectFavoriteSpinner;
  /**
   * True while the favorite name editor is showing. While it is true, the estimate info window
   * stays hidden.
   */
  private boolean showingFavorites;
  AlphaAnimation loading_problem_animation;
  TextView loading_problem_text;

  /**
   * Rank parsed from the campaigns reply. It is used to filter campaigns by TargetUserRank and is
   * passed to the campaign dialog.
   */
  UserRank user_rank;

  /**
   * Count of coming-taxi position requests, sent as dcc. It is reset to 0 when coming polling
   * starts and is unboxed on every request.
   */
  Integer getting_taxi_positions_counter;
  /**
   * Mirror of the get_taxi_positions_flag preference. The coming-taxi poll re-reads the preference
   * on every tick.
   */
  Boolean active_taxi_positions_handler;

  /**
   * Mirror of the get_taxis_flag preference, which gates the nearby-taxi poll and the estimate
   * marker. It is unboxed in conditions, so it must be set before time_to_nearest_taxi or the info
   * window read it.
   */
  Boolean active_taxi_handler;

  /**
   * True while a nearby request is in flight. Meanwhile the info window shows its loading state.
   */
  boolean getting_taxi_positions;

  /**
   * Set when a search result recentres the map. The next camera change then skips reverse
   * geocoding and keeps the chosen address in the search box.
   */
  Boolean centered_after_search;
  /**
   * Lets location updates recentre the map. It is true on resume and cleared once a centring
   * animation ends or is cancelled.
   */
  Boolean allow_center_map;

  Boolean finished_changed_cam;
  /**
   * Gates the nearby poll. It is false from the start of a request until every marker of that
   * reply has settled.
   */
  Boolean finished_showing_taxis;
  /**
   * Gates the coming-taxi poll in the same way.
   */
  Boolean finished_get_taxi_positions;

  /**
   * False while a cr_json call-result request is in flight.
   */
  Boolean finished_get_call_results;

  /**
   * Smallest estTime among mask-0 taxis in the last nearby reply, in seconds, or Integer.MAX_VALUE
   * when there is none.
   */
  private Integer nearest_est_time;

  // bottom bar
  RelativeLayout bottom_bar_main;
  RelativeLayout bottom_bar_cars;
  ImageView bottom_bar_cars_left;
  ImageView bottom_bar_cars_right;
  ImageView bottom_bar_filter;
  ImageView bottom_bar_menu;
  LinearLayout completed_linear_top;
  LinearLayout complete_linear_button;
  public static Button complete_call_pay;
  Button complete_call_campaigns;
  Button complete_call_finish;

  // coming taxi view
  LinearLayout bottom_coming_view;
  RelativeLayout bottom_coming_view_car;
  RelativeLayout bottom_coming_view_driver;
  ImageView bottom_coming_view_close;
  TextView bottom_coming_car_details;
  ImageView bottom_coming_car_photo;
  TextView bottom_coming_driver_details;
  ImageView bottom_coming_driver_photo;

  // call results
  LinearLayout call_results_container;
  ListView call_results_list;
  TextView call_results_pickup_address;
  Button call_results_cancel;

  /**
   * Rows for the coming-taxis list. update_coming_taxis_list rebuilds them with live distances and
   * taxi statuses.
   */
  ArrayList<CallResult> call_results_data;


    /**
     * Initialises MapWrapper and all list and flag state, inflates the layout and wires its
     * controls. Then, when Google Maps is installed, it adds the map fragment and starts the
     * nearby-taxi poll. Fields are set before the layout and the cities request because the
     * listeners and the reply handlers read them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Must run before the map fragment is created further down. It uses the user's stored map
        // type and the server's map token.
        map.MapWrapper.Init(this.getActivity(), UserProfileHandler.user_map_type(getActivity()),ServerSettingHandler.mapBoxToken(getActivity()));

        show_car_types=false;
        car_types=new ArrayList<>();
        area_types=new ArrayList<>();
        cities_list=new ArrayList<>();
        taxi_array_list=new ArrayList<>();
        taxi_array_list_new=new ArrayList<>();
        coming_taxi_array_list=new ArrayList<>();
        coming_taxi_array_list_new=new ArrayList<>();
        // Starts in the loading state, so the info window shows progress until the first nearby
        // reply is drawn.
        getting_taxi_positions=true;
        occupied_taxis_counter=0;

        // Marks the user for automatic login on the next start.
        UserProfileHandler.save_autologin(this.getActivity(),true);

        // Asks the user to enable GPS when that provider is off.
        check_gps_enabled_or_not();
        // Kept so the static send_message_to_driver can show its dialog.
        temp_fragment_manager=getFragmentManager();

        call_results_array=new ArrayList<>();
        coming_taxis_arrivated=new ArrayList<>();

        call_results_data=new ArrayList<>();

        // Back cannot dismiss the loader. Code dismisses it when a call request ends, succeeds or
        // is abandoned.
        loader=new ProgressDialog(getActivity());
        loader.setCancelable(false);

        call_id="";
        shared_preferences= PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The nearby poll re-reads this flag on every tick, so it must be true before
        // get_near_by_interval starts.
        shared_preferences.edit().putBoolean("get_taxis_flag",true).apply();
        // One queue serves every request in the class; start() is called before any request is
        // added.
        queue_request = Volley.newRequestQueue(getActivity());
        // These three flags start true so the first tick of each poll sends a request instead of
        // waiting.
        finished_showing_taxis=true;
        finished_get_call_results=true;
        finished_get_taxi_positions=true;
        queue_request.start();
        finished_changed_cam=true;
        // There is no estimate until a nearby reply brings a mask-0 taxi.
        nearest_est_time=Integer.MAX_VALUE;
        selected_car_type="";
        map_is_loaded=false;


        // cities_list is created above, so the reply can append to it.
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

        // Tapping the driver or car panel toggles its details text between visible and invisible.
        bottom_coming_view_driver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                // Hides the whole taxi-details panel. The panel reopens from a row tap in the
                // coming-taxis list.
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
                    // Ignored until the map has loaded, since mapWrapper may still be null. Each
                    // tap flips between mode 0 and mode 1.
                    if (mapWrapper.getMapMode() == 0)
                        mapWrapper.setMapMode(1);
                    else
                        mapWrapper.setMapMode(0);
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

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());

                builder.setTitle(getResources().getString(R.string.cancel_call)).
                        setMessage(getResources().getString(R.string.cancel_all_taxis)).
                        setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // 0 marks a cancel by the user. cancel_call then shows no extra
                                // dialog and returns to default mode when the server replies OK.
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
        // Consumes every touch, so the spinner opens only through the favorites button's
        // performClick.
        mapContainerSelectFavoriteSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mapContainerSelectFavoriteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is set by the favorites button, so each item is a Favorite or an
                // EmptyFavorite placeholder.
                Favorite f = (Favorite) parent.getAdapter().getItem(position);
                // Placeholder EmptyFavorite rows do not move the camera. mapWrapper can still be null
                // here if the map is not ready yet.
                if(!CallTaxiDialogFragment.FavoritesAdapter.EmptyFavorite.class.isAssignableFrom(f.getClass())) {
                    if (mapWrapper != null) {
                        mapWrapper.animateCamera(new LatLng(f.getLatitude(), f.getLongitude()));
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
                // A fresh adapter on every tap picks up favorites saved since the last one.
                CallTaxiDialogFragment.FavoritesAdapter f = new CallTaxiDialogFragment.FavoritesAdapter(getActivity(), true);
                if(!f.hasFavorites()) {
                    // With no favorites, an alert offers to open the side bar through
                    // showFavorites.
                    f.showNoFavoritesAlert(new Runnable(){
                        @Override
                        public void run() {
                            showFavorites();
                        }
                    });
                }else{
                    mapContainerSelectFavoriteSpinner.setAdapter(f);
                    // setDropDownWidth needs API 16, so older devices keep the default width. The
                    // list is made as wide as the search box.
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        mapContainerSelectFavoriteSpinner.setDropDownWidth(map_search.getWidth());
                    }
                    // Opens the drop-down in code, because touches on the spinner itself are
                    // consumed.
                    mapContainerSelectFavoriteSpinner.performClick();
                }
            }
        });

        mapContainerSelectUnlockMapButton=(ImageView)rootView.findViewById(R.id.mapContainerSelectUnlockMapButton);
        mapContainerSelectUnlockMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while unlocked locks the map at once. Unlocking first asks for
                // confirmation, and then lasts until the timer in toggleMapLock locks it again.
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

                // Asks for confirmation before complete_call_mode, which stops position polling
                // and clears the stored killed call.
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());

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
        if (ServerSettingHandler.paymentEnabled(getActivity()))
            complete_call_pay.setVisibility(View.VISIBLE);
        else
            complete_call_pay.setVisibility(View.GONE);


        complete_call_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // pay for the call
                debug("Pay");
                // Fetches call details. GetCallDetailsTaskCompleted then opens payment for the
                // chosen call.
                get_cost_from_server();

            }
        });

        complete_call_finish=(Button)rootView.findViewById(R.id.complete_call_finish);
        complete_call_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                debug("Finish");
                // Clears the stored killed call first, so the next map load does not offer to
                // resume a finished call.
                save_empty_killed_call();
                restore_to_default_mode();

            }
        });


        complete_call_campaigns=(Button)rootView.findViewById(R.id.complete_call_campaigns);
        complete_call_campaigns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                debug("Campaigns");
                CampaignsListDialogFragment campaigns_list_fragment=new CampaignsListDialogFragment();
                campaigns_list_fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                campaigns_list_fragment.show(getFragmentManager(), "campaigns_list_dialog_fragment");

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

        // Final so the arrow click listeners can scroll it.
        final HorizontalScrollView sv=(HorizontalScrollView)rootView.findViewById(R.id.carsScroll);
        bottom_bar_cars_left=(ImageView)rootView.findViewById(R.id.bottom_bar_cars_left);
        bottom_bar_cars_right=(ImageView)rootView.findViewById(R.id.bottom_bar_cars_right);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            // api 17 and above
            Configuration config = getResources().getConfiguration();

            // mirror the scroll arrows for right-to-left layouts
            if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
            {
                bottom_bar_cars_left.setScaleX(-1f);
                bottom_bar_cars_right.setScaleX(-1f);

            }
        }




        bottom_bar_cars_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each arrow scrolls by its own integer resource, taken as pixels by scrollBy.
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



        // Handles only the Done action, and only for logging. When Google Maps is installed, a
        // second listener set further down replaces this one, since a TextView holds a single
        // editor-action listener.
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
        // Google Maps is installed. Without it, mapWrapper is never given a map here, and the handlers
        // that check mapWrapper for null rely on that check.
        if(MapWrapper.isGoogleMapsInstalled(getActivity()))
        {
            // Puts the wrapper's map fragment into the map frame. onResume later asks it for the
            // map with getMapAsync.
            mapFragment = MapWrapperMapFragment.newInstance(getActivity());

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            fragmentTransaction.replace(R.id.map_frame_layout, mapFragment.getFragment());
            fragmentTransaction.commit();


            // Starts the payment service through PaypalNew, using the app name and the vendor ids
            // and live flag from server settings.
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
                // The filter icon toggles the car-type bar with the height animations of expand
                // and collapse.
                if(bottom_bar_cars.getVisibility()==View.VISIBLE){
                    collapse(bottom_bar_cars,getActivity());
                }else{
                    expand(bottom_bar_cars,getActivity());
                }

            }
        });

        // Makes the first nearby request ask for car types and areas.
        get_vehtypes=true;



        // The selected-type label toggles the car-type bar in the same way as the filter icon.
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


        if(MapWrapper.isGoogleMapsInstalled(getActivity()))
        {
            get_near_by_handler=new Handler();
            taxi_positions_handler=new Handler();
            // The preference was set true above, so polling starts active.
            active_taxi_handler=shared_preferences.getBoolean("get_taxis_flag", true);
            debug("1: " + active_taxi_handler);
            // Schedules the first nearby poll after the refresh_nearby_taxis delay.
            get_near_by_interval();



            map_search.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
                {

                    if (actionId == EditorInfo.IME_ACTION_GO)
                    {
                        // Go on the keyboard runs a geocoder search on the typed text.
                        searchByAddress(textView.getText().toString());
                    }
                    return false;
                }
            });

        }

        settingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Posts the change to the UI thread. The change is skipped until mapWrapper is set
                // by onMapReady.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mapWrapper != null) {
                            boolean user_map_touch_enabled = UserProfileHandler.user_map_touch_enabled(getActivity());
                            // Gestures stay on when the user setting allows map touch or the map
                            // is manually unlocked, and the unlock button shows only when the
                            // setting is off. Example: setting off and map locked gives gestures
                            // off and the button visible.
                            boolean gestures_enabled = user_map_touch_enabled || !mapManuallyLocked;
                            mapContainerSelectUnlockMapButton.setVisibility(user_map_touch_enabled ? View.GONE : View.VISIBLE);
                            mapWrapper.getUiSettings().setAllGesturesEnabled(gestures_enabled);
                        }
                    }
                });
            }
        };
        // Registered through NavigationDrawerFragment. toggleMapLock, onMapReady and showFavorites
        // send this action to reapply the rule.
        NavigationDrawerFragment.getInstance().registerReceiver(settingsReceiver, new IntentFilter("gr.lanleza.client.SETTINGS_UPDATED_ACTION"));

        return rootView;
    }

    /**
     * Checks the pick-up before opening the call dialog. With a location fix it needs a geocoded
     * address, measures from the user to it, and then refuses at or beyond call_max_distance, asks
     * for confirmation over 150 m, or proceeds. Without a fix it goes straight to the snapshot and
     * dialog, and without Google Maps it only shows a toast.
     */
    public void call_taxi_clicked() {

        // Closes the car-type bar before any dialog opens.
        collapse
                (bottom_bar_cars
                        , getActivity());
        //看看是否安裝了Google Maps
        if (MapWrapper.isGoogleMapsInstalled(getActivity())) {

            if (my_location_global != null) {


                // With a fix but no geocoded address, the tap does nothing.
                if (current_address_results != null && current_address_results.size() > 0) {

                    // The first entry of the last reverse geocode, or of the chosen search
                    // results, is the pick-up point.
                    Address adr = current_address_results.get(0);
                    double lon = adr.getLongitude();
                    double lat = adr.getLatitude();


                    Location pick_up_loc = new Location("");

                    pick_up_loc.setLatitude(lat);
                    pick_up_loc.setLongitude(lon);

                    //開始計算上車點 與司機之間的距離

                    distanceToNearestTaxi = (float) Math.pow(10, 6);  //set to 1000000 meters

                    // Scans the drawn taxis for the nearest one. In this class the result is only
                    // passed to debug.
                    for (Taxi taxi : taxi_array_list) {

                        if (taxi.getLat() != null && taxi.getLng() != null && taxi.getMask().equals(0)) {    //如果這台車有記錄座標的話，而且它的狀態是0

                            Location each_taxi = new Location("");  //provider name is unnecessary


                            double each_taxi_lat_double = taxi.getLast_coordinate().latitude;
                            double each_taxi_lng_double = taxi.getLast_coordinate().longitude;


                            each_taxi.setLatitude(each_taxi_lat_double);
                            each_taxi.setLongitude(each_taxi_lng_double);
                            // Keeps the smaller distance. Taxis without coordinates or with a
                            // non-zero mask are skipped by the condition above.
                            if (each_taxi.distanceTo(pick_up_loc) < distanceToNearestTaxi) {
                                distanceToNearestTaxi = each_taxi.distanceTo(pick_up_loc);
                            }
                        }
                    }

                    debug("distanceToNearestTaxi: " + distanceToNearestTaxi);
                    debug("first_radius in meters: " + ServerSettingHandler.first_radius(getActivity()));


                    // The distance from the user's fix to the pick-up decides which branch runs
                    // below.
                    float distanceInMeters = my_location_global.distanceTo
                            (pick_up_loc);
                    String distance_string;
                    // Any metric setting containing 'k' means kilometres: 1234 m reads 1.23 km and
                    // 800 m reads 800 meters. Otherwise miles are shown, and 1234 m reads 0.77
                    // miles.
                    if (UserProfileHandler.user_distance_metric(getActivity()).toLowerCase().contains("k")) {

                        if (distanceInMeters > 1000) {
                            float distanceInKilometers = distanceInMeters / 1000;
                            distance_string = String.format(Locale.US, "%.2f %s", distanceInKilometers, getResources().getString(R.string.kilometers));
                        } else {
                            distance_string = String.format(Locale.US, "%.0f %s", distanceInMeters, getResources().getString(R.string.meters));
                        }

                    } else {
                        float distanceInMiles = (distanceInMeters / 1000) * 0.621371f;

                        distance_string = String.format(Locale.US, "%.2f %s", distanceInMiles, getResources().getString(R.string.miles));
                    }


                    // Beyond the server's maximum call distance, the call is refused with an alert
                    // and nothing else happens.
                    if (distanceInMeters >= ServerSettingHandler.call_max_distance(getActivity())) {

                        debug("distance is more than 10km");


                        String distance_10km;


                     if (UserProfileHandler.user_distance_metric(getActivity()).toLowerCase().contains("k")) {
                            // The dialog names call_max_distance: 10000 m reads 10 km or 6.21 miles.
                            distance_10km = String.format(Locale.US, "%d %s", ServerSettingHandler.call_max_distance(getActivity()) / 1000, getResources().getString(R.string.kilometers));
                        }

                     else {
                            distance_10km = String.format(Locale.US, "%.2f %s", ServerSettingHandler.call_max_distance(getActivity()) / 1000f * 0.621371f, getResources().getString(R.string.miles));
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

                        // Between 150 m and the maximum, the user confirms the distance first. For
                        // example, a pick-up 400 m from the fix opens ask_about_distance.
                        debug("distance over 150m");
                        ask_about_distance(distance_string);
                    } else {

                        // Within 150 m the call dialog opens without asking.
                        debug("fair enought distance less than 200m");
                        take_snapshot_and_show_call_taxi();
                    }
                }

            } else {
                // No location fix yet, so the distance checks are skipped.
                take_snapshot_and_show_call_taxi();
            }
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.cant_place_calls_no_google_maps_installed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the lock state and broadcasts the settings action, so settingsReceiver recomputes
     * gesture support. Any pending re-lock timer is cancelled first, so each unlock gets a fresh
     * five-minute window and locking stops the countdown.
     */
    private void toggleMapLock(boolean lock) {
        mapManuallyLocked = lock;
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("gr.lanleza.client.SETTINGS_UPDATED_ACTION"));

        if (mapTimer != null) {
            mapTimer.cancel();
            mapTimer.purge();
        }
        if (!lock) {
            // lock the map again after five minutes
            mapTimer = new Timer();
            // Runs on the Timer's own thread. The lock is therefore applied on the UI thread, and
            // skipped once the fragment has no activity.
            mapTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null)
                                toggleMapLock(true);
                        }
                    });
                }
            }, UNLOCK_MAP_DELAY);
        }
    }

    /**
     * Animates to the given location at zoom 17, or at zoom 16 for two server ids read from
     * resources. Either outcome clears allow_center_map, so later location fixes no longer
     * recentre. On cancel, the address is refreshed from wherever the camera stopped.
     */
    public void center_map_on_my_location(Location my_location) {


        if (my_location != null) {

            LatLng my_lat_long = new LatLng(my_location.getLatitude(), my_location.getLongitude());

            int zoomLevel = 17;
            if (getResources().getString(R.string.server_id).equals("45") || getResources().getString(R.string.server_id).equals("57")) {
                zoomLevel = 16;
            }
            mapWrapper.animateCamera(my_lat_long, zoomLevel, 0.0f, 0.0f, new MapWrapper.CancelableCallback() {
                @Override
                public void onFinish() {

                    allow_center_map = false;

                    debug("Updated address text on finish zooming");
                }

                @Override
                public void onCancel() {

                    allow_center_map = false;

                    CameraPositionWrapper new_cam_pos = mapWrapper.getCameraPosition();

                    // Looks up the address for the position where the cancelled animation left the
                    // camera.
                    new_update_address_text_after_delay(new_cam_pos);

                    debug("Updated address text on cancel zooming");
                }
            });

        } else {
            debug("Not yet got my Location");
        }
    }

    /**
     * Grows the view from height 0 to the bottom-bar height over one millisecond per dp. For
     * example, 56 dp at density 3 is 168 px and takes 56 ms.
     */
    public static void expand(final View v, final Context context) {


        final int targetHeight = (int) context.getResources().getDimension(R.dimen.bottom_bar_height);

        // Measures with the target height before the layout height is forced to 0.
        v.measure(RelativeLayout.LayoutParams.MATCH_PARENT, targetHeight);

        // Sets height 0 before VISIBLE so the view starts collapsed when it appears.
        v.getLayoutParams().height = 0;

        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Snaps to the exact target on the last frame, since the truncated product can
                // fall a pixel short: 168 times 0.999 truncates to 167.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? targetHeight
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

    /**
     * Shrinks the view from its measured height to 0 and then makes it INVISIBLE. The toggles
     * elsewhere test against VISIBLE, so this ends the bar as collapsed. It uses the same 1 dp per
     * ms timing as expand.
     */
    public static void collapse(final View v, final Context context) {

        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.getLayoutParams().height = 0;
                    v.requestLayout();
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


    /**
     * Adds one tile per car type to the container, loads its picture with Picasso and caches it
     * through download_image for map markers. Tiles are tagged 'car_image' plus the id so clicks
     * can find every tile again. A click selects a type and dims the others to 0.5, and clicking
     * the selected type again clears the filter. refresh_car_types empties the container before
     * calling.
     */
    public void refresh_car_type_list(LayoutInflater inflater, final ViewGroup container, ArrayList<CarType> carTypeArrayList) {

        debug("refresh_car_type_list");


        for (final CarType carType : carTypeArrayList) {

            LinearLayout L = (LinearLayout) inflater.inflate(R.layout.car_for_scroll, container, false);

            TextView car_title = (TextView) L.findViewById(R.id.car_type_name);
            car_title.setText(carType.getName());

            ImageView car_image = (ImageView) L.findViewById(R.id.car_image);


            // The tag is how the click handler finds this image among all tiles.
            car_image.setTag("car_image" + carType.getCar_id());


            Picasso.with(getActivity()).setIndicatorsEnabled(false);
            Picasso.with(getActivity())
                    .load(carType.getImage_url())
                    .into(car_image);

            // A tile is dimmed only when another type is selected; with no selection every tile is
            // fully opaque.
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

                    // Looks the tile up again by tag inside the container.
                    final ImageView car_image = (ImageView) container.findViewWithTag("car_image" + carType.getCar_id());

                    if (!selected_car_type.equals("")) {


                        // Tapping the selected type again clears the filter. Every tile returns to
                        // full opacity, and the filter icon replaces the label.
                        if (selected_car_type.equals(carType.getCar_id().toString())) {


                            bottom_bar_filter.setVisibility(View.VISIBLE);
                            type_selected_linear.setVisibility(View.INVISIBLE);
                            type_selected_string.setText("");


                            for (CarType carType1 : car_types
                                    ) {

                                ImageView previous_image_selected = (ImageView) container.findViewWithTag("car_image" + carType1.getCar_id());

                                if (previous_image_selected != null) {
                                    previous_image_selected.setAlpha(1.0f);  //show every car type as unfiltered
                                }

                            }

                            selected_car_type = "";  //put an empty String at selected car id
                        } else {


                            // Tapping another type switches the selection: all tiles dim, and then
                            // the tapped one is restored to full opacity.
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


                        // First selection from no filter, with the same steps as switching.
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


            // Saves the picture as veh_<id>.png for showTaxisOnMap, which uses a default icon
            // until the file exists.
            download_image(carType.getImage_url(), carType.getCar_id().toString());
        }

                // Bar controls change only while the search box is visible, which holds outside
                // coming mode. With no applicable car types, the controls are hidden.
                if (map_search.getVisibility() == View.VISIBLE) {


                    if (carTypeArrayList.size() > 0) {

                        // show_car_types from the server decides whether the car-type bar itself
                        // is expanded or only its controls are shown.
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

    /**
     * With true, expands the car-type bar if it is hidden and shows the selected-type label, or
     * the filter icon when nothing is selected. With false, collapses the bar, hides both controls
     * and clears the label.
     */
    public void show_arrow_bar_with_car_types(Boolean show) {

        if (show) {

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

    /**
     * Same as show_arrow_bar_with_car_types, but never expands or collapses the car-type bar.
     */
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

    /**
     * Fetches a picture through the Volley queue and writes it to the files dir as
     * veh_<car_id>.png. The thread only adds the request; Volley runs it and delivers the bitmap
     * on the main thread, where the file is written. Max width and height 0 keep the original
     * size, and the PNG quality argument is ignored because PNG is lossless.
     */
    public void download_image(final String url, final String car_id) {

        new Thread(new Runnable() {

            @Override
            public void run() {


                ImageRequest ir = new ImageRequest(
                        url,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {

                                // Skipped when the fragment is detached, since the files dir comes
                                // from the activity.
                                if (getActivity() != null) {
                                    File file = new File(getActivity().getFilesDir(), "veh_" + car_id + ".png");

                                    try {
                                        FileOutputStream ostream = new FileOutputStream(file);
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

	/**
	 * Requests the taxis around the map centre and, on success, parses car types, areas and taxis
	 * and hands them to showTaxisOnMap. finished_showing_taxis stays false while the request runs.
	 * Every exit path either sets it true again or leaves that to the marker animations, so the
	 * poll can continue.
	 */
	public void get_nearby_taxis() {

        // No map yet: the request is marked finished so the next poll tick can try again.
        if(mapWrapper == null) {

            finished_showing_taxis = true;

            return;

        }

		// Maps a bare language code to the locale form sent to the server.
		JSONObject lang_dict = new JSONObject();

		try {

			lang_dict.put("en", "en_US");
			lang_dict.put("el", "el_GR");
			lang_dict.put("tr", "tr_TR");
			lang_dict.put("de", "de_DE");
			lang_dict.put("es", "es_ES");
			lang_dict.put("bg", "bg_BG");

		} catch (JSONException e) {

			e.printStackTrace();

		}

		String lang_for_send;

		// Below Lollipop the raw locale string is sent. From Lollipop on, the string is looked up
		// in lang_dict, and the raw string is used when it is absent: 'el' sends el_GR, while
		// 'fr_FR' sends fr_FR.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

			lang_for_send = getResources().getConfiguration().locale.toString();

			debug("current language: " + lang_for_send);

		} else {

			try {

				lang_for_send = lang_dict.getString(getResources().getConfiguration().locale.toString());

			} catch (JSONException e) {

				e.printStackTrace();

				lang_for_send = getResources().getConfiguration().locale.toString();

			}

			debug("current language: " + lang_for_send);

		}

		// Cleared here as well as by the poll, so a direct call also blocks the next poll until
		// the reply is drawn.
		finished_showing_taxis = false;

		// showTaxisOnMap recounts it for this reply.
		occupied_taxis_counter = 0;

		// Puts the info window into its loading state until the reply is drawn.
		showCallOutLoaderGettingTaxiPositions();

		// Drops any older nearby request still queued or running, so a late reply cannot redraw an
		// old centre.
		queue_request.cancelAll("get_near_by_taxis");

		CameraPositionWrapper new_cam_pos = mapWrapper.getCameraPosition();

		LatLng map_center = new_cam_pos.getTarget();

		double center_lat = map_center.latitude;

		double center_long = map_center.longitude;

		// Coordinates go to the server as integer degrees times 10^6, truncated toward zero:
		// 37.98381 becomes 37983810.
		int center_lat_int = (int)(center_lat * Math.pow(10, 6));

		int center_long_int = (int)(center_long * Math.pow(10, 6));

		debug("center_lat: " + center_lat + " center_long: " + center_long);

		debug("center_lat_int: " + center_lat_int + " center_long_int: " + center_long_int);

		String vehType = selected_car_type;

		// -1 asks for every car type.
		if(vehType.equals("")) {

			vehType = String.valueOf(-1);

		}

		debug("Requested VehType: " + vehType);


		String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()),
				ServerSettingHandler.postfix_url(getActivity()));

		// posX carries the longitude and posY the latitude; get_vehtypes goes out as the text true
		// or false.
		String url = web_server_url +
				"?calltype=call&tp=near_json&token=" +
				UserProfileHandler.token(getActivity()) +
				"&posX=" + center_long_int +
                "&posY=" + center_lat_int +
                "&vehType=" + vehType +
				"&get_vehtypes=" + get_vehtypes +
                "&lang=" + lang_for_send;

		// the token is masked so it does not end up in the log
		debug("Nearby taxis url: " + url.replaceAll("token=[^&]*", "token=***"));

		JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					debug("Response of nearby_json: " + response);

					// Refilled on each reply; showTaxisOnMap only reads it.
					taxi_array_list_new.clear();

					try {

						// If the view is gone, the reply is dropped and only the flags and loading
						// state are reset.
						if(getView() != null) {

							// Recomputed below from this reply's mask-0 taxis, so a reply with
							// none leaves no estimate.
							nearest_est_time = Integer.MAX_VALUE;

							if(response.has("show_car_types")) {

								show_car_types = response.getBoolean("show_car_types");

							} else {

								show_car_types = true;

							}

							ArrayList<CarType> carTypesForSent = new ArrayList<>();

							ArrayList<AreaType> areaTypesForSent = new ArrayList<>();

							// Car types and areas are parsed only when this request asked for
							// them.
							if(get_vehtypes && response.has("carTypes")) {

								JSONObject carTypes = response.getJSONObject("carTypes");

								JSONArray area_types = carTypes.getJSONArray("areas");

								JSONArray car_types = carTypes.getJSONArray("cartypes");

								// Bounds arrive as integer degrees times 10^6 and are divided back
								// to degrees.
								Integer min_lng = carTypes.getInt("min_lng");

								Integer min_lat = carTypes.getInt("min_lat");

								double min_lng_d = min_lng, min_lat_d = min_lat;

								min_lng_d = min_lng_d / Math.pow(10, 6);

								min_lat_d = min_lat_d / Math.pow(10, 6);

								Integer max_lng = carTypes.getInt("max_lng");

								Integer max_lat = carTypes.getInt("max_lat");

								double max_lng_d = max_lng, max_lat_d = max_lat;

								max_lng_d = max_lng_d / Math.pow(10, 6);

								max_lat_d = max_lat_d / Math.pow(10, 6);

								// The previous rectangle is emptied and removed before the new one
								// is added.
								if(nearby_polygon != null) {

									nearby_polygon.getPoints().clear();

									nearby_polygon.remove();

								}

								// Five points close the rectangle on its first corner. The polygon
								// is hidden and used only for PointInPolygon tests.
								nearby_polygon = mapWrapper.addPolygon(new PolygonOptionsWrapper()
										.add(new LatLng(max_lat_d, min_lng_d),
												new LatLng(max_lat_d, max_lng_d),
												new LatLng(min_lat_d, max_lng_d),
												new LatLng(min_lat_d, min_lng_d),
												new LatLng(max_lat_d, min_lng_d))
										.strokeColor(Color.argb(60, 255, 0, 1)));

								nearby_polygon.setVisible(false);

								for(int i=0;i<area_types.length();i++) {

									JSONObject area_dict = area_types.getJSONObject(i);

									debug("area_dict: " + area_dict);

									Integer area_id = area_dict.getInt("id");

									String area_name = area_dict.getString("name");

									String area_poly_string = area_dict.getString("poly");

									// The map polygon is added later by filter_bar_handler from
									// the encoded poly string.
									AreaType area_type = new AreaType(area_id, area_name, area_poly_string, null);

									areaTypesForSent.add(area_type);

								}

								for(int i=0;i<car_types.length();i++) {

									JSONObject car_dict = car_types.getJSONObject(i);

									Integer car_id = car_dict.getInt("vehType");

									String car_name = car_dict.getString("name");

									String car_image = car_dict.getString("picker_image");

									JSONArray areas_allow = car_dict.getJSONArray("areas_allow");

									JSONArray areas_reject = car_dict.getJSONArray("areas_reject");

									ArrayList<Integer> areas_allow_list = new ArrayList<>();

									int k;

									for(k=0;k<areas_allow.length();k++) {

										areas_allow_list.add(areas_allow.getInt(k));

									}

									ArrayList<Integer> areas_reject_list = new ArrayList<>();

									for(k=0;k<areas_reject.length();k++) {

										areas_reject_list.add(areas_reject.getInt(k));

									}

									// areas_allow and areas_reject hold area ids that
									// refresh_car_types matches against the areas containing the
									// map centre.
									CarType car_type = new CarType(car_id, car_name, car_image, areas_allow_list, areas_reject_list);

									carTypesForSent.add(car_type);

								}

							}

							if(response.has("Result")) {

								// A Result containing OK means the taxis array is present. Any
								// other value, or a missing Result, clears the map and draws an
								// empty list.
								if (response.getString("Result").contains("OK")) {

									JSONArray comps = response.getJSONArray("taxis");

									for (int i = 0; i < comps.length(); i++) {

										JSONObject taxi_i = comps.getJSONObject(i);

										String taxi_no = taxi_i.getString("taxino");

										Integer taxi_lat = taxi_i.getInt("lat");

										Integer taxi_lng = taxi_i.getInt("lng");

										String taxi_date = taxi_i.getString("date");

										Integer taxi_orientation = taxi_i.getInt("orient");

										// VehtypeMask.parseState turns the raw mask into the state
										// compared with 0 below and in showTaxisOnMap.
										Integer taxi_mask = VehtypeMask.parseState(taxi_i.getInt("mask"));

										String taxi_type = taxi_i.getString("vehType");

										// estTime arrives as text and is parsed to an int. The
										// estimate code divides it by 60 to get minutes.
										Integer taxi_est_time = Integer.parseInt(taxi_i.getString("estTime"));

										Log.i("taxi_est_time", "taxi_est_time: " + taxi_est_time);

										Long taxi_linux_time = null;

										if (taxi_i.has("linuxTime")) {

											taxi_linux_time = taxi_i.getLong("linuxTime");

											if (i == 0) {

												_latest_nearby_epoch = taxi_linux_time;

											} else {

												_latest_nearby_epoch = taxi_linux_time;

											}

											debug("linuxTime: " + taxi_linux_time);

										}

										// A missing "valid" key counts as invalid. An invalid
										// fix never moves a taxi already on the map, but a taxi
										// first seen with one is placed at the reported position.
										Boolean valid_position = false;

										if (taxi_i.has("valid")) {

											valid_position = taxi_i.getBoolean("valid");

											debug("valid: " + valid_position);

										}

										LatLng last_lat_lng = null;

											// Converts the reported integer position back to
											// degrees for last_coordinate; showTaxisOnMap decides
											// whether to use it.
											double lat = taxi_lat, lng = taxi_lng;

											lat = lat / Math.pow(10, 6);

											lng = lng / Math.pow(10, 6);

											last_lat_lng = new LatLng(lat, lng);


										String polyline_string = null;

										// Every taxi gets a polyline, empty when there is no poly
										// key, so showTaxisOnMap can read its points directly.
										PolylineOptionsWrapper polylineOptions = new PolylineOptionsWrapper();

										if (taxi_i.has("poly")) {

											polyline_string = taxi_i.getString("poly");

											List<LatLng> poly = PolygonHelper.decodePolygon(polyline_string);

											for (LatLng lat_lng_i : poly) {

												polylineOptions.add(new LatLng(lat_lng_i.latitude, lat_lng_i.longitude));

											}

										}

										// Width 0 keeps the path off screen; its points only guide
										// the marker animation.
										PolylineWrapper taxi_polyline = mapWrapper.addPolyline(polylineOptions);

										taxi_polyline.setWidth(0);

										debug("poly: " + polyline_string + "");

										// Only mask-0 taxis count toward the nearest estimate.
										// With mask-0 estimates 240 and 90 and a masked taxi at
										// 30, nearest_est_time becomes 90.
										if (taxi_mask.equals(0) &&
												taxi_est_time < nearest_est_time) {

											nearest_est_time = taxi_est_time;

                                        }

										Taxi taxi_new = new Taxi(taxi_no, taxi_lat, taxi_lng, taxi_orientation,
												taxi_date, taxi_mask, taxi_type, taxi_est_time, taxi_linux_time, valid_position,
												polyline_string, taxi_polyline, last_lat_lng, null, null, null, null);

										taxi_array_list_new.add(taxi_new);

									}

									// showTaxisOnMap sets finished_showing_taxis itself once the
									// markers settle.
									showTaxisOnMap(taxi_array_list_new, carTypesForSent, areaTypesForSent);

								} else {

									// Clearing the list before showTaxisOnMap means the empty
									// reply is not diffed against the old markers.
									taxi_array_list.clear();

									mapWrapper.clear();

									// Dropped so time_to_nearest_taxi adds a new estimate marker.
									marker_for_est_time_info = null;

									finished_showing_taxis = true;

									moved_map = false;

									hideCallOutLoaderGettingTaxiPositions();

									showTaxisOnMap(taxi_array_list_new, carTypesForSent, areaTypesForSent);

								}

							} else {

								taxi_array_list.clear();

								mapWrapper.clear();

								marker_for_est_time_info = null;

								finished_showing_taxis = true;

								moved_map = false;

								hideCallOutLoaderGettingTaxiPositions();

								showTaxisOnMap(taxi_array_list_new, carTypesForSent, areaTypesForSent);

							}

						} else {

							debug("Fragment not attached");

							finished_showing_taxis = true;

							moved_map = false;

							hideCallOutLoaderGettingTaxiPositions();

						}

						// Any parsed reply, even an empty one, clears the connection warning.
						hide_problem_connection();

					} catch (JSONException e) {

						e.printStackTrace();

						debug("Json parsing error for near_json");

						// A malformed reply is treated like a network error: warning shown, flags
						// reset.
						show_problem_connection();

						finished_showing_taxis = true;

						moved_map = false;

						hideCallOutLoaderGettingTaxiPositions();

					}

				}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				debug("Error Response: " + error);

				show_problem_connection();

				finished_showing_taxis = true;

				moved_map = false;

				hideCallOutLoaderGettingTaxiPositions();

			}

		});

		// The tag lets the next call cancel this request.
		req.setTag("get_near_by_taxis");

		// Add the request to the RequestQueue.
		queue_request.add(req);

	}

    /**
     * On the first reply after car types were requested, replaces car_types and adds an invisible
     * map polygon per area from its encoded poly string. Later calls skip that part. Either way it
     * ends by refreshing the car-type bar for the current map centre.
     */
    public void filter_bar_handler(ArrayList<CarType> newCarTypes, ArrayList<AreaType> newAreaTypes) {

        debug("filter_bar_handler: " + newAreaTypes);

        debug("filter_bar_handler newAreaTypes: " + newAreaTypes);

        if (get_vehtypes) {

            get_vehtypes = false;

            // remove the previous area polygons
            for (AreaType areaType : area_types) {

                // Each old area polygon is emptied and removed before the new set is drawn.
                areaType.getPolygon().getPoints().clear();

                areaType.getPolygon().remove();

            }

            car_types = newCarTypes;

            debug("newAreaTypes2: " + newAreaTypes);

            int k = 0;

            for (AreaType areaType : newAreaTypes) {

                debug("Area name: " + areaType.getName());

                List<LatLng> poly = PolygonHelper.decodePolygon(areaType.getPolygon_string());

                PolygonOptionsWrapper polygonOptions = new PolygonOptionsWrapper();

                for (LatLng lat_lng_i : poly) {

                    debug("Area: " + areaType.getName() +
                            " lat-lng: " + lat_lng_i.latitude + " " + lat_lng_i.longitude);

                    polygonOptions.add(
                            new LatLng(lat_lng_i.latitude, lat_lng_i.longitude));

                }

                PolygonWrapper area_polygon = mapWrapper.addPolygon(polygonOptions);

                area_polygon.setStrokeColor(Color.argb(60, 0, 255, 1));

                area_polygon.setVisible(false);

                areaType.setPolygon(area_polygon);

                // Writes the updated area back at its index; k tracks the position the for-each
                // does not give.
                newAreaTypes.set(k, areaType);

                k++;

            }

            area_types = newAreaTypes;

        }

        refresh_car_types();

    }

	/**
	 * Rebuilds the car-type bar for the map centre. A type is shown when any of its allowed areas
	 * contains the centre, then dropped if any rejected area does. With the centre in areas 1 and
	 * 2, a type allowing 2 stays, one allowing 1 but rejecting 2 is dropped, and one allowing only
	 * 3 never appears.
	 */
	public void refresh_car_types() {

		debug("refresh_car_types");

		// Needs mapWrapper; the camera target is the map centre under the fixed marker.
		LatLng my_position = mapWrapper.getCameraPosition().getTarget();

		ArrayList<AreaType> overlays = area_types;

		ArrayList<Integer> overlays_in = new ArrayList<>();

		for(AreaType areaType : overlays) {

			// An area whose polygon has not been added yet counts as not containing the point,
			// because PointInPolygon returns false for null.
			boolean contains = PointInPolygon(my_position, areaType.getPolygon());

			if(contains) {

				overlays_in.add(areaType.getArea_id());

			}

		}

		// Cleared here because refresh_car_type_list only appends tiles.
		cars_container.removeAllViews();

		ArrayList<CarType> vt = new ArrayList<>();

		for (CarType carType : car_types) {

			ArrayList<Integer> car_areas_allow = carType.getAreas_allow();

			for(int i=0;i< car_areas_allow.size();i++) {

				if(overlays_in.contains(car_areas_allow.get(i))) {

					vt.add(carType);

					break;

				}

			}

		}

		for (CarType carType : car_types) {

			ArrayList<Integer> car_areas_reject = carType.getAreas_reject();

			for(int i=0;i< car_areas_reject.size();i++) {

				if(overlays_in.contains(car_areas_reject.get(i))) {

					// Removes the first entry with the same id, then stops scanning.
					Iterator<CarType> iterator = vt.iterator();

					while(iterator.hasNext()) {

						CarType carType1 = iterator.next();

						if(carType1.getCar_id().equals(carType.getCar_id())) {

							vt.remove(carType1);

							break;

						}

					}

				}

			}

		}

		LayoutInflater inflater = LayoutInflater.from(getActivity());

		refresh_car_type_list(inflater, cars_container, vt);

	}

    /*
     * Map screen that shows nearby taxis, follows taxis coming to a placed call and marks a call
     * completed. Nearby taxis live in taxi_array_list and use type 0 in the helper methods; coming
     * taxis live in coming_taxi_array_list and use type 1.
     */
    //////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////  TAXIS ///////////////////////////////////
    /////////////////////////////////// ~ ///////////////////////////////////////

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

            // Marker for this taxi, new or reused; it is animated or placed after the branch.
            MapWrapperMarker marker;
            float taxis_alpha;

            // If taxi_from_taxis is null then this is a new taxi
            if (taxi_from_taxis == null) {

                // A new taxi always counts as changed, so its path is animated when the fix is
                // valid.
                taxi_epoch_changed = true;

                // Set the values of the new taxi (taxi_new)
                taxi_from_taxis = taxi_new;

                // Set the initial position to be the first coordinate of the polyline array
                PolylineWrapper taxi_poly = taxi_from_taxis.getPolyline();
                // The points come from the polyline built in get_nearby_taxis and are empty when
                // the server sent no poly.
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
                // Example: a 120 by 60 bitmap with a 48 px marker height gives ratio 2.0 and a
                // width of 96 px.
                int marker_height = (int) getActivity().getResources().getDimension(R.dimen.taxi_marker_height);
                int marker_width = (int) (ratio * marker_height);

                // Set the taxi marker alpha value based on the accounts of it's mask (if this is
                // a taxi filed for a passenger then alpha must be set to 0.3
                if (taxi_from_taxis.getMask() == 0) {
                    taxis_alpha = 1.0F;
                } else {
                    taxis_alpha = 0.3F;
                    // Each masked taxi adds one to the counter used for the all-occupied check.
                    occupied_taxis_counter++;
                }


                debug("bitmap width: " + myBitmap.getWidth() + " bitmap height: " + myBitmap.getHeight());
                debug("bitmap new width: " + marker_width + " bitmap new height: " + marker_height);

                // Create the new marker, set the marker position, icon and snippet, also set the
                // anchor points to 0.5 , so rotation will occur on the middle of the icon
                marker = mapWrapper.addMarker(new MapWrapperMarkerOptions()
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
                if (taxi_from_taxis.getLinux_time() == null ? taxi_new.getLinux_time() != null : !taxi_from_taxis.getLinux_time().equals(taxi_new.getLinux_time())) {
                    // Example: an old linuxTime of null and a new one of 1000 counts as changed,
                    // while 1000 and 1000 does not.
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
                taxi_from_taxis.getPolyline().remove();

                // Now set the new values of poly (the array with the coordinates) and
                // also set the value of the Polyline itself
                taxi_from_taxis.setPoly(taxi_new.getPoly());
                // The new polyline was already added to the map by get_nearby_taxis, so only the
                // reference is swapped.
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

                // Writes the updated object back at the taxi's index in taxi_array_list; it is the
                // same object already held there.
                updateTaxiWithId(taxi_from_taxis, 0);

            }
            // Get the polyline points of the taxi to animate the marker along them
            PolylineWrapper taxi_poly = taxi_from_taxis.getPolyline();
            List<LatLng> taxi_points = taxi_poly.getPoints();

            // If this taxi have a new polyline then run the animation otherwise set the new marker
            // position directly
            if (taxi_from_taxis.getPolyline() != null) {
                // Animates only a taxi with path points, new data and a valid fix. Otherwise the
                // marker is placed at last_coordinate and counted finished at once.
                if (taxi_points.size() > 0 && taxi_epoch_changed && taxi_from_taxis.getValid()) {
                    animateMarker(marker, taxi_points, 0, false, 0);
                } else {
                    // Placed directly at the last known coordinate, which for an invalid fix is
                    // the older position kept above.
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
        // Also covers an empty reply: with no taxis, the counter 0 meets the size 0 and the poll
        // is released.
        checkIsAllTaxisFinished(0);
        // Drawing the reply ends the moved-map loading state.
        moved_map = false;
        hideCallOutLoaderGettingTaxiPositions();
    }

    /**
     * Releases a poll once every marker of its kind has settled: type 0 sets
     * finished_showing_taxis and type 1 sets finished_get_taxi_positions. Example: with three
     * nearby taxis, two placed directly and one animated, the counter reaches 2 during the loop
     * and 3 when the animation's last segment ends. Only then does the flag turn true.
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
     * Linear search by taxi number; returns the first match, or null when no taxi has that number.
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
     * Replaces every entry with the same taxi number in the list chosen by type, 0 for nearby and
     * 1 for coming. i tracks the index because the for-each gives none. Any other type changes
     * nothing.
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
     * Removes each given taxi's path and marker from the map and drops it from the list for its
     * type. Nearby taxis get a polyline in get_nearby_taxis, while coming taxis without a poly key
     * have none, so only type 1 checks for null.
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
                if (taxi_for_removal.getPolyline() != null) {
                    taxi_for_removal.getPolyline().getPoints().clear();
                    taxi_for_removal.getPolyline().remove();
                }
                taxi_for_removal.getMarker().remove();
                coming_taxi_array_list.remove(taxi_for_removal);
            }
        }


    }

    /**
     * Slides the marker through taxi_points one segment at a time, 500 ms per segment, posting
     * frames every 16 ms on a Handler for the calling thread. Each segment starts from the
     * marker's current position and chains the next when it ends, so four points take about two
     * seconds. After the last point it counts the taxi finished for its type; with hideMarker true
     * the marker is hidden instead and nothing is counted.
     */
    public void animateMarker(final MapWrapperMarker marker, final List<LatLng> taxi_points, final int index,
                              final boolean hideMarker, final int type) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final ProjectionWrapper proj = mapWrapper.getProjection();
        final Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // t grows from 0 over 500 ms; at 250 ms elapsed the marker is halfway along the
                // segment.
                float t = interpolator.getInterpolation((float) elapsed
                        / 500);
                // Linear blend in latitude and longitude between the segment start and its target
                // point.
                double lng = t * taxi_points.get(index).longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * taxi_points.get(index).latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                // Frames continue while t is below 1.
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                        // More points remain, so the next segment starts from where this one
                        // ended.
                        if (index < taxi_points.size() - 1) {
                            int temp = index + 1;
                            animateMarker(marker, taxi_points, temp, false, type);
                        } else {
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

    protected void searchByAddress(final String locationName) {
        // Geocodes the typed text on a background thread, up to ten matches, then fills
        // search_results_list on the UI thread. Picking a row writes that address into the search
        // box, stores the whole result list in current_address_results, and centres the map on the
        // pick.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Address> results = geocoder.getFromLocationName(locationName, 10);
                    final Activity activity = getActivity();
                    // Stops if the fragment was detached during the lookup.
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Handle case of no address found.
                            if (results.size() > 0) {

                                search_results_list.setVisibility(View.VISIBLE);

                                Log.i("Map", "results: " + results);

                                ListAdapter ad = addressToList(activity, results);

                                // Handle selection of an address.
                                search_results_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                                            long id) {
                                        // position is the tapped row. The rows were built in the same order as
                                        // results, so it indexes straight into them.
                                        Address adrs = results.get(position);
                                        current_address_results = results;
                                        map_search.setText(formatAddress(adrs));
                                        // Makes the next camera change skip reverse geocoding, so
                                        // the picked address stays in the box.
                                        centered_after_search = true;
                                        Location selected_location = new Location("");
                                        selected_location.setLatitude(adrs.getLatitude());
                                        selected_location.setLongitude(adrs.getLongitude());
                                        center_map_on_my_location(selected_location);
                                        search_results_list.setAdapter(null);
                                        search_results_list.setVisibility(View.GONE);
                                    }
                                });
                                search_results_list.setAdapter(ad);
                            } else {
                                search_results_list.setVisibility(View.GONE);
                            }
                        }
                    });
                } catch (IOException e1) {
                    // Geocoder I/O failures are only logged; the list is left as it was.
                    Log.d("", e1.getMessage());
                }
            }
        }).start();
    }

    /**
     * Builds one row per address, in result order, each formatted by formatAddress.
     */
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

    /**
     * Joins up to three address lines: the first and second with a space, the third after a comma
     * with no space. Lines A, B and C give 'A B,C', and a lone line A gives 'A'.
     */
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

    /**
     * Resets the per-visit flags. When Google Maps is installed, it lets location updates centre
     * the map again and asks the map fragment for its map, with this fragment as the listener.
     */
    @Override
    public void onResume() {
        super.onResume();

        debug("MapContainer on Resume");

        centered_after_search = false;
        approve_call_taxi = false;
        call_button_when_info_clicked = false;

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

    /**
     * Leaves all three finished flags false and removes every pending runnable from both poll
     * handlers, so neither loop runs again until it is restarted.
     */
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

    /**
     * Switches from browsing to placing a call. It stops the nearby poll through its preference
     * flag, empties the taxi list, hides the centre marker and menu, and locks the side bar, then
     * sends the call with request_taxis.
     */
    public void change_to_waiting_taxi_mode() {

        // The nearby poll reads this flag on its next tick and stops rescheduling.
        shared_preferences.edit().putBoolean("get_taxis_flag", false).apply();

        taxi_array_list.clear();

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
        // lock_unlock(1) is used on every call-in-progress screen, and lock_unlock(0) on the way
        // back to default mode.
        NavigationDrawerFragment.lock_unlock(1);
        request_taxis();
    }

    /**
     * Shows the accepted taxis. It dismisses the loader, hides the search box, shows the results
     * panel with the pick-up address and starts the coming-taxi poll. With no accepted taxis, it
     * shows a toast and returns to default mode instead.
     */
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

        // The cancel-all button is shown only for two server ids from resources;
        // complete_call_mode hides it again for the same ids.
        if (getResources().getString(R.string.server_id).equals("45") || getResources().getString(R.string.server_id).equals("57")) {
            call_results_cancel.setVisibility(View.VISIBLE);
        }

        call_results_pickup_address.setText(String.format(Locale.US, "%s: %s %s", getActivity().getResources().getString(R.string.pickup_word),
                CallDataHandler.pick_up_address(getActivity()), CallDataHandler.pick_up_city(getActivity())));

        NavigationDrawerFragment.lock_unlock(1);

        active_taxi_positions_handler = true;
        // The coming poll re-reads this flag on every tick.
        shared_preferences.edit().putBoolean("get_taxi_positions_flag", true).apply();

        if (call_results_array.size() > 0) {
            // Clears the nearby markers before the coming markers are drawn. The finished flag is
            // set so the first tick sends a request.
            mapWrapper.clear();
            finished_get_taxi_positions = true;
            get_coming_taxis_interval();
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.no_available_taxis), Toast.LENGTH_SHORT).show();
            save_empty_killed_call();
            restore_to_default_mode();
        }

    }

    /**
     * Resumes a call whose id was restored into call_id by ask_if_resume_killed_call. It shows the
     * loader, sets the same bar state as waiting mode, stops the nearby poll and polls results
     * again. The timeout clock restarts now, not from when the call was first placed.
     */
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
            // A missing taxis_num throws JSONException and leaves the empty string.
            if (CallDataHandler.call_taxi_data(getActivity()).getString("taxis_num") != null) {
                taxi_num = CallDataHandler.call_taxi_data(getActivity()).getString("taxis_num");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        call_result_millisecs = System.currentTimeMillis();
        shared_preferences.edit().putBoolean("get_taxis_flag", false).apply();
        get_call_results(taxi_num);
    }

    /**
     * Marks the call complete. It swaps the complete button for the pay, campaigns and finish row,
     * stops position polling, clears the stored killed call, turns each result row into a tick,
     * and asks the server for points earned by the call.
     */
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

        save_empty_killed_call();

        // Remove cancel options and taxi num and show green tick to indicate order was completed
        for (int i = 0; i < call_results_array.size(); i++) {

            // Only update the rows that exist in the layout
            View car_view = rootView.findViewWithTag("coming_car_image" + i);
            View cancel_view = rootView.findViewWithTag("coming_car_cancel" + i);

            // Rows are tagged by index with coming_car_image, coming_car_cancel and
            // coming_car_number. Rows not yet built are skipped.
            if (car_view != null && cancel_view != null) {

                ImageView car = (ImageView) rootView.findViewWithTag("coming_car_image" + i);
                LinearLayout cancel = (LinearLayout) rootView.findViewWithTag("coming_car_cancel" + i);
                TextView textView_taxi_no = (TextView) rootView.findViewWithTag("coming_car_number" + i);

                car.setImageResource(R.drawable.tick_circle);

                cancel.setVisibility(View.INVISIBLE);
                textView_taxi_no.setVisibility(View.INVISIBLE);

                int tick_height = (int) getResources().getDimension(R.dimen.call_row_tick_height);

                car.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, tick_height));

            }
        }

        // Action type 1 with this call id; the points argument is not put in the request.
        get_points_task(1, -1, call_id);
    }

    /**
     * Asks Campains.aspx for credit earned by an action; actionID '-1' leaves out acID. A
     * resultCode of 0 shows the earned points in a dialog and a notification when campaigns are
     * enabled. Other codes and network errors only reach debug. A reply without resultCode keeps
     * 9999 and takes the default branch, and a reply with code 0 but no pts shows 0 points.
     */
    public void get_points_task(int actiontype , int points , String actionID)
    {
        // This local refers to the static queue_request, so points requests share the same queue
        // as call requests.
        RequestQueue queue_request = MapContainerFragment.queue_request;

        String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), "Campains.aspx");

        String url = web_server_url + "?tp=credit&token=" + UserProfileHandler.token(getActivity()) + "&actype="+actiontype;

        if ( ! actionID.equals("-1"))
            url += "&acID=" + actionID;




        Log.i("Campaigns", "Get Points url: " + web_server_url);



        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        debug("Response of Get Points: " + response);

                        int claim_status = 9999;

                        int claimed_points = 0;

                        try {

                            claim_status  = response.getInt("resultCode");

                            claimed_points = response.getInt("pts");


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        switch (claim_status)
                        {
                            case 0:

                                debug("SUCCESS");

                                if (ServerSettingHandler.campaignsEnabled(getActivity()))
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(getResources().getString(R.string.congratulations_text))
                                            .setMessage(String.format(Locale.US, getResources().getString(R.string.won_number_of_points), String.format(Locale.US, "%d", claimed_points)))
                                            .setNegativeButton(getResources().getString(R.string.THANKS), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {



                                                }
                                            }).setCancelable(false).create().show();

                                    won_points_notification(String.format(Locale.US, "%d", claimed_points));
                                }


                                break;

                            default:
                                debug("ERROR");

                                break;



                        }




                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                debug("Error Response: " + error);

            }


        });
        queue_request.add(stringRequest);



    }




    /**
     * Returns to browsing. It clears the coming taxis, the arrivals, the results list and the map,
     * restores the bars, stops position polling, unlocks the side bar and restarts the nearby
     * poll.
     */
    public void restore_to_default_mode()
    {

        bottom_coming_view.setVisibility(View.INVISIBLE);


        coming_taxi_array_list.clear();

        coming_taxis_arrivated.clear();
        iq_marker.setVisibility(View.VISIBLE);

        call_results_list.setAdapter(null);

        // Drops the estimate marker reference so time_to_nearest_taxi adds a fresh one.
        mapWrapper.clear();
        marker_for_est_time_info = null;

        bottom_bar_menu.setVisibility(View.VISIBLE);
        // Shows whichever of the filter icon and the selected-type label matches the current
        // selection.
        if (selected_car_type.equals(""))
            bottom_bar_filter.setVisibility(View.VISIBLE);
        else
            type_selected_linear.setVisibility(View.VISIBLE);
        bottom_bar_main.setBackgroundResource(R.drawable.yellow_bar);


        complete_linear_button.setVisibility(View.INVISIBLE);


        map_search.setVisibility(View.VISIBLE);

        call_results_container.setVisibility(View.GONE);

        completed_linear_top.setVisibility(View.GONE);


        active_taxi_positions_handler = false;
        shared_preferences.edit().putBoolean("get_taxi_positions_flag",false).apply();

        NavigationDrawerFragment.lock_unlock(0);



        active_taxi_handler = true;
        shared_preferences.edit().putBoolean("get_taxis_flag",true).apply();

        // Posts a new self-rescheduling nearby poll, now that get_taxis_flag is true again.
        get_near_by_interval();


    }



    /**
     * Places the call. It reads the stored call data, generates a client call id, sends everything
     * as a GET query, and on an OK reply stores the call id and start time for resume and polls
     * for results. Any other reply or an error dismisses the loader, clears the stored call and
     * returns to default mode. Values missing from the call data keep their defaults: empty
     * strings, one passenger, address number 0.
     */
    public void request_taxis()
    {


        // A missing key throws JSONException, which leaves the default in place; the same pattern
        // repeats for each field below.
        String temp_adress = "";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("destination") != null)
                temp_adress = CallDataHandler.call_taxi_data(getActivity()).getString("destination");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String temp_long = "";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_long") != null)
                temp_long = CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_long");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String temp_lat = "";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_lat") != null)
                temp_lat = CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_lat");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String taxi_num = "";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("taxis_num") != null)
                taxi_num = CallDataHandler.call_taxi_data(getActivity()).getString("taxis_num");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String tempdestination = "";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("destination") != null)
                tempdestination = CallDataHandler.call_taxi_data(getActivity()).getString("destination");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String temp_passenger_num = "1";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("pass_num") != null)
                temp_passenger_num = CallDataHandler.call_taxi_data(getActivity()).getString("pass_num");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String dest_lng = "";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("dest_lng") != null)
                dest_lng = CallDataHandler.call_taxi_data(getActivity()).getString("dest_lng");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String dest_lat = "";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("dest_lat") != null)
                dest_lat = CallDataHandler.call_taxi_data(getActivity()).getString("dest_lat");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String send_car_type;

        // -1 sends the call without a car type.
        if (selected_car_type.equals(""))
            send_car_type = "-1";
        else
            send_car_type = selected_car_type;


        String temp_note = "";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("note") != null)
                temp_note = CallDataHandler.call_taxi_data(getActivity()).getString("note");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String adjusted_address_num = "0";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("adjusted_address_num") != null)
                adjusted_address_num = CallDataHandler.call_taxi_data(getActivity()).getString("adjusted_address_num");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        long timeStampObj = System.currentTimeMillis();
        String clientcallid = ConvertToMd5.md5(String.valueOf(timeStampObj)); // md5 of the current timestamp

        // Stored so the results poll, the position poll and both cancel requests send the same id,
        // which ties them to this call.
        shared_preferences.edit().putString("clientcallid", clientcallid).apply();


        JSONObject params = new JSONObject();
        try {
            params.put("dev", "Android");
            params.put("tp", "sc");
            // Free-text values are URI-encoded; coordinates and counts are sent as stored.
            params.put("cp", Uri.encode(UserProfileHandler.mobile(getActivity())));
            params.put("rnm", Uri.encode(CallDataHandler.pick_up_address(getActivity())));
            params.put("mn", Uri.encode(CallDataHandler.pick_up_city(getActivity())));
            params.put("rn", Uri.encode(adjusted_address_num));
            params.put("cm", Uri.encode(temp_note));
            params.put("gx", temp_long);
            params.put("gy", temp_lat);
            params.put("ir", "f");
            debug("Taxis Num: " + taxi_num);
            params.put("tn", taxi_num);
            params.put("calltype", "call");
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            params.put("dn", Uri.encode(tempdestination));
            params.put("pn", Uri.encode(UserProfileHandler.fname(getActivity()) + " " + UserProfileHandler.sname(getActivity())));
            params.put("vt", send_car_type);
            params.put("pi", "-1");
            params.put("gcm", Uri.encode(UserProfileHandler.gcm_id(getActivity())));
            params.put("pass_no", temp_passenger_num);
            params.put("bp", "f");
            params.put("clientcallid", Uri.encode(clientcallid));

            // Destination coordinates are sent only when both are present.
            if (dest_lat.length()>0 && dest_lng.length()>0)
            {
                params.put("dest_lat", dest_lat);
                params.put("dest_lng", dest_lng);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        debug("Long: " + temp_long);
        debug("Lat: " + temp_lat);

        if (params.toString()!=null) {

            // The first '&' becomes '?' so the string can follow the base URL as its query.
            String stringParams = JsonParamsToString.convertToString(params);

            stringParams = stringParams.replaceFirst("&", "?");

            String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));

            String url = web_server_url;


            url += stringParams;

            loader.setTitle(getResources().getString(R.string.sending_request));

            loader.setMessage(getResources().getString(R.string.wait_while_loading));
            loader.show();

            final String finalTaxi_num = taxi_num;
            StringRequest myReq = new StringRequest(Request.Method.GET,url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response)
                {
                    debug("post response: " + response);

                    // Any reply containing OK counts as accepted. Its second line, split on CR LF,
                    // is the call id.
                    if (response.contains("OK"))
                    {
                        loader.setMessage(getResources().getString(R.string.wait_while_loading));
                        loader.show();



                        String[] confirmed_data = response.split("\\r\\n");


                        call_id = "";

                        call_id = confirmed_data[1];
                        debug("call_id: " + call_id);



                        call_result_millisecs = System.currentTimeMillis();


                        // Persisted so a restarted app can offer to resume this call from
                        // onMapLoaded.
                        CallUnexpectedKilled.save_killed_call_id(getActivity(),call_id);
                        CallUnexpectedKilled.save_killed_time(getActivity(),call_result_millisecs);


                        // finalTaxi_num carries the requested taxi count into the results poll.
                        get_call_results(finalTaxi_num);

                    }
                    else
                    {
                        loader.dismiss();



                        save_empty_killed_call();

                        restore_to_default_mode();

                    }




                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    debug("post response error: " + error);

                    loader.dismiss();

                    save_empty_killed_call();

                    restore_to_default_mode();



                }
            }


            );


            // With zero retries Volley sends the call request at most once, so a slow server
            // cannot receive the same taxi call twice.
            int DEFAULT_TIMEOUT_MS = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
            int DEFAULT_MAX_RETRIES = 0;
            float DEFAULT_BACKOFF_MULT = 1f;

            myReq.setRetryPolicy(new DefaultRetryPolicy(
                    DEFAULT_TIMEOUT_MS,
                    DEFAULT_MAX_RETRIES,
                    DEFAULT_BACKOFF_MULT));

            queue_request.add(myReq);

        }

    }

    /**
     * Polls cr_json for the taxis that accepted call_id. Response 0 stops polling. Response 2, an
     * empty Results array or a network error poll again through get_call_results_again, which
     * enforces the timeout. A list with taxis moves to coming mode. A call_res of 30 or an empty
     * taxi number on any row abandons the call, and a reply without a response key does nothing
     * further.
     */
    public void get_call_results(final String taxi_num_temp)
    {
        finished_get_call_results = false;

        String tempdestination = "";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("destination") != null)
                tempdestination = CallDataHandler.call_taxi_data(getActivity()).getString("destination");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String clientcallid = shared_preferences.getString("clientcallid","");


        JSONObject params = new JSONObject();

        try {
            params.put("tp", "cr_json");
            params.put("cids", call_id);
            params.put("calltype", "call");
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            params.put("dn", Uri.encode(tempdestination));
            params.put("txN", taxi_num_temp);
            params.put("clientcallid", Uri.encode(clientcallid));

        } catch (JSONException e) {
            e.printStackTrace();
        }





        if (params.toString()!=null)
        {

            String stringParams = JsonParamsToString.convertToString(params);

            stringParams = stringParams.replaceFirst("&", "?");

            String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));

            String url = web_server_url;

            url += stringParams;

            debug("cr_json: " + url);


            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject response)
                        {

                            debug("Response of Call_Results: " + response);

                            hide_problem_connection();


                            if (response!=null && response.has("response"))
                            {
                                // Stays -1 if response is not an int, which takes the default
                                // branch.
                                Integer response_status=-1;
                                try {
                                    response_status = response.getInt("response");
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                }

                                switch (response_status)
                                {
                                    case 0:

                                        debug("Stop");

                                        finished_get_call_results = true;

                                        break;

                                    case 2:


                                        debug("get_call_results Again");

                                        finished_get_call_results = true;



                                        // finished is set just before polling again, since
                                        // get_call_results clears it at the start.
                                        get_call_results_again(taxi_num_temp);






                                        break;

                                    default:

                                        debug("Get Taxi Array");


                                        try {
                                            // A missing Results key throws JSONException and goes
                                            // to the catch below.
                                            JSONArray results_array = response.getJSONArray("Results");


                                            if (results_array==null)
                                            {



                                                debug("Null results array");


                                                did_not_find_car();



                                            }
                                            else if (results_array.length()==0)
                                            {

                                                debug("No taxis in array,get_call_results Again");




                                                // An empty Results array polls again within the
                                                // timeout window.
                                                get_call_results_again(taxi_num_temp);



                                            }
                                            else
                                            {

                                                debug("Find Taxis,so procceed with data (ShowConfirmation) ");


                                                // Rebuilt from scratch on every reply.
                                                call_results_array.clear();

                                                Boolean call_res_valid = true;

                                                for (int i = 0; i < results_array.length(); i++) {

                                                    int call_res = results_array.getJSONObject(i).getInt("call_res");

                                                    if (results_array.getJSONObject(i).getInt("call_res") == 30)
                                                    {
                                                        call_res_valid = false;
                                                        debug("call_res (call_res) not valid");
                                                        call_results_array.clear();
                                                        break;
                                                    }
                                                    if (!results_array.getJSONObject(i).getString("taxi").isEmpty())
                                                    {

                                                        String taxiNo = results_array.getJSONObject(i).getString("taxi");
                                                        debug("cr_json not empty taxi");

                                                        String lic_no = results_array.getJSONObject(i).getString("lic_no");
                                                        String model = results_array.getJSONObject(i).getString("model");
                                                        String call_ID = results_array.getJSONObject(i).getString("call_ID");
                                                        String driverID = results_array.getJSONObject(i).getString("driverid");
                                                        // Photo URLs are built from ids: the base URL plus
                                                        // Images/Driver_<driverid>.jpg and
                                                        // Images/Taxi_<taxi>.jpg.
                                                        String driver_image_url = String.format(Locale.US, "%sImages/Driver_%s.jpg", ServerSettingHandler.web_server_url(getActivity()), driverID);

                                                        String car_image_url = String.format(Locale.US, "%sImages/Taxi_%s.jpg", ServerSettingHandler.web_server_url(getActivity()), taxiNo);
                                                        String driver_fname = results_array.getJSONObject(i).getString("FName");
                                                        String driver_lname = results_array.getJSONObject(i).getString("LName");
                                                        String driver_phone = results_array.getJSONObject(i).getString("phone");


                                                        // Distance is empty and status is 1 here;
                                                        // update_coming_taxis_list fills in the live values
                                                        // later.
                                                        CallResult callResult = new CallResult(taxiNo, lic_no, model, "", 1, call_ID, driver_image_url, car_image_url, driver_fname, driver_lname, driver_phone,driverID);

                                                        call_results_array.add(callResult);
                                                    }
                                                    else
                                                    {
                                                        debug("cr_json empty taxi");
                                                        call_res_valid = false;
                                                        debug("call_res (taxi) not valid");
                                                        call_results_array.clear();
                                                        break;

                                                    }
                                                }




                                                // Any invalid row abandons the whole call, even if
                                                // earlier rows held taxis.
                                                if (!call_res_valid)
                                                {
                                                    debug("Stop Everything, called from call_res_valid!=valid");

                                                    finished_get_call_results = true;


                                                    hide_problem_connection();


                                                    debug("Not anymore");
                                                    loader.setTitle("No Taxi Available");
                                                    loader.dismiss();


                                                    did_not_find_car();





                                                }
                                                else if (call_results_array.size()>0)
                                                {
                                                    debug("Procceed to the nex step, called from call_res_valid==valid and taxis > 0");

                                                    change_to_taxis_coming();

                                                }
                                                else
                                                {
                                                    debug("Make the same call again, called from call_res_valid==valid and zero taxis");

                                                    finished_get_call_results = true;

                                                    get_call_results_again(taxi_num_temp);

                                                }



                                            }
                                        } catch (JSONException e) {
                                            // On a parse error the partial list is cleared, a
                                            // toast is shown and the screen returns to default mode.
                                            e.printStackTrace();
                                            call_results_array.clear();
                                            Toast.makeText(getActivity(), getResources().getText(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                            finished_get_call_results = true;
                                            loader.dismiss();
                                            did_not_find_car();
                                        }





                                        break;

                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    debug("Error Response: " + error);

                    show_problem_connection();

                    finished_get_call_results = true;



                    get_call_results_again(taxi_num_temp);




                }
            });
            queue_request.add(req);

        }
    }

    /**
     * Ends a call that got no taxi: clears the stored killed call and returns to default mode.
     */
    public void did_not_find_car()
    {



        save_empty_killed_call();


        restore_to_default_mode();
    }

    /**
     * Polls again at once while no more than cancelCallTimeout seconds have passed since
     * call_result_millisecs, and gives up otherwise. With a timeout of 60, a reply 45 s after the
     * call polls again and one 61 s after ends the call. There is no delay between polls beyond
     * the request round trip.
     */
    public void get_call_results_again(String taxi_num_temp)
    {
        long now_time_millisecs = System.currentTimeMillis();

        if (now_time_millisecs - call_result_millisecs <= (ServerSettingHandler.cancelCallTimeout(getActivity())*1000))
        {
            long dif = (now_time_millisecs - call_result_millisecs)/1000;

            debug("Difference: " + dif);

            get_call_results(taxi_num_temp);
        }
        else
        {
            hide_problem_connection();


            debug("Not anymore");
            loader.setTitle("No Taxi Available");
            loader.dismiss();



            did_not_find_car();
        }


    }

    /**
     * Posts a runnable that runs every refresh_nearby_taxis milliseconds. Each tick re-reads
     * get_taxis_flag and stops rescheduling once it is false. While it is true, the tick calls
     * get_nearby_taxis only when the previous reply has finished drawing, and otherwise waits for
     * the next tick.
     */
    public void get_near_by_interval(){
        debug("entered1");
        if(active_taxi_handler){
            debug("entered2");
            get_near_by_handler.postDelayed(new Runnable() {
                private long time = 0;
                @Override
                public void run() {
                    active_taxi_handler = shared_preferences.getBoolean("get_taxis_flag",true);
                    debug("entered3");
                    if(active_taxi_handler) {
                        debug("entered4");
                        // time only feeds a debug message.
                        time += 1000;
                        debug("Getting near_by_taxis... " + time);
                        if (finished_showing_taxis) {
                            debug("entered5");
                            finished_showing_taxis = false;
                            get_nearby_taxis();
                        }
                        get_near_by_handler.postDelayed(this, getResources().getInteger(R.integer.refresh_nearby_taxis));
                    }
                }
            }, getResources().getInteger(R.integer.refresh_nearby_taxis));
        }
    }

    /**
     * Requests positions of the accepted taxis. Taxi numbers, call ids and driver ids are joined
     * in call_results_array order, so taxis 12 and 34 send taxi=12,34. With OK result and
     * callStatus it draws the taxis, and with no taxis it shows a toast. Otherwise it clears the
     * map, explains why, clears the stored call and returns to default mode.
     */
    public void get_coming_taxis() {
        finished_get_taxi_positions = false;
        String car_ids_string = "";
        String call_ids_string = "";
        String driver_ids_string = "";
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

        if (!car_ids_string.isEmpty()) {
            // Unboxed here, so getting_taxi_positions_counter must already have been set by
            // get_coming_taxis_interval.
            getting_taxi_positions_counter = getting_taxi_positions_counter + 1;
            String templong = "";
            try {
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
                                hide_problem_connection();

                                Boolean result_bool = false;
                                Boolean call_status_bool = false;

                                try {
                                    String result_string, callStatus_string;

                                    // Both result and callStatus must contain OK before any taxi
                                    // is read.
                                    if (response.has("result")) {
                                        result_string = response.getString("result");
                                        if (result_string.contains("OK")) {
                                            result_bool = true;
                                        } else {
                                            result_bool = false;
                                        }
                                    } else {
                                        result_bool = false;
                                    }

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
                                        coming_taxi_array_list_new.clear();
                                        JSONArray coming_taxis = response.getJSONArray("taxis");
                                        // An empty list keeps coming mode and releases the poll
                                        // for another try.
                                        if (coming_taxis.length() > 0) {
                                            for (int i = 0; i < coming_taxis.length(); i++) {
                                                JSONObject coming_taxi_i = coming_taxis.getJSONObject(i);

                                                String taxi_taxino = coming_taxi_i.getString("taxino");
                                                // Coordinates arrive as degrees times 10^6. For
                                                // example, 37983810 becomes 37.98381.
                                                Integer taxi_lat = coming_taxi_i.getInt("lat");
                                                Integer taxi_lng = coming_taxi_i.getInt("lng");
                                                Integer taxi_orient = coming_taxi_i.getInt("orient");
                                                String taxi_date = coming_taxi_i.getString("date");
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
                                                // Coming taxis without a poly key keep a null
                                                // polyline, which the drawing and removal code check
                                                // for.
                                                if (coming_taxi_i.has("poly")) {
                                                    polyline_string = coming_taxi_i.getString("poly");
                                                    List<LatLng> poly = PolygonHelper.decodePolygon(polyline_string);
                                                    PolylineOptionsWrapper polylineOptions = new PolylineOptionsWrapper();

                                                    if (poly.size() > 0) {
                                                        for (LatLng lat_lng_i : poly) {
                                                            polylineOptions.add(new LatLng((lat_lng_i.latitude), (lat_lng_i.longitude)));
                                                        }
                                                    }
                                                    taxi_polyline = mapWrapper.addPolyline(polylineOptions);
                                                    taxi_polyline.setWidth(0f);
                                                    debug("poly: " + polyline_string);
                                                }

                                                Long linux_time = null;
                                                if (coming_taxi_i.has("linuxTime")) {
                                                    linux_time = coming_taxi_i.getLong("linuxTime");
                                                }

                                                // A missing valid key counts as invalid, as for
                                                // nearby taxis.
                                                Boolean valid_position = false;
                                                if (coming_taxi_i.has("valid")) {
                                                    valid_position = coming_taxi_i.getBoolean("valid");
                                                }

                                                LatLng last_lat_lng = null;
                                                    double lat = (double) (taxi_lat);
                                                    double lng = (double) (taxi_lng);
                                                    lat = (lat / (Math.pow(10, 6)));
                                                    lng = (lng / (Math.pow(10, 6)));
                                                    last_lat_lng = new LatLng(lat, lng);

                                                // Mask, type and estimate stay null for coming
                                                // taxis; call status, taxi status and phone fill the
                                                // later fields.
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

                                        // A failed result means the taxis could not be located.
                                        if (!result_bool) {
                                            mapWrapper.clear();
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
                                            mapWrapper.clear();

                                            // Read before save_empty_killed_call below clears it.
                                            // The cancelled-by-driver dialog, with its offer to
                                            // call again, shows only while a call is stored.
                                            String temp_killed_call_id = CallUnexpectedKilled.killed_call_id(getActivity());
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
                                        // Either failure ends coming mode.
                                        save_empty_killed_call();
                                        restore_to_default_mode();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    debug("Json parsing error for gp_json");
                                    show_problem_connection();
                                    // A malformed reply keeps polling.
                                    finished_get_taxi_positions = true;
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                debug("Error of positions of coming: " + error);
                                show_problem_connection();
                                finished_get_taxi_positions = true;
                            }
                        }
                );
                queue_request.add(req);
            }
        }
    }

    /**
     * Diffs the coming taxis the same way as showTaxisOnMap, drawing each as the coming-taxi icon
     * with its number painted on. After the markers it adds the pick-up flag, fits the camera to
     * every taxi and the flag, and refreshes the list. The default-mode estimate marker is removed
     * first.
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
        finished_coming_animations_counter = 0;
        for (Taxi taxi_new : taxis_new) {
            Taxi taxi_from_taxis = getTaxiById(taxi_new.getTaxino(), coming_taxi_array_list);
            final Boolean[] taxi_epoch_changed = new Boolean[1];
            taxi_epoch_changed[0] = false;
            MapWrapperMarker marker;

            if (taxi_from_taxis == null) {
                taxi_from_taxis = taxi_new;
                taxi_epoch_changed[0] = true;
                PolylineWrapper taxi_poly = taxi_from_taxis.getPolyline();
                List<LatLng> taxi_points = taxi_poly != null ? taxi_poly.getPoints() : new ArrayList<LatLng>();

                // Move marker to first so as to have smooth animation.
                LatLng lat_lng_first;
                if (taxi_points.size() > 0) {
                    lat_lng_first = taxi_points.get(0);
                } else {
                    lat_lng_first = taxi_from_taxis.getLast_coordinate();
                }
                int coming_marker_height = (int) getResources().getDimension(R.dimen.coming_marker_height);
                // The icon is the coming-taxi drawable with the taxi number drawn on, scaled to a
                // square of coming_marker_height.
                Bitmap myBitmap = drawTextToBitmap(getActivity(), R.drawable.coming_taxi2x, taxi_from_taxis.getTaxino());
                marker = mapWrapper.addMarker(new MapWrapperMarkerOptions().position(lat_lng_first).
                        icon(Bitmap.createScaledBitmap(myBitmap, coming_marker_height, coming_marker_height, false)).
                        anchor(0.5f, 0.5f));
                taxi_from_taxis.setMarker(marker);
                coming_taxi_array_list.add(taxi_from_taxis);
            } else {
                // Compares linuxTime as longs, so both the stored and the new value must be
                // present.
                if (taxi_from_taxis.getLinux_time().longValue() != taxi_new.getLinux_time().longValue()) {
                    taxi_epoch_changed[0] = true;
                }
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
                // Same rule as for nearby taxis: animate only with path points, new data and a
                // valid fix.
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

            // The pick-up is stored as integer degrees times 10^6 and is divided back here for the
            // flag marker.
            double pick_up_lat = (double) (CallDataHandler.pick_up_lat_int(getActivity()));
            double pick_up_lng = (double) (CallDataHandler.pick_up_long_int(getActivity()));
            pick_up_lat = (pick_up_lat / (Math.pow(10, 6)));
            pick_up_lng = (pick_up_lng / (Math.pow(10, 6)));

            Bitmap flagBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.me_flag);
            int flag_marker_height = (int) getResources().getDimension(R.dimen.flag_marker_height);
            MapWrapperMarker marker_flag = mapWrapper.addMarker(new MapWrapperMarkerOptions().
                    position(new LatLng(pick_up_lat, pick_up_lng)).
                    icon(Bitmap.createScaledBitmap(flagBitmap, flag_marker_height, flag_marker_height, false)).
                    anchor(0.5f, 0.5f));
            for (Taxi taxi : coming_taxi_array_list) {
                markers_list.add(taxi.getMarker());
            }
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

            // Padding is a fifth of the screen height, so a screen 1920 px tall gives 384 px
            // around the bounds.
            int padding = y / 5;
            mapWrapper.animateCamera(bounds, padding);
            // Rebuilds the list rows with the fresh positions.
            update_coming_taxis_list();
        }
        // Also releases the poll when no taxi was animated.
        checkIsAllTaxisFinished(1);
    }

    /**
     * Resets the request counter and starts a loop every refresh_coming_taxis milliseconds that
     * stops once get_taxi_positions_flag is false. A tick calls get_coming_taxis only after the
     * previous reply has finished, and otherwise waits.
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
                    if (finished_get_taxi_positions) {
                        finished_get_taxi_positions = false;
                        get_coming_taxis();
                    } else {
                        debug("Still getting coming taxis data");
                    }
                    taxi_positions_handler.postDelayed(this, getResources().getInteger(R.integer.refresh_coming_taxis));
                }
            }
        }, getResources().getInteger(R.integer.refresh_coming_taxis));
    }

    /**
     * Builds the list rows by pairing call_results_array and coming_taxi_array_list by index, and
     * only when both have the same size. Each row shows the distance from the pick-up to the taxi
     * and that taxi's status, and a taxi within switch_to_app_cust_dist meters triggers its
     * arrival notification. When every coming taxi reports status 3 or 254, the call is completed.
     */
    public void update_coming_taxis_list() {
        coming_taxis_progressBar.setVisibility(View.GONE);

        call_results_data.clear();
        if (call_results_array.size() == coming_taxi_array_list.size()) {
            for (int i = 0; i < call_results_array.size(); i++) {
                Taxi coming_taxi = coming_taxi_array_list.get(i);

                double me_lat = CallDataHandler.pick_up_lat_int(getActivity()) / (Math.pow(10, 6));
                double me_lng = CallDataHandler.pick_up_long_int(getActivity()) / (Math.pow(10, 6));
                double taxi_lat = coming_taxi.getLast_coordinate().latitude;
                double taxi_lng = coming_taxi.getLast_coordinate().longitude;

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
                // With a threshold of 100, a taxi 80 m away notifies; coming_taxis_arrivated
                // limits this to once per taxi.
                if (distance_meters <= ServerSettingHandler.switch_to_app_cust_dist(getActivity()).intValue()) {
                    taxi_arrived_notification(call_results_array.get(i).getTaxi_no());
                }

                // 1500 m reads 1.50 km, or 0.93 miles when the setting has no 'k'.
                if (UserProfileHandler.user_distance_metric(getActivity()).toLowerCase().contains("k")) {
                    float distance_in_kms = distance_meters / 1000.0f;
                    distance_string = String.format(Locale.US, "%.2f %s", distance_in_kms, getResources().getString(R.string.kilometers));
                } else {

                    float distance_miles = (distance_meters / 1000.0f) * 0.621371f;
                    distance_string = String.format(Locale.US, "%.2f %s", distance_miles, getResources().getString(R.string.miles));
                }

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

        if (call_results_data.size() > 0) {

            coming_taxis_adapter = new ComingTaxisAdapter(getActivity(), R.layout.call_results_row, call_results_data);
            call_results_list.setAdapter(coming_taxis_adapter);
            call_results_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    debug("Coming List: zoom on taxi currently disabled");
                    // Zooms to the tapped taxi and fills the details panel with its driver and car
                    // photos, using placeholders while loading or on failure.
                    if (coming_taxi_array_list.size() > position) {
                        Taxi coming_taxi = coming_taxi_array_list.get(position);
                        mapWrapper.animateCamera(coming_taxi.getLast_coordinate());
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
            // Needs at least one coming taxi. Two of two with status 3 or 254 completes the call;
            // one of two does not.
            if (boarding_or_fault_ == coming_taxi_array_list.size() && boarding_or_fault_ != 0) {
                debug("All are boarding_or_fault all");
                complete_call_mode();
            }
        }

    }

    /**
     * Counts coming taxis whose taxi status is 3 or 254.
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
        // Posts one notification per taxi number, with the default sound. The id comes from
        // RandomNumber.RandomInt(1, 1000), so separate notifications get separate ids unless the
        // random values collide.
        Bitmap picture = BitmapFactory.decodeResource(getResources(), R.drawable.bottom_bar_taxi);

        if (!coming_taxis_arrivated.contains(taxi_no)) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity())
                    .setSmallIcon(R.drawable.iq_white)
                    .setContentTitle(getString(R.string.taxi_has_arrived_local))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(
                            String.format(Locale.US, getString(R.string.taxi_has_arrived_local_number), taxi_no)))
                    .setContentText(String.format(Locale.US, getString(R.string.taxi_has_arrived_local_number), taxi_no))
                    .setLargeIcon(picture);

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(alarmSound);

            NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(RandomNumber.RandomInt(1, 1000), mBuilder.build());

            coming_taxis_arrivated.add(taxi_no);
        }
    }

    /**
     * Notifies the points won. Tapping it opens MapActivity as a single-top launcher intent with
     * type campaigns_list, and FLAG_UPDATE_CURRENT refreshes any existing pending intent with
     * request code 0.
     */
    public void won_points_notification(String point_won) {
        Bitmap picture = BitmapFactory.decodeResource(getResources(), R.drawable.side_bar_campaigns);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity())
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

        PendingIntent pi = PendingIntent.getActivity(getActivity(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pi);

        // Gets an instance of the NotificationManager service
        NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotificationManager.notify(RandomNumber.RandomInt(1, 1000), mBuilder.build());

    }

    /**
     * Cancels the current call_id on the server. The stored killed call is cleared before the
     * request, whatever the reply. An OK reply clears the map and returns to default mode, first
     * asking to call again when who_canceled is 2. Any reply hides the results panel, and a
     * network error shows a toast.
     */
    public void cancel_call(final int who_canceled) {
        save_empty_killed_call();

        String clientcallid = shared_preferences.getString("clientcallid", "");

        JSONObject parameters = new JSONObject();
        try {
            parameters.put("tp", "cc");
            parameters.put("calltype", "call");
            parameters.put("CallID", call_id);
            parameters.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            parameters.put("clientcallid", Uri.encode(clientcallid));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        if (parameters.toString() != null) {
            String temp_params = JsonParamsToString.convertToString(parameters);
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
                                                        change_to_waiting_taxi_mode();
                                                    }
                                                })
                                                .setCancelable(false)
                                                .create().show();
                                        break;
                                }


                                mapWrapper.clear();
                                restore_to_default_mode();
                            } else {
                                debug("Couldn't cancel call " + call_id);
                            }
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
     * Static cancel of one call id, usable without a fragment instance. It clears the stored
     * killed call, sends the same cc request with the stored client call id, and reports the
     * outcome through a dialog or toast on context, which must be an activity for the dialog. It
     * uses the static queue_request, so the fragment must have created it.
     */
    public static void cancel_taxi(final Context context, final String taxi_id) {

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

                            boolean cancel_call_response = (response.contains("OK")) ? true : false;
                            AlertDialog.Builder alert_dialog_builder;

                            if (cancel_call_response) {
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
     * Opens MessageToDriverDialogFragment full screen with the taxi, the call id and the message
     * category. It relies on temp_fragment_manager from onCreateView.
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
     * Moves the map's location button to the bottom right, above the bottom bar. Once the button
     * has a size, it places the map-type button directly above it. Example: a 120 px bar and a 100
     * px button give bottom margins of 130 and 240 px.
     */
    public void change_position_of_my_location_button(MapWrapperMapFragment mapFragment) {

        final View locationButton = mapFragment.getLocationButton();
        if (locationButton != null) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
            // change position
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rlp.setMargins(0, 0, 10, getView().findViewById(R.id.bottom_bar_main).getHeight() + 10);
            locationButton.setLayoutParams(rlp);

            locationButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Waits for a real size, then removes the listener after the first sized
                    // layout.
                    if (locationButton.getWidth() >= 1 && locationButton.getHeight() >= 1) {
                        locationButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        RelativeLayout.LayoutParams mapTypeLps = new RelativeLayout.LayoutParams(locationButton.getWidth(), locationButton.getHeight());
                        mapTypeLps.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                        mapTypeLps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        mapTypeLps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        mapTypeLps.setMargins(0, 0, 10, getView().findViewById(R.id.bottom_bar_main).getHeight() + 10 + 10 + locationButton.getHeight());
                        change_map_type.setLayoutParams(mapTypeLps);
                    }
                }
            });
        }
    }

    /**
     * Returns a mutable copy of the drawable with the text drawn in yellow at 20 dp with a white
     * shadow, centred horizontally and 50 px below the vertical centre. Example at density 2: the
     * text is 40 px, and on a 200 px bitmap with text 30 px high the baseline y is 165.
     */
    public Bitmap drawTextToBitmap(Context gContext, int gResId, String gText) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, gResId);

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
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        int y = (bitmap.getHeight() + bounds.height()) / 2 + 50;

        canvas.drawText(gText, x, y, paint);

        return bitmap;
    }

    /**
     * Shows buildAlertMessageNoGps when the GPS provider is off; network location is not checked.
     */
    private void check_gps_enabled_or_not() {
        final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        }
    }

    /**
     * Yes opens the system location settings; No only closes the dialog.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getActivity().getString(R.string.disabled_gps))
                .setTitle(getResources().getString(R.string.alert))
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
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

	/**
	 * Ray-casting test with latitude as y and longitude as x; a null polygon counts as outside.
	 * For a square from 0 to 10 on both axes, point (5,5) crosses only the edge at longitude 10,
	 * giving one toggle, so it is inside. A repeated closing point adds a zero-length edge that
	 * never toggles.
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

				// An edge counts when its ends lie on opposite sides of the point's latitude and
				// its crossing longitude is at or east of the point.
				if (((points.get(i).latitude >= point.latitude) != (points
						.get(j).latitude >= point.latitude))
						&& (point.longitude <= (points.get(j).longitude - points
								.get(i).longitude)
								* (point.latitude - points.get(i).latitude)
								/ (points.get(j).latitude - points.get(i).latitude)
								+ points.get(i).longitude)) {

					c = !c;

				}
			}

			return c;
		}
	}

	/**
	 * Debounces the address lookup for a camera position. In default mode, outside nearby_polygon,
	 * the car-type selection is cleared and car types are requested again. Any pending geocode and
	 * timer are cancelled and the estimate marker removed, then a new geocodeMarker runs on the UI
	 * thread after GEOCODE_TIMER_TIMEOUT. Changes at 0, 300 and 600 ms start one lookup at 1350
	 * ms.
	 */
	public void new_update_address_text_after_delay(
			final CameraPositionWrapper cameraPosition) {
		LatLng my_lat_lng = cameraPosition.getTarget(); // center of map

		boolean inside_nearby_polygon = PointInPolygon(my_lat_lng, // is the center inside the polygon
				nearby_polygon);

		// Leaving the nearby polygon requests vehicle types again, clears the chosen car type and
		// hides its label.
		if (map_search.getVisibility() == View.VISIBLE) // if status visible
		{
			// Before the first nearby reply nearby_polygon is null, which counts as outside.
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
			}
		}

		if (geocodeMarkerTask != null) {
			// A cancelled AsyncTask does not run onPostExecute, so an older lookup cannot
			// overwrite the text.
			geocodeMarkerTask.cancel(true);
		}

		if (geocodeTimer != null) {
			geocodeTimer.cancel();
			geocodeTimer.purge();
		}

		if (marker_for_est_time_info != null) {
			marker_for_est_time_info.remove();
			marker_for_est_time_info = null;
		}

		geocodeTimer = new Timer();

		geocodeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
			// Runs on the Timer's thread: skipped once detached, then the AsyncTask is started on
			// the UI thread, as AsyncTask requires.
			Activity activity = getActivity();
			if (activity == null) {
				return;
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				geocodeMarkerTask = new geocodeMarker();
				geocodeMarkerTask
				.execute(new LatLng[] { cameraPosition.getTarget() });
			}
		});
			}
		}, GEOCODE_TIMER_TIMEOUT);
	}

	/**
	 * The body is empty, so every debug call in the class produces no output, though its
	 * arguments, including concatenated strings, are still built.
	 */
	private static void debug(String format, Object... args) {
	}

	/**
	 * Receives the map and wires everything that needs it: the default camera from server
	 * settings, the favorites-editor receiver, the location button and UI settings, the geocoder,
	 * and the location, load, camera, marker, click and info-window callbacks. The settings
	 * broadcast sent here applies the map-touch rule now that mapWrapper is set.
	 */
	@Override
	public void onMapReady(MapWrapper map) {

		mapWrapper = map;

		int serverLatitude = ServerSettingHandler.DefaultGeoY(getActivity());
		int serverLongitude = ServerSettingHandler.DefaultGeoX(getActivity());
		// Server defaults are integer degrees times 10^6, so 37983810 becomes 37.98381, computed
		// in float.
		float latitude = ((float) serverLatitude) / 1000000;
		float longitude = ((float) serverLongitude) / 1000000;
		mapWrapper.animateCamera(new LatLng(latitude, longitude));

		// Opens the favorite editor for a create or edit broadcast. It shows the name field, locks
		// the side bar and fills in the name; the buttons then save or cancel.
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

				// Edits, and broadcasts asking for it, move the camera to the favorite, whose
				// centre becomes its position when saved.
				if (isEditFavorite
						|| intent.getBooleanExtra("moveToLoc", false)) {
					mapWrapper.animateCamera(new LatLng(
							handledFavorite.getLatitude(), handledFavorite
									.getLongitude()));
				}

				// Edits and typed favorites keep their name; a new general favorite starts blank.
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

								// The saved position is the current map centre, not the favorite's
								// old coordinates.
								LatLng updatedLoc = mapWrapper.getCameraPosition()
										.getTarget();

								String name = favoriteNameEditText.getText()
										.toString();

								if (name.length() == 0) {
									favoriteNameEditText
											.setError(getString(R.string.invalid_favorite_name));
								} else {

									Favorite[] favorites = UserProfileHandler
											.favorites(getActivity());

									// Only creation rejects a duplicate name, compared ignoring
									// case against favorites with other ids.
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

									// On creation, a typed favorite replaces the existing one of
									// the same type in place. If there is none, it goes first,
									// except that work goes second when a home exists. A general
									// favorite goes last. For example, [home, A] plus a new work
									// gives [home, work, A].
									if (isCreateFavorite) {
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
									// Saved before the editor closes; showFavorites then
									// broadcasts the settings action and toggles the side bar.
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
		
		// Both favorite actions reach this receiver through NavigationDrawerFragment.
		NavigationDrawerFragment.getInstance().registerReceiver(
				respondLastPositionReceiver, intentFilter);

		mapWrapper.setMyLocationEnabled(true);
		mapWrapper.getUiSettings().setMyLocationButtonEnabled(true);
		// Needs the fragment's view laid out to read the bottom bar height.
		change_position_of_my_location_button(mapFragment);
		mapWrapper.getUiSettings().setZoomControlsEnabled(false);
		mapWrapper.getUiSettings().setCompassEnabled(false);
	
		// Now that mapWrapper is set, settingsReceiver can apply the gesture rule.
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
				new Intent("gr.lanleza.client.SETTINGS_UPDATED_ACTION"));

		// Created here, so search and reverse geocoding are unavailable before the map is ready.
		geocoder = new Geocoder(getActivity());

		mapWrapper.setOnMyLocationChangeListener(new MapWrapper.OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location myLocation) {
				my_location_global = myLocation;
				if (my_location_global != null) {
					debug(String.format(Locale.US, "my location long-lat: %.6f %.6f",
							my_location_global.getLongitude(),
							my_location_global.getLatitude()));
				}
				// Recentres only until the first centring animation ends or is cancelled.
				if (allow_center_map) {
					center_map_on_my_location(myLocation);
				}

			}
		});

		mapWrapper.setOnMapLoadedCallback(new MapWrapper.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				// Enables map-type switching and address lookups on camera changes.
				map_is_loaded = true;
				
				if (ServerSettingHandler.campaignsEnabled(getActivity())) {
    				debug("Campaigns enabled");
    		        get_first_screen_campaigns();
    			}
				
				//check if there are previous killed calls and ask user to resume the killed call
				if ( map_search.getVisibility() == View.VISIBLE ) 
				{
					// Offers to resume only while the search box is visible and a killed call id
					// is stored.
					String killed_call_id = CallUnexpectedKilled.killed_call_id(getActivity());
					if(!killed_call_id.equals (""))
					{
						ask_if_resume_killed_call(killed_call_id); 
					}
					
				}
				
				// Shows the estimate marker for the first time once the map has loaded.
				time_to_nearest_taxi(); 
			}

		});

		// Update everything when camera changes.
		mapWrapper.setOnCameraChangeListener(new MapWrapper.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPositionWrapper cameraPosition) {

				// Normal camera changes geocode the new centre, unless
				// MapWrapper.negligentMovement reports the move as negligible relative to
				// previousTarget.
				if (!centered_after_search) {
					debug("onCameraChange %s", cameraPosition.getTarget().toString());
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
					// The first change after a search pick refreshes car types and the estimate
					// but skips geocoding, keeping the picked address.
					centered_after_search = false;

					if (marker_for_est_time_info != null) {
						marker_for_est_time_info.remove();
						marker_for_est_time_info = null;
					}

					moved_map = true; // refresh the loader
					refresh_car_types();
					time_to_nearest_taxi();
					debug("map.setOnCameraChangeListener centered_after_search");
				}
			}
		});

		mapWrapper.setOnMarkerClickListener(new MapWrapper.OnMarkerClickListener() {
			boolean doNotMoveCameraToCenterMarker = true;

			@Override
			public boolean onMarkerClick(MapWrapperMarker marker) {
				// Returns true for every marker click.
				return doNotMoveCameraToCenterMarker;
			}
		});

		// Hide list with search results...
		mapWrapper.setOnMapClickListener(new MapWrapper.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				if (search_results_list.getVisibility() == View.VISIBLE) {
					search_results_list.setAdapter(null);
					search_results_list.setVisibility(View.GONE);
				}
			}
		});

		// Adapter for est_time_info_window
		mapWrapper.setInfoWindowAdapter(new MapWrapper.InfoWindowAdapter() {

			public View previousView;
			@Override
			public View getInfoWindow(MapWrapperMarker marker) {
				return null;
			}

			@Override
			public View getInfoContents(MapWrapperMarker marker) {
				View myContentsView = null;

				// Builds contents only for the estimate marker; every other marker gets null.
				if( marker.equalsToMarker(marker_for_est_time_info) ){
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
				   // A spacer half the centre marker's height sets the bottom gap of the window.
				   LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(1, iq_marker.getHeight()/2);
				   infoAdapterBottomHeightView.setLayoutParams(lp);
				   // Estimate state: taxis present, an estimate, a resolved address and an active
				   // poll.
				   if( ( (taxi_array_list.size()>0) && (nearest_est_time != Integer.MAX_VALUE) )  && ( !map_search.getText().toString().equals(getResources().getText(R.string.no_address))   ) && active_taxi_handler  )
				   {
					   double nearest_est_time_doub = (double) nearest_est_time;
					   // Converts seconds to whole minutes: under 2 minutes rounds up, otherwise
					   // down, and 0 becomes 1. So 45 s shows 1, 150 s shows 2 and 0 s shows 1.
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
					   
					 
					    
					   // Shows loading while the map has moved or a nearby request is running.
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
						   // Only this state allows a tap on the window to open the call flow.
						   approve_call_taxi = true;
						   call_button_when_info_clicked = true;
					   }
				   }
				   else if(  (taxi_array_list.size() == 0) && active_taxi_handler    )
				   {
					   // No taxis at all: loading while moving, otherwise a no-taxis message with
					   // a wider margin.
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
					   // Every listed taxi masked: shown as no taxis found, but approve_call_taxi
					   // is still set.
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
				// Hides the previous contents view before a new one is returned.
				if(previousView != null){
					previousView.setVisibility(View.GONE);
				}
				
				previousView = myContentsView;
				
				} // end of if est_time_info_window marker

				if( marker.equalsToMarker(marker_for_est_time_info) ){ 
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

		// Tapping the estimate window starts the call flow only in the estimate state.
		mapWrapper.setOnInfoWindowClickListener(new MapWrapper.OnInfoWindowClickListener() {
			public void onInfoWindowClick(MapWrapperMarker marker) {

				if ( (marker.equalsToMarker(marker_for_est_time_info)) && (call_button_when_info_clicked) ) {
						call_taxi_clicked();
				}
			}
		});
	}

    /**
     * Shows or hides the favorite name field and buttons, and hides the estimate window while they
     * show.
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

    /**
     * Reapplies settings through the broadcast and toggles the side bar.
     */
    private void showFavorites() {
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("gr.lanleza.client.SETTINGS_UPDATED_ACTION"));
        NavigationDrawerFragment.change_visibility_side_bar();
    }

    //-----------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------take_snapshot_and_show_call_taxi--------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------------------------------------
    public void take_snapshot_and_show_call_taxi() {
        // Takes a map snapshot and saves a 70 dp strip around its vertical centre as the call
        // preview. It then stores the first address as the pick-up and opens
        // CallTaxiDialogFragment with the car type and the estimate. Without an address it shows a
        // not-valid-place toast instead.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                class TempSnapshotReady implements MapWrapper.SnapshotReadyCallback {

                    @Override
                    public void onSnapshotReady(final Bitmap bitmap) {
                        // Write image to disk
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                debug("On snapshot");
                                // A 1000 px snapshot at density 2 keeps rows 430 to 569, the 140
                                // px around the centre.
                                Bitmap croppedBmp = Bitmap.
                                        createBitmap(bitmap, 0, bitmap.getHeight()/2 - (int)ConvertMetrics.convertDpToPixel(35,getActivity()), bitmap.getWidth(), (int)ConvertMetrics.convertDpToPixel(70,getActivity()));
                                // Fixed file name, overwritten by each call.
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

                                if (current_address_results != null) {
                                    if (current_address_results.size() > 0) {
                                        Address adr = current_address_results.get(0);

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

                                        // The pick-up is stored as integer degrees times 10^6, the
                                        // form read back by showComingTaxisOnMap and
                                        // update_coming_taxis_list.
                                        int lat_int = (int) (lat * Math.pow(10, 6));
                                        int lon_int = (int) (lon * Math.pow(10, 6));
                                        debug("lon_int: " + lon_int + " lat_int: " + lat_int);
                                        // save data
                                        CallDataHandler.save_pick_up_address(getActivity(), address_name);
                                        CallDataHandler.save_pick_up_city(getActivity(), city);
                                        CallDataHandler.save_pick_up_long_int(getActivity(), lon_int);
                                        CallDataHandler.save_pick_up_lat_int(getActivity(), lat_int);

                                        Bundle send_bundle = new Bundle();
                                        if (selected_car_type.equals("")) { // *********** check if there is a selected car type
                                            send_bundle.putString("car_type", selected_car_type);
                                        } else {
                                            // falls back to the first car type when no id matches
                                            int index = 0;
                                            // index stays 0 when no car type matches, so the first
                                            // type's picture and name are sent.
                                            int i = 0;

                                            for (CarType type :  car_types) {
                                                if (type.getCar_id().toString().equals(selected_car_type)) {
                                                    index = i;
                                                    break;
                                                }
                                                i ++;
                                            }

                                            CarType car_type_temp = car_types.get(index);
                                            String car_url_temp = car_type_temp.getImage_url();
                                            String car_name_temp = car_type_temp.getName();
                                            send_bundle.putString("car_type", selected_car_type);
                                            send_bundle.putString("car_url", car_url_temp);
                                            send_bundle.putString("car_name", car_name_temp);
                                        }

                                        // Same rounding as the info window: 90 s sends 2 and 200 s
                                        // sends 3.
                                        if (taxi_array_list.size() > 0 && nearest_est_time != Integer.MAX_VALUE) { // put the est time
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
                                            send_bundle.putString("approximate_time_of_nearest_taxi", time_in_string);
                                        } else {
                                            // An empty string when there is no estimate.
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
                mapWrapper.snapshot(tempSnapshotReady);

            }
        });
    }


    //-----------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------time_to_nearest_taxi--------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------------------------------------
    public void time_to_nearest_taxi() {
        // The marker icon is scaled from the centre marker's size, and createScaledBitmap rejects
        // a zero size, so this waits until that view is laid out.
        if(iq_marker.getHeight()<1 || iq_marker.getWidth()<1) {
            return;
        }
        // There are three cases, and each needs active_taxi_handler, which must be non-null
        // because it is unboxed. The first is an estimate plus a resolved address, the second is
        // no taxis at all, and the third is every listed taxi occupied. Each call adds a marker
        // only when marker_for_est_time_info holds none, and shows its info window again.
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

            if (marker_for_est_time_info == null)
                marker_for_est_time_info = mapWrapper.addMarker(new MapWrapperMarkerOptions()
                    .position(mapWrapper.getCameraPosition().getTarget())
                    .icon(Bitmap.createScaledBitmap( bm_iq_marker_transparent,
                            iq_marker.getWidth() / 2, iq_marker.getHeight() / 2, true)));

            // Kept hidden while the favorite editor is open.
            if (!showingFavorites) {
                marker_for_est_time_info.showInfoWindow();
            }
        } else if (taxi_array_list.size() == 0 && active_taxi_handler) {
            Bitmap bm_iq_marker_transparent = BitmapFactory.decodeResource(getResources(), R.drawable.iq_marker_transparent_half);

            if (marker_for_est_time_info == null)
                marker_for_est_time_info = mapWrapper.addMarker(new MapWrapperMarkerOptions()
                    .position(mapWrapper.getCameraPosition().getTarget())
                    .icon(Bitmap.createScaledBitmap(bm_iq_marker_transparent,
                            iq_marker.getWidth() / 2, iq_marker.getHeight() / 2, true)));

            if (!showingFavorites) {
                marker_for_est_time_info.showInfoWindow();
            }
        } else if (occupied_taxis_counter == taxi_array_list.size() && occupied_taxis_counter != 0 && active_taxi_handler) {
            Bitmap bm_iq_marker_transparent = BitmapFactory.decodeResource(getResources(), R.drawable.iq_marker_transparent_half);

            if (marker_for_est_time_info == null)
                marker_for_est_time_info = mapWrapper.addMarker(new MapWrapperMarkerOptions()
                    .position(mapWrapper.getCameraPosition().getTarget())
                    .icon(Bitmap.createScaledBitmap(bm_iq_marker_transparent,
                            iq_marker.getWidth() / 2, iq_marker.getHeight() / 2, true)));

            if (!showingFavorites) {
                marker_for_est_time_info.showInfoWindow();
            }
        }
    }

    /**
     * Shows the distance between the user and the chosen address. OK continues to the call dialog,
     * and Cancel leaves everything as it is.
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
        // Builds a summary of the interrupted call from the stored call data and the killed time.
        // It offers only Resume and cannot be dismissed otherwise.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String destination = "-";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("destination") != null) {
                destination = CallDataHandler.call_taxi_data(getActivity()).getString("destination");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An empty destination shows as '-'.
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
        // A stored time of 0 leaves the date blank.
        if (time_millisecs != 0) {
            calendar.setTimeInMillis(time_millisecs);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DATE);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);


            // Calendar months start at 0.
            month = month + 1;

            String year_str = String.format(Locale.US, "%d", year);
            String month_str;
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


            // Zero-padded after the year: month 3, day 7, hour 9 and minute 5 give 03/07 09:05.
            date_time = String.format(Locale.US, "%s/%s/%s %s:%s", year_str, month_str, day_str, hour_str, minutes_str);
        }

        String full_address = String.format(Locale.US, "%s %s", CallDataHandler.pick_up_address(getActivity()), CallDataHandler.pick_up_city(getActivity()));
        // An adjusted address number other than 0 is appended.
        if (!adjusted_address_num.equals("0")) {
            full_address = String.format(Locale.US, "%s %s", full_address, adjusted_address_num);
        }

        String message = String.format(Locale.US, getResources().getString(R.string.incomplete_request_message), date_time, full_address, taxi_num, destination);

        builder.setMessage(message).setTitle("Resume request")
                .setPositiveButton("Resume", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Restores the call id so resume_killed_call_mode polls results for it.
                        call_id = killed_call_id;
                        resume_killed_call_mode();
                    }
                })
                .setCancelable(false)
                .create()
                .show();

    }

    /**
     * Clears the stored call id and time, which turns off the resume offer.
     */
    public void save_empty_killed_call() {
        CallUnexpectedKilled.save_killed_call_id(getActivity(), "");
        CallUnexpectedKilled.save_killed_time(getActivity(), 0L);
    }

    /**
     * Fades the warning text in and out with no end until hide_problem_connection runs.
     */
    public void show_problem_connection() {
        loading_problem_text.setVisibility(View.VISIBLE);
        loading_problem_animation = new AlphaAnimation(0.0f, 1.0f);
        loading_problem_animation.setDuration(getResources().getInteger(R.integer.problem_loading_duration));
        loading_problem_animation.setRepeatMode(Animation.REVERSE);
        loading_problem_animation.setRepeatCount(Animation.INFINITE);
        loading_problem_text.clearAnimation();
        loading_problem_text.setAnimation(loading_problem_animation);
        loading_problem_text.startAnimation(loading_problem_animation);
    }

    public void hide_problem_connection() {
        loading_problem_text.setVisibility(View.INVISIBLE);
        loading_problem_text.clearAnimation();
    }

    /*
     * Loads the campaigns shown on the first screen from the server, filters them against
     * the user's group, location and rank, and shows the last eligible one. It also toggles
     * the taxi-position loader.
     */
    public void get_first_screen_campaigns() {

        // Replaced on each call, so only this reply's eligible campaigns count.
        campaigns_list = new ArrayList<Campaign>();

        JSONObject lang_dict;

        lang_dict = new JSONObject();
        try {
            lang_dict.put("en", "en_US");
            lang_dict.put("el", "el_GR");
            lang_dict.put("tr", "tr_TR");
            lang_dict.put("de", "de_DE");
            lang_dict.put("es", "es_ES");
            lang_dict.put("bg", "bg_BG");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String lang_for_send;
        // Same language choice as get_nearby_taxis.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            lang_for_send = getResources().getConfiguration().locale.toString();
            debug("current language: " +lang_for_send);
        } else {
            try {
                lang_for_send = lang_dict.getString(getResources().getConfiguration().locale.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                lang_for_send = getResources().getConfiguration().locale.toString();
            }
            debug("current language: " +lang_for_send);
        }

        // parameters that will be sent with request
        JSONObject params = new JSONObject();
        try {
            params.put("tp","get");
            params.put("lang",lang_for_send);
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(params.toString() != null) {

            // Creating the string which contains the parameters
            String stringParams = JsonParamsToString.convertToString(params);
            stringParams = stringParams.replaceFirst("&", "?");

            String web_server_url = String.format(Locale.US,"%s%s",
                    ServerSettingHandler.web_server_url(getActivity()),
                    "Campains.aspx");

            String url = web_server_url + stringParams;

            // the query string carries the user token, so only the base URL is logged
            debug("Campaigns list URL: " + web_server_url);

            JsonObjectRequest myJsonObjectRequest = new JsonObjectRequest(
                    Request.Method.GET,
                    // Url to submit the request
                    url,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            debug("Response of campaigns list: " + response);

                            int campaigns_status = 9999;
                            try {
                                campaigns_status = response.getInt("resultCode");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            debug("campaigns list status: " + String.valueOf(campaigns_status));

                            switch (campaigns_status) {
                                case 0:
                                    debug("SUCCESS");
                                    // A missing rank or campaigns key throws JSONException, caught
                                    // below, and no campaign is shown.
                                    try {
                                        // RANKING
                                        JSONObject rank = response.getJSONObject("rank");
                                        if(rank != null) {
                                            Integer rank_id = rank.getInt("id");
                                            String RankName = rank.getString("RankName");
                                            String RankImageUrl = rank.getString("image_url");
                                            Integer pointsMin = rank.getInt("pointsMin");
                                            Integer pointsMax = rank.getInt("pointsMax");
                                            String RankName_EN = rank.getString("RankName_EN");
                                            String RankName_EL = rank.getString("RankName_EL");

                                            Integer points_total = response.getInt("points_total");
                                            Integer points_used = response.getInt("points_used");

                                            // points_in_cash = points_total - points_used
                                            Integer points_for_cash = points_total - points_used;

                                            user_rank = new UserRank(rank_id, RankName, RankName_EN, RankName_EL, RankImageUrl,
                                                    pointsMin, pointsMax, points_total, points_for_cash, points_used);

                                        } else {
                                            user_rank = new UserRank(null, "", "", "", "",
                                                    null, null, null, 0, null);
                                        }

                                        // CAMPAIGNS
                                        JSONArray campaigns = response.getJSONArray("campaigns");
                                        for (int cnt = 0; cnt < campaigns.length(); cnt++) {
                                            String ShareText = "";
                                            String ShareLink = "";
                                            Integer CampaignID = campaigns.getJSONObject(cnt).getInt("id");
                                            Boolean ShowOnFirstScreen = campaigns.getJSONObject(cnt).getBoolean("ShowOnFirstScreen");
                                            String CampaignName = campaigns.getJSONObject(cnt).getString("CampaignName");
                                            String date_start = campaigns.getJSONObject(cnt).getString("date_start");
                                            String date_end = campaigns.getJSONObject(cnt).getString("date_end");

                                            Boolean active = campaigns.getJSONObject(cnt).getBoolean("active");
                                            String CampaignURL = campaigns.getJSONObject(cnt).getString("CampaignURL");
                                            String CampaignImg = campaigns.getJSONObject(cnt).getString("CampaignImg");
                                            String CampaignTerms = campaigns.getJSONObject(cnt).getString("CampaignTerms");
                                            Integer CampaignType = campaigns.getJSONObject(cnt).getInt("CampaignType");

                                            Integer TargetGroupID;
                                            // Null targets become sentinels, -999 for group and -1
                                            // elsewhere, meaning no restriction where they are
                                            // checked.
                                            if (!campaigns.getJSONObject(cnt).isNull("TargetGroupID")) {
                                                TargetGroupID = campaigns.getJSONObject(cnt).getInt("TargetGroupID");
                                            } else {
                                                TargetGroupID = -999;
                                            }

                                            Integer TargetSex;
                                            if (!campaigns.getJSONObject(cnt).isNull("TargetSex")) {
                                                TargetSex = campaigns.getJSONObject(cnt).getInt("TargetSex");
                                            } else {
                                                TargetSex = -1;
                                            }

                                            Integer TargetAgeGroup;
                                            if (!campaigns.getJSONObject(cnt).isNull("TargetAgeGroup")) {
                                                TargetAgeGroup = campaigns.getJSONObject(cnt).getInt("TargetAgeGroup");
                                            } else {
                                                TargetAgeGroup = -1;
                                            }

                                            Double TargetLocationLng = -1.0;
                                            if (!campaigns.getJSONObject(cnt).isNull("TargetLocationLng")) {
                                                TargetLocationLng = campaigns.getJSONObject(cnt).getDouble("TargetLocationLng");
                                            }

                                            Double TargetLocationLat = -1.0;
                                            if (!campaigns.getJSONObject(cnt).isNull("TargetLocationLat")) {
                                                TargetLocationLat = campaigns.getJSONObject(cnt).getDouble("TargetLocationLat");
                                            }

                                            Integer TargetLocationDistMeters;
                                            if (!campaigns.getJSONObject(cnt).isNull("TargetLocationDistMeters")) {
                                                TargetLocationDistMeters = campaigns.getJSONObject(cnt).getInt("TargetLocationDistMeters");
                                            } else {
                                                TargetLocationDistMeters = -1;
                                            }


                                            Integer TargetUsserGroup;
                                            if (!campaigns.getJSONObject(cnt).isNull("TargetUsserGroup")) {
                                                TargetUsserGroup = campaigns.getJSONObject(cnt).getInt("TargetUsserGroup");
                                            } else {
                                                TargetUsserGroup = -1;
                                            }

                                            Integer TargetUserRank;
                                            if (!campaigns.getJSONObject(cnt).isNull("TargetUserRank")) {
                                                TargetUserRank = campaigns.getJSONObject(cnt).getInt("TargetUserRank");
                                            } else {
                                                TargetUserRank = -1;
                                            }

                                            Integer pointsToActivate;
                                            if (!campaigns.getJSONObject(cnt).isNull("pointsToActivate")) {
                                                pointsToActivate = campaigns.getJSONObject(cnt).getInt("pointsToActivate");
                                            } else {
                                                pointsToActivate = -1;
                                            }

                                            Integer pointsCost;
                                            if (!campaigns.getJSONObject(cnt).isNull("pointsCost")) {
                                                pointsCost = campaigns.getJSONObject(cnt).getInt("pointsCost");
                                            } else {
                                                pointsCost = -1;
                                            }

                                            Integer MultiClaimMaxCount;
                                            if (!campaigns.getJSONObject(cnt).isNull("MultiClaimMaxCount")) {
                                                MultiClaimMaxCount = campaigns.getJSONObject(cnt).getInt("MultiClaimMaxCount");
                                            } else {
                                                MultiClaimMaxCount = -1;
                                            }

                                            JSONArray claims = campaigns.getJSONObject(cnt).getJSONArray("claims");

                                            // Localized name, URL, image and terms replace the
                                            // defaults when present, and the share text and link
                                            // are handled likewise.
                                            if (!campaigns.getJSONObject(cnt).isNull("locName")) {
                                                CampaignName = campaigns.getJSONObject(cnt).getString("locName");
                                            }
                                            if (!campaigns.getJSONObject(cnt).isNull("locURL")) {
                                                CampaignURL = campaigns.getJSONObject(cnt).getString("locURL");
                                            }

                                            if (!campaigns.getJSONObject(cnt).isNull("locImg")) {
                                                CampaignImg = campaigns.getJSONObject(cnt).getString("locImg");
                                            }

                                            if (!campaigns.getJSONObject(cnt).isNull("locTerms")) {
                                                CampaignTerms = campaigns.getJSONObject(cnt).getString("locTerms");
                                            }

                                            Boolean ParticipateEnabled = campaigns.getJSONObject(cnt).getBoolean("ParticipateEnabled");
                                            Boolean InfoEnabled = campaigns.getJSONObject(cnt).getBoolean("InfoEnabled");
                                            Boolean TermsEnabled = campaigns.getJSONObject(cnt).getBoolean("TermsEnabled");
                                            Boolean ShareEnabled = campaigns.getJSONObject(cnt).getBoolean("ShareEnabled");
                                            Boolean InviteEnabled = campaigns.getJSONObject(cnt).getBoolean("InviteEnabled");

                                            if (!campaigns.getJSONObject(cnt).isNull("ShareText")) {
                                                ShareText = campaigns.getJSONObject(cnt).getString("ShareText");
                                            }

                                            if (!campaigns.getJSONObject(cnt).isNull("ShareLink")) {
                                                ShareLink = campaigns.getJSONObject(cnt).getString("ShareLink");
                                            }


                                            if (!campaigns.getJSONObject(cnt).isNull("locShareText")) {
                                                ShareText = campaigns.getJSONObject(cnt).getString("locShareText");
                                            }

                                            if (!campaigns.getJSONObject(cnt).isNull("locShareLink")) {
                                                ShareLink = campaigns.getJSONObject(cnt).getString("locShareLink");
                                            }

                                            Boolean valid_group_id = true;
                                            // The group must match the group_id resource.
                                            if (TargetGroupID != -999) {
                                                String valid_group_id_Res = String.format(Locale.US, "%d", TargetGroupID);
                                                if (valid_group_id_Res.equals(getResources().getString(R.string.group_id))) {
                                                    valid_group_id = true;
                                                } else {
                                                    valid_group_id = false;
                                                    debug("not valid_group_id: " + TargetGroupID);
                                                }
                                            }
                                            // Sex, age and user group are always accepted.
                                            Boolean valid_sex = true;

                                            Boolean valid_age = true;

                                            // check location
                                            Boolean valid_loc = true;

                                            debug("TargetLocationLng: " + TargetLocationLng + " TargetLocationLat: " + TargetLocationLat + " TargetLocationDistMeters: " + TargetLocationDistMeters);

                                            // Location targeting needs all three values; then the
                                            // current address must fall inside a box around the
                                            // target.
                                            if (TargetLocationLng != -1
                                                    && TargetLocationLat != -1
                                                    && TargetLocationDistMeters != -1 ) {

                                                if (current_address_results != null) {
                                                    if (current_address_results.size() > 0) {
                                                        Address adr = current_address_results.get(0);
                                                        double lon;
                                                        double lat;

                                                        lon = adr.getLongitude();
                                                        lat = adr.getLatitude();

                                                        debug("lon: " + lon + " lat: " + lat + " called from side bar");

                                                        // meters per degree of longitude at the target latitude
                                                        double OneMeterLng_at_Lat;
                                                        OneMeterLng_at_Lat = 111319.9d * Math.cos(Math.toRadians(TargetLocationLat));

                                                        double DistMeterLat_Deg;
                                                        // At latitude 38 with 1000 m, the box spans about
                                                        // 0.0090 degrees of latitude and 0.0114 of longitude
                                                        // each way, since a longitude degree there is about
                                                        // 87,700 m.
                                                        DistMeterLat_Deg = TargetLocationDistMeters / 111120.0d;

                                                        double DistMeterLng_Deg = 1.0E-22d;
                                                        if (OneMeterLng_at_Lat != 0) {
                                                            DistMeterLng_Deg = TargetLocationDistMeters / OneMeterLng_at_Lat;
                                                        }
                                                        double lat_min = TargetLocationLat - DistMeterLat_Deg;
                                                        double lat_max  = TargetLocationLat + DistMeterLat_Deg;
                                                        double lon_min  = TargetLocationLng - DistMeterLng_Deg;
                                                        double lon_max  = TargetLocationLng + DistMeterLng_Deg;

                                                        debug(" lat_min: " + lat_min + " lon_min: " + lon_min);
                                                        debug(" lat_max: " + lat_max + " lon_max: " + lon_max);

                                                        if (lat >= lat_min && lat <= lat_max &&
                                                                lon >= lon_min && lon <= lon_max) {
                                                            valid_loc = true;
                                                        } else {
                                                            valid_loc = false;
                                                        }

                                                    } else {
                                                        // Without a geocoded address, a location-targeted
                                                        // campaign is rejected.
                                                        valid_loc = false;
                                                    }
                                                } else {
                                                    valid_loc = false;
                                                }
                                            }

                                            Boolean valid_usergroup = true;

                                            Boolean valid_userrank = true;

                                            if (TargetUserRank != -1) {
                                                String valid_userrank_Res = String.format(Locale.US, "%d", TargetUserRank);
                                                // The rank must match the user's rank id.
                                                if (valid_userrank_Res.equals(user_rank.getRank_id().toString())) {
                                                    valid_userrank = true;
                                                } else {
                                                    valid_userrank = false;
                                                    debug("not valid_userrank: " + TargetUserRank);
                                                }
                                            }

                                            if (!active) {
                                                debug("not active: " + active);
                                            }
                                            if (active
                                                    && valid_group_id
                                                    && valid_sex
                                                    && valid_age
                                                    && valid_loc
                                                    && valid_usergroup
                                                    && valid_userrank && ShowOnFirstScreen
                                                    ) {
                                                Campaign campaign = new Campaign(CampaignID, ShowOnFirstScreen, CampaignName, date_start, date_end, active,
                                                        CampaignURL, CampaignImg, CampaignTerms, CampaignType, TargetGroupID,
                                                        TargetSex, TargetAgeGroup, TargetLocationLng, TargetLocationLat,
                                                        TargetLocationDistMeters, TargetUsserGroup, TargetUserRank,
                                                        pointsToActivate, pointsCost, MultiClaimMaxCount, claims,
                                                        ParticipateEnabled, InfoEnabled, TermsEnabled,
                                                        ShareEnabled, InviteEnabled, ShareText, ShareLink);
                                                campaigns_list.add(campaign);
                                            } else {
                                                debug("not all valid: " +
                                                    "active: " + active +
                                                    " valid_group_id :" + valid_group_id  +
                                                    " valid_sex :" + valid_sex +
                                                    " valid_age :" + valid_age +
                                                    " valid_loc :" + valid_loc +
                                                    " valid_usergroup :" + valid_usergroup +
                                                    " valid_userrank :" + valid_userrank +
                                                    " ShowOnFirstScreen :" + ShowOnFirstScreen);

                                            }
                                        } // End For

                                        // take the last campaign and show it
                                        if (campaigns_list.size() > 0) {
                                            // Only the last eligible campaign is considered.
                                            Campaign campaign = campaigns_list.get(campaigns_list.size() - 1);
                                            CampaignDialogFragment newFragment = CampaignDialogFragment.newInstance(campaign, user_rank, 1);
                                            newFragment.setStyle(CampaignDialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);

                                            // show campaign only if not already visited and not claimed
                                            String campaign_id = String.format(Locale.US, "campaign_%d", campaign.getCampaignID());
                                            String visited_campaign_id = VisitedCampaign.visited_campaign(getActivity(), campaign_id);
                                            // Shown only if it was never visited and has no
                                            // claims.
                                            if (visited_campaign_id.equals("") && campaign.getClaims().length() == 0) {  // not visited
                                                debug("not visited " + campaign_id);
                                                newFragment.show(getFragmentManager(), "campaign_dialog_fragment");
                                            } else {
                                                debug("visited " + campaign_id);
                                                if (!visited_campaign_id.equals("")) {
                                                    debug("already visited");
                                                }
                                                if (campaign.getClaims().length() != 0) {
                                                    debug("already claimed");
                                                }
                                            }
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                default:
                                    debug("ERROR");
                                    break;
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            debug("ERROR");
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getResources().getString(R.string.alert))
                                    .setMessage(getResources().getString(R.string.service_unavailable))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .setCancelable(false)
                                    .create()
                                    .show();
                        }
                    }
            );

            queue_request.add(myJsonObjectRequest);

        } // end if(params.toString() != null)
    }


    public void showCallOutLoaderGettingTaxiPositions() {
        // Both loader methods flip the flag the info window reads, then refresh the estimate
        // marker.
        getting_taxi_positions = true;
        time_to_nearest_taxi();
    }

    public void hideCallOutLoaderGettingTaxiPositions() {
        getting_taxi_positions = false;
        time_to_nearest_taxi();
    }

    /*
     * Loads the city list from the server, fetches call details for payment, and reverse-geocodes the
     * map centre into the search field.
     */
//JSON CITIES
    public void get_cities_json(){

        // Request for the centres list; the token is URI-encoded.
        JSONObject params = new JSONObject();
        try {
            params.put("calltype", "centers_json");
            params.put("tp", "acct");
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (params.toString()!= null) {

            String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");
            String web_server_url= String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));
            String url = web_server_url + stringParams;
            // the full url carries the user's token, so only the server part is logged
            debug("cities list: " + web_server_url);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            debug("Response of centers_json on MapContainerFragment: " + response);
                            try {
                                // A resultCode of 0 appends every centre to cities_list.
                                if (response.getInt("resultCode") == 0) {
                                    JSONArray Centers = response.getJSONArray("Centers");
                                    String id;
                                    String name;
                                    String phone;
                                    String email;
                                    Boolean support_sms;
                                    Boolean support_internet;
                                    String contact_us_url;

                                    for (int i = 0; i < Centers.length(); i++) {
                                        id = Centers.getJSONObject(i).getString("id");
                                        name = Centers.getJSONObject(i).getString("city");
                                        phone = Centers.getJSONObject(i).getString("phoneno");
                                        email = Centers.getJSONObject(i).getString("email");
                                        support_sms = Centers.getJSONObject(i).getBoolean("support_sms");
                                        support_internet = Centers.getJSONObject(i).getBoolean("support_internet");
                                        contact_us_url = Centers.getJSONObject(i).getString("contact_us_url");

                                        debug("id: " + id + " name: "+ name + " phone: " + phone + " email: " + email + " support_sms: " + support_sms + " support_internet: " + support_internet + " contact_us_url: " + contact_us_url);


                                        City city = new City(id, name, phone, email, support_sms, support_internet, contact_us_url);

                                        cities_list.add(city);
                                    }
                                }

                                // Stores id, name and flags as JSON through CitiesHandler; phone
                                // and email are left out.
                                if(cities_list.size()>0) {
                                    JSONArray cities_jArray = new JSONArray();
                                    for (City temp : cities_list) {
                                        JSONObject j = new JSONObject();
                                        try {

                                            j.put("id", temp.getCityID());
                                            j.put("name", temp.getName());
                                            j.put("support_sms", temp.getSupport_sms());
                                            j.put("support_internet", temp.getSupport_internet());
                                            j.put("contact_us_url", temp.getContact_url());

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        cities_jArray.put(j);
                                    }
                                    debug("Parsed Cities list: " + cities_list.toString());
                                    CitiesHandler.save_cities(getActivity(), cities_jArray);

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();

                            }
                            debug("retrive stored jArray2 : " + CitiesHandler.cities_jArray(getActivity()));

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    debug("Error Response: " + error);
                    Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }

            });

            // add the request object to the queue to be executed
            queue_request.add(req);
        }


    }

    //CallResult for Payment
    @Override
    public void GetCallDetailsTaskCompleted(JSONObject json) {
        debug("GetCallDetailsTaskCompleted: " + json.toString());
        try {
            // With several calls, the user picks one from a list labelled Call: 0, Call: 1 and so
            // on; with one call, it pays directly. An empty callInfo throws on index 0 and is only
            // logged.
            final JSONArray callInfo = json.getJSONArray("callInfo");
            if (callInfo.length() > 1) {
                debug(String.format("GetCallDetailsTaskCompleted (multiple calls): %s", json.toString()));
                String[] for_alert = new String[callInfo.length()];
                for (int i = 0; i < callInfo.length(); i++) {
                    for_alert[i] = String.format("Call: %d", i);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.select_call_to_pay))
                        .setItems(for_alert, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item

                                debug(String.format("Call: %d Clicked", which));
                                try {
                                    pay(callInfo.getJSONObject(which));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // User cancelled the dialog
                            }
                        })
                        .setCancelable(false)
                        .create().show();


            } else {
                debug(String.format("GetCallDetailsTaskCompleted (one call): %s", json.toString()));
                JSONObject singe_call = callInfo.getJSONObject(0);
                pay(singe_call);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures are only passed to debug.
     */
    @Override
    public void GetCallDetailsTaskFailedWithError(String error) {
        debug("GetCallDetailsTaskFailedWithError: " + error);

    }
    /**
     * Joins the accepted taxis' ids with commas and starts GetCallDetailsTask with the call ids
     * only. The reply reaches GetCallDetailsTaskCompleted.
     */
    public void get_cost_from_server(){
        String car_ids_string="";
        String call_ids_string="";
        String driver_ids_string="";

        for(int i = 0; i< call_results_array.size(); i++){
            car_ids_string = car_ids_string + call_results_array.get(i).getTaxi_no();
            if(i < call_results_array.size()-1 )
            {car_ids_string =  car_ids_string + ",";}
            call_ids_string = call_ids_string + call_results_array.get(i).getTaxi_call_id();
            if(i < call_results_array.size()-1 )
            {call_ids_string =  call_ids_string + ",";}
            driver_ids_string = driver_ids_string + call_results_array.get(i).getDriver_id();
            if(i < call_results_array.size()-1 )
            {driver_ids_string =  driver_ids_string + ",";}
        }
        debug(String.format("get_cost_from_server callIds: %s taxiIds: %s driverIds: %s", call_ids_string, car_ids_string, driver_ids_string));
        get_call_details_task = new GetCallDetailsTask(this);
        get_call_details_task.executeWithToken(getActivity(), UserProfileHandler.token(getActivity()), call_ids_string, "");
    }


    /**
     * A payment_status of 0 opens PayDialogFragment when the taxi status is 3 or 254, and
     * otherwise says the taxi has not picked up. Status 1 says the call is already paid, and other
     * values do nothing. The dialog is kept in the static pay_dialogFragment.
     */
    public void pay(JSONObject call_details){
        try {
            Integer payment_status = call_details.getInt("payment_status");
            Integer taxiStatus = call_details.getInt("taxiStatus");


            switch (payment_status){
                case 0:
                    if(taxiStatus == 3 || taxiStatus==254 ) {
                        Bundle bundle = new Bundle();
                        bundle.putString("call_details", call_details.toString());
                        pay_dialogFragment = new PayDialogFragment();
                        pay_dialogFragment.setArguments(bundle);
                        pay_dialogFragment.show(getFragmentManager(), "pay_dialog");
                    }else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.alert))
                                .setMessage(getResources().getString(R.string.taxi_not_picked_up))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        //No payment
                                    }})
                                .setCancelable(false)
                                .create().show();
                    }
                    break;
                case 1:

                        new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.alert))
                                .setMessage(getResources().getString(R.string.already_paid_call))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        //No payment
                                    }})
                                .setCancelable(false)
                                .create().show();


                    break;
                default:

                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

//GEOCODER TASK
    // Request an address based on user's position
    class geocodeMarker extends AsyncTask<LatLng, Void, Address>
    {
        /**
         * Reverse-geocodes one LatLng to its first address. Pre-execute puts the no-address text
         * in the search box; post-execute publishes the results and refreshes the car types and
         * the estimate.
         */
        private long initiated_timestamp;
        private AlphaAnimation anim;
        private List<Address> lookup_results;

        // refresh address geocodeMarker
        @Override
        protected void onPreExecute(){
            debug("geocodeMarker onPreExecute");
            initiated_timestamp = System.currentTimeMillis();
            // time_to_nearest_taxi compares the text with this placeholder, so the estimate stays
            // hidden until a real address arrives.
            map_search.setText(R.string.no_address);
        }

        // retrieve geocodeMarker
        @Override
        protected void onPostExecute(Address address){
            debug("geocodeMarker onPostExecute address: " + address);
            // Published on the UI thread; call_taxi_clicked, the snapshot flow and campaign
            // targeting read its first entry. A failed lookup stores null.
            current_address_results = lookup_results;
            if(address != null){
                map_search.setText(formatAddress(address));
                // Both outcomes enter the loading state and refresh car types and the estimate
                // marker.
                moved_map=true;
                refresh_car_types();
                time_to_nearest_taxi();
            }else{
                map_search.setText(R.string.no_address);
                moved_map=true;
                refresh_car_types();
                time_to_nearest_taxi();
            }
        }

        @Override
        protected void onCancelled(){
        }

        // get geocodeMarker from background thread
        @Override
        protected Address doInBackground(LatLng... targets) {
            Address address = null;

            LatLng map_center = targets[0];
            double map_center_lat = map_center.latitude;
            double map_center_long = map_center.longitude;

            debug("map_center_lat: " + map_center_lat + " map_center_long: " + map_center_long);

            // Starting from null means a failed lookup (IOException) cannot leave an earlier
            // lookup's results in place to be read below. The field is set in onPostExecute.
            List<Address> results = null;
            try {		// request 1 result for the specified lat/lon query
                // A blocking network call, which runs here because doInBackground is off the UI
                // thread.
                results = geocoder.getFromLocation(map_center_lat, map_center_long, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            lookup_results = results;
            if(results != null && results.size()>0){
                address = results.get(0);
                debug("lat: " + map_center_lat + " long: " + map_center_long);
            }
            return address;
        }
    }

}
