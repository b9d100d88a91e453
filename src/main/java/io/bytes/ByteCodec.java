/*
 * Block codec contract: init for encrypt or decrypt, then process blocks.
 */
package io.bytes;

public interface ByteCodec {
    public void reset();

    public void init(boolean encrypt, CipherParameters params);

    public int process(byte[] in, int inOff, byte[] out, int outOff);

    public int getBlockSize();
}
