/*
 * Decodes one sample buffer according to kind. Kind 0 walks a table section whose first byte must
 * be 0x74. For each application it collects a URL base from descriptor 2 with protocol 3 and a
 * path from descriptor 0x15, and returns the joined URLs as AitUrl entries in an I_2. Other kinds
 * read two strings, two longs and the remaining bytes into a single q0.a_2 entry. Both paths read
 * through in.array(), so the buffer needs an accessible backing array.
 */
package app.media.parse;

import D0.g_2;

import L.H_2;
import L.I_2;

import O.v_2;

import j1.d_2;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * kind 0 は AIT セクション、それ以外は ID・URI・時刻・データからなるメッセージとして解析する
 */
public final class SampleDecoder extends a.a_2 {

	public final int kind;

	public SampleDecoder(int kind) { super(0); this.kind = kind; }

	@Override
	public final I_2 q(o0.a_2 m, ByteBuffer in) {
		switch(kind) {
		case 0: {
			I_2 result = null;
			// Any other first byte makes the result null.
			if (in.get() == 0x74) { // Table ID
				g_2 bits = new g_2(in.array(), in.limit());
				bits.t(12);
				int sectionLen = bits.i(12);
				// The end stops 4 short of what sectionLen covers, so the last 4 are never read as
				// applications.
				int sectionEnd = bits.f() + sectionLen - 4;
				bits.t(44);
				bits.u(bits.i(12));
				bits.t(16);
				ArrayList<H_2> entries = new ArrayList<>();
				// An application yields an entry only when both a URL base and a path were found;
				// otherwise it is dropped.
				while (bits.f() < sectionEnd) {
					// each application
					bits.t(48);
					int controlCode = bits.i(8);
					bits.t(4);
					int descLen = bits.i(12);
					int descLoopEnd = bits.f() + descLen;
					String prefix = null;
					String url = null;
					while (bits.f() < descLoopEnd) {
						// each descriptor
						int descId = bits.i(8);
						int descSize = bits.i(8);
						int descEnd = bits.f() + descSize;
						if (descId == 2) {
							int protocolId = bits.i(16);
							bits.t(8);
							// Only protocol 3 supplies a base. When several bases appear, the last
							// one read wins.
							if (protocolId == 3) {
								while (bits.f() < descEnd) {
									int urlBaseLen = bits.i(8);
									Charset charset = d_2.a;
									byte[] urlBase = new byte[urlBaseLen];
									bits.l(urlBase, urlBaseLen);
									prefix = new String(urlBase, charset);
									int extensionCount = bits.i(8);
									// Each extension is read and passed over without being kept.
									for (int i = 0; i < extensionCount; i++) {
										bits.u(bits.i(8));
									}
								}
							}
						} else if (descId == 0x15) {
							Charset charset = d_2.a;
							byte[] urlBytes = new byte[descSize];
							bits.l(urlBytes, descSize);
							url = new String(urlBytes, charset);
						}
						// 読み残しは無条件で飛ばす
						bits.q(descEnd * 8);
					}
					bits.q(descLoopEnd * 8);
					if (prefix != null && url != null) {
						entries.add(new AitUrl(prefix.concat(url), controlCode));
					}
				}
				// An empty list gives null rather than an empty I_2.
				if (!entries.isEmpty()) result = new I_2(entries);
			}
			return result;
		}
		default:
			// id and uri must be present, or requireNonNull throws NullPointerException.
			v_2 dataInputStream = new v_2(in.array(), in.limit());

			String id = Objects.requireNonNull(dataInputStream.o());
			String uri = Objects.requireNonNull(dataInputStream.o());
			long eventTimeUs = dataInputStream.n();
			long durationUs = dataInputStream.n();
			// The payload is whatever lies in dataInputStream.a between indices b and c after the
			// four fields.
			byte[] data = Arrays.copyOfRange(dataInputStream.a, dataInputStream.b, dataInputStream.c);
			return new I_2(new H_2[] {new q0.a_2(id, uri, eventTimeUs, durationUs, data)});
		}
	}

}
