package com.zenvatra.platform.owl2soml;

/**
 * The arguments of a conversion are invalid.
 */
public class InvalidArgumentException extends RuntimeException {

    public InvalidArgumentException(String message) {
        super(message);
    }
}
