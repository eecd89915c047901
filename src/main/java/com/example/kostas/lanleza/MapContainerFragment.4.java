package com.example.kostas.lanleza;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import interfaces.GetCallDetailsIF;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import map.CameraPositionWrapper;
import map.MapWrapper;
import map.MapWrapperMapFragment;
import map.PolygonOptionsWrapper;
import map.PolygonWrapper;
import map.PolylineOptionsWrapper;
import map.PolylineWrapper;
import misc.PolylineTools;
import misc.VehtypeMask;

import objects.AreaType;
import objects.CarType;
import objects.Taxi;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapContainerFragment extends Fragment implements GetCallDetailsIF, MapWrapperMapFragment.OnMapReadyListener {
	Boolean show_car_types;
	ArrayList<Taxi> taxi_array_list;
	ArrayList<Taxi> taxi_array_list_new;
	int occupied_taxis_counter;
	boolean moved_map;
	Boolean get_vehtypes;
	ArrayList<CarType> car_types;
	ArrayList<AreaType> area_types;
	public static RequestQueue queue_request;
    long _latest_nearby_epoch;
    private String selected_car_type;
	Boolean finished_showing_taxis;
	PolygonWrapper nearby_polygon;
	private Integer nearest_est_time;
	MapWrapper map_2;
	LinearLayout cars_container;

	public void get_nearby_taxis() {

        if(map_2 == null) {

            return;

        }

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

		// Below API 21 the raw locale string is sent. From 21 on it is looked up in lang_dict by
		// the full locale string, and a miss falls back to that same raw string.
		if(Build.VERSION.SDK_INT < 21) {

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

		finished_showing_taxis = false;

		occupied_taxis_counter = 0;

		showCallOutLoaderGettingTaxiPositions();

		// Drops any nearby request still pending under the tag set below, so only the latest
		// camera position gets handled.
		queue_request.cancelAll("get_near_by_taxis");

		CameraPositionWrapper new_cam_pos = map_2.getCameraPosition();

		LatLng map_center = new_cam_pos.getTarget();

		double center_lat = map_center.latitude;

		double center_long = map_center.longitude;

		// Coordinates go to the server as integer microdegrees; the cast truncates toward zero,
		// e.g. 37.9838105 becomes 37983810.
		int center_lat_int = (int)(center_lat * Math.pow(10, 6));

		int center_long_int = (int)(center_long * Math.pow(10, 6));

		debug("center_lat: " + center_lat + " center_long: " + center_long);

		debug("center_lat_int: " + center_lat_int + " center_long_int: " + center_long_int);

		String vehType = selected_car_type;

		// selected_car_type must be non-null here; an empty selection is sent as vehType -1.
		if(vehType.equals("")) {

			vehType = String.valueOf(-1);

		}

		debug("Requested VehType: " + vehType);


		String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()),
				ServerSettingHandler.postfix_url(getActivity()));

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

					taxi_array_list_new.clear();

					try {

						// With no view the fragment has nothing to draw into, so map work is
						// skipped but the loader is still hidden.
						if(getView() != null) {

							// Starts at MAX_VALUE so the first mask-0 taxi sets it. If no taxi has
							// mask 0 it stays MAX_VALUE.
							nearest_est_time = Integer.MAX_VALUE;

							if(response.has("show_car_types")) {

								show_car_types = response.getBoolean("show_car_types");

							} else {

								// A missing show_car_types key counts as true.
								show_car_types = true;

							}

							ArrayList<CarType> carTypesForSent = new ArrayList<>();

							ArrayList<AreaType> areaTypesForSent = new ArrayList<>();

							// Car and area types are parsed only when they were requested.
							// Otherwise both lists reach showTaxisOnMap empty.
							if(get_vehtypes && response.has("carTypes")) {

								JSONObject carTypes = response.getJSONObject("carTypes");

								JSONArray area_types = carTypes.getJSONArray("areas");

								JSONArray car_types = carTypes.getJSONArray("cartypes");

								Integer min_lng = carTypes.getInt("min_lng");

								Integer min_lat = carTypes.getInt("min_lat");

								// Bounds arrive in microdegrees and are scaled back, e.g. 23727539
								// becomes 23.727539.
								double min_lng_d = min_lng, min_lat_d = min_lat;

								min_lng_d = min_lng_d / Math.pow(10, 6);

								min_lat_d = min_lat_d / Math.pow(10, 6);

								Integer max_lng = carTypes.getInt("max_lng");

								Integer max_lat = carTypes.getInt("max_lat");

								double max_lng_d = max_lng, max_lat_d = max_lat;

								max_lng_d = max_lng_d / Math.pow(10, 6);

								max_lat_d = max_lat_d / Math.pow(10, 6);

								// The previous bounding polygon is taken off the map first, so at
								// most one is ever shown.
								if(nearby_polygon != null) {

									nearby_polygon.getPoints().clear();

									nearby_polygon.remove();

								}

								// The ring runs NW, NE, SE, SW and repeats NW to close it.
								nearby_polygon = map_2.addPolygon(new PolygonOptionsWrapper()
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

									CarType car_type = new CarType(car_id, car_name, car_image, areas_allow_list, areas_reject_list);

									carTypesForSent.add(car_type);

								}

							}

							if(response.has("Result")) {

								// Any Result text that contains "OK" is taken as success.
								if (response.getString("Result").contains("OK")) {

									JSONArray comps = response.getJSONArray("taxis");

									for (int i = 0; i < comps.length(); i++) {

										JSONObject taxi_i = comps.getJSONObject(i);

										String taxi_no = taxi_i.getString("taxino");

										Integer taxi_lat = taxi_i.getInt("lat");

										Integer taxi_lng = taxi_i.getInt("lng");

										String taxi_date = taxi_i.getString("date");

										Integer taxi_orientation = taxi_i.getInt("orient");

										Integer taxi_mask = VehtypeMask.parseState(taxi_i.getInt("mask"));

										String taxi_type = taxi_i.getString("vehType");

										// estTime comes as a string and is parsed to an int.
										Integer taxi_est_time = Integer.parseInt(taxi_i.getString("estTime"));

										Log.i("taxi_est_time", "taxi_est_time: " + taxi_est_time);

										Long taxi_linux_time = null;

										// linuxTime is optional. After the loop the field holds
										// the value from the last taxi that carried one.
										if (taxi_i.has("linuxTime")) {

											taxi_linux_time = taxi_i.getLong("linuxTime");

											if (i == 0) {

												_latest_nearby_epoch = taxi_linux_time;

											} else {

												_latest_nearby_epoch = taxi_linux_time;

											}

											debug("linuxTime: " + taxi_linux_time);

										}

										// A missing "valid" key counts as invalid, and
										// last_lat_lng then stays null.
										Boolean valid_position = false;

										if (taxi_i.has("valid")) {

											valid_position = taxi_i.getBoolean("valid");

											debug("valid: " + valid_position);

										}

										LatLng last_lat_lng = null;

										if (valid_position) {

											double lat = taxi_lat, lng = taxi_lng;

											lat = lat / Math.pow(10, 6);

											lng = lng / Math.pow(10, 6);

											last_lat_lng = new LatLng(lat, lng);

										}

										String polyline_string = null;

										PolylineOptionsWrapper polylineOptions = new PolylineOptionsWrapper();

										if (taxi_i.has("poly")) {

											polyline_string = taxi_i.getString("poly");

											List<LatLng> poly = PolylineTools.Decode(polyline_string);

											for (LatLng lat_lng_i : poly) {

												polylineOptions.add(new LatLng(lat_lng_i.latitude, lat_lng_i.longitude));

											}

										}

										// Every taxi gets a polyline, empty when there is no
										// "poly". Width 0 keeps it invisible.
										PolylineWrapper taxi_polyline = map_2.addPolyline(polylineOptions);

										taxi_polyline.setWidth(0);

										debug("poly: " + polyline_string + "");

										// Only taxis whose parsed mask is 0 count toward the
										// nearest estimate.
										if (taxi_mask.equals(0) &&
												taxi_est_time < nearest_est_time) {

											nearest_est_time = taxi_est_time;

                                        }

										Taxi taxi_new = new Taxi(taxi_no, taxi_lat, taxi_lng, taxi_orientation,
												taxi_date, taxi_mask, taxi_type, taxi_est_time, taxi_linux_time, valid_position,
												polyline_string, taxi_polyline, last_lat_lng, null, null, null, null);

										taxi_array_list_new.add(taxi_new);

									}

									showTaxisOnMap(taxi_array_list_new, carTypesForSent, areaTypesForSent);

								} else {

									// On a non-OK Result the map and the old list are cleared.
									// showTaxisOnMap still runs, with the list emptied at the top
									// of onResponse plus any parsed types.
									taxi_array_list.clear();

									map_2.clear();

									finished_showing_taxis = true;

									moved_map = false;

									hideCallOutLoaderGettingTaxiPositions();

									showTaxisOnMap(taxi_array_list_new, carTypesForSent, areaTypesForSent);

								}

							} else {

								// A response without Result is handled like a non-OK one.
								taxi_array_list.clear();

								map_2.clear();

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

						// The connection warning is cleared only when parsing got through without
						// a JSONException.
						hide_problem_connection();

					} catch (JSONException e) {

						// On malformed JSON the warning is shown and the loading state is reset,
						// as in the error listener.
						e.printStackTrace();

						debug("Json parsing error for near_json");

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

				// Resetting finished_showing_taxis and moved_map on failure leaves the same state
				// as a finished load.
				finished_showing_taxis = true;

				moved_map = false;

				hideCallOutLoaderGettingTaxiPositions();

			}

		});

		req.setTag("get_near_by_taxis");

		// Add the request to the RequestQueue.
		queue_request.add(req);

	}

    /**
     * Area polygons are rebuilt only when vehicle types are being fetched. The car type list is
     * refreshed either way.
     */
    public void filter_bar_handler(ArrayList<CarType> newCarTypes, ArrayList<AreaType> newAreaTypes) {

        debug("filter_bar_handler: " + newAreaTypes);

        debug("filter_bar_handler newAreaTypes: " + newAreaTypes);

        if (get_vehtypes) {

            get_vehtypes = true;

            // remove the previous area polygons
            for (AreaType areaType : area_types) {

                // Each stored area must already carry a polygon, which is set in the loop below.
                areaType.getPolygon().getPoints().clear();

                areaType.getPolygon().remove();

            }

            car_types = newCarTypes;

            debug("newAreaTypes2: " + newAreaTypes);

            int k = 0;

            for (AreaType areaType : newAreaTypes) {

                debug("Area name: " + areaType.getName());

                List<LatLng> poly = PolylineTools.Decode(areaType.getPolygon_string());

                PolygonOptionsWrapper polygonOptions = new PolygonOptionsWrapper();

                for (LatLng lat_lng_i : poly) {

                    debug("Area: " + areaType.getName() +
                            " lat-lng: " + lat_lng_i.latitude + " " + lat_lng_i.longitude);

                    polygonOptions.add(
                            new LatLng(lat_lng_i.latitude, lat_lng_i.longitude));

                }

                // Each area's encoded polygon is decoded into a hidden map polygon that is
                // attached to the area, because refresh_car_types tests the camera centre against
                // it.
                PolygonWrapper area_polygon = map_2.addPolygon(polygonOptions);

                area_polygon.setStrokeColor(Color.argb(60, 0, 255, 1));

                area_polygon.setVisible(false);

                areaType.setPolygon(area_polygon);

                newAreaTypes.set(k, areaType);

                k++;

            }

            area_types = newAreaTypes;

        }

        refresh_car_types();

    }

	/**
	 * Fills cars_container with the car types allowed at the camera centre. area_types, car_types
	 * and every area's polygon must be set before this runs.
	 */
	public void refresh_car_types() {

		debug("refresh_car_types");

		LatLng my_position = map_2.getCameraPosition().getTarget();

		ArrayList<AreaType> overlays = area_types;

		ArrayList<Integer> overlays_in = new ArrayList<>();

		// Collects the ids of all areas whose polygon contains the camera centre.
		for(AreaType areaType : overlays) {

			boolean contains = PointInPolygon(my_position, areaType.getPolygon());

			if(contains) {

				overlays_in.add(areaType.getArea_id());

			}

		}

		cars_container.removeAllViews();

		ArrayList<CarType> vt = new ArrayList<>();

		// A car type is kept if any of its allowed areas contains the centre; one match is enough.
		for (CarType carType : car_types) {

			ArrayList<Integer> car_areas_allow = carType.getAreas_allow();

			for(int i=0;i< car_areas_allow.size();i++) {

				if(overlays_in.contains(car_areas_allow.get(i))) {

					vt.add(carType);

					break;

				}

			}

		}

		// Rejection runs after inclusion, so a type that is both allowed and rejected for the
		// centre ends up hidden.
		for (CarType carType : car_types) {

			ArrayList<Integer> car_areas_reject = carType.getAreas_reject();

			for(int i=0;i< car_areas_reject.size();i++) {

				if(overlays_in.contains(car_areas_reject.get(i))) {

					Iterator<CarType> iterator = vt.iterator();

					while(iterator.hasNext()) {

						CarType carType1 = iterator.next();

						// Types are matched by car id. Only the first entry with that id is
						// removed, and the break ends the iteration right after the removal.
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

}
