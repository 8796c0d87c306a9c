// Stand-in for the SPARQL component: only what owl2soml calls.
package com.zenvatra.sparql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.AbstractTupleQueryResultHandler;
import org.eclipse.rdf4j.query.BindingSet;

/**
 * Collects the values of one binding, in the order of the solutions; solutions without it are skipped.
 */
public class SinglePropertyResultHandler extends AbstractTupleQueryResultHandler {
    private final String bindingName;
    private final int limit;
    private final List<Value> results = new ArrayList<>();

    public SinglePropertyResultHandler(String bindingName) {
        this(bindingName, Integer.MAX_VALUE);
    }

    /**
     * @param limit how many values to keep at most
     */
    public SinglePropertyResultHandler(String bindingName, int limit) {
        this.bindingName = bindingName;
        this.limit = limit;
    }

    @Override
    public void handleSolution(BindingSet bindingSet) {
        Value value = bindingSet.getValue(bindingName);
        if (value != null && results.size() < limit) {
            results.add(value);
        }
    }

    public List<Value> getResults() {
        return results;
    }

    /** The values that are IRIs. */
    public List<IRI> getAsIri() {
        return getResultsAs(IRI.class, ArrayList::new);
    }

    /** The distinct values that are IRIs, in a mutable set. */
    public Set<IRI> getAsDistinctIri() {
        return getResultsAs(IRI.class, LinkedHashSet::new);
    }

    /** The values of the given type, in a collection of the given factory. */
    public <T, C extends Collection<T>> C getResultsAs(Class<T> type, Supplier<C> factory) {
        return results.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toCollection(factory));
    }
}
