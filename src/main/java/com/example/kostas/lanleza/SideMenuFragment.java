/*
 * Builds the side-menu panel of a navigation drawer: it inflates a list of entries and wires each
 * one to a full-screen dialog, a fragment swap inside the drawer's menu container, a share intent
 * or a phone dial. Entries that the server settings or the server_id resource don't allow are
 * hidden. Section entries also reach into NavigationDrawerFragment's static views, turning its
 * information tab into a header for the opened section and its home entry into a back label.
 * Fragment swaps go onto the back stack, so Back returns to this menu. change_language reapplies
 * the localized labels after a locale switch, and onDestroyView stops the Volley queue that
 * onCreateView starts.
 */
package com.example.kostas.lanleza;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import definitions.ServerSettingHandler;

public class SideMenuFragment extends Fragment
{
    /**
     * These four views belong to NavigationDrawerFragment's layout, not to this fragment's. They
     * are looked up in onCreateView and then rewritten by the section entries and by
     * change_language.
     */
    ImageView information_image, home_image;
    TextView information_text, home_text;
    ProgressDialog loader;
    /**
     * Created and started in onCreateView and stopped in onDestroyView, so its lifetime follows
     * the fragment's view rather than the fragment itself.
     */
    RequestQueue queue_request;
    /**
     * Each entry keeps its clickable layout and its label as fields. This lets change_language
     * reset the text without looking the views up again.
     */
    LinearLayout msg_call_but;
    TextView msg_call_text;
    LinearLayout phone_call_but;
    TextView telephone_call_text;
    LinearLayout calls_but;
    TextView calls_text;
    LinearLayout appointments_but;
    TextView appointments_text;
    LinearLayout contact_us_but;
    TextView contact_us_text;
    LinearLayout how_it_works_but;
    TextView how_it_works_text;
    LinearLayout cities_but;
    TextView cities_text;
    LinearLayout campaigns_but;
    TextView campaigns_text;
    private LinearLayout favorites_but;
    private TextView favorites_text;
    /**
     * When campaigns are enabled, the share label and icon are swapped for the invite variants,
     * both here at creation and in change_language.
     */
    LinearLayout share_but;
    TextView side_bar_share_text;
    ImageView side_bar_share_image;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        // The Activity must exist when this runs, because the dialog and the queue are both built
        // from getActivity().
        loader = new ProgressDialog(getActivity());
        loader.setCancelable(false);
        queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_side_menu, container, false);

        // Requires NavigationDrawerFragment.side_bar_information_tab and side_bar_home to be
        // assigned before this fragment's view is created. If either is still null, these lookups
        // throw a NullPointerException.
        information_image = (ImageView) NavigationDrawerFragment.side_bar_information_tab.findViewById(R.id.side_bar_information_image);
        information_text = (TextView) NavigationDrawerFragment.side_bar_information_tab.findViewById(R.id.side_bar_information_text);

        home_image = (ImageView) NavigationDrawerFragment.side_bar_home.findViewById(R.id.side_bar_home_image);
        home_text = (TextView) NavigationDrawerFragment.side_bar_home.findViewById(R.id.side_bar_home_text);

        msg_call_but = (LinearLayout) rootView.findViewById(R.id.side_bar_msg_call);
        msg_call_text = (TextView) rootView.findViewById(R.id.msg_call_text);
        msg_call_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The SMS-call setting is read on every click, not when the menu is built, so a
                // change to it takes effect without rebuilding the view.
                if(ServerSettingHandler.sms_call_enabled(getActivity()))
                {
                    Bundle bundle = new Bundle();
                    // who_called tells MsgCallDialogFragment which screen opened it. The value 2
                    // is simply what this menu passes.
                    bundle.putInt("who_called",2);
                    MsgCallDialogFragment newFragment = new MsgCallDialogFragment();
                    newFragment.setArguments(bundle);
                    // The full_screen_dialog theme makes the dialog fill the screen, as with the
                    // other dialogs opened here.
                    newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                    // The tag names the dialog inside the fragment manager, so it can be found or
                    // replaced by that name.
                    newFragment.show(getFragmentManager(), "msg_call_dialog_fragment");
                }
                else
                {
                    // When the feature is off, this shows a non-cancelable alert. Its OK handler
                    // is empty, so the button only dismisses the alert.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.alert))
                            .setMessage(getString(R.string.temporary_not_available))
                            .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
            }
        });
        // The entry stays visible only when the server_id string resource equals "45" or "57"
        // exactly. This is string equality, so "045" would hide it. The same test gates the phone
        // entry and the SMS and phone labels in change_language.
        if(!getResources().getString(R.string.server_id).equals("45") && !getResources().getString(R.string.server_id).equals("57"))
        {
            msg_call_but.setVisibility(View.GONE);
        }

        phone_call_but = (LinearLayout) rootView.findViewById(R.id.side_bar_phone_call);
        telephone_call_text = (TextView) rootView.findViewById(R.id.telephone_call_text);
        phone_call_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Asks for confirmation before dialing. OK hands the fixed number to make_call,
                // Cancel does nothing, and the dialog can't be dismissed by tapping outside it.
                AlertDialog.Builder builder_do_you_want_make_call = new AlertDialog.Builder(getActivity());
                builder_do_you_want_make_call.setTitle(getActivity().getString(R.string.contact_via_phone))
                        .setMessage(getActivity().getString(R.string.make_telephone_call))
                        .setPositiveButton(getActivity().getText(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // make_call turns "18300" into the URI tel:18300 and opens a
                                // dialer with it prefilled. It does not place the call.
                                make_call("18300");
                            }
                        })
                        .setNegativeButton(getActivity().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        });
        if(!getResources().getString(R.string.server_id).equals("45") && !getResources().getString(R.string.server_id).equals("57"))
        {
            phone_call_but.setVisibility(View.GONE);
        }

        calls_but = (LinearLayout) rootView.findViewById(R.id.side_bar_calls);
        calls_text = (TextView) rootView.findViewById(R.id.calls_text);
        calls_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Configuration.getLayoutDirection exists only from API 17 (JELLY_BEAN_MR1), so
                // older devices always take the left-to-right animation set.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    Configuration config = getResources().getConfiguration();
                    if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                        // For right-to-left layouts, the four animation arguments (enter, exit,
                        // pop enter, pop exit) are mirrored, so the section slides in from the
                        // left. replace swaps whatever is in side_bar_menu_container for the new
                        // section. addToBackStack(null) lets Back pop it and play the pop
                        // animations.
                        getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right, R.anim.slide_in_from_right, R.anim.slide_out_to_left).replace(R.id.side_bar_menu_container, new CallsFragment()).addToBackStack(null).commit();
                    }
                    else
                    {
                        // Left-to-right layouts slide the section in from the right and slide it
                        // back out to the right on Back.
                        getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right).replace(R.id.side_bar_menu_container, new CallsFragment()).addToBackStack(null).commit();
                    }
                }
                else
                {
                    getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right).replace(R.id.side_bar_menu_container, new CallsFragment()).addToBackStack(null).commit();
                }
                // Once the transaction is committed, the drawer header is repurposed: the
                // information tab appears with this section's icon and title, and the home entry
                // shows an arrow and "back". In this class, only change_language resets home_text
                // to the home label.
                NavigationDrawerFragment.side_bar_information_tab.setVisibility(View.VISIBLE);
                information_image.setImageResource(R.drawable.side_bar_calls);
                information_text.setText(R.string.side_bar_calls);
                home_image.setImageResource(R.drawable.side_bar_arrow);
                home_text.setText(getResources().getString(R.string.back));
            }
        });

        // Appointments follows the same pattern as Calls: a direction-aware slide into the menu
        // container, a back-stack entry, and a header update with the appointments icon and title.
        appointments_but = (LinearLayout) rootView.findViewById(R.id.side_bar_appointments);
        appointments_text = (TextView) rootView.findViewById(R.id.appointments_text);
        appointments_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    Configuration config = getResources().getConfiguration();
                    if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                        getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right, R.anim.slide_in_from_right, R.anim.slide_out_to_left).replace(R.id.side_bar_menu_container, new AppointmentsFragment()).addToBackStack(null).commit();
                    }
                    else
                    {
                        getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right).replace(R.id.side_bar_menu_container, new AppointmentsFragment()).addToBackStack(null).commit();
                    }
                }
                else
                {
                    getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right).replace(R.id.side_bar_menu_container, new AppointmentsFragment()).addToBackStack(null).commit();
                }
                NavigationDrawerFragment.side_bar_information_tab.setVisibility(View.VISIBLE);
                information_image.setImageResource(R.drawable.side_bar_appointments);
                information_text.setText(R.string.side_bar_appointments);
                home_image.setImageResource(R.drawable.side_bar_arrow);
                home_text.setText(getResources().getString(R.string.back));
            }
        });

        // Favorites follows the same swap-and-header pattern, using the white favorite icon and
        // the favorites string for the header.
        favorites_but = (LinearLayout) rootView.findViewById(R.id.side_bar_favorites);
        favorites_text = (TextView) rootView.findViewById(R.id.favorites_text);
        favorites_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    Configuration config = getResources().getConfiguration();
                    if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                        getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right, R.anim.slide_in_from_right, R.anim.slide_out_to_left).replace(R.id.side_bar_menu_container, new FavoritesFragment()).addToBackStack(null).commit();
                    }
                    else
                    {
                        getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right).replace(R.id.side_bar_menu_container, new FavoritesFragment()).addToBackStack(null).commit();
                    }
                }
                else
                {
                    getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right).replace(R.id.side_bar_menu_container, new FavoritesFragment()).addToBackStack(null).commit();
                }
                NavigationDrawerFragment.side_bar_information_tab.setVisibility(View.VISIBLE);
                information_image.setImageResource(R.drawable.favorite_icon_white);
                information_text.setText(R.string.favorites);
                home_image.setImageResource(R.drawable.side_bar_arrow);
                home_text.setText(getResources().getString(R.string.back));
            }
        });

        // Contact Us follows the same pattern, showing its own icon and title in the information
        // tab.
        contact_us_but = (LinearLayout) rootView.findViewById(R.id.side_bar_contact_us);
        contact_us_text = (TextView) rootView.findViewById(R.id.contact_us_text);
        contact_us_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    Configuration config = getResources().getConfiguration();
                    if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                        getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right, R.anim.slide_in_from_right, R.anim.slide_out_to_left).replace(R.id.side_bar_menu_container, new ContactUsFragment()).addToBackStack(null).commit();
                    }
                    else
                    {
                        getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right).replace(R.id.side_bar_menu_container, new ContactUsFragment()).addToBackStack(null).commit();
                    }
                }
                else
                {
                    getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right).replace(R.id.side_bar_menu_container, new ContactUsFragment()).addToBackStack(null).commit();
                }
                NavigationDrawerFragment.side_bar_information_tab.setVisibility(View.VISIBLE);
                information_image.setImageResource(R.drawable.side_bar_contact_us);
                information_text.setText(R.string.side_bar_contact_us);
                home_image.setImageResource(R.drawable.side_bar_arrow);
                home_text.setText(getResources().getString(R.string.back));
            }
        });

        // The share label and icon are looked up before the listener is set because the campaigns
        // check below rewrites them during creation.
        side_bar_share_text = (TextView) rootView.findViewById(R.id.side_bar_share_text);
        side_bar_share_image = (ImageView) rootView.findViewById(R.id.side_bar_share_image);
        share_but = (LinearLayout) rootView.findViewById(R.id.side_bar_share);
        share_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // With campaigns enabled, a click opens the invite dialog. Otherwise it builds a
                // plain-text ACTION_SEND chooser from the link and title that ServerSettingHandler
                // returns for the default language.
                if(ServerSettingHandler.campaignsEnabled(getActivity()))
                {
                    ShareInviteDialogFragment newFragment = new ShareInviteDialogFragment();
                    newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                    newFragment.show(getFragmentManager(), "share_invite_dialog_fragment");
                }
                else
                {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, ServerSettingHandler.share_link(getActivity(), 0, ServerSettingHandler.defaultLanguage(getActivity())));
                    // The same title goes into both EXTRA_TITLE and EXTRA_SUBJECT, so targets that
                    // read a subject, such as mail apps, receive it as well as the chooser.
                    sendIntent.putExtra(Intent.EXTRA_TITLE, ServerSettingHandler.share_title(getActivity(), 0, ServerSettingHandler.defaultLanguage(getActivity())));
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, ServerSettingHandler.share_title(getActivity(), 0, ServerSettingHandler.defaultLanguage(getActivity())));
                    sendIntent.setType("text/plain");
                    Intent chooser = Intent.createChooser(sendIntent, getResources().getString(R.string.share_chooser_title));
                    // The check runs on the inner send intent, because that intent is what needs a
                    // handling app. If no app accepts text/plain, the click does nothing.
                    if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        getActivity().startActivity(chooser);
                    }
                }
            }
        });
        // Mirrors the labels that change_language picks, so the first display matches a later
        // language refresh.
        if(ServerSettingHandler.campaignsEnabled(getActivity()))
        {
        	side_bar_share_text.setText(getString(R.string.side_bar_share_invite));
        	side_bar_share_image.setImageResource(R.drawable.side_bar_share_invite_white);
        }

        how_it_works_but = (LinearLayout) rootView.findViewById(R.id.side_bar_how_it_works);
        how_it_works_text = (TextView) rootView.findViewById(R.id.how_it_works_text);
        how_it_works_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // How it works has no setting check and is always offered.
                PresentationDialogFragment newFragment = new PresentationDialogFragment();
                newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                newFragment.show(getFragmentManager(), "presentation_dialog_fragment");
            }
        });

        cities_but = (LinearLayout) rootView.findViewById(R.id.side_bar_cities);
        cities_text = (TextView) rootView.findViewById(R.id.cities_text);
        cities_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Bundle bundle = new Bundle();
                // list_type is read by CitiesListDialogFragment. This menu always opens it with 1.
                bundle.putInt("list_type",1);
                CitiesListDialogFragment cities_list_fragment = new CitiesListDialogFragment();
                cities_list_fragment.setArguments(bundle);
                cities_list_fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);

                cities_list_fragment.show(getFragmentManager(), "cities_dialog_fragment");
            }
        });
        // Visibility is decided once, when the view is created. The listener above is still
        // attached, but a GONE view can't be clicked.
        if(!ServerSettingHandler.citiesEnabled(getActivity()))
        {
            cities_but.setVisibility(View.GONE);
        }

        campaigns_but = (LinearLayout) rootView.findViewById(R.id.side_bar_campaigns);
        campaigns_text = (TextView) rootView.findViewById(R.id.campaigns_text);
        campaigns_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the campaigns list as a full-screen dialog. It takes no arguments.
                CampaignsListDialogFragment campaigns_list_fragment = new CampaignsListDialogFragment();
                campaigns_list_fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                campaigns_list_fragment.show(getFragmentManager(), "campaigns_list_dialog_fragment");
            }
        });
        // Same one-time gate as the cities entry, using the same campaignsEnabled flag that
        // chooses the share behaviour.
        if(!ServerSettingHandler.campaignsEnabled(getActivity()))
        {
            campaigns_but.setVisibility(View.GONE);
        }

		return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Stops the queue before the view goes away. The next onCreateView creates and starts a
        // fresh queue, so each view gets its own.
        queue_request.stop();
        super.onDestroyView();
    }

    /**
     * Reapplies localized labels after a language change. Call it only after onCreateView has run;
     * before that, the label fields are null and the first setText throws. Its gates match the
     * visibility rules: SMS and phone labels only for the two server ids, cities only when
     * enabled, campaigns only when enabled.
     */
    public void change_language()
    {
        // Resets the drawer's home entry to its home label, even if a section had relabeled it
        // "back".
        home_text.setText(R.string.side_bar_home);
        if(getResources().getString(R.string.server_id).equals("45") || getResources().getString(R.string.server_id).equals("57")) {
            msg_call_text.setText(R.string.call_via_sms);
            telephone_call_text.setText(R.string.call_via_telephone);
        }
        if(ServerSettingHandler.citiesEnabled(getActivity())) {
            cities_text.setText(R.string.side_bar_cities);
        }
        calls_text.setText(R.string.side_bar_calls);
        appointments_text.setText(R.string.side_bar_appointments);
        contact_us_text.setText(R.string.side_bar_contact_us);
        how_it_works_text.setText(R.string.side_bar_how_it_works);
        // Exactly one share label is chosen: the invite text with campaigns on, the plain share
        // text with them off.
        if(ServerSettingHandler.campaignsEnabled(getActivity())) {
            campaigns_text.setText(R.string.side_bar_campaigns);
            side_bar_share_text.setText(getString(R.string.side_bar_share_invite));
        }
        else
        {
        	side_bar_share_text.setText(getString(R.string.side_bar_share));
        }
    }

    /**
     * ACTION_DIAL opens a dialer with the number filled in but does not place the call, so no call
     * permission is needed. The number is appended to "tel:" unchanged, so it must already be in
     * dialable form.
     */
    public void make_call(String text_i)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + text_i));
        Intent chooser = Intent.createChooser(intent, getActivity().getString(R.string.choose_dialer));
        // As with sharing, the inner intent is the one checked for a handler. Without a dialer
        // app, nothing is started and no message is shown.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null)
        {
            getActivity().startActivity(chooser);
        }
    }
}
