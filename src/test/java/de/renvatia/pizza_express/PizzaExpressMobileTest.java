/*
 * Robolectric tests of the main activity. Each test instance builds a fresh, fully set-up
 * activity, then drives the WebView client callbacks and key presses directly. It checks the
 * results through the WebView shadow: visibility, loaded URLs, started intents, dialogs and
 * whether the activity is finishing. exitStatusOf lets a test reach System.exit without ending the
 * JVM, by swapping in a SecurityManager for one action; the bridge tests reuse it.
 */
package de.renvatia.pizza_express;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import java.security.Permission;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PizzaExpressMobileTest {
	/**
	 * Field initialisers run once per test, because JUnit creates a new instance for each test
	 * method, so history, dialogs and the finishing state never carry over between tests.
	 */
	private final pizza_expressMobile activity = Robolectric.buildActivity(pizza_expressMobile.class).setup().get();
	private final WebView webView = activity.findViewById(R.id.webView);
	private final ShadowWebView shadowWebView = shadowOf(webView);

	/** Thrown instead of ending the JVM while exitStatusOf runs. */
	private static final class ExitCalled extends SecurityException {
		final int status;
		ExitCalled(int status) { this.status = status; }
	}

	/** Runs the action and returns the status it passed to System.exit; fails if it did not call it. */
	@SuppressWarnings("removal")
	static int exitStatusOf(Runnable action) {
		SecurityManager previous = System.getSecurityManager();
		// checkPermission is emptied so every other check passes while this manager is installed;
		// only checkExit throws, carrying the status out.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission permission) {}
			@Override public void checkExit(int status) { throw new ExitCalled(status); }
		});
		try {
			action.run();
		} catch (RuntimeException e) {
			for (Throwable t = e; t != null; t = t.getCause())
				if (t instanceof ExitCalled) return ((ExitCalled) t).status;
			throw e;
		} finally {
			// Restored in finally so later tests run under the previous manager even when the
			// action throws.
			System.setSecurityManager(previous);
		}
		// Reached only when the action returned normally, meaning exit was never attempted.
		throw new AssertionError("System.exit was not called");
	}

	@Test
	public void startShowsWaitImageUntilTheFirstPageHasLoaded() {
		View waitImage = activity.findViewById(R.id.waitImage);
		assertEquals(View.VISIBLE, waitImage.getVisibility());
		WebSettings settings = webView.getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.getDomStorageEnabled());
		assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
		assertTrue(settings.getUserAgentString().endsWith("; pizza_expressMobile"));
		assertTrue(shadowWebView.getJavascriptInterface("_fgnAndroid") instanceof WebAppInterface);
		assertEquals(activity.getString(R.string.appURL), shadowWebView.getLastLoadedUrl());

		shadowWebView.getWebViewClient().onPageFinished(webView, "http://localhost:8080/");
		assertEquals(View.GONE, waitImage.getVisibility());
		// After the first page hides the wait image, a later page finishing must not touch it
		// again, which the reset to VISIBLE makes observable.
		waitImage.setVisibility(View.VISIBLE);
		shadowWebView.getWebViewClient().onPageFinished(webView, "http://localhost:8080/next");
		assertEquals(View.VISIBLE, waitImage.getVisibility());
	}

	@Test
	public void onlyTheFrontEndOpensInTheWebViewAndOtherSitesInTheBrowser() {
		// false means the WebView keeps the load for the front-end host; for any other host the
		// client returns true and hands the URL to an ACTION_VIEW intent instead.
		assertFalse(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:8080/menu"));
		assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.com/"));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.com/", opened.getDataString());
	}

	@Test
	public void pageErrorShowsErrorPageAndADialogThatClosesTheApp() {
		// The error code and description are only passed through; the test checks the replacement
		// HTML page and the non-cancelable dialog.
		shadowWebView.getWebViewClient().onReceivedError(webView, -2, "net::ERR_CONNECTION_REFUSED", "http://localhost:8080/");

		ShadowWebView.LoadData page = shadowWebView.getLastLoadData();
		assertEquals(activity.getString(R.string.errorLoadingPageHTML), page.data);
		assertEquals("text/html", page.mimeType);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog shadowDialog = shadowOf(dialog);
		assertEquals(activity.getString(R.string.errorLoadingPageTitle), shadowDialog.getTitle().toString());
		assertEquals(activity.getString(R.string.errorLoadingPage), shadowDialog.getMessage().toString());
		assertFalse(shadowDialog.isCancelable());
		assertEquals("Schließen", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		// The click handler's work may be posted, so the main looper is idled inside the action to
		// make the exit happen while the test manager is installed.
		assertEquals(0, exitStatusOf(() -> {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}));
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyGoesBackInHistoryAndClosesTheAppWithout() {
		shadowWebView.pushEntryToHistory("http://localhost:8080/");
		shadowWebView.pushEntryToHistory("http://localhost:8080/menu");
		// Two history entries make the shadow report that it can go back, so the key is consumed
		// and goBack is called once.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowWebView.getGoBackInvocations());
		assertFalse(activity.isFinishing());

		// With no history left, the back key must not call goBack again (count stays 1) and
		// finishes the activity instead.
		shadowWebView.setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowWebView.getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void otherKeysLeaveTheAppRunning() {
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(activity.isFinishing());
	}
}
