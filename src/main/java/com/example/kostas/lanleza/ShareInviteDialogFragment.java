/*
 * Shows a dialog with an invite button and a share button; each one fills a shared AlertDialog
 * with the apps that can receive ACTION_SEND text and shows it. invite() and share() set
 * invite_or_share and the message, and the list's click handler reads both to decide how to send.
 * A tapped app normally gets a plain-text intent aimed at its exact activity, but
 * Facebook-labelled apps (and Messenger when inviting, if the server allows it) go through the
 * Facebook SDK app-invite or link-share dialogs instead. The static alert, list and view are
 * rebuilt in onCreateView and cleared in onDestroyView, and onActivityResult forwards results to
 * the SDK callback manager.
 */
package com.example.kostas.lanleza;

import Adapters.ShareAdapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShareInviteDialogFragment extends DialogFragment {
    RelativeLayout InviteRelativeButton;
    RelativeLayout ShareRelativeButton;
    TextView invite_first,invite_sec,invite_third,share_first,share_sec,invite_button_text, invite_button_code , share_button_text;
    Button close_button;
    ImageView ShareButton,InviteButton,imageView3,imageView6;
    /**
     * Apps listed in the alert; replaced by each invite() or share() call, and the click handler
     * indexes it by list position.
     */
    ArrayList<ResolveInfo> share_apps;
    ShareAdapter share_adapter;
    /**
     * These static fields are rebound by every onCreateView, cleared in onDestroyView and are used
     * by invite() and share().
     */
    public static View ShareView;
    public static ListView ShareListView;
    public static AlertDialog ShareAlert;
    String link_to_post, msg_to_post;
    /**
     * 0 after the view is built, 1 after invite(), 2 after share(); a list tap while it is 0 sends
     * nothing.
     */
    int invite_or_share;

    CallbackManager callbackManager;
    ShareDialog shareDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        invite_or_share = 0;

        // The SDK is initialised before the callback manager and share dialog are created from it.
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(getActivity());
        // The callbacks only log; they run once onActivityResult forwards the share dialog's
        // result.
        shareDialog.registerCallback(
                callbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        Log.i("LanleZa","registerCallback onSuccess");
                    }

                    @Override
                    public void onCancel() {
                        Log.i("LanleZa","registerCallback onCancel");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.i("LanleZa","registerCallback onError");
                    }
                });


        String link_for_share = getActivity().getString(R.string.link_for_share);
        String msg_for_share = getActivity().getString(R.string.msg_for_share);
        String link_for_invite = getActivity().getString(R.string.link_for_invite);
        String msg_for_invite = getActivity().getString(R.string.msg_for_invite);

        Log.i("LanleZa","ShareInvite Appeared");
        share_apps = new ArrayList<>();
        View rootView = inflater.inflate(R.layout.dialog_fragment_share_invite, container, false);
        InviteRelativeButton = (RelativeLayout) rootView.findViewById(R.id.InviteRelativeButton);
        ShareRelativeButton = (RelativeLayout) rootView.findViewById(R.id.ShareRelativeButton);
        invite_first = (TextView) rootView.findViewById(R.id.invite_first);
        invite_sec = (TextView) rootView.findViewById(R.id.invite_sec);
        invite_third = (TextView) rootView.findViewById(R.id.invite_third);
        invite_button_text = (TextView) rootView.findViewById(R.id.invite_button_text);
        invite_button_code = (TextView) rootView.findViewById(R.id.invite_button_code);
        share_first = (TextView) rootView.findViewById(R.id.share_first);
        share_sec = (TextView) rootView.findViewById(R.id.share_sec);
        share_button_text = (TextView) rootView.findViewById(R.id.share_button_text);

        // Fills the user's promo code into the invite button's format string.
        invite_button_code.setText(String.format(Locale.US,getString(R.string.invite_button_code), UserProfileHandler.promoCode(getActivity())));

        // Inflated with no parent because it becomes the content of the alert built below.
        ShareView = inflater.inflate(R.layout.share_alert, null);
        ShareListView = (ListView) ShareView.findViewById(R.id.ShareListView);

        ShareListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position indexes the list the adapter was built from, so share_apps must
                // still be the list set by the last invite() or share().
                ResolveInfo selected_app = share_apps.get(position);
                if(invite_or_share==1) {
                    // A plain text intent is used unless the app label contains "facebook" or
                    // "messenger" (case-insensitive) and the server enables Facebook invites; e.g.
                    // "Messenger" with invites disabled still gets the plain intent.
                    if( !(selected_app.activityInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString().toLowerCase().contains("facebook")
                            || selected_app.activityInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString().toLowerCase().contains("messenger"))
                            || !ServerSettingHandler.fbInviteEnabled(getActivity())){
                        // normal invite
                        String packageName = selected_app.activityInfo.packageName;
                        Intent intent = new Intent();
                        // Setting the component aims the intent at the chosen activity, so no
                        // system chooser appears.
                        intent.setComponent(new ComponentName(packageName, selected_app.activityInfo.name));
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, msg_to_post);
                        intent.setType("text/plain");
                        startActivity(intent);
                    }else{
                        // If the SDK cannot show the invite dialog, the tap does nothing.
                        if (AppInviteDialog.canShow()) {
                            AppInviteContent content = new AppInviteContent.Builder()
                                    .setApplinkUrl(getActivity().getString(R.string.app_link_url))
                                    .build();
                            AppInviteDialog.show(getActivity(), content);
                        }
                    }
                }else if(invite_or_share==2) {
                    // When sharing, only labels containing "facebook" use the SDK link share;
                    // "Messenger" here falls through to the plain intent.
                    if( (selected_app.activityInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString().toLowerCase().contains("facebook"))) {
                        // When the link dialog cannot be shown, nothing is sent.
                        if (ShareDialog.canShow(ShareLinkContent.class)) {
                            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                    .setContentTitle(msg_to_post)
                                    .setContentUrl(Uri.parse(getString(R.string.link_for_share_fb)))
                                    .build();
                            shareDialog.show(linkContent);

                        }
                    } else{
                        String packageName = selected_app.activityInfo.packageName;
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(packageName, selected_app.activityInfo.name));
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, msg_to_post);
                        intent.setType("text/plain");
                        startActivity(intent);
                    }
                }
            }
        });

        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so back or outside taps do not close the list; the Cancel button's empty
        // listener still closes it, as alert buttons do by default.
        ShareAlert = dialog_builder.setView(ShareView)
                .setTitle(getResources().getString(R.string.share_first))
                .setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setCancelable(false).create();

        InviteRelativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invite();
            }
        });

        ShareRelativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // The alert is dismissed before the static references are cleared, so it does not stay on
        // screen after this view is gone.
        if (ShareAlert != null) {
            ShareAlert.dismiss();
        }
        ShareAlert = null;
        ShareListView = null;
        ShareView = null;
        super.onDestroyView();
    }

    public void share(){
        // Sets share mode before the list is shown, so a tap is handled by the share branch.
        invite_or_share = 2;
        link_to_post = getActivity().getString(R.string.link_for_share);
        msg_to_post = getActivity().getString(R.string.msg_for_share);

        share_apps = new ArrayList<>();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/*");

        // Asks the package manager for every activity that accepts ACTION_SEND with a text type; a
        // fresh adapter is built from the result each time.
        List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
        share_apps = new ArrayList<>(resInfos);
        share_adapter = new ShareAdapter(getActivity(), R.layout.share_row, share_apps);
        ShareListView.setAdapter(share_adapter);

        ShareAlert.setTitle(getString(R.string.share_first));

        ShareAlert.show();
    }

    public void invite(){
        invite_or_share = 1;
        link_to_post=getActivity().getString(R.string.link_for_invite);
        msg_to_post = getActivity().getString(R.string.msg_for_invite);
        // The invite message is a format string whose placeholder receives the user's promo code.
        msg_to_post = String.format(Locale.US,msg_to_post, UserProfileHandler.promoCode(getActivity()));

        share_apps = new ArrayList<>();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/*");

        List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
        share_apps = new ArrayList<>(resInfos);
        share_adapter = new ShareAdapter(getActivity(), R.layout.share_row, share_apps);
        ShareListView.setAdapter(share_adapter);

        // Same app list as share(); only the title, the message and the mode differ.
        ShareAlert.setTitle(getString(R.string.invite_first));

        ShareAlert.show();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.i("LanleZa","Dismissed");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results to the Facebook callback manager so the share dialog callbacks
        // registered in onCreateView are called.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
