// Stand-in for the SPARQL component: only what owl2soml calls.
package com.zenvatra.sparql;

import java.util.function.Consumer;

import org.eclipse.rdf4j.query.AbstractTupleQueryResultHandler;
import org.eclipse.rdf4j.query.BindingSet;

/**
 * Hands each solution to a consumer.
 */
public class ConsumingTupleQueryResultHandler extends AbstractTupleQueryResultHandler {
    private final Consumer<BindingSet> consumer;

    public ConsumingTupleQueryResultHandler(Consumer<BindingSet> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void handleSolution(BindingSet bindingSet) {
        consumer.accept(bindingSet);
    }
}
