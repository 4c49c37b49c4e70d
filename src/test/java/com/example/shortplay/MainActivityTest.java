/*
 * Starts the activity through Dart and checks three things: listenEvents answers null, the event
 * sink is bound to EVENT_CHANNEL, and an unknown method answers with the notImplemented marker.
 */
package com.example.shortplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndAnswersThroughItsChannel() {
        Dart dart = new Dart();
        assertNotNull(dart.activity.playerController);
        assertEquals(null, dart.call("listenEvents"));
        assertEquals(MainActivity.EVENT_CHANNEL, dart.activity.playerController.eventSink.channel.name);
        assertEquals("notImplemented", dart.call("noSuchMethod"));
    }
}
