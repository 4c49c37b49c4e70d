/*
 * Runnable that vets a requested APK path and reports the outcome through a MethodChannel.Result on
 * the activity's UI thread. It canonicalizes both the path and the cache "updates" folder, then hands
 * an accepted file to ApkInstaller.validateApk. A validated file goes on to SeedMdatPrewarmTask,
 * while an UpdateException or any other failure goes to its own UI-thread callback.
 */
package app.player;

import media.SeedMdatPrewarmTask;

import android.app.Activity;

import io.flutter.plugin.common.MethodChannel;
import tasks.UpdateErrorCallback;
import ui.HideControlsTask;

import java.io.File;
import java.util.Objects;

public final class ApkInstallTask implements Runnable {

    public final ApkInstaller installer;

    public final String apkPath;

    public final boolean allowOtherPackage;

    public final MethodChannel.Result result;

    public ApkInstallTask(ApkInstaller apkInstaller, String apkPath, boolean allowOtherPackage, MethodChannel.Result methodResult) {
        this.installer = apkInstaller;
        this.apkPath = apkPath;
        this.allowOtherPackage = allowOtherPackage;
        this.result = methodResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Activity activity = this.installer.activity;
        boolean allowOtherPackage = this.allowOtherPackage;
        MethodChannel.Result methodResult = this.result;
        try {
            // Canonical forms resolve "..", so a path like updates/../x.apk ends up with the cache
            // folder as its parent and fails the parent check below.
            File updatesDir = new File(activity.getCacheDir(), "updates").getCanonicalFile();
            String path = this.apkPath;
            File apkFile = path != null ? new File(path).getCanonicalFile() : null;
            // only a non-empty .apk lying directly in the cache's "updates" folder is accepted
            if (apkFile != null && Objects.equals(apkFile.getParentFile(), updatesDir)) {
                String name = apkFile.getName();
                if (name.endsWith(".apk") && apkFile.isFile() && apkFile.length() != 0) {
                    this.installer.validateApk(apkFile, allowOtherPackage);
                    activity.runOnUiThread(new SeedMdatPrewarmTask(this.installer, methodResult, apkFile, 3));
                    return;
                }
            }
            // Reached for a null path, a file outside the folder, a wrong suffix, a directory or a
            // zero-length file; the catch below routes it like any validation failure.
            throw new UpdateException("INVALID_APK", "安装包不可用，请重新下载");
        } catch (UpdateException e) {
            activity.runOnUiThread(new UpdateErrorCallback(7, methodResult, e));
        } catch (Exception unused) {
            // Other exceptions, such as an I/O failure while canonicalizing or a missing own
            // package during validation, lose their detail and take a separate callback.
            activity.runOnUiThread(new HideControlsTask(7, methodResult));
        }
    }
}
