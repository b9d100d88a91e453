package io.bytes;

/**
 * Exception for security exceptions.
 */
public class SecureDataException extends ValidationException {
    /**
     * Catching ValidationException also catches this.
     */
    public SecureDataException(String mesg) {
        super(mesg);
    }
}
