// Stand-in for the soaas common component: only what owl2soml calls.
package com.zenvatra.soaas.common;

public final class ObjectsUtil {

    private ObjectsUtil() {
    }

    /** The value, or the default when the value is null. */
    public static <T> T getOrDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
