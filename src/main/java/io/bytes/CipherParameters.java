package io.bytes;

/**
 * Marker for the key material and settings that {@link ByteCodec#init} takes.
 */
public interface CipherParameters {
}
