/*
 * Stand-in for AndroidX Media3's MetadataInputBuffer, which no registry here serves: the input
 * buffer handed to a metadata decoder (the decoders here read only the ByteBuffer beside it).
 */
package androidx.media3.extractor.metadata;

public class MetadataInputBuffer {}
