/*
 * Runnable whose constructor fixes one of three jobs. The fields input, output and owner hold
 * untyped arguments that run casts for each job. Job 0 ticks a counter and restyles a TextView,
 * job 1 registers a channel request and replies success, and the no-argument job 2 runs a
 * CallableTask and posts its result to a Handler.
 */
package app.player;

import android.graphics.Color;
import android.os.Handler;
import android.widget.TextView;

import async.PostResultRunnable;
import io.flutter.plugin.common.MethodChannel;
import registry.ChannelRegistry;
import registry.ChannelRequest;
import state.ColorCycleState;
import work.CallableTask;
import work.ResultHolder;

public final class TaskRunner implements Runnable {

    public final int variant;

    public Object input;

    public Object output;

    public Object owner;

    /**
     * Leaves input, output and owner null; they must be assigned before run, or the casts and
     * calls there throw.
     */
    public TaskRunner() {
        this.variant = 2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.variant) {
            case 0:
                ColorCycleState cycleState = (ColorCycleState) this.input;
                // After the increment, the background alternates by parity: tick 3 gets "#FF8800"
                // and tick 4 gets "#3355FF". The runnable reposts itself every 500 ms until it is
                // removed from the handler.
                int tick = cycleState.tick + 1;
                cycleState.tick = tick;
                TextView textView = (TextView) this.output;
                textView.setText("tick " + tick);
                textView.setBackgroundColor(cycleState.tick % 2 == 0 ? Color.parseColor("#3355FF") : Color.parseColor("#FF8800"));
                ((FlutterHost) this.owner).handler.postDelayed(this, 500L);
                break;
            case 1:
                synchronized (ChannelRegistry.lock) {
                    // Registration happens under ChannelRegistry.lock, and the success reply is
                    // sent after the lock is released.
                    ChannelRegistry.register((ChannelRegistry) this.owner, (ChannelRequest) this.input);
                }
                ((MethodChannel.Result) this.output).success(null);
                break;
            default:
                Object result = null;
                try {
                    result = ((CallableTask) this.input).call();
                } catch (Exception unused) {
                    // a failed call posts a null result
                }
                ((Handler) this.owner).post(new PostResultRunnable((ResultHolder) this.output, result, 4, false));
                break;
        }
    }

    public TaskRunner(ColorCycleState input, TextView output, FlutterHost owner) {
        this.variant = 0;
        this.input = input;
        this.output = output;
        this.owner = owner;
    }

    public TaskRunner(ChannelRegistry owner, ChannelRequest input, MethodChannel.Result output) {
        this.variant = 1;
        this.owner = owner;
        this.input = input;
        this.output = output;
    }
}
