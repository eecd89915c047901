/*
 * Shows a list of countries sorted by name and hands the tapped country back to whichever screen
 * opened it, chosen by the integer argument "who_called". For callers 1, 2 and 5 it writes the
 * country's ISO2 code and phone prefix into static fields and views of RegisterDialogFragment,
 * AccountFragment or LogInFragment. For 3 and 4 it maps the country to a language code. Every
 * branch loads the country's flag with Picasso into the caller's static image view.
 * print_and_dismiss then either closes the dialog or, for caller 4, saves the language and
 * restarts the host activity.
 */
package com.example.kostas.lanleza;

import Adapters.CountryAdapter;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.squareup.picasso.Picasso;

import definitions.CountrySelected;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import objects.Country;

/**
 * Dialog with a list of countries to choose from. It is opened in 5 occasions:
 * 1) Once someone wishes to register
 * 2) When you try to update your profile
 * 3) Once the user wants to select the country of choice for the interface
 * 4) Once the user selects the language on the login screen
 * 5) Once user wishes to change the telephone of which he wishes to be called about taxi orders.
 *
 */
public class ChooseCountryDialogFragment extends DialogFragment {
    /**
     * Caller code read in onCreateView: 1 register dialog, 2 account, 3 settings language, 4 login
     * language, 5 login telephone. Any other value matches no branch, so a tap only dismisses.
     */
    private Integer who_called;
    /**
     * Language code picked by caller 4 and saved by print_and_dismiss. It is reset on each
     * onCreateView and stays empty if the tapped country has no case in the switch.
     */
    private String lang_iso_for_login;
    /**
     * Raw list of Country, sorted in place before the adapter gets it. Click positions index
     * straight into it, so adapter and list must share this one order.
     */
    ArrayList countries;
    CountrySelected country_selected;

    public ChooseCountryDialogFragment() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
    }


    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Requires arguments to be set before showing. A missing key gives 0, which matches no
        // branch.
        who_called = getArguments().getInt("who_called", 0);
        lang_iso_for_login = "";

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_choose_country_dialog, container, false);

        ListView country_list = (ListView) rootView.findViewById(R.id.account_country_list);
        // The list fetched depends on the caller code as well as on the activity.
        countries = Country.fetchCountries(getActivity(), who_called);

        // Sorting happens before the adapter is built, so the displayed row at position N is
        // countries.get(N) in the click handler.
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country p1, Country p2) {
                return p1.getName().compareTo(p2.getName()); // Ascending
            }
        });

        CountryAdapter country_adapter = new CountryAdapter(getActivity(), R.layout.register_country_row, countries, who_called);
        country_list.setAdapter(country_adapter);
        country_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position maps directly into the sorted list.
                Country country = (Country) countries.get(position);
                if(who_called == 2){
                    // Writes AccountFragment's static fields and views directly, so its views must
                    // already exist when this dialog is used.
                    AccountFragment.country_iso = country.getIso2();
                    AccountFragment.account_country_prefix.setText(country.getPhone());
                    // The flag image name is the lowercased ISO2 code, e.g. "GR" gives "gr.gif".
                    // Locale.US keeps the formatting independent of the device locale.
                    String flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country.getIso2().toLowerCase());
                    Log.i("Flag: ", flag_url);
                    Picasso.with(getActivity()).load(flag_url).into(AccountFragment.flag_image);
                }else if (who_called == 1){
                    RegisterDialogFragment.country_iso = country.getIso2();
                    RegisterDialogFragment.number_prefix.setText(country.getPhone());
                    String flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country.getIso2().toLowerCase());
                    Log.i("Flag: ", flag_url);
                    Picasso.with(getActivity()).load(flag_url).into(RegisterDialogFragment.flag_image);
                    // Picking a country while registering clears any chosen referral: refID
                    // becomes null and both the stored name and the label revert to the prompt
                    // text.
                    RegisterDialogFragment.refID = null;
                    RegisterDialogFragment.refName = getResources().getString(R.string.how_did_you_find_us);
                    RegisterDialogFragment.account_referred.setText(getResources().getString(R.string.how_did_you_find_us));

                }else if (who_called == 3){
                    // Marks the language as changed even when the country falls outside the
                    // switch, in which case language_iso keeps its previous value.
                    SettingsFragment.changed_language = true;
                    String count_iso = country.getIso2();
                    // Nine country codes map to language string resources; "us" and "gb" give two
                    // different English codes.
                    switch (count_iso.toLowerCase()){
                        case "us":
                            SettingsFragment.language_iso = getResources().getString(R.string.english_us_lang_iso);
                            break;
                        case "gb":
                            SettingsFragment.language_iso = getResources().getString(R.string.english_lang_iso);
                            break;
                        case "gr":
                            SettingsFragment.language_iso = getResources().getString(R.string.greek_lang_iso);
                            break;
                        case "ro":
                            SettingsFragment.language_iso = getResources().getString(R.string.romanian_lang_iso);
                            break;
                        case "de":
                            SettingsFragment.language_iso = getResources().getString(R.string.german_lang_iso);
                            break;
                        case "es":
                            SettingsFragment.language_iso = getResources().getString(R.string.spanish_lang_iso);
                            break;
                        case "tr":
                            SettingsFragment.language_iso = getResources().getString(R.string.turkish_lang_iso);
                            break;
                        case "sa":
                            SettingsFragment.language_iso = getResources().getString(R.string.arab_lang_iso);
                            break;
                        case "bg":
                            SettingsFragment.language_iso = getResources().getString(R.string.bulgarian_lang_iso);
                            break;
                    }
                    String flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", count_iso.toLowerCase());
                    Log.i("Debug: ", flag_url);
                    Picasso.with(getActivity()).load(flag_url).into(SettingsFragment.flag_image);
                }else if(who_called == 4) {
                    // Same mapping as caller 3, but stored locally for print_and_dismiss to save
                    // instead of going into SettingsFragment.
                    String count_iso = country.getIso2();
                    switch (count_iso.toLowerCase()){
                        case "us":
                            lang_iso_for_login = getResources().getString(R.string.english_us_lang_iso);
                            break;
                        case "gb":
                            lang_iso_for_login = getResources().getString(R.string.english_lang_iso);
                            break;
                        case "gr":
                            lang_iso_for_login = getResources().getString(R.string.greek_lang_iso);
                            break;
                        case "ro":
                            lang_iso_for_login = getResources().getString(R.string.romanian_lang_iso);
                            break;
                        case "de":
                            lang_iso_for_login = getResources().getString(R.string.german_lang_iso);
                            break;
                        case "es":
                            lang_iso_for_login = getResources().getString(R.string.spanish_lang_iso);
                            break;
                        case "tr":
                            lang_iso_for_login = getResources().getString(R.string.turkish_lang_iso);
                            break;
                        case "sa":
                            lang_iso_for_login = getResources().getString(R.string.arab_lang_iso);
                            break;
                        case "bg":
                            lang_iso_for_login = getResources().getString(R.string.bulgarian_lang_iso);
                            break;

                    }
                    String flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", count_iso.toLowerCase());
                    Log.i("Debug", flag_url);
                    Picasso.with(getActivity()).load(flag_url).into(LogInFragment.language_flag_image);
                } else if(who_called == 5) {
                    // Telephone selection on the login screen: ISO2 code, dial prefix and flag go
                    // into LogInFragment's static fields.
                    LogInFragment.telephone_iso = country.getIso2();
                    LogInFragment.telephone_prefix.setText(country.getPhone());
                    String flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country.getIso2().toLowerCase());
                    Log.i("Debug", flag_url);
                    Picasso.with(getActivity()).load(flag_url).into(LogInFragment.telephone_flag);
                }

                // Runs after every branch, including unmatched caller codes.
                ChooseCountryDialogFragment.this.print_and_dismiss();
            }
        });

        Button cancel_button = (Button) rootView.findViewById(R.id.call_taxi_cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without touching any caller's fields, so for caller 4 nothing is
                // saved and the activity is not restarted.
                ChooseCountryDialogFragment.this.getDialog().dismiss();
            }
        });

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the default dialog and only changes its window animation.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // set the animation type
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }

    /**
     * For caller 4, saves the chosen language, then relaunches the host activity with its own
     * intent so the screen rebuilds in that language. All other callers just close the dialog.
     */
    public void print_and_dismiss(){

        Log.i("LanleZa", "Country Selected");

        if (who_called == 4) {
            UserProfileHandler.save_user_language(getActivity(), lang_iso_for_login);
            // The intent is read before finish() so the same activity, with the same extras, is
            // started again.
            Intent intent = getActivity().getIntent();
            getActivity().finish();
            startActivity(intent);
        }else {
            getDialog().dismiss();
        }

    }
}
