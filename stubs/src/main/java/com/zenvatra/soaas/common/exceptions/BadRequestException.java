// Stand-in for the soaas common component: only what owl2soml calls.
package com.zenvatra.soaas.common.exceptions;

import com.zenvatra.soaas.common.ErrorCode;

/**
 * The request cannot be served because of what it holds.
 */
public class BadRequestException extends RuntimeException {
    private final ErrorCode errorCode;

    public BadRequestException(String message, ErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
}
