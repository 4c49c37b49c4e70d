/*
 * The view that shows native video inside the Flutter screen: a TextureView or a SurfaceView whose
 * surfaces go to surfaceCallback, and a status line that ticks every 500 ms while attached.
 */
package app.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.TextView;

import state.ColorCycleState;

public final class FlutterHost extends FrameLayout {
    public static ActivityCallback surfaceCallback;

    public final String tag;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TextView status;
    public final TaskRunner ticker;

    public FlutterHost(Context context, String tag, boolean useTexture) {
        super(context);
        this.tag = tag;
        if (useTexture) {
            TextureView textureView = new TextureView(context);
            textureView.setSurfaceTextureListener(new FlutterTextureListener(0, this));
            addView(textureView);
        } else {
            SurfaceView surfaceView = new SurfaceView(context);
            surfaceView.getHolder().addCallback(new FlutterSurfaceCallback(0, this));
            addView(surfaceView);
        }
        status = new TextView(context);
        status.setTextColor(Color.WHITE);
        addView(status, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ticker = new TaskRunner(new ColorCycleState(), status, this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.postDelayed(ticker, 500L);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }
}
