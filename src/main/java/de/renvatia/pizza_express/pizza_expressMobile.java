package de.renvatia.pizza_express;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

public class pizza_expressMobile extends Activity {
	// Application interface
	private WebView  appView; 
	// True until the first page has finished loading; the wait image is shown until then
	private boolean start = true;

	/* App version - Update this for each test/release */
	public String fgnAppVersion = "1.0-20141017";
	
	/************
	 * Methods *
	 ***********/

	/**
	 * Method occurs when the activity is first created.
	 */
	@Override
	@SuppressLint({ "InlinedApi", "SetJavaScriptEnabled" })
	public void onCreate(Bundle savedInstanceState) {
		/*********************************
		 * Application initialization
		 * *******************************/
		super.onCreate(savedInstanceState);

		// Show the main application
		setContentView(R.layout.main);
		appView = findViewById(R.id.webView);

		// Grab a pointer on the wait picture and get rid of it once the load of the webView finished
		final ImageView imgView = findViewById(R.id.waitImage);

		// Add a WebViewClient to capture error on load
		appView.setWebViewClient(new WebViewClient() {

		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		    	// Load page not found and display a dialog with a simple explanation
		    	Log.d(getString(R.string.appName), "Failed to load page [" + failingUrl + "]. Error: [" + description + "]");
		    	appView.loadData(getString(R.string.errorLoadingPageHTML), "text/html", null);
	    		// Show dialog
	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(pizza_expressMobile.this);

	    		// set dialog parameter
	    		alertDialogBuilder.setTitle(getString(R.string.errorLoadingPageTitle));
	    		alertDialogBuilder.setMessage(getString(R.string.errorLoadingPage));
	    		alertDialogBuilder.setCancelable(false);
	    		alertDialogBuilder.setPositiveButton("Schließen", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog,int id) {
	    			// Close the calling dialog and the activity
	    			dialog.dismiss();
	    			finish();
	    			System.exit(0);
	    		}});

	    		AlertDialog alertDialog = alertDialogBuilder.create();
	    		alertDialog.show();
	         }

			// Only the front end opens in the WebView, which holds the bridge; other sites open in the browser
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri app = Uri.parse(getString(R.string.appURL)), target = Uri.parse(url);
				if (app.getScheme().equals(target.getScheme()) && app.getEncodedAuthority().equals(target.getEncodedAuthority()))
					return false;
				try {startActivity(new Intent(Intent.ACTION_VIEW, target));}
				catch (ActivityNotFoundException ex) {}
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				if (start) {
					start = false;
					imgView.setVisibility(View.GONE);
				}
			}
		    });

		// Enable JavaScript/DOM/..
		appView.getSettings().setJavaScriptEnabled(true);
		appView.getSettings().setDomStorageEnabled(true);
		
		// Set performances flags
		appView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		appView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			appView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		appView.setScrollbarFadingEnabled(true);
		appView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		// Allow JavaScript to call into our application (JS Interface)
		appView.addJavascriptInterface(new WebAppInterface(this, pizza_expressMobile.this, appView), "_fgnAndroid");

		// WebClient settings
		appView.setWebChromeClient(new WebChromeClient());

		// Append the application name to the user-agent
		appView.getSettings().setUserAgentString(appView.getSettings().getUserAgentString() + "; pizza_expressMobile");
		
		// Connect to front-end application
		Log.d(getString(R.string.appName), "Starting: [" + getString(R.string.appURL) + "]");
		appView.loadUrl(getString(R.string.appURL));
	}

	/**
	 * Moves the webview backwards instead of finishing the activity (onBackPressed)
	 */
	@Override		 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		if ((keyCode == KeyEvent.KEYCODE_BACK) && appView.canGoBack()) {
			appView.goBack();
			return true;
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Log.d(this.getString(R.string.appName), "Closing App");
				finish();
			}
			return super.onKeyDown(keyCode, event);
		}
	}	
}
