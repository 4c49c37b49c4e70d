/*
 * Stands in for the Dart side of the app in Robolectric tests. The constructor builds MainActivity
 * and points the engine's outgoing messages at this object. call sends one method call on the
 * player channel and pumps the main looper until one of the Result methods appends an answer to
 * replies. Messages the app sends are logged in received.
 */
package com.example.shortplay;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** Plays the Dart side in tests: starts the app, sends calls, keeps replies and what the app sends. */
final class Dart implements MethodChannel.Result, BinaryMessenger.DartSide {
    final MainActivity activity;
    final List<Object> replies = new ArrayList<>();
    final List<Object> received = new ArrayList<>();

    Dart() {
        // The user has allowed notifications and drawing over other apps.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // From here on, each message the app sends to Dart lands in onMessage.
        activity.flutterEngine.dartExecutor.dartSide = this;
    }

    Object call(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        // keyValues must alternate a String key and its value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        // The answer to this call is the first one appended after this index, which is the one
        // returned below.
        int before = replies.size();
        activity.flutterEngine.dartExecutor.callFromDart(MainActivity.PLAYER_CHANNEL, new MethodCall(method, args), this);
        await(() -> replies.size() > before);
        return replies.get(before);
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling runs work posted to the main looper, where the app's answers arrive; the 10 s
            // limit counts wall-clock time, not looper time.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short real pause lets background threads, such as network loads, make
                // progress between polls.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void success(Object result) {
        replies.add(result);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        // An error becomes a two-item list of code and message, so tests compare it with
        // Arrays.asList; the details are dropped.
        replies.add(Arrays.asList(errorCode, errorMessage));
    }

    @Override
    public void notImplemented() {
        // Kept as a plain string so an unknown method can be checked with equals.
        replies.add("notImplemented");
    }

    @Override
    public void onMessage(String channel, String method, Object arguments, MethodChannel.Result reply) {
        // An event keeps only its arguments and any other method keeps only its name, such as
        // floatClosed; reply is left unanswered.
        received.add(method.equals("event") ? arguments : method);
    }
}
