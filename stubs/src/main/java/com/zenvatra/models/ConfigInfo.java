// Stand-in for the SOML models component: only what owl2soml calls.
package com.zenvatra.models;

import org.eclipse.rdf4j.model.IRI;

/**
 * A generation setting: its name, the IRI that switches it in a model, and what it does.
 */
public record ConfigInfo(String name, IRI iri, String description) {
}
