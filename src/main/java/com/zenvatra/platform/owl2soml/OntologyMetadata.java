package com.zenvatra.platform.owl2soml;

/**
 * Reads the metadata of the chosen ontology (vocabulary, ontology and base IRIs) into the special prefixes.
 */
public interface OntologyMetadata {

    void extract(Namespaces namespaces) throws ConversionException;
}
