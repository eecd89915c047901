/*
 * Shows one campaign passed in through newInstance, loading its image with Picasso and building a
 * menu from only those actions the campaign has enabled. The menu rows and menu_actions are filled
 * together, so a tapped position maps straight to its action code, which menu_action turns into a
 * browser intent, a share chooser or the invite dialog. The campaign lives only in a field, not in
 * the arguments, so a recreated instance has none and closes itself.
 */
package com.example.kostas.lanleza;

import Adapters.CampaignMenuAdapter;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import definitions.VisitedCampaign;

import java.util.ArrayList;
import java.util.Locale;

import objects.Campaign;
import objects.CampaignMenuChoice;
import objects.UserRank;

/**
 * One campaign: its name and image, and a menu of what the campaign enables (information page,
 * terms, share, invite). who_called 1 is the map screen showing it on its own at start; the
 * campaign then counts as visited so it is not shown there again. 2 is the campaigns list.
 */
public class CampaignDialogFragment extends DialogFragment {

    /**
     * Action codes stored in menu_actions, one per visible menu row.
     */
    static final int MENU_INFO = 1, MENU_TERMS = 2, MENU_SHARE = 3, MENU_INVITE = 4;

    Campaign campaign;
    UserRank user_rank;
    int who_called;
    /**
     * Same order and length as the menu rows: with info and terms off and share and invite on, row
     * 0 holds MENU_SHARE and row 1 MENU_INVITE.
     */
    ArrayList<Integer> menu_actions;

    public CampaignDialogFragment() {
    }

    /**
     * The campaign and rank are kept in fields only; who_called is kept both in a field and in the
     * arguments.
     */
    public static CampaignDialogFragment newInstance(Campaign campaign, UserRank user_rank, int who_called) {
        CampaignDialogFragment fragment = new CampaignDialogFragment();
        fragment.campaign = campaign;
        fragment.user_rank = user_rank;
        fragment.who_called = who_called;
        Bundle args = new Bundle();
        args.putInt("who_called", who_called);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The campaign is not parcelable; a dialog recreated without it has nothing to show.
        if (campaign == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_campaign, container, false);
        // onCreate has already asked for dismissal; returning the bare layout avoids reading a
        // null campaign.
        if (campaign == null) {
            return rootView;
        }
        ((TextView) rootView.findViewById(R.id.campaign_dialog_name)).setText(campaign.getCampaignName());
        ImageView image = (ImageView) rootView.findViewById(R.id.campaign_dialog_image);
        // With no image URL the layout's own image stays; while loading and on a failed load the
        // campaigns icon is shown.
        if (campaign.getCampaignImg() != null && !campaign.getCampaignImg().equals("")) {
            Picasso.with(getActivity()).load(campaign.getCampaignImg()).placeholder(R.drawable.side_bar_campaigns)
                    .error(R.drawable.side_bar_campaigns).into(image);
        }

        // The key is campaign_ followed by the id, so campaign 12 gives campaign_12, stored with
        // the current time in milliseconds.
        if (who_called == 1) {
            VisitedCampaign.save_visited_campaign(getActivity(),
                    String.format(Locale.US, "campaign_%d", campaign.getCampaignID()), String.valueOf(System.currentTimeMillis()));
        }

        ArrayList<CampaignMenuChoice> choices = new ArrayList<CampaignMenuChoice>();
        menu_actions = new ArrayList<Integer>();
        // Boolean.TRUE.equals treats a null flag as off, so a campaign without the flag gets no
        // row.
        if (Boolean.TRUE.equals(campaign.getInfoEnabled())) {
            choices.add(new CampaignMenuChoice(getString(R.string.campaign_menu_info)));
            menu_actions.add(MENU_INFO);
        }
        if (Boolean.TRUE.equals(campaign.getTermsEnabled())) {
            choices.add(new CampaignMenuChoice(getString(R.string.campaign_menu_terms)));
            menu_actions.add(MENU_TERMS);
        }
        if (Boolean.TRUE.equals(campaign.getShareEnabled())) {
            choices.add(new CampaignMenuChoice(getString(R.string.campaign_menu_share)));
            menu_actions.add(MENU_SHARE);
        }
        if (Boolean.TRUE.equals(campaign.getInviteEnabled())) {
            choices.add(new CampaignMenuChoice(getString(R.string.campaign_menu_invite)));
            menu_actions.add(MENU_INVITE);
        }
        ListView menu = (ListView) rootView.findViewById(R.id.campaign_dialog_menu);
        menu.setAdapter(new CampaignMenuAdapter(getActivity(), R.layout.campaign_menu_row, choices));
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                menu_action(menu_actions.get(position));
            }
        });

        rootView.findViewById(R.id.campaign_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }

    void menu_action(int action) {
        Log.i("LanleZa", "campaign " + campaign.getCampaignID() + " menu " + action);
        switch (action) {
            case MENU_INFO:
                open_url(campaign.getCampaignURL());
                break;
            case MENU_TERMS:
                open_url(campaign.getCampaignTerms());
                break;
            case MENU_SHARE:
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // A null share text counts as empty; the link is added after a space, or used
                // alone when there is no text, so text T and link L give T L.
                String text = campaign.getShareText() == null ? "" : campaign.getShareText();
                if (campaign.getShareLink() != null && !campaign.getShareLink().equals("")) {
                    text = text.equals("") ? campaign.getShareLink() : text + " " + campaign.getShareLink();
                }
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, campaign.getCampaignName());
                sendIntent.setType("text/plain");
                // Nothing starts when no app handles a text/plain send, since startActivity would
                // throw for an intent nothing can handle.
                if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_chooser_title)));
                }
                break;
            case MENU_INVITE:
                ShareInviteDialogFragment newFragment = new ShareInviteDialogFragment();
                newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                newFragment.show(getFragmentManager(), "share_invite_dialog_fragment");
                break;
        }
    }

    /**
     * A null or empty URL does nothing, so the row stays in the menu but has no effect.
     */
    void open_url(String url) {
        if (url == null || url.equals("")) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, getString(R.string.choose_browser)));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Drops the title bar and applies the fade animation style to the window.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_fade_in_out_animation;
        return dialog;
    }
}
