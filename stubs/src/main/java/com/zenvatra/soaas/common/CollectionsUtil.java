// Stand-in for the soaas common component: only what owl2soml calls.
package com.zenvatra.soaas.common;

import java.util.Collection;

public final class CollectionsUtil {

    private CollectionsUtil() {
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
