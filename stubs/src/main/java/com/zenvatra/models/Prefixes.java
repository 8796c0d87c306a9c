// Stand-in for the SOML models component: only what owl2soml calls.
package com.zenvatra.models;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The prefixes of a SOML schema: prefix -> namespace, written into the YAML as a plain map.
 */
public class Prefixes extends LinkedHashMap<String, String> {

    public Prefixes() {
    }

    public Prefixes(Map<String, String> prefixes) {
        super(prefixes);
    }

    /**
     * Expands a prefixed name such as {@code xsd:int} with the namespace of its prefix. A name whose prefix is not
     * known (a full IRI for example) is returned as it is.
     */
    public String toIri(String prefixedName) {
        int index = prefixedName.indexOf(':');
        if (index >= 0) {
            String namespace = get(prefixedName.substring(0, index));
            if (namespace != null) {
                return namespace + prefixedName.substring(index + 1);
            }
        }
        return prefixedName;
    }
}
