package com.example.shortplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/** Issue 10: saving and sharing a PNG through the app's method calls. */
@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest {
    final Dart dart = new Dart();
    final byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    String image() throws Exception {
        File file = new File(dart.activity.getCacheDir(), "poster.png");
        Files.write(file.toPath(), png);
        return file.getPath();
    }

    @Test
    public void savesCopyIntoAppPictures() throws Exception {
        String name = (String) dart.call("saveImage", "path", image());
        assertTrue(name, name.matches("dazui_\\d+\\.png"));
        File copy = new File(dart.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        assertArrayEquals(png, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void savesToGalleryThroughMediaStore() throws Exception {
        ShadowContentResolver resolver = shadowOf(dart.activity.getContentResolver());
        resolver.setNextDatabaseIdForInserts(6); // the row inserted next gets id 7
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        Uri row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7);
        resolver.registerOutputStream(row, written);

        String name = (String) dart.call("saveImageToGallery", "path", image());
        assertTrue(name, name.matches("dazui_\\d+\\.png"));
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(name, inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/png", inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Pictures/Dazui", inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        System.err.println("DBG " + resolver.getInsertStatements().get(0).getContentProvider() + " " + org.robolectric.util.ReflectionHelpers.getField(resolver, "nextDatabaseIdForInserts") + " " + (org.robolectric.shadow.api.Shadow.extract(dart.activity.getContentResolver()) == resolver) + " " + (dart.activity.installer.activity == dart.activity) + " " + (dart.activity.getContentResolver() == dart.activity.getContentResolver()) + " " + resolver.getStatements().size() + " " + resolver.getUpdateStatements().get(0).getUri() + " " + resolver.getInsertStatements().get(0).getUri());
        assertArrayEquals(png, written.toByteArray());
        assertEquals(row, resolver.getUpdateStatements().get(0).getUri());
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    @Test
    public void sharesThroughChooser() throws Exception {
        assertEquals(null, dart.call("shareImage", "path", image(), "text", "watch this"));
        Intent chooser = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Uri.parse("content://com.example.shortplay.fileprovider/cache/poster.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("watch this", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void galleryBelow29AsksForStoragePermission() throws Exception {
        shadowOf(dart.activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            assertEquals(Arrays.asList("IMAGE_FAILED", "需要存储权限"), dart.call("saveImageToGallery", "path", image()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(dart.activity).getLastRequestedPermission().requestedPermissions);
    }
}
