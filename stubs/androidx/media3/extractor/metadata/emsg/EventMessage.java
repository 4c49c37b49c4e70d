/*
 * Stand-in for AndroidX Media3's EventMessage, which no registry here serves: an in-stream event
 * message entry (scheme, value, duration, id and payload).
 */
package androidx.media3.extractor.metadata.emsg;

import android.os.Parcel;
import androidx.media3.common.Metadata;

public final class EventMessage implements Metadata.Entry {

    public final String schemeIdUri;
    public final String value;
    public final long durationMs;
    public final long id;
    public final byte[] messageData;

    public EventMessage(String schemeIdUri, String value, long durationMs, long id, byte[] messageData) {
        this.schemeIdUri = schemeIdUri;
        this.value = value;
        this.durationMs = durationMs;
        this.id = id;
        this.messageData = messageData;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(schemeIdUri);
        dest.writeString(value);
        dest.writeLong(durationMs);
        dest.writeLong(id);
        dest.writeByteArray(messageData);
    }
}
