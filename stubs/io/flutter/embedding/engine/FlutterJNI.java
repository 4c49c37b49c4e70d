/*
 * Stand-in for the Flutter engine's FlutterJNI, which no registry here serves. The engine itself
 * is not rebuilt: this keeps what the engine is told (the shell arguments, the surface and its
 * size) so that the app's calls into it can run.
 */
package io.flutter.embedding.engine;

import android.view.Surface;

public class FlutterJNI {
    public String[] shellArgs;
    public Surface surface;
    public int width;
    public int height;

    public void init(String[] args) {
        shellArgs = args;
    }

    public void onSurfaceCreated(Surface surface) {
        this.surface = surface;
    }

    public void onSurfaceChanged(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void onSurfaceDestroyed() {
        surface = null;
    }
}
