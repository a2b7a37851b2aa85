/*
 * Robolectric tests of the map screen, opened by the SHOWMAP intent with a JSON list of stops.
 * Before each test a local stub server starts and the fsm.directions.url system property is
 * pointed at it, so the screen's directions requests get straight-line answers from this machine.
 * Each test then reads markers, camera and polylines back from the map of the screen's map
 * fragment. Polylines arrive later on the main thread, so the tests wait for them by idling its
 * looper.
 */
package com.syvilor.mobile.client.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.syvilor.mobile.client.R;
import com.syvilor.mobile.client.util.Util;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	private StubServer server;

	@Before
	public void startDirectionsService() throws IOException {
		// Port 0 lets the system pick a free port, and getPort then reports the port actually
		// bound, which the property below needs.
		server = new StubServer(0, "tech", "s3cret");
		System.setProperty("fsm.directions.url", "http://127.0.0.1:" + server.getPort() + "/maps/api/directions/json?");
	}

	@After
	public void stopDirectionsService() {
		server.stop();
	}

	/** Creates the map screen as the SHOWMAP intent of the Location plug-in opens it. */
	private static GoogleMap showMap(String stops) {
		Intent showMap = new Intent("com.syvilor.mobile.client.SHOWMAP").putExtra("stops", stops);
		// Only create() runs, so the assertions see the map as onCreate leaves it, without start
		// or resume.
		MapFragmentActivity activity = Robolectric.buildActivity(MapFragmentActivity.class, showMap).create().get();
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** Waits up to 10 s for the directions answers, which arrive on the main thread. */
	private static List<PolylineOptions> awaitPolylines(GoogleMap map, int count) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		// Each pass idles the main looper so that directions answers posted to it get drawn. If
		// fewer than count polylines exist after 10 s, the assertEquals below fails and shows the
		// actual number.
		while (map.getPolylines().size() < count && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, map.getPolylines().size());
		return map.getPolylines();
	}

	private static void assertAt(double latitude, double longitude, LatLng point) {
		assertEquals(latitude, point.latitude, 1e-6);
		assertEquals(longitude, point.longitude, 1e-6);
	}

	@Test
	public void stopsAreMarkedAndRoutedOneRequestPerSliceOfEight() throws InterruptedException {
		StringBuilder stops = new StringBuilder("{\"stops\":[");
		for (int i = 0; i < 10; i++) {
			// This builds stops 0 to 9 at latitudes 38.0, 38.1 … 38.9, all at longitude -120.
			stops.append(i > 0 ? "," : "").append("{\"lat\":").append(38 + i * 0.1).append(",\"lng\":-120}");
		}
		GoogleMap map = showMap(stops.append("]}").toString());

		assertEquals(10, map.getMarkers().size());
		assertEquals(BitmapDescriptorFactory.HUE_GREEN, map.getMarkers().get(0).getIcon().getHue(), 0);
		assertEquals(BitmapDescriptorFactory.HUE_BLUE, map.getMarkers().get(8).getIcon().getHue(), 0);
		assertEquals(BitmapDescriptorFactory.HUE_RED, map.getMarkers().get(9).getIcon().getHue(), 0);
		assertAt(38, -120, map.getCameraTarget());

		List<PolylineOptions> routes = awaitPolylines(map, 2);
		// The two answers may arrive in either order, so the route with 28 points is taken as the
		// first slice. Stops 0–7 give 7 legs of 4 points each, and stops 8 and 9 give one leg of 4
		// points starting at 38.8 (38 + 8 × 0.1, which is within the 1e-6 tolerance).
		int first = routes.get(0).getPoints().size() == 28 ? 0 : 1;
		assertEquals(7 * 4, routes.get(first).getPoints().size());
		assertEquals(4, routes.get(1 - first).getPoints().size());
		assertAt(38.8, -120, routes.get(1 - first).getPoints().get(0));
	}

	@Test
	public void directionsAnswerIsDrawnAsTheDecodedRoute() throws InterruptedException {
		GoogleMap map = showMap("{\"stops\":[{\"lat\":38.5,\"lng\":-120.2},{\"lat\":40.7,\"lng\":-120.95}]}");

		PolylineOptions route = awaitPolylines(map, 1).get(0);
		assertEquals(4, route.getPoints().size());
		assertAt(38.5, -120.2, route.getPoints().get(1));
		assertAt(40.7, -120.95, route.getPoints().get(2));
		// The expected width is 5 dp converted to pixels at the test density.
		assertEquals(Util.dpiToPixels(RuntimeEnvironment.getApplication(), 5), route.getWidth(), 0);
		assertEquals(Util.SVG_DARK_BLUE, route.getColor());
	}

	@Test
	public void stopsThatAreNotJsonDrawNothingButZoom() {
		GoogleMap map = showMap("38.5,-120.2");

		assertTrue(map.getMarkers().isEmpty());
		// With nothing drawn, the test still expects the camera zoom of 3.2.
		assertEquals(3.2f, map.getCameraZoom(), 0);
	}

	/** A device whose Play services are missing. */
	@Implements(GooglePlayServicesUtil.class)
	public static class ShadowMissingPlayServices {
		/**
		 * Returning SERVICE_MISSING makes the screen's availability check fail. The test's
		 * instrumentedPackages setting lets Robolectric apply this shadow to the Play services
		 * class.
		 */
		@Implementation
		public static int isGooglePlayServicesAvailable(Context context) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	@Test
	@Config(shadows = ShadowMissingPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
	public void missingPlayServicesShowTheErrorDialogOnCreateAndOnResume() {
		ActivityController<MapFragmentActivity> controller = Robolectric.buildActivity(MapFragmentActivity.class,
				new Intent("com.syvilor.mobile.client.SHOWMAP").putExtra("stops", "{\"stops\":[]}")).create();
		Dialog onCreate = ShadowDialog.getLatestDialog();
		assertTrue(onCreate.isShowing());
		// Because this dialog is dismissed first, the check after resume passes only if resume
		// shows a dialog again.
		onCreate.dismiss();

		controller.start().resume();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
