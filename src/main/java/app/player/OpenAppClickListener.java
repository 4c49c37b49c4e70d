/*
 * Switches from the floating player back to the full app when tapped. It hands the shared surface
 * listener a null surface, brings MainActivity to the front, then stops the floating service.
 */
package app.player;

import android.content.Intent;
import android.view.View;

import com.example.shortplay.FloatingPlayerService;
import com.example.shortplay.MainActivity;

public final class OpenAppClickListener implements View.OnClickListener {

    public final FloatingPlayerService service;

    public OpenAppClickListener(FloatingPlayerService service) {
        this.service = service;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SurfaceSinkFunction listener = FloatingPlayerService.listener;
        if (listener != null) {
            // Passing null detaches the floating surface before the activity takes over the video.
            listener.invoke(null);
        }
        Intent intent = new Intent(service, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        service.startActivity(intent);
        // The service stops itself only after the start request is issued, so the activity launch
        // is already under way when the floating window goes away.
        service.stopSelf();
    }
}
