/*
 * Checks the argument rules of the public tag, channel and username calls: names are trimmed, and
 * blank, empty, over-long, past, null or zero arguments queue nothing. Each test begins with a new
 * SDK started by init, and data reads the last queued message of a type.
 */
package com.valnoto.android;

import static com.valnoto.android.SdkState.data;
import static com.valnoto.android.SdkState.prefs;
import static com.valnoto.android.SdkState.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valnoto.android.messages.MessageType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    /**
     * 51 characters, a length that every name call below refuses.
     */
    private static final String NAME_OF_51 = String.join("", Collections.nCopies(51, "n"));

    @Before
    public void setUp() throws Exception {
        SdkState.restart();
        ValnoTo.init(Robolectric.buildActivity(Activity.class).setup().get(), "123456789", "appKey", "userKey");
    }

    @Test
    public void tagsAreAddedAndRemoved() throws Exception {
        ValnoTo.addTag("  news  ");
        ValnoTo.removeTag("sports");
        ValnoTo.removeAllTags();
        // The tag is trimmed; ADD_TAG carries it with an empty second field, and REMOVE_ALL_TAGS
        // carries no data.
        assertEquals(Arrays.asList("news", ""), data(MessageType.ADD_TAG));
        assertEquals(Arrays.asList("sports"), data(MessageType.REMOVE_TAG));
        assertEquals(Arrays.asList(), data(MessageType.REMOVE_ALL_TAGS));

        ValnoTo.addTag("   ");
        ValnoTo.addTag(NAME_OF_51);
        ValnoTo.removeTag("");
        ValnoTo.removeTag(NAME_OF_51);
        // Three, from the valid calls above; none of the four invalid ones is queued.
        assertEquals(3, queue().size());
    }

    @Test
    public void channelsAreSubscribedUntilTheirEnd() throws Exception {
        Calendar until = new GregorianCalendar(2100, Calendar.JANUARY, 1);
        ValnoTo.subscribeToChannelUntil(" promo ", until);
        // The expiry is sent in seconds, the calendar's milliseconds divided by 1000.
        assertEquals(Arrays.asList("promo", String.valueOf(until.getTimeInMillis() / 1000)), data(MessageType.ADD_TAG_WITH_EXPIRY));

        // 60 minutes from now is now plus 3600 s; 5 s of slack covers the time between this line
        // and the call.
        long inAnHour = System.currentTimeMillis() / 1000 + 3600;
        ValnoTo.subscribeToChannelFor("flash", 60);
        assertEquals("flash", data(MessageType.ADD_TAG_WITH_EXPIRY).get(0));
        assertTrue(Math.abs(Long.parseLong(data(MessageType.ADD_TAG_WITH_EXPIRY).get(1)) - inAnHour) <= 5);

        ValnoTo.subscribeToChannelUntil("promo", new GregorianCalendar(2000, Calendar.JANUARY, 1));
        ValnoTo.subscribeToChannelUntil("promo", null);
        ValnoTo.subscribeToChannelUntil(NAME_OF_51, until);
        ValnoTo.subscribeToChannelFor("flash", 0);
        // Two, from the valid calls above: a past date, a null date, a 51-character name and zero
        // minutes queue nothing.
        assertEquals(2, queue().size());
    }

    @Test
    public void theUsernameIsStoredAndReported() throws Exception {
        ValnoTo.setUsername(" alice ");
        assertEquals("alice", prefs().getString("USERNAME"));
        assertEquals(Arrays.asList("DB_USERNAME", "alice", ""), data(MessageType.CHANGE_INFO));

        ValnoTo.setUsername("al");
        ValnoTo.setUsername(String.join("", Collections.nCopies(256, "a")));
        assertEquals("alice", prefs().getString("USERNAME"));
        // The 2-character and 256-character names are refused, so the stored name stays and only
        // the first CHANGE_INFO is queued.
        assertEquals(1, queue().size());
    }
}
