/*
 * Requests the campaigns from the web server's Campains.aspx page with the user's token and a
 * language code, then reads the points, the rank and each active campaign from the JSON reply. The
 * rank and the parsed campaigns go together into CampaignsAdapter, and a tap on a row hands that
 * campaign and the same rank to a new CampaignDialogFragment with who_called 2. The request runs
 * on a queue created with the view and stopped when the view goes, and both reply listeners return
 * early when the view is gone.
 */
package com.example.kostas.lanleza;

import Adapters.CampaignsAdapter;

import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.Locale;

import misc.JsonParamsToString;

import objects.Campaign;
import objects.UserRank;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The active campaigns (Campains.aspx?tp=get) with the user's points; choosing one opens it in a
 * CampaignDialogFragment.
 */
public class CampaignsListDialogFragment extends DialogFragment {

    RequestQueue queue_request;
    ListView campaigns_list_view;
    ProgressBar progress_bar;
    TextView points_text;
    ArrayList<Campaign> campaigns_list;
    /**
     * Set when the reply is read, before the adapter whose rows can be tapped is attached.
     */
    UserRank user_rank;

    public CampaignsListDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_campaigns_list, container, false);
        campaigns_list_view = (ListView) rootView.findViewById(R.id.campaigns_list);
        progress_bar = (ProgressBar) rootView.findViewById(R.id.campaigns_list_progress_bar);
        points_text = (TextView) rootView.findViewById(R.id.campaigns_list_points);
        // A new list per view; get_campaigns runs only once per view, from here, so the list is
        // filled once.
        campaigns_list = new ArrayList<Campaign>();

        campaigns_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CampaignDialogFragment newFragment = CampaignDialogFragment.newInstance(campaigns_list.get(position), user_rank, 2);
                newFragment.setStyle(CampaignDialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                newFragment.show(getFragmentManager(), "campaign_dialog_fragment");
            }
        });
        rootView.findViewById(R.id.campaigns_list_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();
        get_campaigns();
        return rootView;
    }

    /** The language as the map screen sends it: "el" becomes "el_GR"; a locale not listed goes as it is. */
    String lang_for_send() {
        // The whole locale string is compared, so only a bare language code matches: el becomes
        // el_GR, while en_US or fr_FR are not in the table and go as they are.
        String locale = getResources().getConfiguration().locale.toString();
        String[][] lang_dict = {{"en", "en_US"}, {"el", "el_GR"}, {"tr", "tr_TR"}, {"de", "de_DE"}, {"es", "es_ES"}, {"bg", "bg_BG"}};
        for (String[] lang : lang_dict) {
            if (lang[0].equals(locale)) {
                return lang[1];
            }
        }
        return locale;
    }

    public void get_campaigns() {
        progress_bar.setVisibility(View.VISIBLE);
        JSONObject params = new JSONObject();
        try {
            params.put("tp", "get");
            params.put("lang", lang_for_send());
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");
        String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), "Campains.aspx");
        Log.i("LanleZa", "Campaigns list URL: " + web_server_url);

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, web_server_url + stringParams, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("LanleZa", "Response of campaigns list: " + response);
                        if (getView() == null) {
                            return;
                        }
                        progress_bar.setVisibility(View.GONE);
                        try {
                            // Any resultCode other than 0 stops here, with the progress bar
                            // already hidden.
                            if (response.getInt("resultCode") != 0) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Both are read with getInt, so a reply without them throws into the
                            // catch below and no list is shown.
                            Integer points_total = response.getInt("points_total");
                            Integer points_used = response.getInt("points_used");
                            JSONObject rank = response.optJSONObject("rank");
                            if (rank != null) {
                                user_rank = new UserRank(rank.getInt("id"), rank.getString("RankName"), rank.getString("RankName_EN"),
                                        rank.getString("RankName_EL"), rank.getString("image_url"), rank.getInt("pointsMin"),
                                        rank.getInt("pointsMax"), points_total, points_total - points_used, points_used);
                            } else {
                                // Without a rank the adapter still receives an object, with empty
                                // names, null limits and totals, and 0 remaining.
                                user_rank = new UserRank(null, "", "", "", "", null, null, null, 0, null);
                            }
                            points_text.setText(String.format(Locale.US, getString(R.string.campaigns_points), points_total, points_used));

                            JSONArray campaigns = response.getJSONArray("campaigns");
                            // A JSONException in any one campaign leaves the loop before the
                            // adapter is set, so none of the list is shown, not only that entry.
                            for (int cnt = 0; cnt < campaigns.length(); cnt++) {
                                Campaign campaign = parse_campaign(campaigns.getJSONObject(cnt));
                                // parse_campaign returns null for inactive campaigns, which are
                                // left out.
                                if (campaign != null) {
                                    campaigns_list.add(campaign);
                                }
                            }
                            campaigns_list_view.setAdapter(new CampaignsAdapter(getActivity(), R.layout.campaign_row, campaigns_list, user_rank));
                            if (campaigns_list.isEmpty()) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.campaigns_none), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("LanleZa", "Error Response: " + error);
                // The view may be gone; the progress bar and the toast are skipped then.
                if (getView() == null) {
                    return;
                }
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
            }
        });
        queue_request.add(req);
    }

    /**
     * One campaign of the reply, read as the map screen reads it (optional targets -1, a missing
     * group -999, loc* texts replacing the base ones); null for an inactive campaign.
     */
    static Campaign parse_campaign(JSONObject c) throws JSONException {
        // getBoolean throws when active is missing, which fails the whole reply.
        if (!c.getBoolean("active")) {
            return null;
        }
        // isNull is true both for a missing key and for JSON null, so the base field is used in
        // either case: locName null and CampaignName X give X.
        String name = c.isNull("locName") ? c.getString("CampaignName") : c.getString("locName");
        String url = c.isNull("locURL") ? c.getString("CampaignURL") : c.getString("locURL");
        String img = c.isNull("locImg") ? c.getString("CampaignImg") : c.getString("locImg");
        String terms = c.isNull("locTerms") ? c.getString("CampaignTerms") : c.getString("locTerms");
        // Share text and link fall back twice: the loc field, then the base field, then empty.
        String share_text = c.isNull("locShareText") ? (c.isNull("ShareText") ? "" : c.getString("ShareText")) : c.getString("locShareText");
        String share_link = c.isNull("locShareLink") ? (c.isNull("ShareLink") ? "" : c.getString("ShareLink")) : c.getString("locShareLink");
        // active is passed as true because inactive campaigns returned above; a missing
        // TargetGroupID becomes -999 and missing coordinates -1.0.
        return new Campaign(c.getInt("id"), c.getBoolean("ShowOnFirstScreen"), name, c.getString("date_start"),
                c.getString("date_end"), true, url, img, terms, c.getInt("CampaignType"),
                c.isNull("TargetGroupID") ? -999 : c.getInt("TargetGroupID"), opt_int(c, "TargetSex"), opt_int(c, "TargetAgeGroup"),
                c.isNull("TargetLocationLng") ? -1.0 : c.getDouble("TargetLocationLng"),
                c.isNull("TargetLocationLat") ? -1.0 : c.getDouble("TargetLocationLat"),
                opt_int(c, "TargetLocationDistMeters"), opt_int(c, "TargetUsserGroup"), opt_int(c, "TargetUserRank"),
                opt_int(c, "pointsToActivate"), opt_int(c, "pointsCost"), opt_int(c, "MultiClaimMaxCount"), c.getJSONArray("claims"),
                c.getBoolean("ParticipateEnabled"), c.getBoolean("InfoEnabled"), c.getBoolean("TermsEnabled"),
                c.getBoolean("ShareEnabled"), c.getBoolean("InviteEnabled"), share_text, share_link);
    }

    /**
     * -1 for a missing or null key, so a campaign without TargetSex gets -1.
     */
    static Integer opt_int(JSONObject c, String key) throws JSONException {
        return c.isNull(key) ? -1 : c.getInt(key);
    }

    @Override
    public void onDestroyView() {
        // Null when the view was never built far enough to create the queue.
        if (queue_request != null) {
            queue_request.stop();
        }
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Drops the title bar and applies the up-down animation style to the window.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }
}
