/*
 * Renders each Campaign as a campaign_row showing its name and an image that Picasso loads from
 * the campaign's image source into the row's ImageView.
 */
package Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import gr.iqs.sata_client.R;

import java.util.ArrayList;

import objects.Campaign;
import objects.UserRank;

public class CampaignsAdapter extends ArrayAdapter {


    /**
     * This is the backing list shared with the superclass, read by position.
     */
    private ArrayList<Campaign> campaigns;
    private UserRank user_rank;

    public CampaignsAdapter(Context context, int resource, ArrayList<Campaign> campaigns, UserRank user_rank) {
        super(context, resource, campaigns);
        this.campaigns = campaigns;
        this.user_rank = user_rank;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        // Check if an existing view is being reused, otherwise inflate the view
        Campaign campaign = campaigns.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.campaign_row, parent, false);
        }

        TextView campaign_name = (TextView) convertView.findViewById(R.id.campaign_name);
        ImageView campaign_image = (ImageView) convertView.findViewById(R.id.campaign_image);

        campaign_name.setText(campaign.getCampaignName());
        // Picasso fetches and sets the image asynchronously. Targeting the same ImageView from a
        // recycled row replaces its pending request, so an older campaign's image does not land on
        // the new row.
        Picasso.with(getContext()).load(campaign.getCampaignImg()).into(campaign_image);

        return convertView;
    }
}
