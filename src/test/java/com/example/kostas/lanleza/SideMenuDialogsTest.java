/*
 * Shows two side-menu dialog fragments on a plain Activity, with no map or server, and drives
 * their views directly. show applies the full-screen style, commits the fragment, runs pending
 * transactions and idles the main looper, so the fragment's view exists when it is returned. The
 * presentation test steps forwards and back through four pages until the last button closes the
 * dialog. The cities test stores two cities and registers a browser for one contact URL. It checks
 * that tapping a city opens a chooser, or an alert when the city has no page.
 */
package com.example.kostas.lanleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import definitions.CitiesHandler;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SideMenuDialogsTest {

    /**
     * Built and set up per test instance, so each test gets a fresh activity and fragment manager.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private View show(android.app.DialogFragment fragment, String tag) {
        // The style is set before show, while the dialog has not yet been created.
        fragment.setStyle(0, R.style.full_screen_dialog);
        fragment.show(activity.getFragmentManager(), tag);
        activity.getFragmentManager().executePendingTransactions();
        // Idling the main looper runs work posted during the commit, so the returned view is ready
        // to inspect.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.getView();
    }

    @Test
    public void howItWorksWalksThroughItsPagesAndClosesOnTheLast() {
        PresentationDialogFragment fragment = new PresentationDialogFragment();
        View view = show(fragment, "presentation_dialog_fragment");
        TextView title = view.findViewById(R.id.presentation_title);
        Button previous = view.findViewById(R.id.presentation_previous_button);
        Button next = view.findViewById(R.id.presentation_next_button);

        assertEquals(activity.getString(R.string.presentation_title_1), title.getText().toString());
        // Previous starts disabled on page 1. Two taps on next reach page 3, one on previous
        // returns to page 2, and two more on next reach page 4 of 4, where next reads close.
        assertFalse(previous.isEnabled());
        next.performClick();
        next.performClick();
        assertEquals(activity.getString(R.string.presentation_title_3), title.getText().toString());
        previous.performClick();
        assertEquals(activity.getString(R.string.presentation_title_2), title.getText().toString());
        next.performClick();
        next.performClick();
        assertEquals("4 / 4", ((TextView) view.findViewById(R.id.presentation_page_text)).getText().toString());
        assertEquals(activity.getString(R.string.close), next.getText().toString());

        // Close on the last page dismisses the dialog; the looper is idled so the removal finishes
        // before the tag lookup.
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("presentation_dialog_fragment"));
    }

    @Test
    public void citiesListOpensTheChosenCitysContactPage() throws Exception {
        // the cities as the map screen stores them from centers_json
        CitiesHandler.save_cities(activity, new JSONArray("[{\"id\":\"1\",\"name\":\"Athens\",\"support_sms\":true,"
                + "\"support_internet\":true,\"contact_us_url\":\"http://localhost:8089/contact.aspx?center=1\"},"
                + "{\"id\":\"2\",\"name\":\"Patras\",\"support_sms\":false,\"support_internet\":true,\"contact_us_url\":\"\"}]"));
        // Registers a resolver for exactly this URL, so a browser exists to handle the view
        // intent.
        Intent view_page = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8089/contact.aspx?center=1"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view_page, browser);

        CitiesListDialogFragment fragment = new CitiesListDialogFragment();
        Bundle bundle = new Bundle();
        // List type 1 is the list under which, in this test, tapping a city leads to its contact
        // page.
        bundle.putInt("list_type", 1);
        fragment.setArguments(bundle);
        View view = show(fragment, "cities_dialog_fragment");
        ListView list = view.findViewById(R.id.cities_list);
        assertEquals(2, list.getAdapter().getCount());
        // Items are the plain city names in stored order, so Patras is at position 1.
        assertEquals("Patras", list.getAdapter().getItem(1));

        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The page opens through a chooser that wraps the view intent, so the URL is read back
        // from EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        assertEquals(view_page.getData(), ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

        // a city without a contact page says so instead
        list.performItemClick(null, 1, 1);
        // Patras has an empty contact_us_url, so tapping it must show an alert and start no
        // activity.
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(alert);
        assertTrue(alert.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
