/*
 * Drives the WiFiAR activity through Robolectric as a user would: launch without and then with
 * permissions, drag the drawer open, switch views, and press back. It also checks the network list
 * the activity shows. The `TestDevice` helpers launch the activity, grant permissions and search
 * view trees. `AppState.INSTANCE` carries the navigator's scanner across pause and resume.
 */
package com.melnerex.openwifiseeker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.view.TextureView;

import com.google.android.material.navigation.NavigationView;
import com.melnerex.openwifiseeker.common.AppState;
import com.melnerex.openwifiseeker.navigation.ActionMenu.ActionMenuInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WiFiARTest {

	@Test
	public void asksForMissingPermissionsThenSetsUpOnceWithTheCameraViewAndBackReturnsToIt() {
		// With null, the launch opens the camera view, which the first test then expects on
		// screen.
		TestDevice.set(null);
		ActivityController<WiFiAR> controller = TestDevice.launch();
		WiFiAR activity = controller.get();
		// Launching without the grant leaves the activity at its permission request, which must
		// cover both location and camera.
		assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
				.containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)));
		assertNull("nothing is set up without the permissions", activity.getViewNavigator());
		assertNull(activity.findViewById(R.id.drawer_layout));

		// Relaunching with the grant is what builds the navigator, the drawer and the scanner
		// checked below.
		controller = TestDevice.launchAndGrant();
		activity = controller.get();
		Object navigator = activity.getViewNavigator();
		Object scanner = AppState.INSTANCE.getWifiScanner();
		// A pause and resume must not set the activity up again, so the navigator and the shared
		// scanner stay the same objects.
		controller.pause().resume();
		assertSame("set up once", navigator, activity.getViewNavigator());
		assertSame(scanner, AppState.INSTANCE.getWifiScanner());

		Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
		// The drawer menu holds one item per ActionMenuInfo value, in ordinal order, and each item
		// is titled from that value's string resource.
		assertEquals(ActionMenuInfo.values().length, menu.size());
		for (ActionMenuInfo info : ActionMenuInfo.values()) {
			assertEquals(activity.getString(info.getTitle()), menu.getItem(info.ordinal()).getTitle().toString());
		}
		FrameLayout main = activity.findViewById(R.id.main_fragment);
		assertNotNull("the camera view shows first", TestDevice.find(main, TextureView.class));
		assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());

		// The toolbar is hidden, so the drawer is dragged out from the start edge; a drag elsewhere is the view's.
		NavigationView drawer = activity.findViewById(R.id.nav_view);
		// This drag starts 100 px in, away from the edge, so the drawer stays hidden.
		drag(activity, 100, 250);
		assertEquals(View.GONE, drawer.getVisibility());
		// Starting at x = 5 counts as an edge drag; the idle below lets the drawer open before its
		// visibility is read.
		drag(activity, 5, 150);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, drawer.getVisibility());
		// The drawer's first child wraps the row container, and each menu item has one row in it.
		android.view.ViewGroup rows = (android.view.ViewGroup) ((android.view.ViewGroup) drawer.getChildAt(0)).getChildAt(0);
		assertEquals(ActionMenuInfo.values().length, rows.getChildCount());
		// A click on the LIST_VIEW row closes the drawer and replaces the camera view with the
		// list in the same frame.
		rows.getChildAt(ActionMenuInfo.LIST_VIEW.ordinal()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, drawer.getVisibility());
		assertNotNull(TestDevice.find(main, ExpandableListView.class));
		assertNull(TestDevice.find(main, TextureView.class));

		// Back from a view the user picked returns to CAMERA_VIEW and does not close the activity.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ActionMenuInfo.CAMERA_VIEW, activity.getViewNavigator().getSelected());
		assertNotNull(TestDevice.find(main, TextureView.class));
		assertTrue(!activity.isFinishing());
		activity.onBackPressed();
		assertTrue("Back from the initial view leaves", activity.isFinishing());
	}

	/**
	 * Sends a down, a move and an up at mid-height of the decor view, 50 ms apart, from `fromX` to
	 * `toX`.
	 */
	private static void drag(WiFiAR activity, float fromX, float toX) {
		View decor = activity.getWindow().getDecorView();
		float y = decor.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
	}

	/**
	 * Without the grant nothing is set up, so back has no view to return to and closes the
	 * activity at once.
	 */
	@Test
	public void backWithAPermissionDeniedLeaves() {
		TestDevice.set(null);
		ActivityController<WiFiAR> controller = TestDevice.launch();
		controller.pause().resume();
		controller.get().onBackPressed();
		assertTrue(controller.get().isFinishing());
		// The controller is taken down so the half-started activity ends its lifecycle.
		controller.pause().stop().destroy();
	}

	@Test
	public void listGroupsTheNetworksBySsidAndMarksTheConnectedOne() {
		// Passing LIST_VIEW's ordinal makes the list the first view, which the lookup below relies
		// on.
		TestDevice.set(String.valueOf(ActionMenuInfo.LIST_VIEW.ordinal()));
		WiFiAR activity = TestDevice.launchAndGrant().get();
		ExpandableListView list = TestDevice.find(activity.findViewById(R.id.main_fragment), ExpandableListView.class);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals("Home, Cafe and Office", 3, adapter.getGroupCount());
		// Group 0 (Home) holds one more access point as its child, and group 1 (Cafe) holds none.
		assertEquals(1, adapter.getChildrenCount(0));
		assertEquals(0, adapter.getChildrenCount(1));

		View home = adapter.getGroupView(0, false, null, list);
		TextView homeSsid = home.findViewById(R.id.ssid);
		assertEquals("Home", homeSsid.getText().toString());
		assertEquals("the connected network is marked", activity.getColor(R.color.purple), homeSsid.getCurrentTextColor());
		// The group indicator shows for Home because Home has a child.
		assertEquals(View.VISIBLE, home.findViewById(R.id.groupIndicator).getVisibility());

		// A child row is labelled with its BSSID instead of the SSID and keeps the plain row
		// colour.
		View otherHome = adapter.getChildView(0, 0, true, null, list);
		TextView otherSsid = otherHome.findViewById(R.id.ssid);
		assertEquals("00:11:22:33:44:01", otherSsid.getText().toString());
		assertEquals(activity.getColor(R.color.row_text), otherSsid.getCurrentTextColor());
		TextView cafe = adapter.getGroupView(1, false, null, list).findViewById(R.id.ssid);
		assertEquals("Cafe", cafe.getText().toString());
		assertEquals(activity.getColor(R.color.row_text), cafe.getCurrentTextColor());
	}
}
