package com.example.kostas.lanleza;

import android.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The account page's country fields, which ChooseCountryDialogFragment fills when it is opened
 * with who_called 2.
 */
public class AccountFragment extends Fragment {
    public static String country_iso;
    public static TextView account_country_prefix;
    public static ImageView flag_image;
}
