/*
 * Decodes one sample buffer according to kind. Kind 0 walks a table section whose first byte must
 * be 0x74. For each application it collects a URL base from descriptor 2 with protocol 3 and a
 * path from descriptor 0x15, and returns the joined URLs as AitUrl entries in a Metadata. Other kinds
 * read two strings, two longs and the remaining bytes into a single EventMessage entry. Both paths read
 * through in.array(), so the buffer needs an accessible backing array.
 */
package app.media.parse;

import androidx.media3.common.Metadata;
import androidx.media3.common.util.ParsableBitArray;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.metadata.MetadataInputBuffer;
import androidx.media3.extractor.metadata.SimpleMetadataDecoder;
import androidx.media3.extractor.metadata.emsg.EventMessage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * kind 0 は AIT セクション、それ以外は ID・URI・時刻・データからなるメッセージとして解析する
 */
public final class SampleDecoder extends SimpleMetadataDecoder {

	public final int kind;

	public SampleDecoder(int kind) { this.kind = kind; }

	@Override
	public final Metadata decode(MetadataInputBuffer inputBuffer, ByteBuffer in) {
		switch(kind) {
		case 0: {
			Metadata result = null;
			// Any other first byte makes the result null.
			if (in.get() == 0x74) { // Table ID
				ParsableBitArray bits = new ParsableBitArray(in.array(), in.limit());
				bits.skipBits(12);
				int sectionLen = bits.readBits(12);
				// The end stops 4 short of what sectionLen covers, so the last 4 are never read as
				// applications.
				int sectionEnd = bits.getBytePosition() + sectionLen - 4;
				bits.skipBits(44);
				bits.skipBytes(bits.readBits(12));
				bits.skipBits(16);
				ArrayList<Metadata.Entry> entries = new ArrayList<>();
				// An application yields an entry only when both a URL base and a path were found;
				// otherwise it is dropped.
				while (bits.getBytePosition() < sectionEnd) {
					// each application
					bits.skipBits(48);
					int controlCode = bits.readBits(8);
					bits.skipBits(4);
					int descLen = bits.readBits(12);
					int descLoopEnd = bits.getBytePosition() + descLen;
					String prefix = null;
					String url = null;
					while (bits.getBytePosition() < descLoopEnd) {
						// each descriptor
						int descId = bits.readBits(8);
						int descSize = bits.readBits(8);
						int descEnd = bits.getBytePosition() + descSize;
						if (descId == 2) {
							int protocolId = bits.readBits(16);
							bits.skipBits(8);
							// Only protocol 3 supplies a base. When several bases appear, the last
							// one read wins.
							if (protocolId == 3) {
								while (bits.getBytePosition() < descEnd) {
									int urlBaseLen = bits.readBits(8);
									byte[] urlBase = new byte[urlBaseLen];
									bits.readBytes(urlBase, 0, urlBaseLen);
									prefix = new String(urlBase, StandardCharsets.UTF_8);
									int extensionCount = bits.readBits(8);
									// Each extension is read and passed over without being kept.
									for (int i = 0; i < extensionCount; i++) {
										bits.skipBytes(bits.readBits(8));
									}
								}
							}
						} else if (descId == 0x15) {
							byte[] urlBytes = new byte[descSize];
							bits.readBytes(urlBytes, 0, descSize);
							url = new String(urlBytes, StandardCharsets.UTF_8);
						}
						// 読み残しは無条件で飛ばす
						bits.setPosition(descEnd * 8);
					}
					bits.setPosition(descLoopEnd * 8);
					if (prefix != null && url != null) {
						entries.add(new AitUrl(prefix.concat(url), controlCode));
					}
				}
				// An empty list gives null rather than an empty Metadata.
				if (!entries.isEmpty()) result = new Metadata(entries);
			}
			return result;
		}
		default:
			// id and uri must be present, or requireNonNull throws NullPointerException.
			ParsableByteArray message = new ParsableByteArray(in.array(), in.limit());

			String id = Objects.requireNonNull(message.readNullTerminatedString());
			String uri = Objects.requireNonNull(message.readNullTerminatedString());
			long eventTimeUs = message.readLong();
			long durationUs = message.readLong();
			// The payload is whatever lies in the data between getPosition() and limit() after the
			// four fields.
			byte[] data = Arrays.copyOfRange(message.getData(), message.getPosition(), message.limit());
			return new Metadata(new Metadata.Entry[] {new EventMessage(id, uri, eventTimeUs, durationUs, data)});
		}
	}

}
