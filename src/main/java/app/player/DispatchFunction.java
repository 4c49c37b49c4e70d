/*
 * One step object whose behaviour depends on kind. Kinds 0 and 1 add a stream's HTTP call to, or
 * remove it from, the pending calls of the CancellationToken in target. Any other kind turns an
 * element into text.
 */
package app.player;

import com.example.shortplay.HttpBridge;

import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function1;
import okhttp3.Call;

public final class DispatchFunction implements Function1 {

    public final int kind;

    public final Object target;

    public DispatchFunction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return HttpBridge.trackCall((CancellationToken) this.target, (Call) obj);
            case 1:
                return HttpBridge.untrackCall((CancellationToken) this.target, (Call) obj);
            default:
                // An element that is the collection itself prints as a fixed marker instead of
                // String.valueOf, which would call back into the collection's own text form.
                return obj == ((AbstractCollection) this.target) ? "(this Collection)" : String.valueOf(obj);
        }
    }
}
