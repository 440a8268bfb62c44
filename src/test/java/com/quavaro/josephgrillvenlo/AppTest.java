/*
 * Robolectric tests that run SplashActivity and MainActivity against a StoreService started fresh
 * for each test on the fixed PORT, then check the started intents, the requests the service
 * recorded, the dialogs shown and the WebView's last loaded URL. setUp resets the ImageLoader
 * singleton and starts the service; tearDown stops it so the next test can bind the port again.
 * AsyncTask results reach the activities only when a test drains the serial executor with
 * finishTasks or polls with await, because both idle the main looper on the test thread.
 * MainActivity tests build it with startMain, which needs the loader initialised first.
 */
package com.quavaro.josephgrillvenlo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quavaro.stubs.StoreService;
import com.quavaro.utils.Globals;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Page URL without its storeId value; a loaded URL for store 1 therefore starts with PAGE +
	 * "1&".
	 */
	static final String PAGE = StoreService.BASE + "page?storeId=";
	/**
	 * Splash URL StoreService builds from screenResolution=mdpi, the value the launch test sees in
	 * the Init query.
	 */
	static final String SPLASH = StoreService.BASE + "images/splash_mdpi.png";
	static final String LOGO = StoreService.BASE + "images/logo.png";

	private StoreService service;
	/**
	 * Application context used for intents, the package manager and the connectivity service.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// The loader is a process-wide singleton, so without destroy the isInited check in the
		// launch test would pass on an earlier test's init, and a second init would not replace
		// the earlier configuration.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		// A new service per test gives empty requests and deviceTokens, which the isEmpty and
		// contains checks rely on.
		service = new StoreService();
		service.start();
	}

	@After
	public void tearDown() {
		// Frees PORT; failedOrEmptyInitKeepsSplashScreen also stops the service early to bind that
		// port itself.
		service.stop();
	}

	/** Runs the main looper until the condition holds: AsyncTasks and the image loader use real threads. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 400 passes of 25 ms, about 10 seconds; each pass idles the main looper so
		// results posted from background threads run before the condition is checked again.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test when the time ran out before the condition held.
		assertTrue(condition.getAsBoolean());
	}

	/** Waits for the AsyncTasks run with execute(), one after another, then delivers their results. */
	static void finishTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time in submission order, so this countDown runs only
		// after every task queued before it has finished; tasks queued later are not waited for.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Delivers the onPostExecute calls those tasks posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> alertTitles() {
		List<String> titles = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// String.valueOf turns a dialog with no title into "null" rather than throwing.
			titles.add(String.valueOf(shadowOf(dialog).getTitle()));
		}
		return titles;
	}

	private static boolean loaded(Activity activity, int id, int width) {
		ImageView view = (ImageView) activity.findViewById(id);
		// True only once a bitmap of the given width is shown; StoreService's placeholders are 100
		// wide for the logo and 320 for an mdpi splash, so the width tells which image arrived.
		return view.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width;
	}

	private static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}

	/** Starts MainActivity as SplashActivity does, after the image loader is set up. */
	private MainActivity startMain(String splashScreenUrl, String storeLogoUrl) {
		// setUp destroyed the loader, and MainActivity loads its images through it.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
		Intent intent = new Intent(app, MainActivity.class).putExtra("splashScreenUrl", splashScreenUrl)
				.putExtra("storeLogoUrl", storeLogoUrl);
		// setup() takes the activity through create, start, resume and visible, so onCreate's work
		// is done on return.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	@Test
	public void launchRegistersDeviceAndStartsMainWhenVersionIsSupported() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		assertTrue(splash.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(splash.findViewById(R.id.splashcreenplaceholder) != null);
		assertTrue(ImageLoader.getInstance().isInited());
		// The Globals are static fields filled during SplashActivity's setup;
		// pageUrlCarriesExtrasAndSettings overwrites them directly.
		assertEquals(StoreService.BASE + "api/", Globals.WCFBaseUrl);
		assertEquals("1", Globals.StoreId);
		assertEquals(PAGE, Globals.HybrideUrl);
		assertEquals(0, Globals.ForceTest);
		assertEquals("josephgrillvenlo", Globals.UrlScheme);

		// Waits for the registration and Init tasks and delivers their results, which start
		// MainActivity.
		finishTasks();
		// The token registered for store 1 is the value the app keeps in Globals.DeviceId.
		assertTrue(service.deviceTokens.get("1").contains(Globals.DeviceId));
		// The version value is the package's versionName, which the next test lowers to 0.9.
		assertTrue(service.requests.contains("/api/Init?version=1.0&screenResolution=mdpi&platform=ANDROID_APP"
				+ "&deviceRegistrationId=" + Globals.DeviceId + "&storeId=1"));
		// getNextStartedActivity removes the intent it returns, so a second call would not see it
		// again.
		Intent main = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(SPLASH, main.getStringExtra("splashScreenUrl"));
		assertEquals(LOGO, main.getStringExtra("storeLogoUrl"));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void versionBelowStoreMinimumKeepsSplashScreen() throws Exception {
		// Set before the activity is built so the Init request carries 0.9, below store 1's
		// minimum.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		finishTasks();

		// The Init call is expected to be the last request the service received.
		assertTrue(service.requests.get(service.requests.size() - 1).startsWith("/api/Init?version=0.9&"));
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(splash.isFinishing());
	}

	@Test
	public void failedOrEmptyInitKeepsSplashScreen() throws Exception {
		List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		// Exceptions thrown on any thread, such as a background task reading an empty answer, are
		// collected so that the check further down fails the test instead of losing them.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// With the service down, the first launch gets no answer and must stay on the splash
		// screen.
		service.stop();
		SplashActivity down = Robolectric.buildActivity(SplashActivity.class).setup().get();
		finishTasks();
		assertFalse(down.isFinishing());

		HttpServer empty = HttpServer.create(new InetSocketAddress("localhost", StoreService.PORT), 0);
		empty.createContext("/", exchange -> {
			// Status 200 with length -1 sends no body, so every call, Init included, gets an empty
			// answer.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		empty.start();
		try {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			finishTasks();
			// Called directly after the empty Init result, which must lead to the update alert
			// with no crash.
			splash.InitSession();
			assertTrue(alertTitles().contains("Update noodzakelijk"));
			assertEquals(List.of(), crashes);
			assertFalse(splash.isFinishing());
		} finally {
			empty.stop(0);
			// Restores the default handler so later tests don't collect into this list.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}

	@Test
	public void offlineStartShowsAlertAndMakesNoRequest() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app must show the connection alert and send no request at
		// all.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		finishTasks();

		assertEquals(List.of("Controleer internet verbinding"), alertTitles());
		assertTrue(service.requests.isEmpty());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void failedConnectionCheckShowsAlert() throws Exception {
		// The build points http.proxyHost at a closed local port, so the check of an outside site fails.
		Robolectric.buildActivity(SplashActivity.class).setup();
		// The failing connection check runs on a real thread, so the alert is polled for instead
		// of drained with finishTasks.
		await(() -> alertTitles().contains("Controleer internet verbinding"));
	}

	@Test
	public void deepLinkParametersReachThePageUrl() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW,
				Uri.parse("josephgrillvenlo://open?table=4&name=a%20b&disable_url_override=1"));
		// Shows the manifest routes the josephgrillvenlo scheme to SplashActivity.
		assertEquals(SplashActivity.class.getName(),
				app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
		finishTasks();
		Intent main = shadowOf(splash).getNextStartedActivity();
		// Query values reach MainActivity decoded, so %20 arrives as a space and is encoded again
		// in the page URL.
		assertEquals("a b", main.getStringExtra("name"));

		String url = shadowOf(webView(Robolectric.buildActivity(MainActivity.class, main).setup().get())).getLastLoadedUrl();
		assertTrue(url, url.startsWith(PAGE + "1&"));
		assertTrue(url, url.contains("&table=4") && url.contains("&name=a%20b"));
		assertTrue(url, url.contains("&appName=josephgrillvenlo"));
		assertFalse(url, url.contains("disable_url_override") || url.contains("storeLogoUrl"));
	}

	@Test
	public void pageUrlCarriesExtrasAndSettings() throws Exception {
		// No SplashActivity runs here, so the Globals MainActivity reads are set by hand.
		Globals.HybrideUrl = PAGE;
		Globals.StoreId = "7";
		Globals.DeviceId = "device";
		Globals.UrlScheme = "scheme";
		Globals.ForceTest = 0;
		// Empty image URLs, the browser's application id and disable_url_override are extras that
		// must stay out of the URL.
		Intent intent = new Intent(app, MainActivity.class).putExtra("splashScreenUrl", "").putExtra("storeLogoUrl", "")
				.putExtra("com.android.browser.application_id", "browser").putExtra("disable_url_override", "1")
				.putExtra("table", "4");
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

		String url = shadowOf(webView(main)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(PAGE + "7&"));
		for (String pair : new String[] { "table=4", "deviceID=device", "appName=scheme", "platform=H_ANDROID_APP",
				"locale=" + Locale.getDefault().getCountry() }) {
			assertTrue(url, url.contains("&" + pair));
		}
		// Six pieces: "...storeId=7" plus the five pairs above, so any further extra would raise
		// the count.
		assertEquals(url, 6, url.split("&").length);
		// An empty storeLogoUrl requests no image.
		assertNull(((ImageView) main.findViewById(R.id.storelogoplaceholder)).getDrawable());
		// The shadow WebView only records loadUrl and fetches nothing, and empty image URLs fetch
		// nothing either.
		assertTrue(service.requests.isEmpty());

		Globals.ForceTest = 1;
		// With ForceTest at 1 a new MainActivity appends force=test as the last pair.
		url = shadowOf(webView(Robolectric.buildActivity(MainActivity.class, intent).setup().get())).getLastLoadedUrl();
		assertTrue(url, url.endsWith("&force=test"));
	}

	@Test
	public void mainScreenLoadsStoreImages() throws Exception {
		MainActivity main = startMain(SPLASH, LOGO);
		// SPLASH is the mdpi image, hence 320; the logo is 100.
		await(() -> loaded(main, R.id.storelogoplaceholder, 100) && loaded(main, R.id.mainsplashscreenholder, 320));
	}

	@Test
	public void pageLoadedSignalShowsWebViewAndOtherLinksOpenBrowser() throws Exception {
		MainActivity main = startMain("", "");
		WebView web = webView(main);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app://pageHasLoaded");
		assertEquals(View.GONE, main.findViewById(R.id.mainsplashscreenholder).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.parentstorelogoplaceholder).getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertFalse(main.isFinishing());

		// Any other URL is handed to an ACTION_VIEW intent and MainActivity finishes.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/menu");
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.org/menu", browser.getDataString());
		assertTrue(main.isFinishing());
	}

	@Test
	public void backGoesBackInWebViewElseFinishes() {
		MainActivity main = startMain("", "");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The shadow's canGoBack chooses which branch the back key takes.
		shadowOf(webView(main)).setCanGoBack(true);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(webView(main)).getGoBackInvocations());
		assertFalse(main.isFinishing());

		shadowOf(webView(main)).setCanGoBack(false);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
	}

	@Test
	public void optionsMenuHoldsSettings() {
		MainActivity main = startMain("", "");
		// An empty fake menu for onCreateOptionsMenu to fill, so the settings item can be found.
		Menu menu = new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(menu));
		assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
	}

	@Test
	public void javaScriptBridgeShowsToast() {
		MainActivity main = startMain("", "");
		((MainActivity.JavaScriptInterface) shadowOf(webView(main)).getJavascriptInterface("Android")).callFromJS();
		assertEquals("Javascript interface call", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void initSessionShowsImagesWhenSupportedElseAsksForUpdate() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		finishTasks();
		splash.InitSession();
		// The progress bar is polled for because the images load on the loader's threads.
		await(() -> splash.findViewById(R.id.progressbar).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, splash.findViewById(R.id.storelogoplaceholder).getVisibility());
		assertTrue(loaded(splash, R.id.splashcreenplaceholder, 320));
		assertFalse(alertTitles().contains("Update noodzakelijk"));

		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
		// Asked again with versionName 0.9, and the alert is checked right after the call with no
		// draining.
		splash.InitSession();
		assertTrue(alertTitles().contains("Update noodzakelijk"));
	}
}
