/*
 * Checked base exception carrying a message, extended by the codec's decode errors such as
 * DecodeException.
 */
package io.bytes;

/**
 * Exception class for codec exceptions.
 */
public abstract class CodecException extends Exception {
    private Throwable cause;

    public CodecException(String mesg) {
        super(mesg);
    }

    public Throwable getCause() {
        return cause;
    }
}
