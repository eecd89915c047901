/*
 * Shows a list of ResolveInfo entries, such as those a package manager query returns, as rows of
 * app label and icon.
 */
package Adapters;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gr.iqs.sata_client.R;

import java.util.ArrayList;

public class ShareAdapter extends ArrayAdapter {
    private ArrayList<ResolveInfo> share_apps;
    private Activity custom_context;


    public ShareAdapter(Activity context, int resource, ArrayList<ResolveInfo> objects) {
        super(context, resource, objects);
        this.share_apps = objects;
        this.custom_context = context;
    }

    @Override
    public View getView(int position, View old_view, ViewGroup parent) {
        // Each entry must carry activityInfo, which the label and icon lookups below read without
        // a null check.
        ResolveInfo share_app = share_apps.get(position);
        Log.i("LanleZa", String.valueOf(position));

        if (old_view == null) {
            old_view = LayoutInflater.from(getContext()).inflate(R.layout.share_row, parent, false);
        }
        TextView share_name = (TextView) old_view.findViewById(R.id.share_name);
        ImageView share_image = (ImageView) old_view.findViewById(R.id.share_image);

        // Label and icon are taken from the owning application, not the matched activity, so two
        // activities of one app show the same name and picture; both are loaded through the
        // package manager on every getView.
        share_name.setText(share_app.activityInfo.applicationInfo.loadLabel(getContext().getPackageManager()));
        share_image.setImageDrawable(share_app.activityInfo.applicationInfo.loadIcon(getContext().getPackageManager()));

        return old_view;
    }

}
