/*
 * Lets the user pick a date and time, then delivers it to the screen named by the integer argument
 * "who_called". On OK it reads both pickers and builds a millisecond time through Calendar.
 * Callers 1 and 4 reject times under 15 minutes ahead with an alert that keeps the picker open.
 * Accepted values are zero-padded; callers 1 to 3 get a display string built from the server's
 * date pattern plus hh:mm, and a year/month/day hh:mm:00 string, both written into static fields
 * of CallTaxiDialogFragment or AppointmentsFragment. Caller 4 passes a year/month/day hh:mm string
 * to AppointmentsFragment.edit_appointment. Caller 0 does nothing and cancel only dismisses.
 */
package com.example.kostas.lanleza;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import definitions.ServerSettingHandler;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date and time picker dialog for taxi bookings and appointments.
 */
public class DateTimePicker extends DialogFragment {


    /**
     * Inflated content view, also kept in a field.
     */
    View rootView;
    /**
     * Default shared preferences; only caller 1 writes to them, storing "appointment_epoch".
     */
    SharedPreferences shared_preferences;
    TimePicker timePicker;
    DatePicker datePicker;
    /**
     * Zero-padded parts of the accepted date, overwritten on every accepted OK.
     */
    String year_str, month_str, day_str, hour_str, minutes_str;

    public DateTimePicker() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Final so the OK listener can read it. A missing key gives 0, whose case does nothing and
        // leaves the dialog open.
        final int who_called = getArguments().getInt("who_called", 0);

        rootView = inflater.inflate(R.layout.dialog_fragment_date_time_picker, container, false);
        datePicker = (DatePicker) rootView.findViewById(R.id.datePicker);
        // Hides the calendar view part of the DatePicker.
        datePicker.setCalendarViewShown(false);
        timePicker = (TimePicker) rootView.findViewById(R.id.timePicker);

        Button ok_but = (Button) rootView.findViewById(R.id.date_time_picker_ok_button);
        ok_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The server's date pattern is lowercased so the tokens "dd", "mm" and "yyyy"
                // match whatever their case, e.g. "DD/MM/YYYY" becomes "dd/mm/yyyy". Here "mm"
                // means month, since minutes are appended separately.
                String date_format = ServerSettingHandler.dateFormat(getActivity());
                String date_with_format = date_format.toLowerCase();
                int year = datePicker.getYear();
                // DatePicker months are zero-based (0 is January), which is what Calendar.set
                // expects, so the value is passed unchanged and only incremented later for text.
                int month = datePicker.getMonth();
                int day = datePicker.getDayOfMonth();
                // Hour from the TimePicker is in 0 to 23 form and is shown that way, with no
                // AM/PM.
                int hour = timePicker.getCurrentHour();
                int minutes = timePicker.getCurrentMinute();

                Calendar calendar = Calendar.getInstance();
                // set() does not clear seconds or milliseconds, so epoch carries those of the
                // current time in the device's default time zone.
                calendar.set(year, month, day, hour, minutes);
                long epoch = calendar.getTimeInMillis();
                long now = System.currentTimeMillis();

                switch (who_called) {
                    // No action and no dismiss for caller 0.
                    case 0:
                        break;
                    case 1:
                        // dates less than 15 minutes ahead are rejected
                        if (epoch - now < (60 * 1000 * 15)) {

                            // Too-soon time: the limit is 15 minutes, 900000 ms. With now at
                            // 10:00, picking 10:10 gives 600000 ms and shows this alert, while
                            // 10:20 passes.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // Chain together various setter methods to set the dialog characteristics
                            builder.setTitle(getResources().getString(R.string.invalid_date))
                                .setMessage(getResources().getString(R.string.invalid_date_info))
                                    .setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                                        // OK only closes the alert; the picker stays open so the
                                        // user can choose again.
                                        public void onClick(DialogInterface dialog, int id) {
                                            //User clicked on ok
                                        }
                                    }).setCancelable(false);
                                    // Get the AlertDialog from create()
                            AlertDialog dialog_create = builder.create();
                                    dialog_create.show();
                        } else {
                            // Month becomes one-based for text only after the Calendar has used
                            // it, e.g. March from the picker is 2 and becomes "03".
                            month++;
                            // Only caller 1 stores the chosen time, in epoch milliseconds.
                            shared_preferences.edit().putLong("appointment_epoch", epoch).apply();
                            Log.i("DateTime Picker", String.valueOf(year) + " " + String.valueOf(month) + " " + String.valueOf(day) + " " + String.valueOf(hour) + " " + String.valueOf(minutes));
                            Log.i("DateTime Picker", String.format(Locale.US, "epoch: %d", epoch));
                            year_str = String.format(Locale.US, "%d", year);
                            // Values under 10 get a leading zero, e.g. 7 becomes "07"; the year is
                            // not padded.
                            if (month < 10) {
                                month_str = String.format(Locale.US, "0%d", month);
                            } else {
                                month_str = String.format(Locale.US, "%d", month);
                            }

                            if (day < 10) {
                                day_str = String.format(Locale.US, "0%d", day);
                            } else {
                                day_str = String.format(Locale.US, "%d", day);
                            }

                            if (hour < 10) {
                                hour_str = String.format(Locale.US, "0%d", hour);
                            } else {
                                hour_str = String.format(Locale.US, "%d", hour);
                            }

                            if (minutes < 10) {
                                minutes_str = String.format(Locale.US, "0%d", minutes);
                            } else {
                                minutes_str = String.format(Locale.US, "%d", minutes);
                            }

                            // Tokens are replaced in order: "dd", "mm", then "yyyy". With pattern
                            // "dd/mm/yyyy", day 5 and month 3 give "05/03/" followed by the year.
                            date_with_format = date_with_format.replace("dd", day_str);
                            date_with_format = date_with_format.replace("mm", month_str);
                            date_with_format = date_with_format.replace("yyyy", year_str);

                            // Appends the 24-hour time, e.g. hour 9 and minute 5 give " 09:05".
                            date_with_format = String.format(Locale.US, "%s %s:%s", date_with_format, hour_str, minutes_str);
                            CallTaxiDialogFragment.call_taxi_date.setText(date_with_format);
                            // Fixed year/month/day hh:mm:00 form, independent of the server's
                            // display pattern.
                            CallTaxiDialogFragment.call_taxi_date_variable = String.format(Locale.US, "%s/%s/%s %s:%s:%s", year_str, month_str, day_str, hour_str, minutes_str, "00");

                            // Closes only on the accepted path.
                            DateTimePicker.this.dismiss();
                        }
                        break;

                    // Start of an appointment range: no 15-minute check, so any time, past ones
                    // included, is accepted.
                    case 2:
                        month++;
                        Log.i("DateTime Picker", String.valueOf(year) + " " + String.valueOf(month) + " " + String.valueOf(day) + " " + String.valueOf(hour) + " " + String.valueOf(minutes));
                        Log.i("DateTime Picker", String.format(Locale.US, "epoch: %d", epoch));
                        year_str = String.format(Locale.US, "%d", year);
                        if (month < 10) {
                            month_str = String.format(Locale.US, "0%d", month);
                        } else {
                            month_str = String.format(Locale.US, "%d", month);
                        }

                        if (day < 10) {
                            day_str = String.format(Locale.US, "0%d", day);
                        } else {
                            day_str = String.format(Locale.US, "%d", day);
                        }

                        if (hour < 10) {
                            hour_str = String.format(Locale.US, "0%d", hour);
                        } else {
                            hour_str = String.format(Locale.US, "%d", hour);
                        }

                        if (minutes < 10) {
                            minutes_str = String.format(Locale.US, "0%d", minutes);
                        } else {
                            minutes_str = String.format(Locale.US, "%d", minutes);
                        }

                        date_with_format = date_with_format.replace("dd", day_str);
                        date_with_format = date_with_format.replace("mm", month_str);
                        date_with_format = date_with_format.replace("yyyy", year_str);

                        date_with_format = String.format(Locale.US, "%s %s:%s", date_with_format, hour_str, minutes_str);
                        AppointmentsFragment.appointment_date_from.setText(date_with_format);
                        AppointmentsFragment.appointment_date_from_variable = String.format(Locale.US, "%s/%s/%s %s:%s:%s", year_str, month_str, day_str, hour_str, minutes_str, "00");

                        // Inverts the checked state of AppointmentsFragment.visible_or_not every
                        // time a start date is accepted.
                        AppointmentsFragment.visible_or_not.setChecked(!AppointmentsFragment.visible_or_not.isChecked());
                        DateTimePicker.this.dismiss();
                        break;

                    // End of an appointment range: same steps as caller 2, but it writes the "to"
                    // field and variable.
                    case 3:
                        month++;
                        Log.i("DateTime Picker", String.valueOf(year) + " " + String.valueOf(month) + " " + String.valueOf(day) + " " + String.valueOf(hour) + " " + String.valueOf(minutes));
                        Log.i("DateTime Picker", String.format(Locale.US, "epoch: %d", epoch));
                        year_str = String.format(Locale.US, "%d", year);
                        if (month < 10) {
                            month_str = String.format(Locale.US, "0%d", month);
                        } else {
                            month_str = String.format(Locale.US, "%d", month);
                        }

                        if (day < 10) {
                            day_str = String.format(Locale.US, "0%d", day);
                        } else {
                            day_str = String.format(Locale.US, "%d", day);
                        }

                        if (hour < 10) {
                            hour_str = String.format(Locale.US, "0%d", hour);
                        } else {
                            hour_str = String.format(Locale.US, "%d", hour);
                        }

                        if (minutes < 10) {
                            minutes_str = String.format(Locale.US, "0%d", minutes);
                        } else {
                            minutes_str = String.format(Locale.US, "%d", minutes);
                        }

                        date_with_format = date_with_format.replace("dd", day_str);
                        date_with_format = date_with_format.replace("mm", month_str);
                        date_with_format = date_with_format.replace("yyyy", year_str);

                        date_with_format = String.format(Locale.US, "%s %s:%s", date_with_format, hour_str, minutes_str);
                        AppointmentsFragment.appointment_date_to.setText(date_with_format);
                        AppointmentsFragment.appointment_date_to_variable = String.format(Locale.US, "%s/%s/%s %s:%s:%s", year_str, month_str, day_str, hour_str, minutes_str, "00");

                        // Same inversion of visible_or_not as the start-date case.
                        AppointmentsFragment.visible_or_not.setChecked(!AppointmentsFragment.visible_or_not.isChecked());
                        DateTimePicker.this.dismiss();

                        break;
                    // Editing an appointment: the same 15-minute rule as caller 1, but nothing is
                    // written to preferences or shown as text.
                    case 4:
                        // dates less than 15 minutes ahead are rejected
                        if (epoch - now < (60 * 1000 * 15)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // Chain together various setter methods to set the dialog characteristics
                            builder.setTitle(getResources().getString(R.string.invalid_date))
                                .setMessage(getResources().getString(R.string.invalid_date_info))
                                .setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //User clicked on ok
                                    }
                                }).setCancelable(false);
                                // Get the AlertDialog from create()
                                AlertDialog dialog_create = builder.create();
                                dialog_create.show();
                        } else {
                            month++;
                            Log.i("DateTime Picker", String.valueOf(year) + " " + String.valueOf(month) + " " + String.valueOf(day) + " " + String.valueOf(hour) + " " + String.valueOf(minutes));
                            Log.i("DateTime Picker", String.format(Locale.US, "epoch: %d", epoch));
                            year_str = String.format(Locale.US, "%d", year);
                            if (month < 10) {
                                month_str = String.format(Locale.US, "0%d", month);
                            } else {
                                month_str = String.format(Locale.US, "%d", month);
                            }

                            if (day < 10) {
                                day_str = String.format(Locale.US, "0%d", day);
                            } else {
                                day_str = String.format(Locale.US, "%d", day);
                            }

                            if (hour < 10) {
                                hour_str = String.format(Locale.US, "0%d", hour);
                            } else {
                                hour_str = String.format(Locale.US, "%d", hour);
                            }

                            if (minutes < 10) {
                                minutes_str = String.format(Locale.US, "0%d", minutes);
                            } else {
                                minutes_str = String.format(Locale.US, "%d", minutes);
                            }

                            // Year/month/day hh:mm without seconds, e.g. month 3, day 5, 14:30
                            // gives ".../03/05 14:30".
                            String new_date = String.format(Locale.US, "%s/%s/%s %s:%s", year_str, month_str, day_str, hour_str, minutes_str);

                            // The edit is handed off with the activity as context. The dialog
                            // closes right after the call returns.
                            AppointmentsFragment.edit_appointment(getActivity(), new_date);
                            DateTimePicker.this.dismiss();
                        }
                        break;

                }
            }
        });

        Button cancel_but = (Button) rootView.findViewById(R.id.date_time_picker_cancel_button);
        cancel_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves every target field and preference untouched.
                Log.i("DateTime Picker", "Cancel Clicked");
                DateTimePicker.this.dismiss();
            }
        });

        return rootView;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Removes the title and sets the animation here, since window features must be requested
        // before the dialog's content is set.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set the animation type
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }

}
