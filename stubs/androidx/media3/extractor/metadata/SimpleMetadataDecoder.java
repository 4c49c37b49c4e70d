/*
 * Stand-in for AndroidX Media3's SimpleMetadataDecoder, which no registry here serves: the base of
 * decoders that turn one sample's bytes into Metadata.
 */
package androidx.media3.extractor.metadata;

import androidx.media3.common.Metadata;
import java.nio.ByteBuffer;

public abstract class SimpleMetadataDecoder {

    /** Decodes the sample in buffer (position at its start); null when it holds nothing usable. */
    protected abstract Metadata decode(MetadataInputBuffer inputBuffer, ByteBuffer buffer);
}
