/*
 * The floating player: an overlay window holding a SurfaceView, whose surface goes to the player
 * through listener, and controls (close, open the app) that a tap shows. The window is dragged by
 * FloatingDragTouchListener; closing goes through player.
 */
package com.example.shortplay;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.player.FloatingDragTouchListener;
import app.player.FloatingWindow;
import app.player.MenuItemsHolder;
import app.player.OpenAppClickListener;
import app.player.PlayerDismissClickListener;
import app.player.SurfaceCallback;
import app.player.SurfaceSinkFunction;
import kotlin.jvm.internal.Ref;
import ui.HideControlsTask;

public final class FloatingPlayerService extends Service {
    public static SurfaceSinkFunction listener;
    public static MenuItemsHolder player;

    public WindowManager windowManager;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public View controlsView;
    public HideControlsTask pendingHide;
    public FloatingWindow window;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        FrameLayout content = new FrameLayout(this);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        content.addView(surfaceView);
        LinearLayout controls = new LinearLayout(this);
        Button close = new Button(this);
        close.setText("\u5173\u95ed");
        close.setOnClickListener(new PlayerDismissClickListener());
        Button open = new Button(this);
        open.setText("\u6253\u5f00");
        open.setOnClickListener(new OpenAppClickListener(this));
        controls.addView(close);
        controls.addView(open);
        controls.setVisibility(View.GONE);
        content.addView(controls);
        controlsView = controls;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(480, 270,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        window = new FloatingWindow(player.activity, "FloatingPlayer");
        FrameLayout container = window.show(content, params);
        container.setOnTouchListener(new FloatingDragTouchListener(new Ref.FloatRef(), new Ref.FloatRef(), new Ref.IntRef(),
                params, new Ref.IntRef(), new Ref.BooleanRef(), new Ref.LongRef(), this, container));
    }

    @Override
    public void onDestroy() {
        if (pendingHide != null) mainHandler.removeCallbacks(pendingHide);
        window.hide();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
