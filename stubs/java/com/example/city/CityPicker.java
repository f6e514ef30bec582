/*
 * Stand-in for the city picker library's CityPicker (com.example.city), which no package registry
 * serves. Own code, written from the app's callers; its wheels are Android's NumberPicker.
 */
package com.example.city;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dortenix.bbqunhu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two wheels (layout city_picker): a province, and a city of that province. The lists come from
 * the asset province.json, [{"name": province, "citys": [{"name": city}, ...]}, ...].
 * getCity_string() gives the choice as "province city".
 */
public class CityPicker extends LinearLayout {
	private NumberPicker provincePicker;
	private NumberPicker cityPicker;
	private String[] provinces = new String[0];
	private String[][] cities = new String[0][];

	public CityPicker(Context context) {
		this(context, null);
	}

	public CityPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.city_picker, this);
		provincePicker = (NumberPicker) findViewById(R.id.province);
		cityPicker = (NumberPicker) findViewById(R.id.city);
		readProvinces(FileUtil.readAssets(context, "province.json"));
		if (provinces.length > 0) {
			provincePicker.setMinValue(0);
			provincePicker.setMaxValue(provinces.length - 1);
			provincePicker.setDisplayedValues(provinces);
			provincePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					showCities(newVal);
				}
			});
			showCities(0);
		}
	}

	private void readProvinces(String json) {
		if (json == null) {
			return;
		}
		try {
			JSONArray array = new JSONArray(json);
			provinces = new String[array.length()];
			cities = new String[array.length()][];
			for (int i = 0; i < array.length(); i++) {
				JSONObject province = array.getJSONObject(i);
				provinces[i] = province.getString("name");
				JSONArray citys = province.optJSONArray("citys");
				int n = citys == null ? 0 : citys.length();
				// a province without cities offers its own name
				cities[i] = new String[Math.max(n, 1)];
				cities[i][0] = provinces[i];
				for (int j = 0; j < n; j++) {
					cities[i][j] = citys.getJSONObject(j).getString("name");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			provinces = new String[0];
			cities = new String[0][];
		}
	}

	private void showCities(int province) {
		// displayed values must never be shorter than the range, so the range shrinks first
		cityPicker.setDisplayedValues(null);
		cityPicker.setMinValue(0);
		cityPicker.setMaxValue(cities[province].length - 1);
		cityPicker.setDisplayedValues(cities[province]);
		cityPicker.setValue(0);
	}

	/** The typeface of the wheels' text. */
	public void setTypeface(Typeface tf) {
		setTypeface(provincePicker, tf);
		setTypeface(cityPicker, tf);
	}

	private static void setTypeface(ViewGroup group, Typeface tf) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView) {
				((TextView) child).setTypeface(tf);
			}
		}
	}

	/** The chosen "province city"; empty when there is no list. */
	public String getCity_string() {
		if (provinces.length == 0) {
			return "";
		}
		int p = provincePicker.getValue();
		return provinces[p] + " " + cities[p][cityPicker.getValue()];
	}
}
