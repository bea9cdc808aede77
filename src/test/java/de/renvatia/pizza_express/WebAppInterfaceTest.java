/*
 * Tests of the JavaScript bridge object that the activity registers under "_fgnAndroid", calling
 * its methods the way the page would. Results are read back through Robolectric shadows: toasts,
 * alert dialogs, the location manager's listeners and the JavaScript last evaluated in the
 * WebView. Every callback to the page is compared as the exact string that callback() builds, so
 * any change to the bridge's wrapper text breaks all of those assertions. lastJavascript idles the
 * main looper first, so scripts that the bridge posts rather than runs inline are recorded before
 * they are read.
 */
package de.renvatia.pizza_express;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Toast;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Plays the page's part: calls the bridge object that the app's WebView holds. */
@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
	private final pizza_expressMobile activity = Robolectric.buildActivity(pizza_expressMobile.class).setup().get();
	private final ShadowWebView shadowWebView = shadowOf((WebView) activity.findViewById(R.id.webView));
	/**
	 * The cast fails every test in the class if the object registered under that name is not a
	 * WebAppInterface.
	 */
	private final WebAppInterface bridge = (WebAppInterface) shadowWebView.getJavascriptInterface("_fgnAndroid");
	private final ShadowLocationManager locations =
			shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));

	/** The JavaScript that the bridge last asked the page to run, once posted work has run. */
	private String lastJavascript() {
		// Without idling, posted evaluations would not yet be recorded and the result could still
		// be null.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowWebView.getLastEvaluatedJavascript();
	}

	private void setProviders(boolean gps, boolean network) {
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
	}

	private static String callback(String function, String params) {
		// For example, callback("onAnswer", "2") gives "var __cbFUNC__ = onAnswer;
		// __cbFUNC__(2);".
		return "var __cbFUNC__ = " + function + "; __cbFUNC__(" + params + ");";
	}

	@Test
	public void closeAppFinishesAndExits() {
		assertEquals(0, PizzaExpressMobileTest.exitStatusOf(bridge::closeApp));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void toastShowsTextForTheGivenLength() {
		bridge.toast("Bestellung gesendet", 1);
		assertEquals("Bestellung gesendet", ShadowToast.getTextOfLatestToast());
		// A length argument of 1 is expected to give LENGTH_LONG, and 0 LENGTH_SHORT.
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		bridge.toast("Kurz", 0);
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void dialogButtonsReportTheirNumberAndCloseTheDialog() {
		int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
		// Each round opens a new dialog and clicks one button: positive, negative or neutral
		// carries the first, second or third comma-separated label and reports its position. For
		// n=2, "Nein" on the negative button must produce onAnswer(2).
		for (int n = 1; n <= 3; n++) {
			bridge.dialog("Bestellung", "Abschicken?", "Ja,Nein,Später", "onAnswer");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Bestellung", shadowOf(dialog).getTitle().toString());
			assertEquals("Abschicken?", shadowOf(dialog).getMessage().toString());
			assertFalse(shadowOf(dialog).isCancelable());
			assertEquals("Ja,Nein,Später".split(",")[n - 1], dialog.getButton(buttons[n - 1]).getText().toString());
			dialog.getButton(buttons[n - 1]).performClick();
			assertEquals(callback("onAnswer", "" + n), lastJavascript());
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void dialogWithoutCallbackSendsNothing() {
		// With a null callback name the click still closes the dialog, but no script is evaluated,
		// so lastJavascript stays null.
		bridge.dialog("Hinweis", "Geschlossen", "OK", null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNull(lastJavascript());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void gpsWithBothProvidersOffReportsAnError() {
		setProviders(false, false);
		bridge.getGPS("onFix", "onError", "true,0,true");
		// With neither provider enabled, the error callback receives -1 and a message, and no
		// listener is left registered.
		assertEquals(callback("onError", "-1, 'Location disabled'"), lastJavascript());
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void gpsWithHighAccuracyReportsOneFixFromGps() {
		setProviders(true, true);
		// An empty middle field is accepted; in these tests a leading "true" requests GPS and
		// shows a toast, while "false" uses the network provider without one.
		bridge.getGPS("onFix", "onError", "true,,true");
		assertEquals("Starting GPS location", ShadowToast.getTextOfLatestToast());
		assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.52);
		fix.setLongitude(13.405);
		fix.setAltitude(34.0);
		fix.setAccuracy(5.0f);
		fix.setBearing(90.0f);
		fix.setSpeed(1.5f);
		fix.setTime(1418800000000L);
		// The single fix is reported as seven values in the order latitude, longitude, altitude,
		// accuracy, bearing, speed, time. The listener is then removed, so only one fix reaches
		// the page.
		locations.simulateLocation(fix);
		assertEquals(callback("onFix", "52.52, 13.405, 34.0, 5.0, 90.0, 1.5, 1418800000000"), lastJavascript());
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void gpsWithoutHighAccuracyUsesNetworkAndReportsItTurnedOff() {
		setProviders(true, true);
		bridge.getGPS("onFix", "onError", "false,0,false");
		assertNull(ShadowToast.getLatestToast());
		assertEquals(1, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

		// Turning off the provider the listener is using sends the same error callback as having
		// none enabled. With the network off but GPS on, the same request then registers on GPS.
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertEquals(callback("onError", "-1, 'Location disabled'"), lastJavascript());
		bridge.getGPS("onFix", "onError", "false,0,false");
		assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void deviceInformationAnswersEachKey() {
		// The value is written into Robolectric's settings store so androidUUID can be compared
		// against a known string.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals(Build.MODEL, bridge.getDeviceInformation("deviceName"));
		// The cordova, app-version and shop keys return fixed strings that are asserted verbatim;
		// the other keys mirror Build fields or the settings value.
		assertEquals("NONE", bridge.getDeviceInformation("cordovaVersion"));
		assertEquals("1.0-20141017", bridge.getDeviceInformation("fgnAppVersion"));
		assertEquals(Build.VERSION.RELEASE, bridge.getDeviceInformation("androidVersion"));
		assertEquals("9774d56d682e549c", bridge.getDeviceInformation("androidUUID"));
		assertEquals("UNKNOWN", bridge.getDeviceInformation("shopId"));
	}
}
