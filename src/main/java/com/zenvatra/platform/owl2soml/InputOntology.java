package com.zenvatra.platform.owl2soml;

import java.io.InputStream;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;

/**
 * One input of a conversion: a model, the IRI of a stored ontology or graph, or a named resource to read.
 */
class InputOntology {

    private Model ontologyBody;
    private IRI ontologyId;
    private String resourceName;
    private InputStream inputStream;

    InputOntology(Model ontologyBody) {
        this.ontologyBody = ontologyBody;
    }

    InputOntology(IRI ontologyId) {
        this.ontologyId = ontologyId;
    }

    InputOntology(String resourceName, InputStream inputStream) {
        this.resourceName = resourceName;
        this.inputStream = inputStream;
    }

    Model getOntologyBody() {
        return ontologyBody;
    }

    IRI getOntologyId() {
        return ontologyId;
    }

    String getResourceName() {
        return resourceName;
    }

    InputStream getInputStream() {
        return inputStream;
    }
}
