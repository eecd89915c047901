package com.example.kostas.lanleza;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;
import definitions.VisitedCampaign;

import interfaces.GetCallDetailsIF;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import map.MapWrapperMapFragment;
import misc.JsonParamsToString;
import objects.Campaign;
import objects.UserRank;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the campaigns shown on the first screen from the server, filters them against
 * the user's group, location and rank, and shows the last eligible one. It also toggles
 * the taxi-position loader.
 */
public class MapContainerFragment extends Fragment implements GetCallDetailsIF, MapWrapperMapFragment.OnMapReadyListener {

    public static RequestQueue queue_request;
    ArrayList<Campaign> campaigns_list;
    boolean getting_taxi_positions;
    UserRank user_rank;

    List<Address> current_address_results = new ArrayList<Address>();

    public void get_first_screen_campaigns() {

        // The list is rebuilt on every call and filled only by the response handler.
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
        // Below Lollipop the raw locale string is sent as is. From Lollipop on, the full locale
        // string is looked up in lang_dict. A device locale of "el" sends "el_GR", while "de_AT"
        // is not a key, so getString throws and the raw "de_AT" is sent instead.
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
            // The token is percent-encoded so that reserved characters in it cannot split or end
            // the query string.
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(params.toString() != null) {

            // Creating the string which contains the parameters
            String stringParams = JsonParamsToString.convertToString(params);
            // The first "&" becomes the "?" that starts the query string, which is appended
            // directly to the page URL below.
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

                            // 9999 is only a starting value, so a response without resultCode
                            // falls into the default branch. Only resultCode 0 is processed.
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
                                    // Every required key read with get* throws JSONException if it
                                    // is missing or has the wrong type. One malformed campaign
                                    // therefore aborts the whole loop, and the catch below skips
                                    // showing any campaign.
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
                                            if (!campaigns.getJSONObject(cnt).isNull("TargetGroupID")) {
                                                TargetGroupID = campaigns.getJSONObject(cnt).getInt("TargetGroupID");
                                            } else {
                                                // A missing group target is marked with -999, unlike
                                                // the other optional targets, which use -1. The
                                                // group check below tests for -999.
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

                                            // Localized loc* values, when not null, replace the
                                            // base name, URL, image and terms. They must be read
                                            // after the base fields so that they win.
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


                                            // This runs after ShareText and ShareLink are read, so
                                            // a localized share text or link overrides the base
                                            // one. Either one falls back to "" when both are null.
                                            if (!campaigns.getJSONObject(cnt).isNull("locShareText")) {
                                                ShareText = campaigns.getJSONObject(cnt).getString("locShareText");
                                            }

                                            if (!campaigns.getJSONObject(cnt).isNull("locShareLink")) {
                                                ShareLink = campaigns.getJSONObject(cnt).getString("locShareLink");
                                            }

                                            Boolean valid_group_id = true;
                                            // The group id is compared as a decimal string with
                                            // the R.string.group_id resource. Formatting with
                                            // Locale.US keeps the digits ASCII, so they can match
                                            // the resource text.
                                            if (TargetGroupID != -999) {
                                                String valid_group_id_Res = String.format(Locale.US, "%d", TargetGroupID);
                                                if (valid_group_id_Res.equals(getResources().getString(R.string.group_id))) {
                                                    valid_group_id = true;
                                                } else {
                                                    valid_group_id = false;
                                                    debug("not valid_group_id: " + TargetGroupID);
                                                }
                                            }
                                            Boolean valid_sex = true;

                                            Boolean valid_age = true;

                                            // check location
                                            Boolean valid_loc = true;

                                            debug("TargetLocationLng: " + TargetLocationLng + " TargetLocationLat: " + TargetLocationLat + " TargetLocationDistMeters: " + TargetLocationDistMeters);

                                            // -1 is the "not set" marker for all three values. The
                                            // location check runs only when all three are present,
                                            // so a campaign whose real coordinate is exactly -1.0
                                            // is treated as having no location target.
                                            if (TargetLocationLng != -1
                                                    && TargetLocationLat != -1
                                                    && TargetLocationDistMeters != -1 ) {

                                                // A campaign with a location target is excluded when
                                                // there is no geocoded address to compare against,
                                                // whether the list is null or empty.
                                                if (current_address_results != null) {
                                                    if (current_address_results.size() > 0) {
                                                        // Only the first geocoder result is used as the
                                                        // user's position.
                                                        Address adr = current_address_results.get(0);
                                                        double lon;
                                                        double lat;

                                                        lon = adr.getLongitude();
                                                        lat = adr.getLatitude();

                                                        debug("lon: " + lon + " lat: " + lat + " called from side bar");

                                                        // meters per degree of longitude at the target latitude
                                                        double OneMeterLng_at_Lat;
                                                        // 111319.9 is the length in meters of one degree of
                                                        // longitude at the equator. Multiplying by
                                                        // cos(latitude) gives the length at the target
                                                        // latitude, which shrinks toward the poles. At
                                                        // latitude 60, cos is 0.5, so one degree of
                                                        // longitude is about 55660 m.
                                                        OneMeterLng_at_Lat = 111319.9d * Math.cos(Math.toRadians(TargetLocationLat));

                                                        double DistMeterLat_Deg;
                                                        // One degree of latitude is taken as 111120 m, which
                                                        // is 60 nautical miles of 1852 m. A radius of 500 m
                                                        // gives 500 / 111120, about 0.0045 degrees either
                                                        // side of the target latitude. The int is divided by
                                                        // a double, so no integer truncation happens.
                                                        DistMeterLat_Deg = TargetLocationDistMeters / 111120.0d;

                                                        // If the meters-per-degree product is exactly zero,
                                                        // the half-width stays at 1.0E-22 degrees instead of
                                                        // dividing by zero. The longitude window then
                                                        // shrinks to practically the target longitude
                                                        // itself.
                                                        double DistMeterLng_Deg = 1.0E-22d;
                                                        if (OneMeterLng_at_Lat != 0) {
                                                            // At latitude 60 a 500 m radius gives 500 / 55660,
                                                            // about 0.009 degrees of longitude. That is twice
                                                            // the latitude half-width, so the box covers roughly
                                                            // the same ground distance in both directions.
                                                            DistMeterLng_Deg = TargetLocationDistMeters / OneMeterLng_at_Lat;
                                                        }
                                                        double lat_min = TargetLocationLat - DistMeterLat_Deg;
                                                        double lat_max  = TargetLocationLat + DistMeterLat_Deg;
                                                        double lon_min  = TargetLocationLng - DistMeterLng_Deg;
                                                        double lon_max  = TargetLocationLng + DistMeterLng_Deg;

                                                        debug(" lat_min: " + lat_min + " lon_min: " + lon_min);
                                                        debug(" lat_max: " + lat_max + " lon_max: " + lon_max);

                                                        // The test is a lat/lon rectangle, not a circle.
                                                        // Points near its corners pass even though they are
                                                        // up to about 1.41 times TargetLocationDistMeters
                                                        // from the target.
                                                        if (lat >= lat_min && lat <= lat_max &&
                                                                lon >= lon_min && lon <= lon_max) {
                                                            valid_loc = true;
                                                        } else {
                                                            valid_loc = false;
                                                        }

                                                    } else {
                                                        valid_loc = false;
                                                    }
                                                } else {
                                                    valid_loc = false;
                                                }
                                            }

                                            Boolean valid_usergroup = true;

                                            Boolean valid_userrank = true;

                                            // The rank check applies only when the campaign names
                                            // a rank. The user's rank id is then compared with it
                                            // as a decimal string.
                                            if (TargetUserRank != -1) {
                                                String valid_userrank_Res = String.format(Locale.US, "%d", TargetUserRank);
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
                                            // A campaign is kept only if it is active, passes
                                            // every target check and is marked for the first
                                            // screen. Rejected campaigns are only logged.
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
                                            // Only the last eligible campaign, in the server's
                                            // order, is considered for display. The others are
                                            // collected but not shown here.
                                            Campaign campaign = campaigns_list.get(campaigns_list.size() - 1);
                                            CampaignDialogFragment newFragment = CampaignDialogFragment.newInstance(campaign, user_rank, 1);
                                            newFragment.setStyle(CampaignDialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);

                                            // show campaign only if not already visited and not claimed
                                            String campaign_id = String.format(Locale.US, "campaign_%d", campaign.getCampaignID());
                                            String visited_campaign_id = VisitedCampaign.visited_campaign(getActivity(), campaign_id);
                                            // The dialog is shown only when there is no visited
                                            // record for this key and the campaign has no claims.
                                            // Either condition alone suppresses it.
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
                        // Volley delivers this callback on the main thread. The dialog needs
                        // getActivity() to be non-null, so the fragment must still be attached
                        // when the error arrives.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            debug("ERROR");
                            // The alert cannot be cancelled by back or an outside tap. The
                            // positive button's empty listener only dismisses it.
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

            // queue_request is static and must be created before this method is called. The
            // request is asynchronous, so this method returns before any campaign is parsed.
            queue_request.add(myJsonObjectRequest);

        } // end if(params.toString() != null)
    }


    /**
     * The flag is set before time_to_nearest_taxi() runs, so any read of it during that call sees
     * the new state.
     */
    public void showCallOutLoaderGettingTaxiPositions() {
        getting_taxi_positions = true;
        time_to_nearest_taxi();
    }

    /**
     * The flag is cleared first, for the same reason as in
     * showCallOutLoaderGettingTaxiPositions().
     */
    public void hideCallOutLoaderGettingTaxiPositions() {
        getting_taxi_positions = false;
        time_to_nearest_taxi();
    }

}
