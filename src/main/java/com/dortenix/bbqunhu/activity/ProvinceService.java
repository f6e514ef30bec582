/*
 * Loads the province and city lists from the province.json and city.json assets and turns each
 * JSON array into a list of beans with Gson. Every call reads and parses the file again; nothing
 * is cached.
 */
package com.dortenix.bbqunhu.activity;

import android.content.Context;

import com.example.city.FileUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dortenix.bbqunhu.bean.CityBean;
import com.dortenix.bbqunhu.bean.ProvinceBean;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ProvinceService {
	public static final String TAG = ProvinceService.class.getName();

	public static List<ProvinceBean> parseProvinceData(Context context) {
		String res = FileUtil.readAssets(context, "province.json");
		Gson gson = new Gson();
		// The anonymous TypeToken keeps the generic element type, so Gson builds ProvinceBean
		// objects rather than plain maps.
		Type type = new TypeToken<ArrayList<ProvinceBean>>() {
		}.getType();
		return gson.fromJson(res, type);
	}

	public static List<CityBean> parseCityData(Context context) {
		String res = FileUtil.readAssets(context, "city.json");
		Gson gson = new Gson();
		Type type = new TypeToken<ArrayList<CityBean>>() {
		}.getType();
		return gson.fromJson(res, type);
	}

}
