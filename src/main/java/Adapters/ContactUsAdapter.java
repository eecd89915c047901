/*
 * Renders each string of a list as a row of text and icon, and turns a tap on the row into an
 * outgoing intent; one integer fixed at construction chooses the mode for every row. Mode 1 treats
 * entries as phone numbers for the dialer, mode 2 as web addresses to view, and mode 3 as email
 * addresses to write to. Each mode launches through a chooser, and only after checking that some
 * installed app can handle the intent.
 */
package Adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gr.iqs.sata_client.R;

import java.util.ArrayList;

public class ContactUsAdapter extends ArrayAdapter {
    private ArrayList<String> text_array;
    private int type;


    /**
     * The last argument becomes the display mode (1, 2 or 3). Any other value sets neither text
     * nor icon, so a recycled row keeps its old content, and a tap on it does nothing.
     */
    public ContactUsAdapter(Context context, int resource, ArrayList<String> objects, int logged_in) {
        super(context, resource, objects);
        this.text_array = objects;
        this.type = logged_in;
    }

    @Override
    public View getView(int position, View old_view, ViewGroup parent) {
        final String text_i = text_array.get(position);
        if (old_view == null) {
            old_view = LayoutInflater.from(getContext()).inflate(R.layout.contact_us_row, parent, false);
        }
        TextView phone = (TextView) old_view.findViewById(R.id.contact_us_row_text);
        ImageView repeat_call = (ImageView) old_view.findViewById(R.id.contact_us_row_photo);
        switch (type){
            case 1:
                String temp_i = text_i;
                // A leading "00" is shown as a plus: "00302101234567" becomes "+302101234567",
                // while "2100030" keeps its text because "00" is not at index 0. Only the shown
                // text changes; the dial intent still uses the raw entry.
                int index = temp_i.indexOf("00");
                if (index == 0) {
                    temp_i = text_i.replaceFirst("00", "+");
                }
                phone.setText(temp_i);
                repeat_call.setImageResource(org.linphone.R.drawable.options_selected);
                break;
            case 2:
                phone.setText(text_i);
                repeat_call.setImageResource(org.linphone.R.drawable.options_transfer_default);
                break;
            case 3:
                phone.setText(text_i);
                repeat_call.setImageResource(org.linphone.R.drawable.options_disabled_alt);
                break;
        }

        // The listener is reset on each call because rows are recycled; it captures this
        // position's text_i, so a reused view never acts on the entry it showed before.
        old_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (type){
                    case 1:
                        Log.i("LanleZa", "Call: " + text_i);
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_DIAL);
                        i.setData(Uri.parse("tel:" + text_i));
                        Intent i_c = Intent.createChooser(i, getContext().getString(R.string.choose_dialer));
                        // The check is made on the bare intent, not the chooser, because starting
                        // an intent that no app resolves would throw; with no handler the tap
                        // simply does nothing.
                        if (i.resolveActivity(getContext().getPackageManager()) != null) {
                            getContext().startActivity(i_c);
                        }
                        break;
                    case 2:
                        Log.i("LanleZa", "Website: " + text_i);
                        // The entry is parsed as given, so it needs its own scheme, such as https,
                        // to match a browser.
                        Intent in = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(text_i));
                        Intent in_c = Intent.createChooser(in, getContext().getString(R.string.choose_browser));
                        if (in.resolveActivity(getContext().getPackageManager()) != null) {
                            getContext().startActivity(in_c);
                        }
                        break;
                    case 3:
                        Log.i("LanleZa", "Email: " + text_i);
                        Intent ii = new Intent(Intent.ACTION_SENDTO);
                        ii.setData(Uri.parse("mailto:" + text_i)); // only email apps should handle this
                        Intent ii_c = Intent.createChooser(ii, getContext().getString(R.string.choose_mail_client));
                        if (ii.resolveActivity(getContext().getPackageManager()) != null) {
                            getContext().startActivity(ii_c);
                        }
                        break;
                }
            }
        });


        Log.i("LanleZa", "phone: " + text_i);

        return old_view;
    }

}
