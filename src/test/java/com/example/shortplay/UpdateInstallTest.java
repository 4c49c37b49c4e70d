/*
 * Runs the app's installApk call against APK files written to the cache folder, with Robolectric's
 * package manager playing both the installed package and its parse of each file. Each test makes
 * one file and sets what the parse reports. It then checks one of two outcomes: a null reply with
 * a started view intent, or an error reply whose first item is the refusal code.
 */
package com.example.shortplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The "installApk" call vets a downloaded APK and starts the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateInstallTest {
    static final String PKG = "com.example.shortplay";
    final Dart dart = new Dart();

    {
        // Edits the app's own installed entry to version 10 and one signer, the baseline every
        // test compares against.
        PackageInfo own = shadowOf(dart.activity.getPackageManager()).getInternalMutablePackageInfo(PKG);
        own.setLongVersionCode(10);
        own.signingInfo = signer("0a0b");
    }

    static SigningInfo signer(String hex) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{new Signature(hex)});
        return info;
    }

    /** Writes an APK file under the cache folder and plays the package manager's parse of it (null: unparsable). */
    String apk(String path, String pkg, long version) throws Exception {
        // The canonical path is both the key the parse is registered under and the path the app is
        // given, so the two match.
        File file = new File(dart.activity.getCacheDir(), path).getCanonicalFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{'P', 'K', 3, 4});
        // With pkg null no parse is registered, which the tests treat as an unparsable APK.
        if (pkg != null) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.setLongVersionCode(version);
            info.signingInfo = signer("0a0b");
            shadowOf(dart.activity.getPackageManager()).setPackageArchiveInfo(file.getPath(), info);
        }
        return file.getPath();
    }

    Object install(String path) {
        // Every test sends allowOtherPackage false, so the package-name check applies.
        return dart.call("installApk", "path", path, "allowOtherPackage", false);
    }

    /** The error code of the reply. */
    String refusal(String path) {
        // An error reply is a list whose first item is the code; a success reply is null, as the
        // first test expects.
        return (String) ((List<?>) install(path)).get(0);
    }

    @Test
    public void newerSameSignedApkStartsInstaller() throws Exception {
        // Version 11 against the installed 10 with the same signer is accepted: a view intent for
        // a file-provider content URI starts, granting read permission.
        assertEquals(null, install(apk("updates/new.apk", PKG, 11)));
        Intent intent = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://" + PKG + ".fileprovider/updates/new.apk", intent.getData().toString());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void olderApkIsNotNewer() throws Exception {
        assertEquals("NOT_NEWER", refusal(apk("updates/old.apk", PKG, 9)));
    }

    @Test
    public void otherPackageIsWrongApp() throws Exception {
        assertEquals("WRONG_APP", refusal(apk("updates/other.apk", "com.other", 11)));
    }

    @Test
    public void otherSignerIsWrongSignature() throws Exception {
        String path = apk("updates/resigned.apk", PKG, 11);
        // The installed signer is swapped after the file is made, so the file's signer no longer
        // matches.
        shadowOf(dart.activity.getPackageManager()).getInternalMutablePackageInfo(PKG).signingInfo = signer("0c0d");
        assertEquals("WRONG_SIGNATURE", refusal(path));
    }

    @Test
    public void unparsableFileIsInvalid() throws Exception {
        assertEquals("INVALID_APK", refusal(apk("updates/junk.apk", null, 0)));
    }

    @Test
    public void pathOutsideUpdatesIsInvalid() throws Exception {
        // The file sits directly in the cache folder, not under updates, so even a newer
        // same-signed parse is refused and nothing starts.
        assertEquals("INVALID_APK", refusal(apk("elsewhere.apk", PKG, 11)));
        assertEquals(null, shadowOf(dart.activity).getNextStartedActivity());
    }
}
