// Stand-in for the SPARQL component: only what owl2soml calls.
package com.zenvatra.sparql;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.AbstractTupleQueryResultHandler;
import org.eclipse.rdf4j.query.BindingSet;

/**
 * Collects the value of one binding by the value of another, in the order of the solutions; a later solution
 * replaces the value of its key. Solutions missing either binding are skipped.
 */
public class MapPropertyResultHandler extends AbstractTupleQueryResultHandler {
    private final String keyBinding;
    private final String valueBinding;
    private final Map<Value, Value> results = new LinkedHashMap<>();

    public MapPropertyResultHandler(String keyBinding, String valueBinding) {
        this.keyBinding = keyBinding;
        this.valueBinding = valueBinding;
    }

    @Override
    public void handleSolution(BindingSet bindingSet) {
        Value key = bindingSet.getValue(keyBinding);
        Value value = bindingSet.getValue(valueBinding);
        if (key != null && value != null) {
            results.put(key, value);
        }
    }

    public Map<Value, Value> getResults() {
        return results;
    }
}
