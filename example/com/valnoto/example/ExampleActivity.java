package com.valnoto.example;

import android.app.Activity;
import android.os.Bundle;

import com.valnoto.android.ValnoTo;

/** The shortest app that uses the SDK: its first activity starts it and tells it of resumes and pauses. */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init comes before every other ValnoTo call here; the calls below act on the SDK it
        // starts.
        ValnoTo.init(this, "123456789", "exampleAppKey", "exampleUserKey");
        ValnoTo.addTag("news");
        ValnoTo.setUsername("alice");
        // The subscription ends 60 minutes from now, so the expiry sent is the current time plus
        // 3600 seconds.
        ValnoTo.subscribeToChannelFor("flash-sale", 60);
        ValnoTo.enableGeofencing();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ValnoTo.onResume();
    }

    @Override
    protected void onPause() {
        // Telling the SDK of each pause starts LifecycleService, which ends the session if the app
        // stays in the background.
        ValnoTo.onPause();
        super.onPause();
    }
}
