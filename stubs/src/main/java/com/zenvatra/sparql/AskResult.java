// Stand-in for the SPARQL component: only what owl2soml calls.
package com.zenvatra.sparql;

/**
 * The answer of an ASK query.
 */
public enum AskResult {
    YES, NO;

    static AskResult of(boolean answer) {
        return answer ? YES : NO;
    }

    public boolean isYes() {
        return this == YES;
    }

    public boolean isNo() {
        return this == NO;
    }
}
