/*
 * Shows a date picker opened on today or on a given time in epoch milliseconds, and when the
 * positive button is pressed turns the picked day into text for the registered listener. The
 * listener and the pattern are set after construction. With no pattern the text comes from
 * Utils.formatDate; otherwise it comes from a SimpleDateFormat of that pattern.
 */
package br.com.zenvatec.androidtools.dialogs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import br.com.zenvatec.androidtools.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Date picker that hands the chosen date, as text, to its listener. The text is in the device's
 * date format (the one Utils.parseDate reads) unless setDateFormat names a pattern.
 */
public class CalendarPickerDialog extends DatePickerDialog {

	public interface CalendarPickerListener {
		void updateDisplay(String data);
	}

	private CalendarPickerListener calendarPickerListener;
	private String dateFormat;

	public CalendarPickerDialog(Context context) {
		this(context, System.currentTimeMillis());
	}

	public CalendarPickerDialog(Context context, long dataInicial) {
		this(context, calendar(dataInicial));
	}

	/**
	 * The parent gets a null listener, so results reach the caller only through the onClick
	 * override. Calendar.MONTH is zero-based, as the picker expects.
	 */
	private CalendarPickerDialog(Context context, Calendar data) {
		super(context, null, data.get(Calendar.YEAR), data.get(Calendar.MONTH), data.get(Calendar.DAY_OF_MONTH));
	}

	private static Calendar calendar(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return calendar;
	}

	public void setCalendarPickerListener(CalendarPickerListener calendarPickerListener) {
		this.calendarPickerListener = calendarPickerListener;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		// Any other button, or a missing listener, gets only the parent's handling.
		if (which == BUTTON_POSITIVE && calendarPickerListener != null) {
			DatePicker datePicker = getDatePicker();
			Calendar data = Calendar.getInstance();
			// clear() first zeroes the hour, minute, second and millisecond fields, so a pattern
			// that shows time prints midnight rather than the current time.
			data.clear();
			data.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
			calendarPickerListener.updateDisplay(dateFormat == null ? Utils.formatDate(data.getTime())
					: new SimpleDateFormat(dateFormat).format(data.getTime()));
		}
	}
}
