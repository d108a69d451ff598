package com.dalvefen.sg.partner.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.dalvefen.sg.partner.R;

import java.util.Calendar;

/**
 * Lets the user pick a day, today at first. The picked day stays with the instance while its view
 * comes and goes.
 */
public class DatePickerFragment extends Fragment implements DatePicker.OnDateChangedListener {

	private final Calendar calendarEntry = Calendar.getInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_datepicker, container, false);
		((DatePicker) view.findViewById(R.id.datePicker)).init(calendarEntry.get(Calendar.YEAR),
				calendarEntry.get(Calendar.MONTH), calendarEntry.get(Calendar.DAY_OF_MONTH), this);
		return view;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		calendarEntry.set(year, monthOfYear, dayOfMonth);
	}

	/**
	 * The picked day, at the current time of day.
	 */
	public Calendar getCalenderEntry() {
		return calendarEntry;
	}
}
