// Stand-in for the SPARQL component: only what owl2soml calls.
package com.zenvatra.sparql;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.rdf4j.model.Value;

/**
 * Collects the distinct values of one binding by the value of another.
 */
public class OneToManyDistinctPropertyResultHandler extends GroupingResultHandler<Set<Value>> {

    public OneToManyDistinctPropertyResultHandler(String keyBinding, String valueBinding) {
        super(keyBinding, valueBinding, LinkedHashSet::new);
    }
}
