// Stand-in for the SOML models component: only what owl2soml calls.
package com.zenvatra.models;

import org.eclipse.rdf4j.model.IRI;

/**
 * A generation setting: its name and the IRI that switches it in a model.
 */
public record ConfigInfo(String name, IRI iri) {
}
