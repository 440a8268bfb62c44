/*
 * Stand-in for the push service's client (Google Cloud Messaging), which no package registry
 * here serves. It talks to no server: register answers a registration id made once for this
 * app instance, which the app then reports to its store's web service.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging instance;

	private final String registrationId;

	private GoogleCloudMessaging(Context context) {
		registrationId = context.getPackageName() + ":" + UUID.randomUUID();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context);
		}
		return instance;
	}

	/**
	 * senderIds are ignored here; the real client sends them to the push service.
	 */
	public String register(String... senderIds) throws IOException {
		return registrationId;
	}
}
