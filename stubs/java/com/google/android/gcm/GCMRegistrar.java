// Stand-in for the old GCM client library (a sign-in-like push service, not served by any registry
// here): the registration id is minted on the device and handed back as the library's demo app got
// it, a DISPLAY_MESSAGE broadcast with the id in "message" (or the failure in "error").
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public final class GCMRegistrar {
    private static final String DISPLAY_MESSAGE_ACTION = "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";

    private GCMRegistrar() {}

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        try {
            // Runs at once on the caller's thread; the real register only sends a request and
            // returns.
            intent.putExtra("message", GoogleCloudMessaging.getInstance(context).register(senderIds));
        } catch (IOException e) {
            intent.putExtra("error", e.getMessage());
        }
        context.sendBroadcast(intent);
    }
}
