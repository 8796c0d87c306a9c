// Stand-in for the SPARQL component: only what owl2soml calls.
package com.zenvatra.sparql;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.model.Value;

/**
 * Collects all the values of one binding by the value of another.
 */
public class OneToManyPropertyResultHandler extends GroupingResultHandler<List<Value>> {

    public OneToManyPropertyResultHandler(String keyBinding, String valueBinding) {
        super(keyBinding, valueBinding, ArrayList::new);
    }
}
