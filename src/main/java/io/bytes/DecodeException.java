package io.bytes;

/**
 * Exception class for codec exceptions.
 */
public class DecodeException extends CodecException {
    /**
     * Checked through CodecException, so callers must catch or declare it.
     */
    public DecodeException(String mesg) {
        super(mesg);
    }
}
