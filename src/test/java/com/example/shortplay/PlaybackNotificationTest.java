/*
 * Tests the playback notification and media session hooks. play opens a titled video from a local
 * RangeServer, after which notification 2001 shows the title and a toggle action whose label
 * follows the player. The buttons are pressed by sending their broadcast actions, and
 * PlaybackSessionCallback's pause, play and stop are checked for the same effects.
 */
package com.example.shortplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.player.PlaybackNotifier;
import app.player.PlaybackSessionCallback;
import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackNotificationTest {
    private Dart dart;
    private NotificationManager manager;

    private ExoPlayer play() throws Exception {
        dart = new Dart();
        manager = (NotificationManager) dart.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        RangeServer server = new RangeServer(RangeServer.video(50000, 1));
        dart.call("openVideo", "playerId", 1, "url", server.url("/n.mp4"), "title", "第一集");
        return dart.activity.playerController.currentCard().player;
    }

    private String toggleLabel() {
        Notification notification = shadowOf(manager).getNotification(2001);
        // The first action is the play and pause toggle, and its title switches between the label
        // for playing and the label for paused.
        return notification.actions[0].title.toString();
    }

    private void broadcast(String action) {
        // setPackage keeps the broadcast within this app, and idling the main looper runs the
        // receiver before the asserts.
        dart.activity.sendBroadcast(new Intent(action).setPackage(dart.activity.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationFollowsPlaybackAndItsButtons() throws Exception {
        ExoPlayer player = play();
        Notification notification = shadowOf(manager).getNotification(2001);
        assertEquals("第一集", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("暂停", toggleLabel());

        broadcast(PlaybackNotifier.ACTION_TOGGLE);
        assertFalse(player.isPlaying());
        assertEquals("继续", toggleLabel());
        broadcast(PlaybackNotifier.ACTION_TOGGLE);
        assertTrue(player.isPlaying());

        broadcast(PlaybackNotifier.ACTION_CLOSE);
        assertFalse(player.isPlaying());
        // Close pauses the player and cancels notification 2001.
        assertNull(shadowOf(manager).getNotification(2001));
    }

    @Test
    public void sessionPauseAndStopActLikeTheButtons() throws Exception {
        ExoPlayer player = play();
        // A callback created here on its own still reaches the open player.
        PlaybackSessionCallback callback = new PlaybackSessionCallback();
        callback.onPause();
        // The effect shows only after posted work runs, so each step waits through Dart.await.
        Dart.await(() -> !player.isPlaying());
        assertEquals("继续", toggleLabel());
        callback.onPlay();
        Dart.await(player::isPlaying);
        assertEquals("暂停", toggleLabel());
        callback.onStop();
        Dart.await(() -> !player.isPlaying());
        assertNull(shadowOf(manager).getNotification(2001));
    }

    @Test
    public void closingTheFloatingPlayerTellsDart() throws Exception {
        dart = new Dart();
        assertEquals(null, dart.call("startFloating"));
        // FloatingPlayerService.player is static, so it can be closed without the service being
        // created, and closing still sends floatClosed to Dart.
        FloatingPlayerService.player.close();
        assertTrue(dart.received.contains("floatClosed"));
    }
}
