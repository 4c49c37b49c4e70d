/*
 * Wraps an activity to store and share PNG images and to vet a downloaded APK before installation.
 * The two save methods copy a source file under a timestamped name and return only that name. The
 * gallery variant uses MediaStore on API 29 and above and a permission-guarded public folder below
 * that. shareImage exposes a file to a chooser through FileProvider. validateApk checks, in order,
 * that the archive parses, that it belongs to this package unless allowed otherwise, that it has
 * the same signer set as the running app, and that its version code is strictly higher, throwing
 * UpdateException with a code at the first failure.
 */
package app.player;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import com.example.shortplay.MainActivity;

import kotlin.io.FilesKt;

import app.util.AppLog;
import kotlin.io.CloseableKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

public final class ApkInstaller {

    /**
     * Used as the Context for storage, permissions and package queries, and read directly by
     * ApkInstallTask to post its results.
     */
    public final Activity activity;

    public ApkInstaller(MainActivity activity, int kind) {
        // both variants keep the same activity
        switch (kind) {
            case 1:
                this.activity = activity;
                break;
            default:
                this.activity = activity;
                break;
        }
    }

    /**
     * Writes into the app-specific external Pictures folder, falling back to internal
     * files/Pictures when getExternalFilesDir returns null because external storage is
     * unavailable. The media scan is requested with no completion callback, so the method returns
     * before indexing finishes.
     */
    public String saveImageToAppPictures(File file) throws IOException {
        String directory = Environment.DIRECTORY_PICTURES;
        File externalFilesDir = this.activity.getExternalFilesDir(directory);
        if (externalFilesDir == null) {
            externalFilesDir = new File(this.activity.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        // mkdirs returns false when the folder already exists, so exists() is checked first to
        // keep that case from counting as failure.
        if (externalFilesDir.exists() || externalFilesDir.mkdirs()) {
            String fileName = "dazui_" + System.currentTimeMillis() + ".png";
            File target = new File(externalFilesDir, fileName);
            FilesKt.copyTo(file, target, false, 8192);
            MediaScannerConnection.scanFile(this.activity, new String[]{target.getAbsolutePath()}, new String[]{"image/png"}, null);
            return fileName;
        }
        throw new IllegalStateException("无法创建应用图片目录");
    }

    /**
     * Returns the chosen file name on success. On API 29 and above no storage permission is
     * involved, while older versions need WRITE_EXTERNAL_STORAGE and throw SecurityException after
     * requesting it.
     */
    public String saveImageToGallery(File file) throws IOException {
        String fileName = "dazui_" + System.currentTimeMillis() + ".png";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues contentValues = new ContentValues();
            // The image lands in a fixed subfolder under Pictures.
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Dazui");
            // Marking the row pending keeps other apps from seeing a partly written image until
            // the flag is cleared after the copy.
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
            ContentResolver contentResolver = this.activity.getContentResolver();
            Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (uri != null) {
                try {
                    OutputStream outputStream = contentResolver.openOutputStream(uri);
                    if (outputStream != null) {
                        try {
                            // When the copy throws, each stream is closed through
                            // Closeables.closeFinally and the error is rethrown. On success each
                            // stream is closed directly, input before output, and only then is the
                            // row published.
                            FileInputStream fileInputStream = new FileInputStream(file);
                            try {
                                AppLog.copy(fileInputStream, outputStream);
                            } catch (Throwable error) {
                                CloseableKt.closeFinally(fileInputStream, error);
                                throw error;
                            }
                            fileInputStream.close();
                        } catch (Throwable error) {
                            CloseableKt.closeFinally(outputStream, error);
                            throw error;
                        }
                        outputStream.close();
                        // Clearing first makes the update touch only IS_PENDING instead of
                        // rewriting name, type and path.
                        contentValues.clear();
                        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        contentResolver.update(uri, contentValues, null, null);
                        return fileName;
                    } else {
                        throw new IllegalStateException("无法写入相册");
                    }
                } catch (Exception e) {
                    // drop the half-written gallery entry
                    try {
                        // A failure to delete is only logged, so the caller still receives the
                        // original exception e.
                        contentResolver.delete(uri, null, null);
                    } catch (Throwable deleteError) {
                        AppLog.logError(deleteError);
                    }
                    throw e;
                }
            } else {
                throw new IllegalStateException("无法创建相册条目");
            }
        }
        // Without the grant the request dialog is started and the save aborts at once, so the
        // caller must retry after permission is given.
        if (AppLog.checkWriteStoragePermission(this.activity) != PackageManager.PERMISSION_GRANTED) {
            AppLog.requestPermissions(this.activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            throw new SecurityException("需要存储权限");
        }
        File albumDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Dazui");
        // Same exists-or-create pattern as the app folder; the copy is then scanned so gallery
        // apps index it.
        if (albumDir.exists() || albumDir.mkdirs()) {
            File target = new File(albumDir, fileName);
            FilesKt.copyTo(file, target, false, 8192);
            MediaScannerConnection.scanFile(this.activity, new String[]{target.getAbsolutePath()}, new String[]{"image/png"}, null);
            return fileName;
        }
        throw new IllegalStateException("无法创建相册目录");
    }

    public void shareImage(File file, String text) {
        Context context = this.activity;
        // The authority is the package name plus ".fileprovider" and must match the provider
        // declared for this app, or getUriForFile fails.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (text != null && text.length() != 0) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // Setting the same URI as ClipData lets the read grant carry through the chooser to the
        // app the user picks.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri("poster", uri));
        Intent chooser = Intent.createChooser(intent, "分享到");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.activity.startActivity(chooser);
    }

    /**
     * Checks stop at the first failure, each with its own code. An unparsable archive gives
     * INVALID_APK, another package name WRONG_APP and a different signer set WRONG_SIGNATURE.
     * Unreadable signatures give INVALID_APK and a version not above the installed one NOT_NEWER.
     * getPackageInfo for this app's own name can throw NameNotFoundException, and the SHA-256
     * lookup NoSuchAlgorithmException.
     */
    public void validateApk(File file, boolean allowOtherPackage) throws PackageManager.NameNotFoundException, UpdateException, NoSuchAlgorithmException {
        Collection installedSignatures;
        Collection apkSignatures;
        Context context = this.activity;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
        if (packageArchiveInfo == null) {
            throw new UpdateException("INVALID_APK", "下载内容不是有效 APK，请检查更新下载链接");
        }
        // allowOtherPackage waives only this name check; the signer and version comparisons below
        // still run against the running app.
        if (!allowOtherPackage && !Objects.equals(packageArchiveInfo.packageName, context.getPackageName())) {
            throw new UpdateException("WRONG_APP", "安装包不属于大嘴短剧，请检查更新下载链接");
        }
        PackageInfo installedPackageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
        int sdkInt = Build.VERSION.SDK_INT;
        // On API 28 and above signingInfo is preferred. If either side yields no content signers,
        // the legacy signatures field is compared instead.
        if (sdkInt >= Build.VERSION_CODES.P) {
            SigningInfo apkSigningInfo = packageArchiveInfo.signingInfo;
            Signature[] apkSigners = apkSigningInfo != null ? apkSigningInfo.getApkContentsSigners() : null;
            SigningInfo installedSigningInfo = installedPackageInfo.signingInfo;
            Signature[] installedSigners = installedSigningInfo != null ? installedSigningInfo.getApkContentsSigners() : null;
            if (apkSigners == null || apkSigners.length == 0 || installedSigners == null || installedSigners.length == 0) {
                Integer apkSignerCount = apkSigners != null ? Integer.valueOf(apkSigners.length) : null;
                Integer installedSignerCount = installedSigners != null ? Integer.valueOf(installedSigners.length) : null;
                Log.i("AppUpdate", "validateApk branch=legacy apkSigners=" + apkSignerCount + " installedSigners=" + installedSignerCount);
                Signature[] apkSignatureArray = packageArchiveInfo.signatures;
                if (apkSignatureArray != null) {
                    ArrayList apkSignatureList = new ArrayList(apkSignatureArray.length);
                    for (Signature signature : apkSignatureArray) {
                        apkSignatureList.add(signature.toCharsString());
                    }
                    apkSignatures = CollectionsKt.toSet(apkSignatureList);
                } else {
                    apkSignatures = null;
                }
                Signature[] installedSignatureArray = installedPackageInfo.signatures;
                if (installedSignatureArray != null) {
                    ArrayList installedSignatureList = new ArrayList(installedSignatureArray.length);
                    for (Signature signature : installedSignatureArray) {
                        installedSignatureList.add(signature.toCharsString());
                    }
                    installedSignatures = CollectionsKt.toSet(installedSignatureList);
                } else {
                    installedSignatures = null;
                }
                // A mismatch is reported only when both sets could be read. The next check turns
                // any missing or empty set into INVALID_APK, so passing requires two readable,
                // equal sets.
                if (apkSignatures != null && !apkSignatures.isEmpty() && installedSignatures != null && !installedSignatures.isEmpty() && !apkSignatures.equals(installedSignatures)) {
                    throw new UpdateException("WRONG_SIGNATURE", "安装包签名不一致，无法覆盖更新");
                }
                if (apkSignatures == null || apkSignatures.isEmpty() || installedSignatures == null || installedSignatures.isEmpty()) {
                    Log.i("AppUpdate", "validateApk branch=unreadable");
                    throw new UpdateException("INVALID_APK", "无法读取安装包签名，请重新下载");
                }
            } else {
                ArrayList apkHashes = new ArrayList(apkSigners.length);
                for (Signature signature : apkSigners) {
                    byte[] byteArray = signature.toByteArray();
                    // Each signer certificate is hashed with SHA-256, and each digest byte is
                    // rendered through HexFormatter(0) and joined with an empty separator. The
                    // comparison is therefore between sets of hex strings, not raw arrays.
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(byteArray);
                    apkHashes.add(ArraysKt.joinToString(digest, "", "", "", -1, "...", new HexFormatter(0)));
                }
                // Set equality ignores order and duplicates: signers [A, B] match installed [B,
                // A], but [A] does not match [A, B].
                Set apkHashSet = CollectionsKt.toSet(apkHashes);
                ArrayList installedHashes = new ArrayList(installedSigners.length);
                for (Signature signature : installedSigners) {
                    byte[] byteArray = signature.toByteArray();
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(byteArray);
                    installedHashes.add(ArraysKt.joinToString(digest, "", "", "", -1, "...", new HexFormatter(0)));
                }
                Set installedHashSet = CollectionsKt.toSet(installedHashes);
                Log.i("AppUpdate", "validateApk branch=signingInfo apkSigners=" + apkSigners.length + " installedSigners=" + installedSigners.length);
                if (!apkHashSet.equals(installedHashSet)) {
                    throw new UpdateException("WRONG_SIGNATURE", "安装包签名不一致，无法覆盖更新");
                }
            }
        } else {
            // Before API 28 only the signatures field exists. The rules match the legacy fallback
            // above, without the log for the unreadable case.
            Log.i("AppUpdate", "validateApk branch=legacy-below-P");
            Signature[] apkSignatureArray = packageArchiveInfo.signatures;
            if (apkSignatureArray != null) {
                ArrayList apkSignatureList = new ArrayList(apkSignatureArray.length);
                for (Signature signature : apkSignatureArray) {
                    apkSignatureList.add(signature.toCharsString());
                }
                apkSignatures = CollectionsKt.toSet(apkSignatureList);
            } else {
                apkSignatures = null;
            }
            Signature[] installedSignatureArray = installedPackageInfo.signatures;
            if (installedSignatureArray != null) {
                ArrayList installedSignatureList = new ArrayList(installedSignatureArray.length);
                for (Signature signature : installedSignatureArray) {
                    installedSignatureList.add(signature.toCharsString());
                }
                installedSignatures = CollectionsKt.toSet(installedSignatureList);
            } else {
                installedSignatures = null;
            }
            if (apkSignatures != null && !apkSignatures.isEmpty() && installedSignatures != null && !installedSignatures.isEmpty() && !apkSignatures.equals(installedSignatures)) {
                throw new UpdateException("WRONG_SIGNATURE", "安装包签名不一致，无法覆盖更新");
            }
            if (apkSignatures == null || apkSignatures.isEmpty() || installedSignatures == null || installedSignatures.isEmpty()) {
                throw new UpdateException("INVALID_APK", "无法读取安装包签名，请重新下载");
            }
        }
        // Below API 28 the int versionCode is used; from 28 on, the long code is used, which also
        // holds versionCodeMajor in its high bits. The new code must be strictly greater:
        // installed 42 with downloaded 42 ends in NOT_NEWER, while downloaded 43 returns normally.
        if ((sdkInt >= Build.VERSION_CODES.P ? packageArchiveInfo.getLongVersionCode() : packageArchiveInfo.versionCode) > (sdkInt >= Build.VERSION_CODES.P ? installedPackageInfo.getLongVersionCode() : installedPackageInfo.versionCode)) {
            return;
        }
        throw new UpdateException("NOT_NEWER", "下载的安装包不是更新版本，请检查服务端更新配置");
    }
}
