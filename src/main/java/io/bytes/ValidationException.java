package io.bytes;

/**
 * Runtime exception for validation failures.
 */
public class ValidationException extends RuntimeCodecException {
    /**
     * Unchecked through RuntimeCodecException, so callers need not declare it.
     */
    public ValidationException(String mesg) {
        super(mesg);
    }
}
