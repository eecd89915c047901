/*
 * Shows a list of Referrer objects as rows of a single text view holding each referrer's name,
 * inflating the row layout only when no recycled view is passed in.
 */
package Adapters;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gr.iqs.sata_client.R;

import java.util.ArrayList;

import objects.Referrer;

public class ReferrersAdapter extends ArrayAdapter {
    private ArrayList<Referrer> referrers;
    private Activity custom_context;


    public ReferrersAdapter(Activity context, int resource, ArrayList<Referrer> objects) {
        super(context, resource, objects);
        this.referrers = objects;
        this.custom_context = context;
    }

    @Override
    public View getView(int position, View old_view, ViewGroup parent) {
        // Entries must be non-null, since getName is called on this one without a check.
        Referrer referrer_i = referrers.get(position);
        Log.i("LanleZa", String.valueOf(position));
        Boolean row_selected = true;

        if (old_view == null) {
            // parent supplies layout parameters, but false keeps the inflater from attaching the
            // row, which the list view does itself.
            old_view = LayoutInflater.from(getContext()).inflate(R.layout.referrer_row, parent, false);
        }
        TextView referrer_name = (TextView) old_view.findViewById(R.id.referrer_name);
        referrer_name.setText(referrer_i.getName());

        return old_view;
    }

}
