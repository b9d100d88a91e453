/*
 * Byte stream contract for reading, writing, naming and counting available bytes.
 */
package io.bytes;

public interface ByteStream {
    int  read(byte[] buffer, int offset);
    void write(byte[] buffer, int offset, int length);
    void writeByte(byte b);
    String getName();
    int available();
}
