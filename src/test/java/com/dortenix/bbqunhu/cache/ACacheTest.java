/*
 * Checks that an Address put into ACache under Address.TAG can be read back with its longitude and
 * latitude through a separate ACache.get call.
 */
package com.dortenix.bbqunhu.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.calnotia.modules.hessian.entity.Address;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** MService keeps the last location in ACache; a later instance reads it back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ACacheTest {

	@Test
	public void addressSurvivesANewInstance() {
		Context context = RuntimeEnvironment.getApplication();
		// Nothing is stored under the key at first, so the read below can only succeed because of
		// the put.
		assertNull(ACache.get(context).getAsObject(Address.TAG));
		Address address = new Address();
		address.setLongitude("116.40");
		address.setLatitude("39.90");
		// MService.setAddress
		ACache.get(context).put(Address.TAG, address);
		// MService.getAddress, after a restart
		Address read = (Address) ACache.get(context).getAsObject(Address.TAG);
		// Read through a new ACache.get call and cast back to Address, both coordinates come back
		// exactly as they were stored.
		assertEquals("116.40", read.getLongitude());
		assertEquals("39.90", read.getLatitude());
	}
}
