/*
 * Stand-in for Google Cloud Messaging (the library and its service are not served). register() hands out a
 * registration id while the device is online, as the service would, and fails with SERVICE_NOT_AVAILABLE when it is
 * not; pushes arrive as the com.google.android.c2dm.intent.RECEIVE broadcast, whose type getMessageType() reads.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
		}
		// The sender ids are ignored and the id is made up locally, unlike the library, which gets
		// it from the messaging service.
		return "APA91" + UUID.randomUUID().toString().replace("-", "");
	}

	public String getMessageType(Intent intent) {
		if (!RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
