// Stand-in for the SOML models component: only what owl2soml calls.
package com.zenvatra.models;

import java.util.LinkedHashMap;

/**
 * The scalar types of a SOML schema by name, in the order they are defined.
 */
public class ScalarTypes extends LinkedHashMap<String, ScalarType> {

    public boolean isScalarType(String typeName) {
        return containsKey(typeName);
    }
}
