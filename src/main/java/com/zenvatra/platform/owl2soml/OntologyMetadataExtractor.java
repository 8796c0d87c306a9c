/*
 * Resolves the ontology IRI, base IRI, declared prefixes and vocabulary namespace of one ontology
 * and writes them into the given namespaces. The ontology IRI comes from the ontology itself or,
 * failing that, from the ontology id stored for the GraphQL model. Both IRIs then select the
 * prefixes declared in the data. The vocabulary is found through a chain of fallbacks, each tried
 * only when the earlier ones give nothing. A conversion exception ends the chain when none of them
 * matches.
 */
package com.zenvatra.platform.owl2soml;

import com.zenvatra.models.SpecialPrefixes;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Value;
import org.jetbrains.annotations.NotNull;

/**
 * Fills the special prefixes of the chosen ontology from what the data access offers. The vocabulary is the first of:
 * the prefix given by the caller, the GraphQL schema's default prefix, the {@code vann:} preferred namespace, the
 * {@code swc:} identifier with the base IRI, and the prefix of the ontology IRI.
 */
public class OntologyMetadataExtractor implements OntologyMetadata {
    protected final Ontology ontology;
    protected final DataAccess dataAccess;

    public OntologyMetadataExtractor(Ontology ontology) {
        this.ontology = ontology;
        this.dataAccess = ontology.getDataAccess();
    }

    @Override
    public void extract(Namespaces namespaces) throws ConversionException {
        SpecialPrefixes specialPrefixes = namespaces.getSpecialPrefixes();
        IRI graphqlModelId = ontology.getGraphqlModelId();
        IRI storedContext = ontology.getStoredContext();
        // Only an IRI read for the model is accepted; a literal or blank node leaves the ontology
        // IRI null.
        IRI ontologyId = Optional.ofNullable(ontology.getOntologyId())
                .or(() -> Optional.ofNullable(graphqlModelId)
                        .flatMap(dataAccess::readOntologyId)
                        .filter(Value::isIRI)
                        .map(IRI.class::cast))
                .orElse(null);
        if (ontologyId != null) {
            specialPrefixes.put(Namespaces.ONTOLOGY_IRI, ontologyId.stringValue());
        }

        // The model and ontology IRIs without nulls, and only once when both are the same IRI;
        // with neither known, no declared prefixes are read.
        List<IRI> models = Stream.of(graphqlModelId, ontologyId).filter(Objects::nonNull).distinct().toList();
        if (!models.isEmpty()) {
            // putIfAbsent keeps prefixes the namespaces already bind, so a declared prefix never
            // rebinds one set earlier.
            dataAccess.getDeclaredPrefixes(models, storedContext)
                    .forEach(declared -> namespaces.getPrefixes().putIfAbsent(declared.getKey(), declared.getValue()));
        }
        // Read before the vocabulary chain because the swc: fallback can only use an identifier
        // when a base IRI was found.
        Optional<String> baseIri = dataAccess.extractBaseIri(ontologyId, graphqlModelId, storedContext);
        baseIri.ifPresent(base -> specialPrefixes.put(Namespaces.BASE_IRI, base));

        Optional<String> givenPrefix = specialPrefixes.getVocabPrefix();
        // A caller-given prefix that already names a namespace ends the work here; a given prefix
        // that is still unbound needs a namespace from the chain below.
        if (givenPrefix.flatMap(namespaces::getPrefix).isPresent()) {
            return;
        }

        // Each or() runs only when the previous steps returned empty, so the later lookups are not
        // performed once one answers; each pair holds the prefix as key and the namespace as
        // value.
        Pair<String, String> vocabulary = dataAccess.getDefaultPrefix(graphqlModelId, ontologyId, storedContext)
                .or(() -> readSchemaDefaultPrefix(namespaces))
                .or(() -> dataAccess.extractIriAndPrefixFromVann(ontologyId, storedContext)
                        .map(pair -> Pair.of(pair.getKey().stringValue(), pair.getValue().stringValue())))
                .or(() -> dataAccess.extractIriAndPrefixFromSwc(ontologyId, storedContext)
                        .flatMap(identifier -> baseIri.map(base -> Pair.of(identifier.stringValue(), base))))
                .or(() -> readOntologyIriPrefix(namespaces, ontologyId))
                .orElseThrow(() -> ontologyId == null && graphqlModelId == null
                        ? new ConversionException.NoOntologyInformationException()
                        : new ConversionException.NoVocabularyPrefixException());

        // A given but unbound prefix keeps its own name: given "ex" and a found pair ("voc", ns),
        // ns is bound as "ex", not "voc".
        String prefix = givenPrefix.orElse(vocabulary.getKey());
        namespaces.addNamespace(prefix, vocabulary.getValue());
        namespaces.setVocabularyPrefix(prefix);
    }

    @NotNull
    protected GraphQlSchema getGraphQlSchema(Namespaces namespaces) {
        return ontology.getGraphQlSchema();
    }

    /**
     * Pairs the schema's default prefix with the schema's default namespace or, if that is absent,
     * with the namespace already bound to the prefix; empty when there is no default prefix or no
     * namespace for it.
     */
    private Optional<Pair<String, String>> readSchemaDefaultPrefix(Namespaces namespaces) {
        GraphQlSchema schema = getGraphQlSchema(namespaces);
        if (schema.getDefaultPrefix() == null) {
            return Optional.empty();
        }
        String prefix = schema.getDefaultPrefix().stringValue();
        return Optional.ofNullable(schema.getDefaultNamespace()).map(Value::stringValue)
                .or(() -> namespaces.getPrefix(prefix))
                .map(namespace -> Pair.of(prefix, namespace));
    }

    /**
     * Looks for a prefix already bound to the ontology IRI as is, then with "#", then with "/"
     * appended; for an IRI ending in "o" it tries "o", "o#" and "o/" and returns the first bound
     * one with that namespace.
     */
    private static Optional<Pair<String, String>> readOntologyIriPrefix(Namespaces namespaces, IRI ontologyId) {
        if (ontologyId == null) {
            return Optional.empty();
        }
        String iri = ontologyId.stringValue();
        return Stream.of(iri, iri + "#", iri + "/")
                .flatMap(namespace -> namespaces.getNamespace(namespace).map(prefix -> Pair.of(prefix, namespace)).stream())
                .findFirst();
    }
}
