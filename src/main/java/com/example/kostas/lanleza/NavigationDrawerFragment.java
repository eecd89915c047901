package com.example.kostas.lanleza;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The side bar of the map screen: its header (home/back and the open page's title), the
 * side_bar_menu_container that holds SideMenuFragment and its pages, and the settings and
 * application info buttons.
 */
public class NavigationDrawerFragment extends Fragment {

    private static NavigationDrawerFragment instance;
    public static View side_bar_information_tab;
    public static View side_bar_home;

    private DrawerLayout drawer_layout;
    private TextView home_text;
    private TextView settings_text;
    private TextView app_info_text;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    public static NavigationDrawerFragment getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        side_bar_information_tab = rootView.findViewById(R.id.side_bar_information_tab);
        side_bar_home = rootView.findViewById(R.id.side_bar_home);
        home_text = (TextView) rootView.findViewById(R.id.side_bar_home_text);
        settings_text = (TextView) rootView.findViewById(R.id.side_bar_settings);
        app_info_text = (TextView) rootView.findViewById(R.id.side_bar_app_info);

        side_bar_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a page the header works as "back" to the menu; on the menu it closes the bar.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                    side_bar_information_tab.setVisibility(View.GONE);
                    ((ImageView) side_bar_home.findViewById(R.id.side_bar_home_image)).setImageResource(R.drawable.side_bar_home_icon);
                    home_text.setText(R.string.side_bar_home);
                } else {
                    change_visibility_side_bar();
                }
            }
        });
        settings_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsFragment settings_fragment = new SettingsFragment();
                settings_fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                settings_fragment.show(getFragmentManager(), "settings_dialog_fragment");
            }
        });
        app_info_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationInfoDialogFragment app_info_fragment = new ApplicationInfoDialogFragment();
                app_info_fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                app_info_fragment.show(getFragmentManager(), "app_info_dialog_fragment");
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        drawer_layout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
    }

    /** Opens the side bar when it is closed and closes it when it is open. */
    public static void change_visibility_side_bar() {
        if (instance == null || instance.drawer_layout == null) {
            return;
        }
        if (instance.drawer_layout.isDrawerOpen(Gravity.START)) {
            instance.drawer_layout.closeDrawer(Gravity.START);
        } else {
            instance.drawer_layout.openDrawer(Gravity.START);
        }
    }

    /** 1 locks the side bar closed (during a call), 0 lets the user open it again. */
    public static void lock_unlock(int lock) {
        if (instance == null || instance.drawer_layout == null) {
            return;
        }
        if (lock == 1) {
            instance.drawer_layout.closeDrawer(Gravity.START);
            instance.drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            instance.drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Every sender of the map screen's actions sends through LocalBroadcastManager; the receivers
     * stay registered while the side bar lives.
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        for (BroadcastReceiver receiver : receivers)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        receivers.clear();
        super.onDestroy();
    }

    /** Reapplies the side bar's own texts after a language change. */
    public void change_language() {
        home_text.setText(R.string.side_bar_home);
        settings_text.setText(R.string.side_bar_settings);
        app_info_text.setText(R.string.side_bar_app_info);
    }
}
