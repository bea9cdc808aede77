package de.renvatia.pizza_express;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * This class is used as an internal interface between the Android application and the HTML pages. 
 * It must be attached to a WebView using the following method:
 *      appView.addJavascriptInterface(new WebAppInterface(this, this, appView), "_fgnAndroid");
 */
public class WebAppInterface {
	private Context appContext;
	private pizza_expressMobile activity;
	private WebView appView;
	
	/************
	 * Methods *
	 ***********/
	/**
	 * Instantiate a new class
	 * 	@param c			reference to the context
	 *  @param activity 	reference to the calling Activity
	 *  @param wv			reference to the WebView to use
	 */
	public WebAppInterface(Context c, pizza_expressMobile activity, WebView wv) {
		appContext = c;
		this.activity = activity;
		this.appView = wv;
	}	

	/**
	 * Used to call a callback function from Android.
	 * @param (String) callbackFunction	reference to the callback function
	 * @param (String) params			parameters for the callback separated by ","
	 */
	private void callbackJS(final String callbackFunction, final String params) {
		appView.post(new Runnable() {
			public void run() {
				Log.d(appContext.getString(R.string.appName), "Calling callback [" + callbackFunction + "] with parameter [" + params + "]");
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					appView.loadUrl("javascript: var __cbFUNC__ = " + callbackFunction + "; __cbFUNC__(" + params + ");");
				} else {
					appView.evaluateJavascript("var __cbFUNC__ = " + callbackFunction + "; __cbFUNC__(" + params + ");", null);
				}
			}
		});
	}

	/**
	 * Close the application.
	 */
	@JavascriptInterface		
	public void closeApp() {
		// Close the App
		Log.d(appContext.getString(R.string.appName), "Closing App");
		activity.finish();
		System.exit(0);
	}

	/**
	 * Display a toast message.
	 * @param (String) toast	message to display
	 * @param (int)	type			display type (0=short, 1=long)
	 */
	@JavascriptInterface		
	public void toast(String toast, int type) {
		 Toast.makeText(appContext, toast, type).show();
	}

	/**
	 * Show a dialog box.
	 * @param (String) title			title of the dialog
	 * @param (String) message			content of the dialog
	 * @param (String) buttonsArray		a comma separated array of buttons. Up to three buttons (positiv[0], negativ[1] and neutral) are supported. 
	 * @param (String) callbackFunction reference to the callback function
	 */
	@JavascriptInterface		
	public void dialog(String title, String message, String buttonsArray, final String callbackFunction) {
		String[] buttons = buttonsArray.split(",");

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext);

		// set dialog parameter
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setCancelable(false);
		// Add one button per entry; the callback receives the 1-based button number
		for (int i=0; i<buttons.length; i++) {
			final int nButton = i;
			switch (i) {
			case 0:		// positive Button
				alertDialogBuilder.setPositiveButton(buttons[i],
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// Report the pressed button and close the dialog
						if (callbackFunction != null)
							callbackJS(callbackFunction, "" + (nButton+1));
						dialog.dismiss();
					}
				});
				break;

			case 1:		// negative Button
				alertDialogBuilder.setNegativeButton(buttons[i],
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// Report the pressed button and close the dialog
						if (callbackFunction != null)
							callbackJS(callbackFunction, "" + (nButton+1));
						dialog.dismiss();
					}
				});
				break;

			default:	// neutral Button
				alertDialogBuilder.setNeutralButton(buttons[i],
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// Report the pressed button and close the dialog
						if (callbackFunction != null)
							callbackJS(callbackFunction, "" + (nButton+1));
						dialog.dismiss();
					}
				});
				break;
			}
		}

		// Show the Dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show the AlertDialog
		alertDialog.show();
	}

	/**
	 * Get current position of the device. The position is passed to the callbackOK function once a location update has been received.
	 * 
	 * @param (String)	callbackOK		function to call when a GPS position has been received
	 * @param (String)	callbackError	function to call when an error occurs or when no GPS is enabled
	 * @param (String)	options			a comma separated list of options (unused parameters can be omitted)
	 */
	@JavascriptInterface		
	public void getGPS(final String callbackOK, final String callbackError, final String options) {
		/*
		 * Options:
		 * 	options[0] =>	(Boolean) high accuracy (true=GPS, false=Network; each falls back to the other if it is disabled)
		 * 	options[1] =>	(Integer)unused
		 * 	options[2] =>	(Boolean)display message (true=Display, false=Don't display)
		 */
		boolean enableHighAccuracy = false;
		boolean toastStartLocalization = true;
		String []opts = options.split(",");
		if (opts.length > 0) {
			if (opts[0].compareTo("true") == 0)
				enableHighAccuracy = true;
			else
				enableHighAccuracy = false;
		}
		if (opts.length > 2) {
			if (opts[2].compareTo("true") == 0)
				toastStartLocalization = true;
			else
				toastStartLocalization = false;
		}
		final LocationManager lm = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
		LocationListener locationListener = new LocationListener() {
			// Simply return all GPS data
			public void onLocationChanged(Location l) {
				callbackJS(callbackOK, 
						l.getLatitude()+", "+ 				// Latitude
						l.getLongitude()+", "+ 				// Longitude
						l.getAltitude()+", "+ 				// Altitude (Meter)
						l.getAccuracy()+", "+ 				// Accuracy (Meter)
						l.getBearing()+", "+ 				// Bearing (Degrees)
						l.getSpeed()+", "+					// Speed
						l.getTime());						// Time (UTC)
	
				// Remove update listeners..
				lm.removeUpdates(this);
			}
			
			public void onProviderDisabled(String provider) {
				// Return error if this provider was disabled
				callbackJS(callbackError, "-1, 'Location disabled'");
				lm.removeUpdates(this);
			}
	
			public void onProviderEnabled(String provider) {
				Log.d(appContext.getString(R.string.appName), "PROVIDER "+provider+" ENABLED");
				
			}
	
			public void onStatusChanged(String provider, int status, Bundle extras) {
				Log.d(appContext.getString(R.string.appName), "PROVIDER "+provider+" CHANGED STATUS "+status);
			}
		};	
		
		boolean gps_enabled = false;
		boolean network_enabled = false;
		
		// A failing provider check is treated as a disabled provider
		try {gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}
		catch (Exception ex) {}
		try {network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}
		catch (Exception ex) {}
		
		if(!gps_enabled && !network_enabled) {
			callbackJS(callbackError, "-1, 'Location disabled'");
		}
		if (gps_enabled && (enableHighAccuracy || !network_enabled)) {
			Log.d(appContext.getString(R.string.appName), "Starting GPS location");
			if (toastStartLocalization)
				toast("Starting GPS location", Toast.LENGTH_SHORT);
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0, locationListener);
		} else if (network_enabled) { 
			Log.d(appContext.getString(R.string.appName), "Starting Network location");
			if (toastStartLocalization)
				toast("Starting Network location", Toast.LENGTH_SHORT);
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0, locationListener);
		}
	}

	/**
	 * Return a device information string for the given request.
	 * @param (String)	information		Device information (Possible values: "deviceName", "cordovaVersion", "fgnAppVersion", "androidVersion" or "androidUUID")
	 */
	@JavascriptInterface		
	public String getDeviceInformation(String information) {
		if (information.compareTo("deviceName") == 0)
			return Build.MODEL;
		if (information.compareTo("cordovaVersion") == 0)
			return "NONE";
		if (information.compareTo("fgnAppVersion") == 0)
			return activity.fgnAppVersion;
		if (information.compareTo("androidVersion") == 0)
			return Build.VERSION.RELEASE;
		if (information.compareTo("androidUUID") == 0)
			return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);	
		return "UNKNOWN";
	}
}
