package io.bytes;

/**
 * Exception class for runtime codec exceptions.
 */
public abstract class RuntimeCodecException extends RuntimeException {
    /**
     * Abstract unchecked base; only its subclasses are thrown.
     */
    public RuntimeCodecException(String mesg) {
        super(mesg);
    }
}
