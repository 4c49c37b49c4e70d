/*
 * The app's small helpers for logging, stream copying, name ordering and the storage permission.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;

public final class AppLog {
    public static final String TAG = "ShortPlay";

    private AppLog() {
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logError(Throwable error) {
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }

    public static long copy(InputStream input, OutputStream output) throws IOException {
        return ByteStreamsKt.copyTo(input, output, 8192);
    }

    public static int compare(String a, String b) {
        return a.compareTo(b);
    }

    public static int checkWriteStoragePermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestPermissions(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 1);
    }
}
