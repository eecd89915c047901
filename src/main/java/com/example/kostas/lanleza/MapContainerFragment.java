package com.example.kostas.lanleza;

import Adapters.ComingTaxisAdapter;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.android.volley.RequestQueue;
import com.google.android.gms.maps.model.LatLng;

import interfaces.GetCallDetailsIF;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import map.MapWrapper;
import map.MapWrapperMapFragment;
import map.MapWrapperMarker;
import map.PolygonWrapper;

import objects.AreaType;
import objects.CallResult;
import objects.Campaign;
import objects.CarType;
import objects.City;
import objects.Taxi;
import objects.UserRank;
import org.json.JSONObject;

import tasks.GetCallDetailsTask;

/**
 * Fragment that drives the map screen. Holds the state it relies on: taxi and
 * call lists, the bottom bars and coming-taxi views, map and geocoding handles,
 * and a few flags and preferences.
 */
public class MapContainerFragment extends Fragment implements GetCallDetailsIF,MapWrapperMapFragment.OnMapReadyListener {

  protected static final long GEOCODE_TIMER_TIMEOUT = 750L;
  private static final String TAG = "MapContainerFragment";

  ListView search_results_list;
  /**
   * This starts empty rather than null, so reading it before any search yields no addresses.
   */
  List<Address> current_address_results = new ArrayList<>();
  private Geocoder geocoder;
  protected AsyncTask<LatLng, Void, Address> geocodeMarkerTask;
  protected Timer geocodeTimer;
  EditText map_search;

  /**
   * Being static, one list is shared by every instance of this fragment and outlives any single
   * instance.
   */
  public static ArrayList<CallResult> call_results_array;
  ArrayList<AreaType> area_types;
  ArrayList<City> cities_list;
  ArrayList<Campaign> campaigns_list;
  /**
   * Boxed Boolean fields such as this one start as null, not false, and unboxing one in a
   * condition before it is assigned throws NullPointerException.
   */
  Boolean get_vehtypes;
  ArrayList<Taxi> taxi_array_list;
  ArrayList<Taxi> taxi_array_list_new;
  ArrayList<Taxi> coming_taxi_array_list;
  ArrayList<Taxi> coming_taxi_array_list_new;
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
  MapWrapper map_2;
  MapWrapperMapFragment mapFragment;
  /**
   * This flag is null until assigned, like the other Boolean flags here, so test it only after it
   * has been set.
   */
  Boolean map_is_loaded;
  View rootView;
  FrameLayout popup_container;
  ImageView change_map_type;
  private ImageView mapContainerSelectUnlockMapButton;
  /**
   * 300000 = 5 × 60 × 1000, so the value is in milliseconds, and that unit should be kept if it
   * changes.
   */
  private static final long UNLOCK_MAP_DELAY = 300000L; // 5 minutes
  final JSONObject selected_data_for_request = null;
  boolean approve_call_taxi;
  boolean call_button_when_info_clicked;
  Boolean show_car_types;
  int occupied_taxis_counter;
  // nearby markers
  Handler get_near_by_handler;
  long _latest_nearby_epoch;
  PolygonWrapper nearby_polygon;
  MapWrapperMarker marker_for_est_time_info;
  int finished_nearby_animations_counter;
  int finished_coming_animations_counter;
  boolean moved_map;
  /**
   * This starts at 0,0 rather than null, so comparisons against it need no null check before the
   * first real target is stored.
   */
  private LatLng previousTarget = new LatLng(0.0, 0.0);
  private boolean mapManuallyLocked = true; // Start locked by default
  private Timer mapTimer;
  Location my_location_global;
  Handler taxi_positions_handler;
  TextView taxis_summary_text;
  TextView taxi_more;
  TextView driver_more;
  float distanceToNearestTaxi;

  private BroadcastReceiver respondLastPositionReceiver;
  private BroadcastReceiver settingsReceiver;
  SharedPreferences shared_preferences;

  /**
   * This is static, like the dialog, queue and checkbox below, so each is one value for the whole
   * class and a new fragment instance sees whatever the previous one left.
   */
  public static ProgressDialog loader;

  public static PayDialogFragment pay_dialogFragment;
  private GetCallDetailsTask get_call_details_task;
  public static RequestQueue queue_request;
  static FragmentManager temp_fragment_manager;
  public static CheckBox visible_or_not;

  String call_id;
  long call_result_millisecs;

  ImageView iq_marker;

  private Spinner mapContainerSelectFavoriteSpinner;
  private boolean showingFavorites;
  AlphaAnimation loading_problem_animation;
  TextView loading_problem_text;

  UserRank user_rank;

  /**
   * This is a boxed Integer, so it starts as null rather than 0 and cannot be incremented before
   * it is assigned.
   */
  Integer getting_taxi_positions_counter;
  Boolean active_taxi_positions_handler;

  Boolean active_taxi_handler;

  boolean getting_taxi_positions;

  Boolean centered_after_search;
  Boolean allow_center_map;

  Boolean finished_changed_cam;
  Boolean finished_showing_taxis;
  Boolean finished_get_taxi_positions;

  Boolean finished_get_call_results;

  /**
   * This starts as null rather than 0, so unboxing it before a value is stored throws
   * NullPointerException.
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

  ArrayList<CallResult> call_results_data;

}
