/*
 * Hosts the map screen and adds its map and side menu fragments on a first creation. It reacts to
 * notification taps both when the screen is created and when a new intent reaches it while it is
 * running. Static fields expose the latest instance and whether it is in the foreground.
 * show_incoming_message lets other code post a push message dialog onto it.
 */
package com.example.kostas.lanleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;

/**
 * The map screen: MapContainerFragment with the navigation drawer and its side menu.
 */
public class MapActivity extends Activity {

    /** True while the map screen is in the foreground. */
    public static boolean active = false;
    /**
     * Set to the newest instance in onCreate; it is not cleared anywhere here.
     */
    public static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_map);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        // After a recreation the fragment manager restores both fragments itself; adding them
        // again would stack duplicates.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.map_activity_container, new MapContainerFragment(), "map_container_fragment")
                    .add(R.id.side_bar_menu_container, new SideMenuFragment(), "side_menu_fragment")
                    .commit();
        }
        handle_intent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the notification's intent instead of the
        // one that first started the screen.
        setIntent(intent);
        handle_intent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    /** Opens what a tapped notification asks for: the campaigns list, or the push message. */
    private void handle_intent(Intent intent) {
        // Calling equals on the literal copes with intents that carry no type.
        if ("campaigns_list".equals(intent.getType())) {
            CampaignsListDialogFragment campaigns_list_fragment = new CampaignsListDialogFragment();
            campaigns_list_fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
            campaigns_list_fragment.show(getFragmentManager(), "campaigns_list_dialog_fragment");
        } else if ("push_notification".equals(intent.getType()) && intent.getBundleExtra("push_extras") != null) {
            show_incoming_message(this, intent.getBundleExtra("push_extras"));
        }
    }

    /** Shows a push message over the map screen; callable from any thread. */
    public static void show_incoming_message(final Activity map_activity, final Bundle extras) {
        if (map_activity == null || map_activity.isFinishing()) {
            return;
        }
        // runOnUiThread runs the dialog code at once when called on the UI thread, or posts it
        // there from any other thread.
        map_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A missing title falls back to the app name.
                new AlertDialog.Builder(map_activity)
                        .setTitle(extras.getString("title", map_activity.getString(R.string.app_name)))
                        .setMessage(extras.getString("message"))
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
            }
        });
    }
}
