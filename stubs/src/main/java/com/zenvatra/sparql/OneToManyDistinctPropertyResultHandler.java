// Stand-in for the SPARQL component: only what owl2soml calls.
package com.zenvatra.sparql;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.AbstractTupleQueryResultHandler;
import org.eclipse.rdf4j.query.BindingSet;

/**
 * Collects the distinct values of one binding by the value of another, in the order of the solutions. A key
 * whose value binding is unbound is kept with no values.
 */
public class OneToManyDistinctPropertyResultHandler extends AbstractTupleQueryResultHandler {
    private final String keyBinding;
    private final String valueBinding;
    private final Map<Value, Set<Value>> results = new LinkedHashMap<>();

    public OneToManyDistinctPropertyResultHandler(String keyBinding, String valueBinding) {
        this.keyBinding = keyBinding;
        this.valueBinding = valueBinding;
    }

    @Override
    public void handleSolution(BindingSet bindingSet) {
        Value key = bindingSet.getValue(keyBinding);
        if (key == null) {
            return;
        }
        Set<Value> values = results.computeIfAbsent(key, k -> new LinkedHashSet<>());
        Value value = bindingSet.getValue(valueBinding);
        if (value != null) {
            values.add(value);
        }
    }

    public Map<Value, Set<Value>> getResults() {
        return results;
    }
}
