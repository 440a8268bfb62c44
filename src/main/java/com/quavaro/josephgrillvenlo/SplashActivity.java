/*
 * Runs the launch screen: it sets up the shared image loader, checks for a network, copies store
 * settings from the manifest meta-data into Globals, and then starts two background tasks at once.
 * One registers with GCM and reports the token to the web service. The other (JSONParse) calls the
 * Init endpoint and, on a "SUPPORTED" result, opens MainActivity with the splash and logo URLs
 * plus any query parameters from the launching link. Both tasks build their URLs from
 * Globals.WCFBaseUrl and Globals.StoreId, so the meta-data must be read before they start.
 * JSONParse sends whatever registrationId holds when it runs, which is empty until registration
 * has finished.
 */
package com.quavaro.josephgrillvenlo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.quavaro.utils.Globals;
import com.quavaro.utils.SystemUiHider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
	/**
	 * Whether or not the system UI should be auto-hidden after
	 * {@link #AUTO_HIDE_DELAY_MILLIS} milliseconds.
	 */
	private static final boolean AUTO_HIDE = true;

	/**
	 * If {@link #AUTO_HIDE} is set, the number of milliseconds to wait after
	 * user interaction before hiding the system UI.
	 */
	private static final int AUTO_HIDE_DELAY_MILLIS = 1000;

	/**
	 * The flags to pass to {@link SystemUiHider}.
	 */
	private static final int HIDER_FLAGS = 6;

	private static final boolean TOGGLE_ON_CLICK = true;

	protected ProgressBar mProgressBar;

	/**
	 * The instance of the {@link SystemUiHider} for this activity.
	 */
	private SystemUiHider mSystemUiHider;
	/**
	 * Density bucket sent to Init. It stays "mdpi" unless InitSession raises it, and JSONParse
	 * sends whatever value it holds at that moment.
	 */
	String screenResolution = "mdpi";

	/**
	 * Written on the JSONParse worker thread and read again in onPostExecute. It stays null when
	 * no Init response was parsed.
	 */
	private JSONObject jsonResponse = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, so this precedes
        // both super.onCreate and the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);
		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);

		// Setup the image loader
		File cacheDir = new File(
				Environment.getExternalStorageDirectory(),
				"QuavaRo/Cache");

		// Memory-cached bitmaps are capped at 100x100 and kept at one size per image. Five loader
		// threads run below normal priority, and the disc cache under the external storage folder
		// has no size limit. Init must happen before any displayImage call later in this class.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.memoryCacheExtraOptions(100, 100)
				.threadPoolSize(5)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCache(new UnlimitedDiscCache(cacheDir)).defaultDisplayImageOptions(DisplayImageOptions.createSimple()).build();
		ImageLoader.getInstance().init(config);

		hasNetworkConnection = checkOnlineState();

		
		// With no network, only the dialog is shown. No settings are read and no background task
		// starts, and OK ends the process with System.exit(0).
		if (hasNetworkConnection == false) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();

			// Setting Dialog Title
			alertDialog.setTitle("Controleer internet verbinding");

			// Setting Dialog Message
			alertDialog
					.setMessage("Er is geen verbinding met het internet. De applicatie werkt mogelijk niet of niet goed.");

			// Setting OK Button
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					System.exit(0);
				}
			});

			// Showing Alert Message
			alertDialog.show();

		} else {
			try {
				ApplicationInfo ai = getPackageManager().getApplicationInfo(
						getPackageName(), PackageManager.GET_META_DATA);
				// StoreId is stored as an int in the meta-data and converted to a String because
				// it is only ever concatenated into URLs.
				Globals.WCFBaseUrl = ai.metaData.getString("WcfBaseUrl");
				Globals.StoreId = Integer.toString(ai.metaData
						.getInt("StoreId"));
				Globals.HybrideUrl = ai.metaData.getString("HybrideUrl");
				Globals.ForceTest = ai.metaData.getInt("ForceTest");
				Globals.UrlScheme = ai.metaData.getString("UrlScheme");
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}

			ValidateConnection(true);

			//Legge register background aan
			registerBackground();
			
			// Runs alongside the GCM task started above, so the two finish in no fixed order.
			new JSONParse().execute();
			
		}
	}

	
	/**
	 * Shared between the GCM task, which writes it on a worker thread, and JSONParse, which reads
	 * it while building the Init URL.
	 */
	String registrationId = "";
	private void registerBackground() {
		new AsyncTask<Object, Object, String>() {

			GoogleCloudMessaging gcm;
			String SENDER_ID = "YOUR_GCM_SENDER_ID";

			String msg = "";

			/**
			 * Registers the application with GCM servers asynchronously.
			 * <p>
			 * Stores the registration ID in {@link Globals#DeviceId} and
			 * reports it to the web service.
			 */
			@Override
			protected String doInBackground(Object... params) {
				try {
					msg = "";
					if (gcm == null) {
						gcm = GoogleCloudMessaging
								.getInstance(getApplicationContext());
					}
					// Blocks until GCM answers. An IOException skips the reporting below and lands
					// in the outer catch, leaving Globals.DeviceId unchanged.
					registrationId = gcm.register(SENDER_ID);
					Globals.DeviceId = registrationId;
					
					

					// Only a non-empty id is reported to the web service.
					if (registrationId.length() != 0) {
						try { // http://localhost/api/RegisterDeviceRegistrationId?storeId=storeId&appName=appNaam&appVersion=appVersion&deviceUuid=deviceUuid&deviceToken=deviceToken&deviceName=deviceName&deviceModel=deviceModel&deviceSystemVersion=deviceSystemVersion&pushBadge=pushBadge&pushAlert=pushAlert&pushSound=pushSound
							// The token is inserted as is, and every field the service asks for
							// but the app does not know is sent as the literal "nvt".
							URL getRequestURL = new URL(Globals.WCFBaseUrl
									+ "RegisterDeviceRegistrationId" +

									"?storeId=" + Globals.StoreId + "&appName="
									+ "Android%20App" + "&appVersion=" + "nvt"
									+ "&deviceUuid=" + "nvt" + "&deviceToken="
									+ registrationId + "&deviceName="
									+ "nvt" + "&deviceModel="
									+ "nvt" + "&deviceSystemVersion="
									+ "nvt"
									+ "&pushBadge="
									+ "nvt"
									+ "&pushAlert="
									+ "nvt"
									+ "&pushSound="
									+ "nvt");

							URLConnection tc = getRequestURL.openConnection();

							String str;
							BufferedReader in = new BufferedReader(
									new InputStreamReader(tc.getInputStream()));
							try {
								// The response body is only echoed to standard output. Nothing
								// here depends on its content.
								while ((str = in.readLine()) != null) {
									System.out.println(str);
								}
							} finally {
								in.close();
							}

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					msg = "";
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					// If there is an error, don't just keep trying to register.

				}
				return msg;

			}
		}.execute(null, null, null);
	}
	
	/**
	 * Runs the Init handshake on the calling thread. It picks a density bucket and reads the
	 * version name, then calls Init with an empty registration id. On "SUPPORTED" it loads the
	 * splash and logo images; otherwise it shows an update dialog that ends the app.
	 */
	public void InitSession() {

		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int densityDpi = metrics.densityDpi;

		// The comparisons are strict, so exact bucket values stay "mdpi". For example, 240
		// (DENSITY_HIGH) and 320 (DENSITY_XHIGH) both keep "mdpi", while 280 becomes "hdpi" and
		// 480 becomes "xhdpi".
		if (densityDpi > DisplayMetrics.DENSITY_HIGH && densityDpi < DisplayMetrics.DENSITY_XHIGH) {
			screenResolution = "hdpi";
		}

		if (densityDpi > DisplayMetrics.DENSITY_XHIGH) {
			screenResolution = "xhdpi";
		}

		String versionName = "0.0";
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		URLConnection urlCon;

		try {
			URL appUrl = new URL(Globals.WCFBaseUrl + "Init" + "?version="
					+ versionName + "&screenResolution=" + screenResolution
					+ "&platform=ANDROID_APP" + "&deviceRegistrationId="
					+ "" + "&storeId=" + Globals.StoreId);

			urlCon = appUrl.openConnection();

			BufferedReader bufferReader = new BufferedReader(
					new InputStreamReader(urlCon.getInputStream()));

			JSONObject json = null;
			Boolean isSupported = false;

			try {
				// Only the first line of the response is parsed, so the JSON must arrive on a
				// single line. An empty response counts as malformed.
				String firstLine = bufferReader.readLine();
				if (firstLine == null) {
					throw new JSONException("Empty response");
				}
				json = new JSONObject(firstLine);

				// getString throws when a key is missing. The catch below then leaves isSupported
				// false, so the update dialog appears even though the server answered.
				String splashScreenUrl = json.getString("SplashscreenUrl");
				String logoUrl = json.getString("StoreLogoUrl");
				
				String res = json.getString("Result");
				
				if (res.contains("SUPPORTED")) {
					isSupported = true;

					final ImageView plcItemImage = (ImageView) findViewById(R.id.splashcreenplaceholder);
					final ImageView plcLogoImage = (ImageView) findViewById(R.id.storelogoplaceholder);
					
					DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheOnDisc(true)
					.showStubImage(R.drawable.ultimatum_splash)
					.imageScaleType(ImageScaleType.NONE).build();
						
					// Once the splash image arrives, the listener reveals the progress bar and the
					// logo placeholder. Until then the stub drawable is shown.
					ImageLoader.getInstance().displayImage(splashScreenUrl, plcItemImage, options,
										new SimpleImageLoadingListener() {
											@Override
											public void onLoadingComplete (String imageUri, View view, final Bitmap loadedImage) {
												((ImageView) view)
												.setImageBitmap(loadedImage);
												mProgressBar.setVisibility(View.VISIBLE);
												plcLogoImage.setVisibility(View.VISIBLE);
											}
										});
					
				
					// The logo is only requested when the server sent a non-empty URL. Otherwise
					// its placeholder stays empty.
					if (logoUrl.length() > 0) {
					ImageLoader.getInstance().displayImage(logoUrl, plcLogoImage, options,
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete (String imageUri, View view, final Bitmap loadedImage) {
									((ImageView) view)
									.setImageBitmap(loadedImage);
					}});
		 }
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				bufferReader.close();
			}

			
			// Reached both for an explicit unsupported result and for a malformed or empty
			// response, because both leave isSupported false.
			if (isSupported == false) {
				AlertDialog alertDialog = new AlertDialog.Builder(this)
						.create();

				// Setting Dialog Title
				alertDialog.setTitle("Update noodzakelijk");

				// Setting Dialog Message
				alertDialog
						.setMessage("Deze versie wordt niet meer ondersteund. Installeer de meest recente versie a.u.b.");

				// Setting OK Button
				alertDialog.setButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// finish() alone would leave the process running, so the process
								// is killed right after.
								finish();
								Process.killProcess(Process.myPid());
							}
						});

				// Showing Alert Message
				alertDialog.show();
			} else {
				
				if (Globals.WCFBaseUrl != "") {
					if (hasNetworkConnection) {
					}
				}
			}
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An active network that is still connecting counts as online. getActiveNetworkInfo returns
	 * null when there is no active network, which yields false.
	 */
	public boolean checkOnlineState() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni != null && ni.isConnectedOrConnecting());
	}
    private Boolean hasNetworkConnection; 
	/**
	 * A connected result needs no action. Only a failed check raises the same exit dialog that
	 * onCreate shows.
	 */
	@Override
	public void onTaskComplete(Boolean isConnected) {

		if (isConnected) {

		} else {
			showNoNetworkConnectionAlert();
		}

	}

	/**
	 * Same dialog as the offline branch in onCreate. Its OK button terminates the whole process.
	 */
	private void showNoNetworkConnectionAlert() {

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		// Setting Dialog Title
		alertDialog.setTitle("Controleer internet verbinding");

		// Setting Dialog Message
		alertDialog
				.setMessage("Er is geen verbinding met het internet. De applicatie werkt mogelijk niet of niet goed.");

		// Setting OK Button
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		});

		// Showing Alert Message
		alertDialog.show();

	}
	
	/**
	 * Fetches the Init response on a worker thread and decides the next screen in onPostExecute on
	 * the UI thread. The version name is resolved in onPreExecute, before the worker starts, so
	 * doInBackground only does network work.
	 */
	private class JSONParse extends AsyncTask<String, String, JSONObject> {

		private ProgressDialog pDialog;
		private String line = "false";
		private String versionName = "0.0";
		String splashScreenUrl = "";
		String logoUrl = "";
		Boolean isSupported = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			try {
				PackageInfo pInfo = SplashActivity.this.getPackageManager()
						.getPackageInfo(SplashActivity.this.getPackageName(), 0);
				versionName = pInfo.versionName;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}

		}

		@Override
		protected JSONObject doInBackground(String... args) {
				try {

				// registrationId is read at this moment, so the device id is empty if GCM
				// registration has not yet finished.
				URL appUrl = new URL(Globals.WCFBaseUrl + "Init" + "?version="
						+ versionName + "&screenResolution=" + screenResolution
						+ "&platform=ANDROID_APP" + "&deviceRegistrationId="
						+ registrationId + "&storeId=" + Globals.StoreId);

				URLConnection urlCon = appUrl.openConnection();

				BufferedReader bufferReader = new BufferedReader(
						new InputStreamReader(urlCon.getInputStream()));

				try {
					// jsonResponse keeps its previous value, initially null, when the read or
					// parse fails or the response is empty.
					String firstLine = bufferReader.readLine();
					if (firstLine == null) {
						throw new JSONException("Empty response");
					}
					jsonResponse = new JSONObject(firstLine);

				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					bufferReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Returns the shared field rather than a local, so a failed read returns null on a
			// first run.
			return jsonResponse;

		}

		/**
		 * Starts the main activity when this app version is supported.
		 * **/
		@Override
		protected void onPostExecute(final JSONObject result) {
			// result is null when the Init request failed; the splash screen then stays.
			if (result == null) {
				return;
			}
			try {
				splashScreenUrl = result.getString("SplashscreenUrl");
				logoUrl = result.getString("StoreLogoUrl");
				String res = result.getString("Result");
				
				// Any result without "SUPPORTED" does nothing here, so the splash screen simply
				// stays open. Unlike InitSession, no update dialog is shown.
				if (res.contains("SUPPORTED")) {
					isSupported = true;

					final ImageView plcItemImage = (ImageView) findViewById(R.id.splashcreenplaceholder);
					final ImageView plcLogoImage = (ImageView) findViewById(R.id.storelogoplaceholder);
					
					DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheOnDisc(true)
					.showStubImage(R.drawable.ultimatum_splash)
					.imageScaleType(ImageScaleType.NONE).build();
					
					// include parameter in link? (link://param/param/)
					Uri myURI = SplashActivity.this.getIntent().getData();
					if (myURI != null) {
						Bundle b = new Bundle();
						try {
							// Each query parameter of the launching link becomes a String extra.
							// For a repeated name, the later value wins: with ?table=4&table=5,
							// table is "5".
							List<NameValuePair> params = URLEncodedUtils.parse(
									new URI(myURI.toString()), "UTF-8");
							for (NameValuePair param : params) {
								String pName = param.getName();
								String pValue = param.getValue();
								b.putString(pName, pValue);
							}
						} catch (URISyntaxException e1) {
							e1.printStackTrace();
						}
						
						// Put after the link parameters, so these two keys override any link
						// parameters with the same names.
						b.putString("splashScreenUrl", splashScreenUrl);
						b.putString("storeLogoUrl", logoUrl);
						
						// finish() only schedules this activity to close, so startActivity below
						// still runs and MainActivity replaces the splash screen.
						finish();
						Intent mainIntent = new Intent(SplashActivity.this,
								MainActivity.class);
						mainIntent.putExtras(b);
						startActivity(mainIntent);

					} else {
						
							// Without a link, the bundle carries only the two image URLs.
							// jsonResponse is the same object as result here, so these reads give
							// the same values.
							Bundle b = new Bundle();
							try {
								b.putString("splashScreenUrl", jsonResponse.getString("SplashscreenUrl"));
								b.putString("storeLogoUrl", jsonResponse.getString("StoreLogoUrl"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							finish();
							Intent mainIntent = new Intent(SplashActivity.this,
									MainActivity.class);
							mainIntent.putExtras(b);
							startActivity(mainIntent);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}	

}
