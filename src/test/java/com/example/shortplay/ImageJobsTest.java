/*
 * Runs the app's saveImage, saveImageToGallery and shareImage calls on a small file in the cache
 * folder. It checks where the bytes end up: the app's external Pictures folder, a MediaStore row,
 * or a chooser with a content URI. Each test instance gets its own Dart and activity. The last
 * test makes the app see an older API level so that it reaches the storage-permission path.
 */
package com.example.shortplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Saving and sharing a PNG through the app's method calls. */
@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest {
    final Dart dart = new Dart();
    /**
     * The first four bytes begin a PNG signature, and the rest only gives the copy checks some
     * bytes to compare.
     */
    final byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    String image() throws Exception {
        File file = new File(dart.activity.getCacheDir(), "poster.png");
        Files.write(file.toPath(), png);
        return file.getPath();
    }

    @Test
    public void savesCopyIntoAppPictures() throws Exception {
        String name = (String) dart.call("saveImage", "path", image());
        // The saved name is returned to Dart; only its pattern is checked, not the digits.
        assertTrue(name, name.matches("dazui_\\d+\\.png"));
        File copy = new File(dart.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        assertArrayEquals(png, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void savesToGalleryThroughMediaStore() throws Exception {
        String name = (String) dart.call("saveImageToGallery", "path", image());
        assertTrue(name, name.matches("dazui_\\d+\\.png"));
        // Robolectric's FakeMediaProvider keeps the row and its file
        ContentResolver resolver = dart.activity.getContentResolver();
        // The fresh FakeMediaProvider gives the first inserted image id 1.
        Uri row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        try (Cursor c = resolver.query(row, new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // IS_PENDING of 0 shows the row was finished after the write, and RELATIVE_PATH places
            // it under Pictures/Dazui.
            assertEquals(Arrays.asList(name, "image/png", "Pictures/Dazui", "0"),
                    Arrays.asList(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
        }
        try (InputStream in = resolver.openInputStream(row)) {
            assertArrayEquals(png, in.readAllBytes());
        }
    }

    @Test
    public void sharesThroughChooser() throws Exception {
        assertEquals(null, dart.call("shareImage", "path", image(), "text", "watch this"));
        Intent chooser = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The stream is a URI under the FileProvider authority and its cache mapping for
        // poster.png, not a file path.
        assertEquals(Uri.parse("content://com.example.shortplay.fileprovider/cache/poster.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // The read grant lets the app chosen in the chooser open that URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("watch this", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void galleryBelow29AsksForStoragePermission() throws Exception {
        shadowOf(dart.activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // only SDK 35's android-all is here, so the app is made to see API 28 for this call
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field; ReflectionHelpers overwrites it, and the finally block
        // restores it so that later code sees the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            // Below API 29 and without the permission, the call answers an IMAGE_FAILED error and
            // the activity asks for WRITE_EXTERNAL_STORAGE.
            assertEquals(Arrays.asList("IMAGE_FAILED", "需要存储权限"), dart.call("saveImageToGallery", "path", image()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(dart.activity).getLastRequestedPermission().requestedPermissions);
    }
}
