/*
 * One image job of the installer, by method name: save to the app's pictures, save to the
 * gallery, or share. call gives the saved file name (null for a share), or the failure itself.
 */
package work;

import app.player.ApkInstaller;

import java.io.File;
import java.util.concurrent.Callable;

public final class CallableTask implements Callable<Object> {
    public final ApkInstaller installer;
    public final String method;
    public final File file;
    public final String text;

    public CallableTask(ApkInstaller installer, String method, File file, String text) {
        this.installer = installer;
        this.method = method;
        this.file = file;
        this.text = text;
    }

    @Override
    public Object call() {
        try {
            switch (method) {
                case "saveImage":
                    return installer.saveImageToAppPictures(file);
                case "saveImageToGallery":
                    return installer.saveImageToGallery(file);
                default:
                    installer.shareImage(file, text);
                    return null;
            }
        } catch (Exception e) {
            return e;
        }
    }
}
