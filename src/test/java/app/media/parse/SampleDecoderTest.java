/*
 * Tests SampleDecoder on binary sections built by hand. app assembles one application entry: ids,
 * control code, and a descriptor loop with a transport descriptor and an optional location. table
 * wraps entries into a section with a header, common descriptors, the application loop and a
 * trailing four-byte CRC field. A decoder made with 0 turns a table into AitUrl entries, and one
 * made with 1 reads an event message; the last test round-trips AitUrl through a Parcel.
 */
package app.media.parse;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.os.Parcel;
import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.emsg.EventMessage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SampleDecoderTest {

    private static void put(ByteArrayOutputStream out, int... bytes) { for (int b : bytes) out.write(b); }

    private static void put(ByteArrayOutputStream out, byte[] bytes) { out.write(bytes, 0, bytes.length); }

    /** One application: ids, control code, then a transport protocol descriptor and maybe a location. */
    private static byte[] app(int controlCode, String base, String path) {
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        byte[] b = base.getBytes(UTF_8);
        put(d, 0x02, 8 + b.length, 0x00, 0x03, 0x00, b.length); // id, size, protocol_id 3, label
        put(d, b);
        put(d, 1, 2, 0xAA, 0xBB); // one extension of 2 bytes, skipped
        // The location descriptor (tag 0x15) is added only when a path is given; the second app in
        // the test has none.
        if (path != null) { put(d, 0x15, path.length()); put(d, path.getBytes(UTF_8)); }
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        // Six id bytes and the control code, then the descriptor loop length as 12 bits under four
        // set high bits.
        put(a, 0, 0, 0, 1, 0, 1, controlCode, 0xF0 | d.size() >> 8, d.size() & 0xFF);
        put(a, d.toByteArray());
        return a.toByteArray();
    }

    private static byte[] table(int tableId, byte[]... apps) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        put(body, 0, 0x10, 0xC1, 0, 0, 0xF0, 2, 0x09, 0x00); // ... common_descriptors_length 2
        int loopLen = 0;
        for (byte[] a : apps) loopLen += a.length;
        // The application loop length is encoded the same way, as 12 bits with the top four bits
        // set.
        put(body, 0xF0 | loopLen >> 8, loopLen & 0xFF);
        for (byte[] a : apps) put(body, a);
        put(body, 0xDE, 0xAD, 0xBE, 0xEF); // CRC
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The section length counts every byte after this three-byte header, CRC included.
        put(out, tableId, 0xB0 | body.size() >> 8, body.size() & 0xFF);
        put(out, body.toByteArray());
        return out.toByteArray();
    }

    @Test
    public void applicationTableGivesCompleteUrlsOnly() {
        // Table id 0x74 with one app that has base and path, and one with a base only.
        byte[] section = table(0x74, app(1, "http://host/app/", "index.html"), app(2, "http://other/", null));
        Metadata metadata = new SampleDecoder(0).decode(null, ByteBuffer.wrap(section));
        // Only the app with a location yields a URL; its base and path are joined.
        assertEquals(1, metadata.length());
        AitUrl url = (AitUrl) metadata.get(0);
        assertEquals("http://host/app/index.html", url.url);
        assertEquals(1, url.controlCode);

        // With table id 0x75 the same bytes decode to null.
        section[0] = 0x75;
        assertNull(new SampleDecoder(0).decode(null, ByteBuffer.wrap(section)));
    }

    @Test
    public void eventMessageReadsFieldsAndData() {
        ByteBuffer buf = ByteBuffer.allocate(64);
        // Scheme and value are each NUL-terminated, followed by duration 5000 and id 42 as 8-byte
        // longs and three data bytes; flip makes the decoder read from the start.
        buf.put("urn:scheme\0value\0".getBytes(UTF_8)).putLong(5000).putLong(42).put(new byte[] {7, 8, 9});
        buf.flip();
        Metadata metadata = new SampleDecoder(1).decode(null, buf);
        assertEquals(1, metadata.length());
        EventMessage e = (EventMessage) metadata.get(0);
        assertEquals("urn:scheme", e.schemeIdUri);
        assertEquals("value", e.value);
        assertEquals(5000, e.durationMs);
        assertEquals(42, e.id);
        assertArrayEquals(new byte[] {7, 8, 9}, e.messageData);
    }

    @Test
    public void aitUrlReadsBackFromParcel() {
        Parcel parcel = Parcel.obtain();
        new AitUrl("http://host/a", 3).writeToParcel(parcel, 0);
        // The position must return to 0 before the parcel is read back.
        parcel.setDataPosition(0);
        AitUrl back = AitUrl.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("http://host/a", back.url);
        assertEquals(3, back.controlCode);
    }
}
