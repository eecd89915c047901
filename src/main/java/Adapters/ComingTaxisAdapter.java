/*
 * Fills a call_results_row for each taxi on a call, with a details block of taxi number, plate,
 * type, distance and, when present, the driver's phone. A status of 3 or 254 switches the row to a
 * tick image and hides the cancel control; any other status keeps cancel available. The message
 * icon either messages the driver through MapContainerFragment.send_message_to_driver or, when a
 * phone number exists, first offers a choice between dialing and messaging. Cancel asks for
 * confirmation, then calls MapContainerFragment.cancel_taxi with the call id.
 */
package Adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.kostas.lanleza.MapContainerFragment;

import gr.iqs.sata_client.R;

import java.util.ArrayList;
import java.util.Locale;

import objects.CallResult;

public class ComingTaxisAdapter extends ArrayAdapter {


    /**
     * This is the backing list shared with the superclass. In getView it must be read before the
     * local TextView of the same name is declared, because that local hides it from then on.
     */
    private ArrayList<CallResult> car_details;

    public ComingTaxisAdapter(Context context, int resource, ArrayList<CallResult> car_details) {
        super(context, resource, car_details);
        this.car_details = car_details;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {



        // Values are read up front. taxi_no, PhoneNumber and taxi_call_id are final so the click
        // listeners can capture them for this row.
        final String taxi_no = car_details.get(position).getTaxi_no();
        String plate_no = car_details.get(position).getPlate_no();
        String taxi_type = car_details.get(position).getTaxi_type();
        String distance = car_details.get(position).getDistance();
        final String PhoneNumber = car_details.get(position).getDriver_phone();
        Log.i("LanleZa", "getDriver_phone: " + PhoneNumber);
        Integer taxi_status = car_details.get(position).getTaxi_status();
        final String taxi_call_id = car_details.get(position).getTaxi_call_id();

        // Any value containing Unknown is blanked, but the spaces around it in the details line
        // stay. A taxi with neither plate nor type therefore yields the taxi word, a colon, the
        // number and two trailing spaces.
        if (plate_no.contains("Unknown")) {
            plate_no = "";
        }
        if (taxi_type.contains("Unknown")) {
            taxi_type = "";
        }


        String details = String.format(Locale.US, "%s: %s %s %s", getContext().getResources().getString(R.string.taxi_word),
                taxi_no, plate_no, taxi_type);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.call_results_row, parent, false);
        }



        TextView car_details = (TextView) convertView.findViewById(R.id.call_res_row_details);
        final TextView textView_taxi_no = (TextView) convertView.findViewById(R.id.taxi_no);
        final ImageView car_image = (ImageView) convertView.findViewById(R.id.call_res_row_image);
        // The tags include the position, so each row's image, number and cancel control can be
        // found with findViewWithTag.
        car_image.setTag("coming_car_image" + position);
        textView_taxi_no.setText(taxi_no);
        textView_taxi_no.setTag("coming_car_number" + position);
        LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.call_res_row_buttons);
        ImageView car_msg = (ImageView) convertView.findViewById(R.id.call_res_row_msg);
        final TextView call_res_row_msg_title = (TextView) convertView.findViewById(R.id.call_res_row_msg_title);

        final LinearLayout car_cancel = (LinearLayout) convertView.findViewById(R.id.call_res_row_cancel_linear);
        car_cancel.setTag("coming_car_cancel" + position);

        // The icon and title are set in both branches because rows are recycled. A phone number
        // switches the row from plain messaging to the contact menu.
        if (PhoneNumber.length() > 0) {
            car_msg.setImageResource(R.drawable.phone_message);
            call_res_row_msg_title.setText(R.string.contact_word);
        }
        else {
            car_msg.setImageResource(org.linphone.R.drawable.options_default);
            call_res_row_msg_title.setText(R.string.message_word);

        }


        // Taxi status 3 or 254 shows a tick at the dimen height and hides the cancel control and
        // taxi number. Other statuses get the numpad image at full row height and show both again.
        // Layout params are replaced in both branches so a recycled row does not keep the other
        // height.
        if (taxi_status == 3 || taxi_status == 254) {
            car_image.setImageResource(R.drawable.tick_circle);
            int tick_height = (int) getContext().getResources().getDimension(R.dimen.call_row_tick_height);
            car_image.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tick_height));
            car_cancel.setVisibility(View.INVISIBLE);
            textView_taxi_no.setVisibility(View.INVISIBLE);

        }
        else {
            car_image.setImageResource(org.linphone.R.drawable.numpad_three);
            car_image.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.FILL_PARENT));

            car_cancel.setVisibility(View.VISIBLE);
            textView_taxi_no.setVisibility(View.VISIBLE);

        }

        // PhoneNumber is checked again at click time. Since it is a captured final value, the
        // result always matches the icon chosen above.
        car_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneNumber.length() > 0) {
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
                    arrayAdapter.add(getContext().getString(R.string.call_driver));
                    arrayAdapter.add(getContext().getString(R.string.send_message));




                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(getContext());

                    builderSingle.setTitle("");

                    builderSingle = builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The indexes follow the order the two entries were added: 0 is
                            // call_driver and 1 is send_message.
                            switch (which) {
                                case 0:
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_DIAL);
                                    // ACTION_DIAL only opens a dialer with the number filled in.
                                    // The chooser starts only when some activity can handle the
                                    // intent; otherwise the tap does nothing.
                                    intent.setData(Uri.parse("tel:" + PhoneNumber));

                                    Intent chooser = Intent.createChooser(intent, getContext().getString(R.string.choose_dialer));
                                    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                                        getContext().startActivity(chooser);
                                    }
                                    break;

                                case 1:
                                    // Messaging from this menu and from the branch without a phone
                                    // number both call send_message_to_driver with the same three
                                    // arguments.
                                    MapContainerFragment.send_message_to_driver(taxi_no, taxi_call_id, "0");

                                    break;
                            }
                        }
                    });
                    builderSingle.setNegativeButton(getContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.i("LanleZa", "Clicked Cancel");
                        }
                    }).setCancelable(false).create().show();
                }
                else {
                    Log.i("LanleZa", "Msg to " + position);
                    MapContainerFragment.send_message_to_driver(taxi_no, taxi_call_id, "0");
                }

            }
        });

        car_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("LanleZa", String.format(Locale.US, "Cancel call %s at position %d", taxi_no, position));


                AlertDialog.Builder build = new AlertDialog.Builder(getContext());
                        AlertDialog alert_popup = build.setTitle(getContext().getString(R.string.cancel_taxi))
                        .setMessage(String.format(Locale.US, getContext().getString(R.string.cancel_taxi_confirmation), taxi_no))
                        .setPositiveButton(getContext().getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Log.i("LanleZa", "taxi_call_id: " + taxi_call_id);
                                // Cancelling is handed to MapContainerFragment.cancel_taxi, keyed
                                // by the call id and not by the taxi number. Nothing in this
                                // adapter removes the row.
                                MapContainerFragment.cancel_taxi(getContext(), taxi_call_id);

                            }
                        })
                        .setNegativeButton(getContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setCancelable(false).create();
                        alert_popup.show();
            }
        });

        // The details text grows to at most three lines: the taxi line, the distance line and,
        // only when there is a phone number, a contact line labelled with contact_us_phone.
        distance = String.format(Locale.US, "%s: %s", getContext().getResources().getString(R.string.distance_word),
                distance);
        details = String.format(Locale.US, "%s\n%s", details, distance);

        if (PhoneNumber.length() > 0) {
            details = String.format(Locale.US, "%s\n%s", details,
                    (String.format(Locale.US, "%s: %s", getContext().getResources().getString(R.string.contact_us_phone), PhoneNumber)));
        }

        // Here car_details is the TextView, not the backing list.
        car_details.setText(details);


        return convertView;
    }
}
