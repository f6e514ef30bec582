/*
 * Stand-in for the time wheel library's WheelMain (com.widget.time), which no package registry
 * serves. Own code, written from the app's callers; its wheels are Android's NumberPicker.
 */
package com.widget.time;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.dortenix.bbqunhu.R;

import java.util.Calendar;

/**
 * Drives the wheels of the timepicker layout (year, month, day, hour, min). The date picker shows
 * year, month and day, keeps the day within the chosen month, and getTime() returns the chosen
 * date as "year-month-day" (month from 1).
 */
public class WheelMain {
	private static final int START_YEAR = 1900;
	private static final int END_YEAR = 2100;

	/** Screen height in pixels, set by the caller. */
	public int screenheight;

	private View view;
	private NumberPicker wv_year;
	private NumberPicker wv_month;
	private NumberPicker wv_day;

	public WheelMain(View view, Context context) {
		this.view = view;
	}

	/**
	 * Shows the date wheels at the given date.
	 *
	 * @param month from 0, as Calendar.MONTH
	 */
	public void initDateTimePicker(int year, int month, int day) {
		wv_year = (NumberPicker) view.findViewById(R.id.year);
		wv_month = (NumberPicker) view.findViewById(R.id.month);
		wv_day = (NumberPicker) view.findViewById(R.id.day);
		view.findViewById(R.id.hour).setVisibility(View.GONE);
		view.findViewById(R.id.min).setVisibility(View.GONE);

		wv_year.setMinValue(START_YEAR);
		wv_year.setMaxValue(END_YEAR);
		wv_year.setValue(year);
		wv_month.setMinValue(1);
		wv_month.setMaxValue(12);
		wv_month.setValue(month + 1);
		wv_day.setMinValue(1);
		updateDays();
		wv_day.setValue(day);

		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDays();
			}
		};
		wv_year.setOnValueChangedListener(listener);
		wv_month.setOnValueChangedListener(listener);
	}

	/** The day wheel ends at the last day of the chosen month (February by leap year). */
	private void updateDays() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(wv_year.getValue(), wv_month.getValue() - 1, 1);
		wv_day.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	/** The chosen date, as "year-month-day", month from 1 ("1990-5-3"). */
	public String getTime() {
		return wv_year.getValue() + "-" + wv_month.getValue() + "-" + wv_day.getValue();
	}
}
