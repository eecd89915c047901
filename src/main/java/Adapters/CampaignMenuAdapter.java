/*
 * Shows each CampaignMenuChoice as a campaign_menu_row, setting only the name text on the row's
 * TextView.
 */
package Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gr.iqs.sata_client.R;

import java.util.ArrayList;

import objects.CampaignMenuChoice;

public class CampaignMenuAdapter extends ArrayAdapter<CampaignMenuChoice> {

    /**
     * This is the backing list shared with the superclass, indexed directly by position in
     * getView.
     */
    private ArrayList<CampaignMenuChoice> choices;

    public CampaignMenuAdapter(Context context, int resource, ArrayList<CampaignMenuChoice> choices) {
        super(context, resource, choices);
        this.choices = choices;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        super.getView(position, convertView, parent);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.campaign_menu_row, parent, false);
        }


        final CampaignMenuChoice choice_i = choices.get(position);

        // A null choice, or a layout without campaign_menu_name, leaves the row's text unchanged.
        // On a recycled view that is the previous item's name.
        if (choice_i != null) {
            TextView campaign_menu_name = (TextView) convertView.findViewById(R.id.campaign_menu_name);
            if (campaign_menu_name != null) {
                String name = choice_i.getName();

                campaign_menu_name.setText(name);
            }
        }

        return convertView;
    }
}
