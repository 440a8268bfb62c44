/*
 * Runs the launch path once outside the assertions and prints its outcome, reusing AppTest's
 * finishTasks and alertTitles, so it waits just as they do and lists every dialog shown. The
 * service stops in finally, freeing the port even when a step throws.
 */
package com.quavaro.josephgrillvenlo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.quavaro.stubs.StoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as the host would do it: starts the web service stand-in, launches
 * SplashActivity as the launcher does, or with a VIEW intent for the link in -Dlink, runs the main
 * looper until MainActivity shows and prints what came back. README names the command; the plain
 * test run leaves this out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		StoreService service = new StoreService();
		service.start();
		try {
			// An empty link, the default, gives the launcher start.
			String link = System.getProperty("link", "");
			Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					: new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
			AppTest.finishTasks();
			// Null when the splash screen did not start MainActivity.
			Intent next = shadowOf(splash).getNextStartedActivity();
			if (next != null) {
				MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
				// A fixed second, not a condition, for background work before idling posts its
				// results.
				Thread.sleep(1000);
				shadowOf(Looper.getMainLooper()).idle();
				System.out.println("== MainActivity loads: "
						+ shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
			} else {
				System.out.println("== the splash screen stays");
			}
			System.out.println("== requests the web service stand-in received:");
			service.requests.forEach(System.out::println);
			System.out.println("== dialogs shown: " + AppTest.alertTitles());
		} finally {
			service.stop();
		}
	}
}
