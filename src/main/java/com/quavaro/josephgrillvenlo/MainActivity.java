package com.quavaro.josephgrillvenlo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.quavaro.utils.Globals;

import java.io.File;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends Activity {
	private WebView myWebView;
	private Button btnTest;
	private Boolean firstTimeOpened = false;
	private ProgressDialog mDialog;

	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup the window
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Setup the UI
		setContentView(R.layout.activity_main);

		// get the webview from UI
		myWebView = (WebView) findViewById(R.id.webview);

		// get the launch extras
		Intent intent = getIntent();

		Bundle bundle = intent.getExtras();

		String APP_CACHE_FOLDER = "QuavaRo/Cache";
		File f = new File(Environment.getExternalStorageDirectory(),
				APP_CACHE_FOLDER);
		// The loader is a process-wide singleton; destroying it first lets init apply this
		// configuration even when an earlier onCreate already initialized it.
		ImageLoader.getInstance().destroy();
		// Images are cached on disk without a size limit in the QuavaRo/Cache folder on external
		// storage, and in memory at up to 100 by 100 pixels, using five loader threads at priority
		// 3 (MIN_PRIORITY 1 plus 2).
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).memoryCacheExtraOptions(100, 100)
				.threadPoolSize(5).threadPriority(Thread.MIN_PRIORITY + 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCache(new UnlimitedDiscCache(f))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.build();
		ImageLoader.getInstance().init(config);

		// The splash drawable stands in while each remote image downloads, and ImageScaleType.NONE
		// keeps each image at its original size.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheOnDisc(true)
				.showStubImage(R.drawable.ultimatum_splash)
				.imageScaleType(ImageScaleType.NONE).build();
		ImageView plcLogoImage = (ImageView) findViewById(R.id.storelogoplaceholder);
		plcLogoImage.setVisibility(View.VISIBLE);
		ImageView plcItemImage = (ImageView) findViewById(R.id.mainsplashscreenholder);
		plcItemImage.setVisibility(View.VISIBLE);

		Log.e("DEBUG", "NO CRASH");
		

		// Log every extra passed with the intent
		for (String key : bundle.keySet()) {
			Log.d("Bundle Debug", key + " = \"" + bundle.get(key) + "\"");
		}
		
		// The splash image is requested only when the logo URL is non-empty, so this depends on
		// the storeLogoUrl extra being present.
		if (bundle.getString("storeLogoUrl").length() > 0 ) {
			    ImageLoader.getInstance().displayImage(
			bundle.getString("storeLogoUrl"), plcLogoImage,options,
			new SimpleImageLoadingListener() {

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					((ImageView) view).setImageBitmap(loadedImage);
				}
			});

			ImageLoader.getInstance().displayImage(
					bundle.getString("splashScreenUrl"), plcItemImage, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							((ImageView) view).setImageBitmap(loadedImage);
						}
					});

		}
		// Each parameter below is appended with a leading "&" and no "?" is added, so the query
		// part is taken to begin within Globals.HybrideUrl plus Globals.StoreId.
		StringBuilder webUrl = new StringBuilder();

		String local = Locale.getDefault().getCountry();

		// Constructing url
		webUrl.append(Globals.HybrideUrl + Globals.StoreId);

		// These values are written into the launch extras so that the loop below sends them as
		// query parameters with the other extras; putString replaces any extra that has the same
		// name.
		bundle.putString("deviceID", Globals.DeviceId);
		bundle.putString("appName", Globals.UrlScheme);
		bundle.putString("platform", "H_ANDROID_APP");
		bundle.putString("locale", local);
		

		if (bundle != null) {
			Set<String> keys = bundle.keySet();
			for (Iterator<String> it = keys.iterator(); it.hasNext();) {
				String key = it.next();
				// Image URLs and keys set by the browser are left out of the page URL; contains
				// matches substrings, so a key such as storeLogoUrlSmall is skipped as well.
				if (!(key.contains("storeLogoUrl")
						|| key.contains("splashScreenUrl")
						|| key.contains("com.android.browser.application_id") || key
							.contains("disable_url_override"))) {
					// Keys and values are percent-encoded; a null value is sent as the text "null"
					// through String.valueOf, for example "&promo=null".
					webUrl.append(
							"&" + Uri.encode(key) + "="
									+ Uri.encode(String.valueOf(bundle.get(key))));
				}
			}
		}
		if (Globals.ForceTest == 1) {
			webUrl.append("&force=test");
		}

		System.out.println(webUrl.toString());
		// Passing true also deletes the cached disk files, so the page and its resources are
		// fetched again.
		myWebView.clearCache(true);
		myWebView.loadUrl(webUrl.toString());
		myWebView.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach JavaScriptInterface through the global object named Android.
		myWebView.addJavascriptInterface(new JavaScriptInterface(), "Android");

		myWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				
				if (url.startsWith("app://pageHasLoaded")) {
					Log.v("test","APP HAS LOADED !");
					ImageView plcItemImage = (ImageView) findViewById(R.id.mainsplashscreenholder);
					RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.parentstorelogoplaceholder);
					Display display = getWindowManager().getDefaultDisplay();
					Point size = new Point();
					plcItemImage.setVisibility(View.GONE);
					rLayout.setVisibility(View.GONE);
					
					myWebView = (WebView) findViewById(R.id.webview);
					myWebView.setVisibility(View.VISIBLE);
				} else {
					// Any other link the page follows opens in an external viewer, and this
					// activity finishes.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(browserIntent);
					finish();
				}
				

				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
		getIntent();
		Bundle bundle = getIntent().getExtras();

		
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v("test", "ik ben in resume");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed in both of its branches; every key other than back and menu falls
		// through to the default handling.
		boolean handled = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// navigate back inside the webview, or leave the app
				if (myWebView.canGoBack()) {
					myWebView.goBack();
					return handled;
				}
				finish();
				return handled;
			default:
				break;
			}
		}
		// Tracking the menu key-down lets a later key-up or long press be recognised as part of
		// the same press; the event is reported as handled.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			event.startTracking();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings item is consumed without any action, and every other item goes to the
		// default handler.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Object exposed to page scripts; callFromJS shows a short toast on this activity.
	 */
	public class JavaScriptInterface {

		public void callFromJS() {
			Toast.makeText(MainActivity.this, "Javascript interface call", Toast.LENGTH_SHORT).show();
		}
	}
}
