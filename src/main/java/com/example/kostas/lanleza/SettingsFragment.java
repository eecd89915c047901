/*
 * Builds a full-screen settings dialog where the user picks distance units, a notify-before
 * interval, map touch locking, map provider and (through a country dialog) app language, all
 * loaded from UserProfileHandler when the view is created. Any change plays a highlight animation
 * on the save button. Saving writes units, interval and touch lock at once and sends a local
 * broadcast. It then branches: a changed map provider asks for confirmation, saves the provider
 * and restarts the app; otherwise a pending language change updates the locale and refreshes the
 * menus; otherwise the dialog simply closes.
 */
package com.example.kostas.lanleza;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import definitions.LanguageHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.Arrays;
import java.util.Locale;

import map.MapWrapper;

import org.apache.commons.lang3.ArrayUtils;

public class SettingsFragment extends DialogFragment {

    TextView bar_back, bar_title;
    Button save_button;
    /**
     * Public static, so other classes can reach the flag view and the language code; language_iso
     * is what gets saved when the language branch of save runs.
     */
    public static ImageView flag_image;
    public static String language_iso;
    SharedPreferences shared_preferences;
    /**
     * Reset to false on every onCreateView; the save handler applies language_iso only while this
     * is true.
     */
    public static Boolean changed_language;
    int distance_metrics_selected;

    public static final String CREATE_FAVORITE_ACTION = "gr.lanleza.client.CREATE_FAVORITE_ACTION";
    public static final String EDIT_FAVORITE_ACTION = "gr.lanleza.client.EDIT_FAVORITE_ACTION";
    public static final String MOVE_TO_LOC = "moveToLoc";
    public static final String FAVORITE_KEY = "favoriteKey";
    /**
     * Local broadcast sent on every save, before any map-provider prompt, so listeners reload the
     * units, interval and touch-lock values just written.
     */
    public static final String SETTINGS_UPDATED_ACTION = "gr.lanleza.client.SETTINGS_UPDATED_ACTION";

    /**
     * initialMapType is the stored provider when the view was built; newMapType is read from the
     * radio buttons on save, and the two are compared to decide whether a restart is needed.
     */
    private MapWrapper.MapType initialMapType;
    private MapWrapper.MapType newMapType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("LanleZa","UserLang: "+UserProfileHandler.user_language(getActivity()));
        changed_language = false;
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        bar_title = (TextView) rootView.findViewById(R.id.bar_title);
        bar_back = (TextView) rootView.findViewById(R.id.bar_back);

        bar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //Get distance_metrics
        final RadioButton miles_radio=(RadioButton) rootView.findViewById(R.id.miles_radio);
        final RadioButton kilometers_radio=(RadioButton) rootView.findViewById(R.id.kilometers_radio);

        // Matching is case-insensitive: "m" checks miles, "kms" or "k" checks kilometers (so "KMS"
        // also works), and any other value leaves both buttons unchecked.
        switch (UserProfileHandler.user_distance_metric(getActivity()).toLowerCase()) {
            case "m":
                miles_radio.setChecked(true);
                break;
            case "kms":
                kilometers_radio.setChecked(true);
                break;
            case "k":
                kilometers_radio.setChecked(true);
                break;
            default:
                Log.i("Settings Tab", "None Selected");
        }

        final RadioGroup distance_radio_group=(RadioGroup) rootView.findViewById(R.id.distance_radio_group);
        distance_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Any change of units highlights the save button, including a change back to the
                // stored unit.
                animate_button();
                switch(checkedId)
                {
                    case R.id.miles_radio:
                        distance_metrics_selected = 1;
                        Log.i("LanleZa", "MILES selected");
                        break;
                    case R.id.kilometers_radio:
                        distance_metrics_selected = 2;
                        Log.i("LanleZa", "KILOMETERS selected");
                        break;
                    default:
                        Log.i("LanleZa", "something very weird happened");
                        break;
                }
            }
        });

        // The country dialog is created once per view and reused by every tap on the flag.
        Bundle bundle = new Bundle();
        bundle.putInt("who_called", 3);
        ChooseCountryDialogFragment newFragment = new ChooseCountryDialogFragment();
        newFragment.setArguments(bundle);
        newFragment.setStyle(STYLE_NORMAL, R.style.full_screen_dialog);

        flag_image = (ImageView) rootView.findViewById(R.id.settings_country_flag);
        flag_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animate_button();
                // A second tap while the dialog is already showing does nothing.
                if (newFragment.isAdded()) {
                    return;
                }
                newFragment.show(getFragmentManager(), "choose_country_dialog_fragment");
                // Commits the show transaction right away, so isAdded() is already true if the
                // flag is tapped again quickly.
                getFragmentManager().executePendingTransactions();
            }
        });

        language_iso = UserProfileHandler.user_language(getActivity());
        Log.i("Settings","user_language: "+language_iso);
        if(language_iso!=null) {
            // The greedy pattern strips everything up to the last underscore: "el_GR" gives "GR",
            // lowercased to "gr" for the flag image; a code with no underscore, such as "en", is
            // kept whole.
            String country_iso = language_iso.replaceAll(".*_", "");
            String flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country_iso.toLowerCase());
            Log.i("Flag: ", flag_url);
            // Picasso loads the flag image asynchronously into the view.
            Picasso.with(getActivity()).load(flag_url).into(flag_image);
        }else{Log.i("Settings","user_language null");}

        // Spinner element
        Spinner spinner = (Spinner) rootView.findViewById(R.id.app_minutes_to_notify_spinner);

        // Spinner adapter
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.interval_minutes, R.layout.notify_before_spinner_item);

// Drop down layout style - list view with radio button
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

// attaching data adapter to spinner
        spinner.setAdapter(adapter);

        final String user_interval_time = UserProfileHandler.user_interval_time(getActivity());
        Log.i("LanleZa","user interval_time: "+user_interval_time);
        final String[] intervals_array = getResources().getStringArray(R.array.interval_minutes);
        if(user_interval_time!=null){
            // indexOf returns -1 when the stored interval text is not one of the resource entries.
            int index = Arrays.asList(intervals_array).indexOf(user_interval_time);
            // The selection is restored before the listener below is attached.
            spinner.setSelection(index,true);
        }else{Log.i("Settings","user_interval_time null");}

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Highlights save only when the chosen item differs from the stored interval, e.g.
                // stored "10" at index 1 and the user picks index 2.
                int index = Arrays.asList(intervals_array).indexOf(user_interval_time);
                if (position!=index) {animate_button();}
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final CheckBox settings_lock_map_checkbox = (CheckBox) rootView.findViewById(R.id.settings_lock_map_checkbox);
        settings_lock_map_checkbox.setChecked(UserProfileHandler.user_map_touch_enabled(getActivity()));

        final RadioGroup map_type_radio_group=(RadioGroup)rootView.findViewById(R.id.map_type_radio_group);

        initialMapType = UserProfileHandler.user_map_type(getActivity());
        // The server lists allowed providers as comma-separated enum names; the group is shown
        // only when there is more than one, so an empty setting (one empty element) or a single
        // provider hides it.
        String[] mapTypes = ServerSettingHandler.mapTypes(getActivity()).split(",");
        map_type_radio_group.setVisibility(mapTypes.length>1?View.VISIBLE:View.GONE);

        final RadioButton mapBoxMapTypeRadioButton = (RadioButton) map_type_radio_group.findViewById(R.id.mapBoxMapTypeRadioButton);
        // Each button is checked when it matches the stored provider and is shown only when its
        // enum name is in the server list, e.g. "MAPBOX,GOOGLE_MAPS" hides the custom OSM button.
        checkAndEnable(mapBoxMapTypeRadioButton, mapTypes, MapWrapper.MapType.MAPBOX);
        final RadioButton googleMapsTypeRadioButton = (RadioButton) map_type_radio_group.findViewById(R.id.googleMapsTypeRadioButton);
        checkAndEnable(googleMapsTypeRadioButton, mapTypes, MapWrapper.MapType.GOOGLE_MAPS);
        final RadioButton customMapTypeRadioButton = (RadioButton) map_type_radio_group.findViewById(R.id.customMapTypeRadioButton);
        checkAndEnable(customMapTypeRadioButton, mapTypes, MapWrapper.MapType.CUSTOM_OSM);

        save_button = (Button) rootView.findViewById(R.id.settings_save_button);
        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the highlight that marks unsaved changes.
                save_button.clearAnimation();
                String chosen_metrics;
                switch(distance_radio_group.getCheckedRadioButtonId())
                {
                    case R.id.miles_radio:
                        chosen_metrics = "m";
                        Log.i("LanleZa", "MILES selected");
                        break;
                    case R.id.kilometers_radio:
                        chosen_metrics = "kms";
                        Log.i("LanleZa", "KILOMETERS selected");
                        break;
                    default:
                        // With neither unit checked, the server's default distance unit is saved
                        // instead.
                        chosen_metrics = ServerSettingHandler.distanceUnits(getActivity());
                        Log.i("LanleZa", "something very weird happened");
                        break;
                }
                UserProfileHandler.save_user_distance_metric(getActivity(),chosen_metrics);
                // Stores the displayed text of the selected spinner entry, the same form that
                // indexOf matches when the view is next built.
                UserProfileHandler.save_user_interval_time(getActivity(), spinner.getSelectedItem().toString());
                UserProfileHandler.save_user_map_touch_enabled(getActivity(), settings_lock_map_checkbox.isChecked());

                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(SETTINGS_UPDATED_ACTION));

                if (mapBoxMapTypeRadioButton.isChecked()) {
                    newMapType = MapWrapper.MapType.MAPBOX;
                } else if (customMapTypeRadioButton.isChecked()) {
                    newMapType = MapWrapper.MapType.CUSTOM_OSM;
                } else if (googleMapsTypeRadioButton.isChecked()) {
                    newMapType = MapWrapper.MapType.GOOGLE_MAPS;
                }

                // A provider change takes precedence: if the language also changed, the language
                // is not applied in this save.
                boolean changedMapType = newMapType != initialMapType;
                if (changedMapType) {
                    // The provider itself is saved inside the confirmation dialog, only when the
                    // user presses OK; Cancel leaves the stored provider and this dialog as they
                    // were.
                    askToRestartApplication(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    });
                } else if(changed_language){
                    UserProfileHandler.save_user_language(getActivity(), language_iso);
                    // LanguageHandler.changeAppLanguage supplies the code passed to setLocale;
                    // refresh_menu_language then redraws the other fragments and dismisses.
                    setLocale(LanguageHandler.changeAppLanguage(savedInstanceState, getActivity()), savedInstanceState);
                    refresh_menu_language();
                }else{
                    dismiss();
                }
            }
        });
        return rootView;
    }
    
    /**
     * Checked state compares with initialMapType, so it must run after initialMapType is read; the
     * name match is exact and case-sensitive.
     */
    private void checkAndEnable(RadioButton mapTypRadioButton, String[] mapTypes, MapWrapper.MapType mapType) {
        mapTypRadioButton.setChecked(initialMapType == mapType);
        mapTypRadioButton.setVisibility(ArrayUtils.contains(mapTypes, mapType.name())?View.VISIBLE:View.GONE);
    }

    /**
     * Non-cancelable, so only OK or Cancel closes the prompt; OK saves newMapType, runs the
     * caller's listener, then restarts.
     */
    private void askToRestartApplication(DialogInterface.OnClickListener onPositiveClickListener) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.alert))
                .setMessage(getActivity().getString(R.string.map_needs_to_be_refreshed))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserProfileHandler.save_user_map_type(getActivity(), newMapType);
                        onPositiveClickListener.onClick(dialog, which);
                        restart_app();
                    }
                })
                .setNegativeButton(getActivity().getString(R.string.Cancel), null)
                .setCancelable(false)
                .create()
                .show();
    }

    private void restart_app() {
        // Drops queued requests tagged "get_near_by_taxis" on the map fragment's shared queue
        // before the activity goes away.
        MapContainerFragment.queue_request.cancelAll("get_near_by_taxis");
        // The splash activity is started with CLEAR_TOP and an "EXIT" extra after the current
        // activity is finished.
        Intent intent = new Intent(getActivity(), SplachActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        getActivity().finish();
        startActivity(intent);
    }

    /**
     * Finds the drawer by id and the side menu and map container by tag, tells the first two to
     * reload their strings and calls onResume on the map so it redraws with the new locale, then
     * closes the dialog.
     */
    private void refresh_menu_language() {
        NavigationDrawerFragment mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        SideMenuFragment sideMenuFragment = (SideMenuFragment)getFragmentManager().findFragmentByTag("side_menu_fragment");
        mNavigationDrawerFragment.change_language();
        sideMenuFragment.change_language();
        MapContainerFragment mapContainerFragment = (MapContainerFragment)getFragmentManager().findFragmentByTag("map_container_fragment");
        mapContainerFragment.onResume();
        dismiss();
    }

    /**
     * Sets the JVM default locale and pushes a configuration with that locale into the app
     * resources, so strings loaded afterwards use the new language.
     */
    private void setLocale(String LangCode, Bundle b) {

        Log.d("", "set location function: "+LangCode);

        Locale locale = new Locale(LangCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;

        getResources().updateConfiguration(config,
                getResources().getDisplayMetrics());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        dialog = super.onCreateDialog(savedInstanceState);
        // Applies the slide animation style to the dialog window.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.i("LanleZa","Dismissed");
    }

    /**
     * Plays the highlight animation on the save button to mark that something has changed.
     */
    public void animate_button(){
        Animation highlight = AnimationUtils.loadAnimation(getActivity(), R.anim.highlight);
        save_button.startAnimation(highlight);
    }
}
