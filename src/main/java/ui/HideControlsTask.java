/*
 * Kind 8 hides a view (the floating player's controls); kind 7 replies a generic update error to a
 * method call.
 */
package ui;

import android.view.View;

import io.flutter.plugin.common.MethodChannel;

public final class HideControlsTask implements Runnable {
    public final int kind;
    public final Object target;

    public HideControlsTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        if (kind == 8) {
            ((View) target).setVisibility(View.GONE);
        } else {
            ((MethodChannel.Result) target).error("UPDATE_FAILED", "\u5b89\u88c5\u66f4\u65b0\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5", null);
        }
    }
}
