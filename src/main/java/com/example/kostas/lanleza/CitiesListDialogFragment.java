/*
 * Reads the cities stored on the device through CitiesHandler, turns each entry into a City and
 * shows their names in a list. The City objects are kept in a parallel list, so a tapped row's
 * position finds its city. Taps act only when the argument list_type is 1: they open the city's
 * contact address through a browser chooser or, when it has none, show an alert. The dialog has no
 * title bar and slides with dialog_up_down_animation.
 */
package com.example.kostas.lanleza;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import definitions.CitiesHandler;

import java.util.ArrayList;

import objects.City;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cities (dispatch centres) the service covers, as MapContainerFragment stored them from
 * centers_json through CitiesHandler. With list_type 1 (the side menu) choosing a city opens its
 * contact page.
 */
public class CitiesListDialogFragment extends DialogFragment {

    /**
     * Same order and length as the adapter's names list, so one position indexes both.
     */
    ArrayList<City> cities;
    ListView cities_list;
    int list_type;

    public CitiesListDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments or without the key, list_type is 0 and tapping a row does nothing.
        list_type = getArguments() != null ? getArguments().getInt("list_type", 0) : 0;
        View rootView = inflater.inflate(R.layout.dialog_fragment_cities_list, container, false);
        cities_list = (ListView) rootView.findViewById(R.id.cities_list);

        // The stored entries carry id, name, the two support flags and contact_us_url.
        cities = new ArrayList<City>();
        ArrayList<String> names = new ArrayList<String>();
        JSONArray stored = CitiesHandler.cities_jArray(getActivity());
        for (int i = 0; i < stored.length(); i++) {
            try {
                // getString throws on a missing id or name, so such an entry is skipped whole and
                // added to neither list, which keeps the two lists aligned.
                JSONObject j = stored.getJSONObject(i);
                City city = new City(j.getString("id"), j.getString("name"), "", "", j.optBoolean("support_sms"),
                        j.optBoolean("support_internet"), j.optString("contact_us_url"));
                cities.add(city);
                names.add(city.getName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.i("LanleZa", "cities: " + cities.size() + " list_type: " + list_type);
        cities_list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        // An empty or unreadable store leaves the list blank, so the empty message is shown
        // instead.
        if (cities.isEmpty()) {
            rootView.findViewById(R.id.cities_list_empty).setVisibility(View.VISIBLE);
        }

        cities_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (list_type == 1) {
                    open_contact_page(cities.get(position));
                }
            }
        });

        rootView.findViewById(R.id.cities_list_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }

    void open_contact_page(City city) {
        String url = city.getContact_url();
        // optString turns a JSON null into the text "null" and a missing key into an empty string,
        // so both count as having no page.
        if (url == null || url.equals("") || url.equals("null")) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(city.getName())
                    .setMessage(getString(R.string.cities_no_contact_page))
                    .setPositiveButton(getString(R.string.ok), null)
                    .create().show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Intent chooser = Intent.createChooser(intent, getString(R.string.choose_browser));
        // The check is made on the plain view intent; when no app can open the address, the tap
        // does nothing.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            getActivity().startActivity(chooser);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the dialog's content is set, which
        // DialogFragment does after this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }
}
