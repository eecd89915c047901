/*
 * Drives the side menu's rows on the map screen under Robolectric and checks the dialog or
 * outgoing intent behind each row. The helpers tap, settle, waitFor, openSideBar, sideBarOpen,
 * dialogView, fragment and the map activity are inherited from SideBarScreen. install gives an
 * implicit intent a fake handler app, so the screen can resolve and start it. started then runs
 * queued work and returns the intent the screen launched. Favourites persist through
 * UserProfileHandler, and the favourites test reads them back after each add, rename or delete.
 */
package com.example.kostas.lanleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import definitions.UserProfileHandler;
import objects.Favorite;

/** The side menu's other rows, each tapped on the map screen: favourites, contact us, cities and how it works, campaigns, share/invite, phone and SMS. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuJobsTest extends SideBarScreen {

    /** An app on the device that takes the intent (a dialer, browser, mail or messaging app). */
    private void install(Intent intent, String label) {
        // Builds a minimal handler entry whose package comes from the lowercased label, e.g.
        // "Phone" gives package "app.phone" and activity "app.phone.Main"; the share test relies
        // on this when it expects "app.messages".
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "app." + label.toLowerCase();
        info.activityInfo.name = "app." + label.toLowerCase() + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = info.activityInfo.packageName;
        // nonLocalizedLabel is the text an app list shows for this entry, which is how the share
        // list's first row reads "Messages".
        info.activityInfo.applicationInfo.nonLocalizedLabel = label;
        // The entry is tied to this exact intent, so it resolves only for matching action, data
        // and type.
        shadowOf(map.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private Intent started() {
        // Settling first lets the click's queued work run, otherwise the started intent may not be
        // recorded yet.
        settle();
        // getNextStartedActivity consumes the intent it returns, so successive calls see
        // successive launches and null once none are left.
        Intent intent = shadowOf(map).getNextStartedActivity();
        // A chooser carries the real intent under EXTRA_INTENT; unwrapping lets callers assert on
        // data and extras whether or not the screen used a chooser.
        if (intent != null && Intent.ACTION_CHOOSER.equals(intent.getAction()))
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return intent;
    }

    private void saveFavourite(String name) {
        EditText field = map.findViewById(R.id.favoriteNameEditText);
        // The favourite editor must already be visible; typing into a hidden field would test
        // nothing.
        assertTrue(field.isShown());
        field.setText(name);
        // The positive button saves the favourite; settle lets the save and the screen update
        // finish before the caller reads stored favourites.
        map.findViewById(R.id.favoriteButtonsPositiveButton).performClick();
        settle();
    }

    @Test
    public void favouritesAreAddedRenamedAndDeleted() {
        tap(R.id.side_bar_favorites);
        tap(R.id.favorites_add_button);
        // Item 1 of the type picker is the one the next asserts expect: the editor is prefilled
        // with the home type's string and the saved favourite has type HOME.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        waitFor("the side bar closed", () -> !sideBarOpen());
        assertEquals(map.getString(R.string.favorite_type_home), ((TextView) map.findViewById(R.id.favoriteNameEditText)).getText().toString());
        saveFavourite("Home sweet home");
        assertEquals(Favorite.FavoriteType.HOME, UserProfileHandler.favorites(map)[0].getType());

        // Tapping the existing row reopens the editor for that favourite, so saving under a new
        // name renames it; the count stays at 1.
        openSideBar();
        ListView list = map.findViewById(R.id.favorites_list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        settle();
        saveFavourite("Home");
        assertEquals("Home", UserProfileHandler.favorites(map)[0].getName());
        assertEquals(1, UserProfileHandler.favorites(map).length);

        openSideBar();
        // The long-click listener is called directly; its confirmation's positive button deletes,
        // emptying both storage and the list's adapter.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, UserProfileHandler.favorites(map).length);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void contactUsDialsOpensThePageAndWritesAMail() {
        tap(R.id.side_bar_contact_us);
        ListView phones = map.findViewById(R.id.contact_us_phones_list);
        ListView pages = map.findViewById(R.id.contact_us_web_list);
        ListView mails = map.findViewById(R.id.contact_us_mail_list);
        // Rows are filled in asynchronously, so the test waits until each list has at least one
        // child before clicking row 0.
        waitFor("the centres", () -> phones.getChildCount() > 0 && pages.getChildCount() > 0 && mails.getChildCount() > 0);
        // Handlers are installed for exactly the URIs that the first centre's rows produce, so
        // each click can be resolved and started.
        install(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550101")), "Phone");
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8089/contact.aspx?center=1")), "Browser");
        install(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:center1@localhost")), "Mail");

        phones.getChildAt(0).performClick();
        assertEquals("tel:5550101", started().getDataString());
        pages.getChildAt(0).performClick();
        assertEquals("http://localhost:8089/contact.aspx?center=1", started().getDataString());
        mails.getChildAt(0).performClick();
        assertEquals("mailto:center1@localhost", started().getDataString());
    }

    @Test
    public void citiesAndHowItWorksRowsOpenTheirDialogs() {
        tap(R.id.side_bar_cities);
        ListView cities = dialogView("cities_dialog_fragment").findViewById(R.id.cities_list);
        assertEquals("Athens", cities.getAdapter().getItem(0));
        // The cities dialog fragment is removed before the next row is tapped, so the presentation
        // dialog is shown on its own.
        fragment("cities_dialog_fragment").getFragmentManager().beginTransaction().remove(fragment("cities_dialog_fragment")).commit();
        tap(R.id.side_bar_how_it_works);
        assertEquals(map.getString(R.string.presentation_title_1),
                ((TextView) dialogView("presentation_dialog_fragment").findViewById(R.id.presentation_title)).getText().toString());
    }

    @Test
    public void campaignsListShowsThePointsAndSharesTheInviteCampaign() {
        install(new Intent(Intent.ACTION_SEND).setType("text/plain"), "Messages");
        tap(R.id.side_bar_campaigns);
        ListView list = dialogView("campaigns_list_dialog_fragment").findViewById(R.id.campaigns_list);
        // The adapter is only set once the campaigns arrive, so its presence marks the load as
        // done.
        waitFor("the campaigns", () -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Invite a friend", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.campaign_name)).getText().toString());
        // Both format arguments are 0, so the points line must show zero for the signed-in user.
        assertEquals(String.format(map.getString(R.string.campaigns_points), 0, 0),
                ((TextView) dialogView("campaigns_list_dialog_fragment").findViewById(R.id.campaigns_list_points)).getText().toString());

        // Position 1 is the invite campaign checked above; clicking it opens that campaign's own
        // dialog.
        list.performItemClick(null, 1, 1);
        settle();
        ListView menu = dialogView("campaign_dialog_fragment").findViewById(R.id.campaign_dialog_menu);
        assertEquals(4, menu.getAdapter().getCount());
        assertEquals(map.getString(R.string.campaign_menu_share),
                ((TextView) menu.getAdapter().getView(2, null, menu).findViewById(R.id.campaign_menu_name)).getText().toString());
        // Row 2 is the share entry whose label was just checked; the shared text carries the code
        // DEMO1 and the referral link.
        menu.performItemClick(null, 2, 2);
        assertEquals("Use my code DEMO1 http://localhost:8089/app?ref=DEMO1", started().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void inviteSendsThePromoCodeAndFacebookShareShowsNothing() {
        // One intent is registered for two apps, so both appear as handlers for text sharing.
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/*");
        install(text, "Messages");
        install(text, "Facebook");
        tap(R.id.side_bar_share);
        View dialog = dialogView("share_invite_dialog_fragment");
        assertTrue(((TextView) dialog.findViewById(R.id.invite_button_code)).getText().toString().contains("DEMO1"));

        dialog.findViewById(R.id.InviteRelativeButton).performClick();
        // The share list is read through a static field on ShareInviteDialogFragment, not looked
        // up in the dialog's views.
        ListView apps = ShareInviteDialogFragment.ShareListView;
        assertEquals("Messages", ((TextView) apps.getAdapter().getView(0, null, apps).findViewById(R.id.share_name)).getText().toString());
        apps.performItemClick(null, 0, 0);
        Intent sent = started();
        // The started intent names the chosen app's package, which install derived from the label
        // "Messages".
        assertEquals("app.messages", sent.getComponent().getPackageName());
        assertEquals(String.format(map.getString(R.string.msg_for_invite), "DEMO1"), sent.getStringExtra(Intent.EXTRA_TEXT));

        // Share reuses the same list; picking row 1, the other installed app, must start no
        // activity, so started() returns null.
        dialog.findViewById(R.id.ShareRelativeButton).performClick();
        apps.performItemClick(null, 1, 1);
        assertNull(started());
    }

    @Test
    public void phoneRowDialsTheCentreAfterAsking() {
        // Visibility is checked first, so a hidden row fails here rather than at the click.
        assertEquals(View.VISIBLE, map.findViewById(R.id.side_bar_phone_call).getVisibility());
        install(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:18300")), "Phone");
        map.findViewById(R.id.side_bar_phone_call).performClick(); // shown for server_id 45 or 57
        settle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The call only goes out after this confirmation; its positive button starts the dial
        // intent.
        assertEquals(map.getString(R.string.make_telephone_call), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("tel:18300", started().getDataString());
    }

    @Test
    public void smsRowSendsTheTypedAddressToTheCentre() {
        assertEquals(View.VISIBLE, map.findViewById(R.id.side_bar_msg_call).getVisibility());
        // The handler uses the constant, while the assert below uses the literal, so the test
        // requires SMS_CALL_NUMBER to be "5550100".
        install(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + MsgCallDialogFragment.SMS_CALL_NUMBER)), "Messages");
        map.findViewById(R.id.side_bar_msg_call).performClick(); // shown for server_id 45 or 57
        settle();
        View dialog = dialogView("msg_call_dialog_fragment");
        assertEquals(map.getString(R.string.msg_call_info), ((TextView) dialog.findViewById(R.id.msg_call_title)).getText().toString());
        ((EditText) dialog.findViewById(R.id.msg_call_address)).setText("Ermou 5, Athens");
        dialog.findViewById(R.id.msg_call_send).performClick();
        Intent sms = started();
        assertEquals("smsto:5550100", sms.getDataString());
        // The typed address travels as the "sms_body" extra, not in the URI.
        assertEquals("Ermou 5, Athens", sms.getStringExtra("sms_body"));
    }
}
