/*
 * Checks that, once fine location is granted, the camera is the only permission left to ask for,
 * and storage is never listed on the platform version the tests run on.
 */
package com.melnerex.openwifiseeker.perms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PermsUtilTest {

	@Test
	public void storageIsNotWaitedForWhereAndroidNoLongerGrantsIt() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Only CAMERA is reported; storage is absent even though it was never granted.
		assertEquals(Collections.singletonList(Manifest.permission.CAMERA), PermsUtil.getMissingPermissions(app));
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// With the camera granted too, the list is empty.
		assertEquals(Collections.emptyList(), PermsUtil.getMissingPermissions(app));
	}
}
