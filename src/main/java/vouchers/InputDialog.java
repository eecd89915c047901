/*
 * Builds a dialog whose input control depends on the replacement's type: a single-line field for
 * text and numbers, date and time pickers, a tappable list for dropdowns, and a checkbox for
 * checks. The constructor stores the control in the view field. When the Done button or the
 * keyboard's done key fires, getValue reads that same field back, checks the limits and fills a
 * ReplacedValue. On success the value goes to the OnValueSetListener and the dialog closes; on
 * failure onError runs and the dialog stays open. Dropdowns commit on tap and get no Done button.
 */
package vouchers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lanleza.miscutils.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import misc.GenericCallback;

public class InputDialog extends AlertDialog
{
	/**
	 * getValue casts this back to EditText, DatePicker, TimePicker or CheckBox by the same type
	 * test, so the type branches in the constructor and in getValue must stay in step.
	 */
	private View view;
	/**
	 * Shared by the Done button and the keyboard done key so both run the same validation; it is
	 * assigned after the editor listener that calls it, which works because that listener only
	 * runs on user input after construction.
	 */
	private View.OnClickListener onDoneClick;
	/**
	 * Set only for numbers, which show the error on the field, and checks, which show a toast;
	 * text, date and time always succeed in getValue.
	 */
	private Runnable onError = null;

	public InputDialog(Context context, final Replacement replacement, DynamicContentProvider dynamicContentProvider,
			ReplacedValue currentValue, final String defaultInvalidValidationFormat, final OnValueSetListener onValueSetListener)
	{
		super(context);
		
		// Row height for dropdown items, read once here and captured by the adapter.
		final int buttonDim = (int) getContext().getResources().getDimension(R.dimen.generic_button_height);
		
		boolean showOK = false;

		if ((replacement.getType() == ReplacementType.text) || (replacement.getType() == ReplacementType.number))
		{
			view = new EditText(context);
			final EditText editText = (EditText) view;
			editText.setSingleLine(true);
			editText.setHint(replacement.getTitle());
			editText.setImeActionLabel(context.getString(R.string.done), EditorInfo.IME_ACTION_DONE);
			// Lets the keyboard's done key submit like the Done button; returning true consumes
			// the action.
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					if (actionId == EditorInfo.IME_ACTION_DONE)
					{
						onDoneClick.onClick(null);
						return true;
					}
					return false;
				}
			});

			if (replacement.getType() == ReplacementType.number)
			{
				// Digits with an optional decimal point; the text is still parsed and
				// range-checked in getValue.
				editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				editText.setFilters(new InputFilter[] { new DecimalFilter() });
				
				// Runs when getValue rejects the number: the replacement's own message with its
				// limits filled in, or else the default format applied to the replacement name,
				// set as the field's error.
				onError = new Runnable()
				{
					public void run()
					{
						String error = replacement.constructValidationErrorMessage();
						if (error == null)
							error = String.format(Locale.US, defaultInvalidValidationFormat, replacement.getName());
						editText.setError(error);
					}
				};
			}

			// Prefills from the stored raw value through toString, not from its display text.
			if (currentValue != null)
				editText.setText(currentValue.getValue().toString());
			
			showOK = true;
		} else if (replacement.getType() == ReplacementType.date)
		{
			setTitle(replacement.getTitle());

            final DatePicker datePicker = new DatePicker(getContext());
            datePicker.setCalendarViewShown(false);
			
			// Min and max date limits
			final String minValue = replacement.getMinValue();
			// Each limit applies only when set and parsable; a bad limit string is logged and
			// ignored, leaving that side of the picker open.
			handleLimitDate(minValue, replacement, new GenericCallback<Long>()
			{
				@Override
				public void onCallback(Long data)
				{
					datePicker.setMinDate(data);
				}
			});
			final String maxValue = replacement.getMaxValue();
			handleLimitDate(maxValue, replacement, new GenericCallback<Long>()
			{
				@Override
				public void onCallback(Long data)
				{
					datePicker.setMaxDate(data);
				}
			});
			
			if (currentValue != null)
            {
                GregorianCalendar cal = new GregorianCalendar();
                // The stored epoch millis may arrive as a Double or a Long, so both are handled.
                if (currentValue.getValue().getClass().equals(Double.class))
                    cal.setTimeInMillis(((Double) currentValue.getValue()).longValue());
                else
                    cal.setTimeInMillis(((Long) currentValue.getValue()));
				// Only year, month and day are taken from the stored time.
				datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            }
            view = datePicker;

			showOK = true;
		} else if (replacement.getType() == ReplacementType.time)
		{
			setTitle(replacement.getTitle());
			final TimePicker timePicker = new TimePicker(getContext());

			timePicker.setIs24HourView(true);
			// Clamps the picker as the user scrolls: the minimum is tried first, and the maximum
			// only when the minimum did not snap the time back.
			timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
			{
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
				{
					// Minimum limit boundary
					String minValue = replacement.getMinValue();
					// -1 blocks times earlier than the minimum.
					if (!handleLimitTime(replacement, minValue, hourOfDay, minute, -1))
					{
						String maxValue = replacement.getMaxValue();
						if (!handleLimitTime(replacement, maxValue, hourOfDay, minute, 1))
						{

						}
					}
				}

				// comparisonResult is -1 to keep the user from going below the limit, and 1 to keep the user from going above it.
				private boolean handleLimitTime(Replacement replacement, String limitValue, int hourOfDay, int minute, int comparisonResult)
				{
					// Returns true only when the time was reset to the limit; a null or unparsable
					// limit counts as no limit.
					if (limitValue != null)
					{
						Calendar limitTime = new GregorianCalendar();
						GregorianCalendar userTime = new GregorianCalendar();
						// [NOW] puts the limit at today, one second before the current moment.
						if (limitValue.equals(Replacement.NOW_DATE_VALUE))
							limitTime.setTimeInMillis(System.currentTimeMillis() - 1000);
						else
						{
							// The same format later formats the picked time in getValue, so limits
							// must be written in it, e.g. "08:30" with the default pattern.
							DateFormat dateFormat = timeFormatForReplacement(replacement);
							try {
								Date min = dateFormat.parse(limitValue);
								limitTime.setTimeInMillis(min.getTime());
							} catch (ParseException e) {
								// When parsing fails, this limit is not applied.
								e.printStackTrace();
								return false;
							}							
						}
						
						// The picked time is put on the limit's day (1970-01-01 for a parsed limit),
						// so only the time of day is compared.
						userTime.setTimeInMillis(limitTime.getTimeInMillis());
						// userTime keeps the limit's seconds and milliseconds, so picking the
						// limit's own hour and minute compares equal and is accepted.
						userTime.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
						userTime.set(GregorianCalendar.MINUTE, minute);
		
						// Snaps back only when the picked time lies on the blocked side; equal
						// times pass.
						if (userTime.compareTo(limitTime) == comparisonResult)
						{
							timePicker.setCurrentMinute(limitTime.get(GregorianCalendar.MINUTE));
							timePicker.setCurrentHour(limitTime.get(GregorianCalendar.HOUR_OF_DAY));
							return true;
						}
					}
					
					return false;
				}
			});
			
			if (currentValue != null)
            {
                GregorianCalendar cal = new GregorianCalendar();
                if (currentValue.getValue().getClass().equals(Double.class))
				    cal.setTimeInMillis(((Double) currentValue.getValue()).longValue());
                else
                    cal.setTimeInMillis(((Long) currentValue.getValue()));
				// Only hour and minute are restored; the stored date part is dropped.
				timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
            }
            view = timePicker;

			showOK = true;
		} else if (replacement.getType() == ReplacementType.dropdown)
		{
			ListView listView = new ListView(context);
			// Dynamic replacements ask the provider for options each time the dialog is built;
			// others use the list from the definition.
			final ReplacementDropdownValue[] values = replacement.isDynamicContent() ? dynamicContentProvider.valuesForReplacement(replacement)
					: replacement.getDropdownValues();

			listView.setAdapter(new BaseAdapter()
			{
				@Override
				public int getCount() {
					return values.length;
				}

				@Override
				public ReplacementDropdownValue getItem(int i) {
					return values[i];
				}

				@Override
				public long getItemId(int i) {
					// Ids are not used; clicks look the item up by position.
					return 0;
				}

				@Override
				public View getView(int i, View convertView, ViewGroup viewGroup) {
					// Recycled rows only get their text reset; new rows are created full width at
					// the shared button height.
					TextView textView = (TextView)convertView;
					ReplacementDropdownValue value = getItem(i);
					if (textView == null) {
						textView = new TextView(InputDialog.this.getContext());
						textView.setLayoutParams(new AbsListView.LayoutParams(-1, buttonDim));
						textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					}
					textView.setText(value.getDisplay());
					return textView;
				}
			});
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					ReplacementDropdownValue value = (ReplacementDropdownValue) adapterView.getAdapter().getItem(i);
					// A tap commits at once, storing the option's display text and value with no
					// Done step.
					onValueSetListener.onValueSet(replacement, new ReplacedValue(value.getDisplay(), value.getValue()));
					dismiss();
				}
			});
			
			setTitle(replacement.getTitle());
			view = listView;
		} else if (replacement.getType() == ReplacementType.check)
		{
			CheckBox checkBox = new CheckBox(getContext());
			setTitle(replacement.getTitle());
			checkBox.setText(replacement.getTitle());
			// A null stored value leaves the box unchecked.
			if (currentValue != null && currentValue.getValue() != null)
				checkBox.setChecked((Boolean)currentValue.getValue());
			view = checkBox;
			
			// Same message rule as for numbers, shown as a toast because a checkbox has no error
			// field.
			onError = new Runnable()
			{
				public void run()
				{
					String error = replacement.constructValidationErrorMessage();
					if (error == null)
						error = String.format(Locale.US, defaultInvalidValidationFormat, replacement.getName());
					Toast.makeText(InputDialog.this.getContext(), error, Toast.LENGTH_LONG).show();
				}
			};
			
			showOK = true;
		}

		setView(view);

		if (showOK)
		{
			onDoneClick = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Filled in place by getValue and dropped if validation fails.
					ReplacedValue value = new ReplacedValue(null, null);
					boolean success = getValue(InputDialog.this, replacement, value);
					if (!success)
					{
						if (onError != null)
							onError.run();
					}
					else
					{
						onValueSetListener.onValueSet(replacement, value);
						dismiss();
					}
				}
			};

			// A null listener here, with the real one attached in onShow, stops AlertDialog from
			// closing on its own when validation fails.
			setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.done), (DialogInterface.OnClickListener) null);
			// Calls super directly; the override below only forwards, so a later setOnShowListener
			// call replaces this listener and the Done handling with it.
			super.setOnShowListener(new OnShowListener() {
				public void onShow(DialogInterface dialog) {
					AlertDialog d = (AlertDialog) dialog;
					Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
					b.setOnClickListener(onDoneClick);
					
					// Widens the window to full width; any failure is only logged so the dialog
					// still shows.
					try {
						WindowManager.LayoutParams params = new WindowManager.LayoutParams();
						Window window = d.getWindow();
						params.copyFrom(window.getAttributes());
						params.width = WindowManager.LayoutParams.FILL_PARENT;
						params.height = WindowManager.LayoutParams.WRAP_CONTENT ;
						window.setAttributes(params);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
	}
	
	@Override
	public void setOnShowListener(OnShowListener listener) 
	{
	    super.setOnShowListener(listener);
	}
	
	/**
	 * Passes the limit in epoch millis to the callback, or does nothing for a null or unparsable
	 * value. [NOW] gives the current time less 86400000 ms, one day, so today stays selectable as
	 * a minimum.
	 */
	private void handleLimitDate(String limitDateValue, Replacement replacement, final GenericCallback<Long> genericCallback)
	{
		if (limitDateValue != null)
		{
			if (limitDateValue.equals(Replacement.NOW_DATE_VALUE))
				genericCallback.onCallback(System.currentTimeMillis() - (86400000));
			else
			{
				DateFormat dateFormat = dateFormatOfReplacement(replacement);
				try
				{
					Date date = dateFormat.parse(limitDateValue);
					genericCallback.onCallback(date.getTime());
				} catch (ParseException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds and shows in one step; the returned dialog lets the caller dismiss it later.
	 */
	public static InputDialog showForReplacement(Context context_, Replacement replacement, DynamicContentProvider dynamicContentProvider,
			ReplacedValue currentValue, final String defaultInvalidValidationFormat, OnValueSetListener onValueSetListener)
	{
		InputDialog inputDialog = new InputDialog(context_, replacement, dynamicContentProvider, currentValue, defaultInvalidValidationFormat, onValueSetListener);
		inputDialog.show();
		return inputDialog;
	}
	
	/**
	 * Returns true with replacedValue filled when the control's value passes its limits, false
	 * otherwise; any type without a branch here succeeds without setting a value.
	 */
	private static boolean getValue(InputDialog inputDialog, Replacement replacement, ReplacedValue replacedValue)
	{
		if (replacement.getType() == ReplacementType.text)
		{
			EditText editText = (EditText) inputDialog.view;
			String val = editText.getText().toString();
			replacedValue.set(val, val);
			return true;
		} else if (replacement.getType() == ReplacementType.date)
		{
			DatePicker datePicker = (DatePicker) inputDialog.view;
			// Starts from the current time, so the stored millis carry the clock's time of day at
			// the moment Done was pressed.
			GregorianCalendar cal = new GregorianCalendar();
			cal.set(GregorianCalendar.YEAR, datePicker.getYear());
			cal.set(GregorianCalendar.MONTH, datePicker.getMonth());
			cal.set(GregorianCalendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
			replacedValue.set(dateToReplacedValue(replacement, cal.getTime()));
			return true;
		} else if (replacement.getType() == ReplacementType.time)
		{
			TimePicker timePicker = (TimePicker) inputDialog.view;
			GregorianCalendar cal = new GregorianCalendar();
			// The date part stays today's, so the stored millis are today at the picked hour and
			// minute.
			cal.set(GregorianCalendar.HOUR_OF_DAY, timePicker.getCurrentHour());
			cal.set(GregorianCalendar.MINUTE, timePicker.getCurrentMinute());
			DateFormat df = timeFormatForReplacement(replacement);

			String val = df.format(cal.getTime());
			replacedValue.set(val, cal.getTimeInMillis());
			return true;
		} else if (replacement.getType() == ReplacementType.number)
		{
			EditText editText = (EditText) inputDialog.view;
			String text = editText.getText().toString();
			Float val = null;
			try {
				// An empty field, unreadable text or an unparsable limit all land in the catch and
				// fall through to return false.
				val = Float.valueOf(text);
				
			    // Minimum value limitation
				if (replacement.getMinValue() != null)
				{
					Float min = Float.parseFloat(replacement.getMinValue()); 
					if (val < min)
						return false;
				}
				// Maximum value limitation
				if (replacement.getMaxValue() != null)
				{
					Float max = Float.parseFloat(replacement.getMaxValue()); 
					if (val > max)
						return false;
				}
				// Display text follows the replacement's format, e.g. 3 with no format becomes
				// "3.00".
				replacedValue.set(replacement.display(val), val);
				return true;
			} catch (Exception e)
			{ }
		} else if (replacement.getType() == ReplacementType.check)
		{
			CheckBox checkBox = (CheckBox) inputDialog.view;
			boolean val = checkBox.isChecked();

			// A minimum of "true" makes the box mandatory; any other text parses as false and
			// imposes nothing.
			if (replacement.getMinValue() != null)
			{
			    boolean expectedValue = false;
			    try
                {
                    expectedValue = Boolean.parseBoolean(replacement.getMinValue());
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
				if (expectedValue && !val)
					return false;
			}

			// Checks store only the Boolean, with empty display text.
			replacedValue.set("", val);
			return true;
		} else
			return true;
	
		// Reached only from the number branch after a caught exception.
		return false;
	}

	/**
	 * Builds a new formatter each call in the device's default locale; used both to parse time
	 * limits and to format the picked time.
	 */
	private static DateFormat timeFormatForReplacement(Replacement replacement)
	{
		// "HH" is the 24-hour clock, so 14:05 formats as "14:05".
		String format = "HH:mm";
		
		if (replacement.getDisplayFormat() != null)
			format = replacement.getDisplayFormat();
			
		SimpleDateFormat df = new SimpleDateFormat(format);
		
		return df;
	}

	/**
	 * Falls back to the default locale's default date style, and keeps that fallback when the
	 * custom pattern is rejected.
	 */
	public static DateFormat dateFormatOfReplacement(Replacement replacement)
	{
		DateFormat dateFormat = SimpleDateFormat.getDateInstance();
		
		if (replacement.getDisplayFormat() != null)
		{
			try
			{
				dateFormat = new SimpleDateFormat(replacement.getDisplayFormat());
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return dateFormat;
	}
	
	/**
	 * Pairs the formatted text with epoch millis, the form the date picker reads back as
	 * currentValue.
	 */
	public static ReplacedValue dateToReplacedValue(Replacement replacement, Date date)
	{
		DateFormat dateFormat = dateFormatOfReplacement(replacement);

		String val = dateFormat.format(date);
		return new ReplacedValue(val, date.getTime()); 
	}
	
	/**
	 * Supplies dropdown options for replacements marked dynamic; this class calls only
	 * valuesForReplacement.
	 */
	public interface DynamicContentProvider
	{
		ReplacementDropdownValue[] valuesForReplacement(Replacement r);
		
		void onValueSet(Voucher voucher, Replacement replacement, Replacement dependentReplacement,
				ReplacedValue replacedValue, HashMap<String, ReplacedValue> values);
	}

	/**
	 * Returning null keeps the typed text unchanged, so every edit passes through.
	 */
	private class DecimalFilter implements InputFilter
	{
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			if (source.length() < 1)
				return null;

			return null;
		}
	}

	/**
	 * Receives the replacement and its accepted value; the dialog then dismisses itself.
	 */
	public interface OnValueSetListener
	{
		void onValueSet(Replacement replacement, ReplacedValue value);
	}

}
