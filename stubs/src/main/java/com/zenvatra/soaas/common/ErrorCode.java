// Stand-in for the soaas common component: only what owl2soml calls.
package com.zenvatra.soaas.common;

public enum ErrorCode {
    COULD_NOT_READ_INPUT_FILE
}
