package com.zenvatra.platform.owl2soml;

import java.util.Comparator;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Value;

/**
 * Several GraphQL models were found and no id says which one to convert. The message lists them.
 */
public class AmbiguousGraphQlSchemaException extends ConversionException {

    public AmbiguousGraphQlSchemaException(Map<IRI, String> models) {
        super("ontologies.graphql.ambiguous", models.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(Value::stringValue)))
                .map(model -> model.getValue() + " (<" + model.getKey() + ">)")
                .collect(Collectors.joining(", ")));
    }
}
