/*
 * Calls ProvinceService's two static parsers with the Robolectric application as context and
 * checks what they read from the assets: the province list with its first city, and a city list in
 * which every city has a latitude.
 */
package com.dortenix.bbqunhu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.dortenix.bbqunhu.bean.CityBean;
import com.dortenix.bbqunhu.bean.ProvinceBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** MService.initProvinceAndCity: provinces with their cities, and the city list, from assets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProvinceServiceTest {

	@Test
	public void provincesAndCitiesAreReadFromAssets() {
		Context context = RuntimeEnvironment.getApplication();
		List<ProvinceBean> provinces = ProvinceService.parseProvinceData(context);
		// The first province must be 北京, its first city 北京 again, with the longitude kept as the
		// string "116.40".
		assertTrue(provinces.size() >= 34);
		ProvinceBean first = provinces.get(0);
		assertEquals("北京", first.getName());
		assertEquals("北京", first.getCitys().get(0).getName());
		assertEquals("116.40", first.getCitys().get(0).getLongitude());

		List<CityBean> cities = ProvinceService.parseCityData(context);
		assertTrue(cities.size() > 0);
		for (CityBean city : cities) {
			// The city name is the assertion message, so a failure names the city without a
			// latitude.
			assertNotNull(city.getName(), city.getLatitude());
		}
	}
}
