// Stand-in for the SOML models component: only what owl2soml calls.
package com.zenvatra.models;

import java.util.LinkedHashMap;
import java.util.Optional;

/**
 * The special prefixes of a SOML schema (vocab_prefix, vocab_iri, shape_prefix, ontology_iri, base_iri...),
 * written into the YAML as a plain map.
 */
public class SpecialPrefixes extends LinkedHashMap<String, String> {
    private static final String VOCAB_PREFIX = "vocab_prefix";
    private static final String VOCAB_IRI = "vocab_iri";
    private static final String SHAPE_PREFIX = "shape_prefix";
    private static final String ONTOLOGY_IRI = "ontology_iri";
    private static final String BASE_IRI = "base_iri";

    public Optional<String> getVocabPrefix() {
        return Optional.ofNullable(get(VOCAB_PREFIX));
    }

    public Optional<String> getVocabIri() {
        return Optional.ofNullable(get(VOCAB_IRI));
    }

    public Optional<String> getShapePrefix() {
        return Optional.ofNullable(get(SHAPE_PREFIX));
    }

    public Optional<String> getOntologyIri() {
        return Optional.ofNullable(get(ONTOLOGY_IRI));
    }

    public Optional<String> getBaseIri() {
        return Optional.ofNullable(get(BASE_IRI));
    }
}
