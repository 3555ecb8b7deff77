/*
 * Checks how PrefsManager takes regId from an older preferences file. The value is carried over on
 * the first getInstance only, and a regId already in the new file is kept.
 */
package com.valnoto.android.data.preferences;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.valnoto.android.SdkState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsMigrationTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        SdkState.restart();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * commit writes at once, so the value is there when PrefsManager reads it.
     */
    private void store(String file, String regId) {
        app.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString("regId", regId).commit();
    }

    @Test
    public void theOldRegIdIsCarriedOverOnce() throws Exception {
        store("com.google.android.gcm", "old-token");
        assertEquals("old-token", PrefsManager.getInstance(app).getString("regId"));

        store("com.google.android.gcm", "later-token");
        // After restart a new PrefsManager is made, yet the later value in the old file is not
        // taken.
        SdkState.restart();
        assertEquals("old-token", PrefsManager.getInstance(app).getString("regId"));
    }

    @Test
    public void aRegIdAlreadyInTheNewFileWins() {
        store("com.google.android.gcm", "old-token");
        store("ElementPreferences", "new-token");
        assertEquals("new-token", PrefsManager.getInstance(app).getString("regId"));
    }
}
