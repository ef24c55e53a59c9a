package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging from Play services (play-services-gcm is not served with
 * these members). The push service is not rebuilt: register hands out a registration id made on
 * the device, and a message arrives only when a test or the start example delivers a
 * com.google.android.c2dm.intent.RECEIVE intent itself, as Google would.
 */
public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging instance;
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return instance;
	}

	/** Returns a new registration id for this app and the given sender ids. */
	public String register(String... senderIds) {
		String senders = senderIds.length == 0 ? "" : senderIds[0];
		return context.getPackageName() + ":" + senders + ":" + UUID.randomUUID();
	}

	/** A message without a message_type extra is a plain data message, as with the real service. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
