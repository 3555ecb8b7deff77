// Stand-in for Google Cloud Messaging's client (a sign-in-like push service, not served by any
// registry here): register mints a registration id on the device instead of asking Google's servers.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** A new id for each registration, made from the sender ids, the package and a random part. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty())
            throw new IOException("MISSING_SENDER_ID");
        String seed = String.join(",", senderIds) + ":" + context.getPackageName() + ":" + UUID.randomUUID();
        return UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "");
    }

    public String getMessageType(Intent intent) {
        // Any action passes here; the real one gives null for intents other than c2dm RECEIVE.
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
    }
}
