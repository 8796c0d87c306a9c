// Stand-in for the SOML models component: only what owl2soml calls.
package com.zenvatra.models;

/**
 * A SOML schema: here only its scalar types and prefixes.
 */
public class SomlSchema {
    private final ScalarTypes types;
    private final Prefixes prefixes;

    SomlSchema(ScalarTypes types, Prefixes prefixes) {
        this.types = types;
        this.prefixes = prefixes;
    }

    public ScalarTypes getTypes() {
        return types;
    }

    public Prefixes getPrefixes() {
        return prefixes;
    }
}
