package io.bytes;

/* input byte stream. */
public interface BufferedByteStream extends ByteStream {
    /**
     * Adds a length-bounded read to ByteStream's offset-only read.
     */
    int readBlock(byte[] buffer, int offset, int len);
}
