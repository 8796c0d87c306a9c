// Stand-in for the SPARQL component: only what owl2soml calls.
package com.zenvatra.sparql;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.AbstractTupleQueryResultHandler;
import org.eclipse.rdf4j.query.BindingSet;

/**
 * Collects all the values of one binding by the value of another, in the order of the solutions. A key whose
 * value binding is unbound is kept with no values.
 */
public class OneToManyPropertyResultHandler extends AbstractTupleQueryResultHandler {
    private final String keyBinding;
    private final String valueBinding;
    private final Map<Value, List<Value>> results = new LinkedHashMap<>();

    public OneToManyPropertyResultHandler(String keyBinding, String valueBinding) {
        this.keyBinding = keyBinding;
        this.valueBinding = valueBinding;
    }

    @Override
    public void handleSolution(BindingSet bindingSet) {
        Value key = bindingSet.getValue(keyBinding);
        if (key == null) {
            return;
        }
        List<Value> values = results.computeIfAbsent(key, k -> new ArrayList<>());
        Value value = bindingSet.getValue(valueBinding);
        if (value != null) {
            values.add(value);
        }
    }

    public Map<Value, List<Value>> getResults() {
        return results;
    }
}
