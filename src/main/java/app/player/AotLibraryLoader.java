/*
 * Adds an "--aot-shared-library-name=" argument for a chosen library in front of any caller
 * arguments before the base runner's initialization. The base runner gets a new FlutterJNI and the
 * executor taken from the shared injector.
 */
package app.player;

import android.content.Context;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.Arrays;

import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.FlutterInjector;
import kotlin.jvm.internal.Intrinsics;

public final class AotLibraryLoader extends FlutterLoader {

    public final String libraryName;

    public AotLibraryLoader(String libraryName) {
        super(new FlutterJNI(), FlutterInjector.instance().executor);
        this.libraryName = libraryName;
    }

    @Override
    public final void ensureInitialized(Context context, String[] callerArgs) {
        String[] args;
        Intrinsics.checkNotNullParameter(context, "context");
        String libraryArg = "--aot-shared-library-name=" + this.libraryName;
        if (callerArgs == null || callerArgs.length == 0) {
            args = new String[]{libraryArg};
        } else {
            // The library argument goes first, followed by the caller's arguments
            int length = callerArgs.length;
            // Arrays.copyOf pads the one-element array with nulls up to length + 1, and arraycopy
            // then fills slots from index 1. For ["-a","-b"] this gives [libraryArg, "-a", "-b"].
            args = Arrays.copyOf(new String[]{libraryArg}, length + 1);
            System.arraycopy(callerArgs, 0, args, 1, length);
            Intrinsics.checkNotNull(args);
        }
        super.ensureInitialized(context, args);
    }

    @Override
    public final String getLibraryName() {
        return this.libraryName;
    }
}
