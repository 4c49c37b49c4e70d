/*
 * Checks how FlutterHost and the Flutter views use Android surfaces. The host's SurfaceView or
 * TextureView hands its surface to the open video's ExoPlayer. The Flutter surface and texture
 * views connect, resize and disconnect the engine's renderer through FlutterJNI. The Flutter
 * loader picks an AOT library from the native library folder. Surface callbacks are fired by hand,
 * and holder swaps a view's fake holder so that getSurface returns a surface the test made.
 */
package com.example.shortplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import app.player.FlutterHost;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import java.io.File;
import java.time.Duration;
import java.util.Collection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import androidx.media3.exoplayer.ExoPlayer;
import io.flutter.embedding.android.FlutterTextureView;
import io.flutter.embedding.android.FlutterSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class FlutterSurfacesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Gives the view a holder whose Surface is the given one; returns the view's callbacks. */
    private static Collection<SurfaceHolder.Callback> holder(SurfaceView view, Surface surface) {
        // The callbacks are read from the current holder before it is replaced, because the views
        // registered them there and the new holder starts without them.
        Collection<SurfaceHolder.Callback> callbacks = shadowOf(view).getFakeSurfaceHolder().getCallbacks();
        // The shadow keeps its holder in a private field, so reflection swaps in one whose
        // getSurface returns the given surface; getHolder then hands out this one.
        ReflectionHelpers.setField(shadowOf(view), "fakeSurfaceHolder", new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        });
        return callbacks;
    }

    @Test
    public void hostViewHandsItsSurfacesToThePlayerAndTicks() throws Exception {
        Dart dart = new Dart();
        FlutterHost host = dart.activity.host;
        // Each 500 ms of looper time moves the status label to the next tick text and background
        // color.
        for (String[] tick : new String[][] {{"tick 1", "#FF8800"}, {"tick 2", "#3355FF"}}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(tick[0], host.status.getText().toString());
            assertEquals(Color.parseColor(tick[1]), ((ColorDrawable) host.status.getBackground()).getColor());
        }

        dart.call("openVideo", "playerId", 2, "url", new RangeServer(RangeServer.video(50000, 4)).url("/v.mp4"));
        ExoPlayer player = dart.activity.playerController.currentCard().player;
        SurfaceView surfaceView = (SurfaceView) host.getChildAt(0);
        Surface surface = new Surface(new SurfaceTexture(8));
        // surfaceCreated on the host's SurfaceView makes the open player draw on the test's
        // surface.
        for (SurfaceHolder.Callback callback : holder(surfaceView, surface)) callback.surfaceCreated(surfaceView.getHolder());
        assertSame(surface, player.videoSurface);

        // A FlutterHost built with "texture" holds a TextureView instead, and its listener wraps
        // the new SurfaceTexture in a Surface for the same player.
        TextureView textureView = (TextureView) new FlutterHost(dart.activity, "texture", true).getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(9);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 180);
        assertSame(texture, shadowOf(player.videoSurface).getSurfaceTexture());
    }

    @Test
    public void flutterViewsConnectResizeAndDisconnectTheRenderer() {
        MainActivity activity = new Dart().activity;
        FlutterRenderer renderer = activity.flutterEngine.renderer;
        FlutterJNI jni = renderer.flutterJNI;
        SurfaceView surfaceView = (FlutterSurfaceView) activity.flutterContainer.getChildAt(0);
        Surface surface = new Surface(new SurfaceTexture(3));
        Collection<SurfaceHolder.Callback> callbacks = holder(surfaceView, surface);
        SurfaceHolder h = surfaceView.getHolder();
        // When the surface is created, FlutterJNI gets it and the renderer starts. A change passes
        // the new size, and destroying the surface clears it and stops rendering.
        for (SurfaceHolder.Callback callback : callbacks) callback.surfaceCreated(h);
        assertSame(surface, jni.surface);
        assertTrue(renderer.rendering);
        for (SurfaceHolder.Callback callback : callbacks) callback.surfaceChanged(h, 1, 640, 480);
        assertEquals("640x480", jni.width + "x" + jni.height);
        for (SurfaceHolder.Callback callback : callbacks) callback.surfaceDestroyed(h);
        assertNull(jni.surface);
        assertFalse(renderer.rendering);

        FlutterTextureView textureView = new FlutterTextureView(activity);
        textureView.attachToRenderer(renderer);
        SurfaceTexture texture = new SurfaceTexture(5);
        textureView.setSurfaceTexture(texture);
        TextureView.SurfaceTextureListener listener = textureView.getSurfaceTextureListener();
        // The texture view connects only once its texture is available, and it wraps that texture
        // in a new Surface for FlutterJNI.
        listener.onSurfaceTextureAvailable(texture, 100, 50);
        Surface connected = jni.surface;
        assertSame(texture, shadowOf(connected).getSurfaceTexture());
        assertTrue(renderer.rendering);
        listener.onSurfaceTextureSizeChanged(texture, 300, 200);
        assertEquals("300x200", jni.width + "x" + jni.height);
        // Destroying the texture detaches the renderer and releases the Surface the view made, so
        // that Surface turns invalid and the view drops it.
        listener.onSurfaceTextureDestroyed(texture);
        assertNull(jni.surface);
        assertFalse(renderer.rendering);
        assertFalse(connected.isValid());
        assertNull(textureView.surface);
    }

    @Test
    public void loaderStartsWithTheLastLibraryByName() throws Exception {
        File dir = folder.getRoot();
        // Sorted, the names are liba.so, libb.so and libz.txt. libz.txt sorts last but is skipped,
        // which leaves libb.so as the library passed to the engine.
        for (String name : new String[] {"libb.so", "libz.txt", "liba.so"}) assertTrue(new File(dir, name).createNewFile());
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = dir.getPath();
        FlutterLoader before = FlutterInjector.instance().loader;
        try {
            // Building the activity through Dart initializes the loader with this folder.
            new Dart();
            FlutterLoader loader = FlutterInjector.instance().loader;
            String arg = "--aot-shared-library-name=libb.so";
            assertArrayEquals(new String[] {arg}, loader.flutterJNI.shellArgs);
            // Later shell arguments are appended after the library argument and do not replace it.
            loader.ensureInitialized(RuntimeEnvironment.getApplication(), new String[] {"-a"});
            assertArrayEquals(new String[] {arg, "-a"}, loader.flutterJNI.shellArgs);
        } finally {
            // The injector's loader is shared across tests, so the one found before the test is
            // put back.
            FlutterInjector.instance().loader = before;
        }
    }
}
