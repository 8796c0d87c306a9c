// Stand-in for the SPARQL component: only what owl2soml calls.
package com.zenvatra.sparql;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.AbstractTupleQueryResultHandler;
import org.eclipse.rdf4j.query.BindingSet;

/**
 * Collects the values of one binding by the value of another, in the order of the solutions. A key whose value
 * binding is unbound is kept with no values.
 */
abstract class GroupingResultHandler<C extends Collection<Value>> extends AbstractTupleQueryResultHandler {
    private final String keyBinding;
    private final String valueBinding;
    private final Supplier<C> collectionFactory;
    private final Map<Value, C> results = new LinkedHashMap<>();

    GroupingResultHandler(String keyBinding, String valueBinding, Supplier<C> collectionFactory) {
        this.keyBinding = keyBinding;
        this.valueBinding = valueBinding;
        this.collectionFactory = collectionFactory;
    }

    @Override
    public void handleSolution(BindingSet bindingSet) {
        Value key = bindingSet.getValue(keyBinding);
        if (key == null) {
            return;
        }
        C values = results.computeIfAbsent(key, k -> collectionFactory.get());
        Value value = bindingSet.getValue(valueBinding);
        if (value != null) {
            values.add(value);
        }
    }

    public Map<Value, C> getResults() {
        return results;
    }
}
