/*
 * Constants for the so: vocabulary. Each IRI is built once, when the class loads, from NAMESPACE
 * and a local name. The private constructor keeps the class from being instantiated.
 */
package com.zenvatra.platform.owl2soml;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

/**
 * The IRIs of the SOML vocabulary ({@code so:}) that the conversion reads.
 */
public final class SomlOntology {
    public static final String NAMESPACE = "http://www.zenvatra.com/semantic-object/";
    public static final String PREFIX = "so";

    /**
     * One shared factory; RDF4J IRIs compare by their string, so these constants match IRIs of the
     * same text read from any store.
     */
    private static final ValueFactory VF = SimpleValueFactory.getInstance();

    // RBAC: objects, properties and actions a role may name
    public static final IRI ALL = create("all");
    public static final IRI NAMEABLE = create("Nameable");
    public static final IRI ID = create("id");
    public static final IRI TYPE = create("type");
    public static final IRI NAME_PROP = create("name");
    public static final IRI READ = create("read");
    public static final IRI WRITE = create("write");
    public static final IRI DELETE = create("delete");
    public static final IRI ROLE_NAME = create("roleName");
    public static final IRI PERMISSIONS = create("permissions");
    public static final IRI ACTIONS = create("actions");
    public static final IRI NOT_ACTIONS = create("notActions");
    public static final IRI OBJECT = create("object");
    public static final IRI PROPERTY = create("property");
    public static final IRI ACTION = create("action");
    public static final IRI FILTER = create("filter");

    /**
     * Predicates and flags the conversion reads from the model outside of RBAC.
     */
    public static final IRI SAME_AS = create("sameAs");
    public static final IRI ONTOLOGY_IRI = create("ontologyIri");
    public static final IRI BASE_IRI = create("baseIri");
    public static final IRI INVERSE_OF = create("inverseOf");
    public static final IRI RANGE = create("range");
    public static final IRI PATTERN = create("pattern");
    public static final IRI IS_TYPE_NAME = create("isTypeName");
    public static final IRI GEN = create("gen");
    public static final IRI SPARQL_TEMPLATE = create("sparqlTemplate");
    public static final IRI RESTRICTIVE = create("restrictive");
    /**
     * The constant name and the local name differ: this IRI ends in sparqlFederatedService.
     */
    public static final IRI SPARQL_FEDERATION_SERVICE = create("sparqlFederatedService");
    public static final IRI SPARQL_ENDPOINT = create("sparqlEndpoint");
    public static final IRI ENDPOINT_NAME = create("endpointName");

    private SomlOntology() {
    }

    /**
     * Appends the local name to NAMESPACE, so "read" gives NAMESPACE followed by read.
     */
    private static IRI create(String localName) {
        return VF.createIRI(NAMESPACE, localName);
    }
}
