/*
 * Tests the floating player overlay. Each test opens a video from a local RangeServer as player 3,
 * asks the app to start floating, and then builds FloatingPlayerService from the intent the
 * activity started, because Robolectric only records that intent. The tests drive the overlay
 * window with fake surface callbacks, button clicks and touch events. They check where the
 * player's video goes, which components start or stop, and when the controls show.
 */
package com.example.shortplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import androidx.media3.exoplayer.ExoPlayer;

@RunWith(RobolectricTestRunner.class)
public class FloatingPlayerTest {
    private Dart dart;
    private ExoPlayer player;
    private FloatingPlayerService service;
    private FrameLayout window;

    @Before
    public void open() throws Exception {
        dart = new Dart();
        RangeServer server = new RangeServer(RangeServer.video(50000, 2));
        dart.call("openVideo", "playerId", 3, "url", server.url("/f.mp4"));
        // Read after openVideo has answered, so the current card holds the player just opened.
        player = dart.activity.playerController.currentCard().player;
        dart.call("startFloating");
        // startFloating must come first, because the service is created here only from the intent
        // it produced.
        Intent started = shadowOf(dart.activity).getNextStartedService();
        assertEquals(FloatingPlayerService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(FloatingPlayerService.class, started).create().get();
        window = service.window.getOverlayView();
    }

    private void touch(int action, float x, float y) {
        // The down time and metaState are 0, and the event time is the Robolectric clock's uptime.
        window.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private View button(int index) {
        return ((ViewGroup) service.controlsView).getChildAt(index);
    }

    @Test
    public void floatingPlayerShowsTheVideoAndCloses() {
        SurfaceView surfaceView = (SurfaceView) ((ViewGroup) window.getChildAt(0)).getChildAt(0);
        Surface surface = new Surface(new SurfaceTexture(9));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        // Firing surfaceCreated on the view's own callbacks, with a holder that returns the test
        // surface, makes the service hand that surface to the player.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(holder);
        assertSame(surface, player.videoSurface);

        // Button 0 closes the floating player: the video goes back to the card's surface, the
        // service is stopped and Dart receives floatClosed.
        button(0).performClick();
        assertSame(dart.activity.playerController.currentCard().surface, player.videoSurface);
        assertEquals(FloatingPlayerService.class.getName(), shadowOf(dart.activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(dart.received.contains("floatClosed"));

        // Closing leaves the window attached; hide removes it, and the second hide on the removed
        // window must not throw.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews().contains(window));
        service.window.hide();
        service.window.hide();
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews().contains(window));
    }

    @Test
    public void openAppBringsTheActivityBackAndStops() {
        // Button 1 reopens MainActivity and the service then stops itself.
        button(1).performClick();
        Intent intent = shadowOf(service).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void dragMovesByTheOffsetAndTapShowsControlsForAWhile() throws Exception {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        int x = params.x, y = params.y;
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // A move of 5 by 8 px from the down point leaves params.x unchanged.
        touch(MotionEvent.ACTION_MOVE, 105, 108);
        assertEquals(x, params.x);
        // From the down point at 100, 100 this move is 30.7 by 40, and the window shifts by 30 and
        // 40, so the fractional part is cut off.
        touch(MotionEvent.ACTION_MOVE, 130.7f, 140);
        assertEquals(x + 30, params.x);
        assertEquals(y + 40, params.y);
        touch(MotionEvent.ACTION_UP, 130.7f, 140);
        // A drag does not count as a tap, so the controls stay hidden.
        assertEquals(View.GONE, service.controlsView.getVisibility());

        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        // A quick tap shows the controls, and 3 s of looper time hides them again.
        assertEquals(View.VISIBLE, service.controlsView.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.GONE, service.controlsView.getVisibility());

        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // The press is held for 400 ms of real time. After release the controls are still shown at
        // 3 s of looper time and are gone by 5 s.
        Thread.sleep(400);
        touch(MotionEvent.ACTION_UP, 10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.VISIBLE, service.controlsView.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.GONE, service.controlsView.getVisibility());
    }
}
