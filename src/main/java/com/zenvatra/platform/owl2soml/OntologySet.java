/*
 * Turns the input descriptions into Ontology objects and then, through loadOntologies, runs them
 * through a fixed pipeline. It configures data access for each ontology, links imports between
 * members of the set and merges their prefixes. It then chooses a primary ontology, by the
 * requested id or by heuristics, extracts its metadata into the shared Namespaces and settles the
 * final id. The id field and explicitPrefixes are mutable state shared across these steps: prefix
 * loading fills explicitPrefixes before id resolution reads it, and the id is rewritten as matches
 * are found.
 */
package com.zenvatra.platform.owl2soml;

import com.zenvatra.models.ErrorMessages;
import com.zenvatra.models.Prefixes;
import com.zenvatra.models.SpecialPrefixes;
import com.zenvatra.platform.owl2soml.memory.InMemoryOntology;
import com.zenvatra.platform.owl2soml.persistent.OntologyReference;
import com.zenvatra.platform.owl2soml.persistent.ResourceOntologyReference;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.jetbrains.annotations.NotNull;

class OntologySet {
    public static final SimpleValueFactory VF = SimpleValueFactory.getInstance();
    /**
     * TreeMap keeps prefixes ordered by prefix name; for each prefix only the first namespace seen
     * is kept.
     */
    private final Map<String, String> explicitPrefixes = new TreeMap<>();
    /**
     * May start as null; matching and resolveIdIfNotSet overwrite it with a sanitized or derived
     * value.
     */
    private String id;

    private final boolean useDefaultPrefix;
    private final List<Ontology> ontologies;
    private final DataAccess dataAccess;
    private final List<Message> messages;

    OntologySet(String id, boolean useDefaultPrefix,
                List<InputOntology> ontologies,
                DataAccess dataAccess, List<Message> messages) {
        this.id = id;
        this.useDefaultPrefix = useDefaultPrefix;
        this.dataAccess = dataAccess;
        this.messages = messages;

        // Sorting uses Ontology.compareTo (ontologyId, graphqlModelId, then the id lists by string
        // form), so this order decides which ontology each later findFirst returns.
        this.ontologies = ontologies.stream()
                .map(this::createOntology)
                .sorted().toList();
    }

    Map<String, String> getExplicitPrefixes() {
        return explicitPrefixes;
    }

    String getId() {
        return id;
    }

    /**
     * The order matters: prefixes must be loaded before resolvePrimaryOntology because
     * tryConvertIdToIri reads explicitPrefixes, and the vocab prefix and IRI must exist after
     * metadata extraction or a ConversionException is thrown.
     */
    Ontology loadOntologies(Namespaces namespaces) throws ConversionException {
        doLoad();

        linkImports();

        loadPrefixes(namespaces);

        SpecialPrefixes specialPrefixes = namespaces.getSpecialPrefixes();

        Ontology ontology = resolvePrimaryOntology(specialPrefixes);

        extractOntologyMetadata(ontology, namespaces);

        resolveShapesIri(specialPrefixes, namespaces);

        namespaces.expandPrefixes();

        explicitPrefixes.put(specialPrefixes.getVocabPrefix().orElseThrow(ConversionException.failedTo("resolve vocab_prefix")),
                specialPrefixes.getVocabIri().orElseThrow(ConversionException.failedTo("resolve vocab_iri")));

        // Runs after the vocab prefix is known, since that prefix is the first fallback for a
        // missing id.
        resolveIdIfNotSet(ontology, namespaces.getPrefixes(), specialPrefixes);

        dataAccess.loadModelConfigurations(ontology);

        return ontology;
    }

    private void resolveShapesIri(SpecialPrefixes specialPrefixes, Namespaces namespaces) {
        // If a vocsh prefix is set, expose it as shape_iri too
        namespaces.getPrefix("vocsh").ifPresent(namespace ->
                specialPrefixes.put(Namespaces.SHAPE_IRI, namespace));
    }

    private void linkImports() {
        // Every ontology receives the whole list; setRelatedOntologies skips itself when matching
        // imports.
        ontologies.forEach(ontology -> ontology.setRelatedOntologies(this.ontologies));
    }

    private void doLoad() {
        for (Ontology ontology : this.ontologies) {
            // All ontologies are registered first so loadConfigurations runs only once, over the
            // complete set.
            dataAccess.configureWith(ontology);
        }

        dataAccess.loadConfigurations();
    }

    // Load prefixes from all available ontologies
    private void loadPrefixes(Namespaces namespaces) {
        for (Ontology ontology : ontologies) {
            ontology.getNamespaces().forEach(namespace -> {
                // The default namespace with an empty prefix is not recorded as an explicit
                // prefix.
                if (namespace.getPrefix().isEmpty()) return;

                String current = explicitPrefixes.putIfAbsent(namespace.getPrefix(), namespace.getName());
                if (current != null && !current.equals(namespace.getName()) ) {
                    Message warning = Message.warning("ambiguous.namespace", namespace.getPrefix(), current, namespace.getName());
                    ontology.getMessages().add(warning);
                }
            });
        }

        namespaces.loadNamespaces(explicitPrefixes);
    }

    @NotNull
    private Ontology resolvePrimaryOntology(SpecialPrefixes specialPrefixes) throws ConversionException {
        if (id == null) {
            return pickOntology();
        } else {
            Literal idLiteral = VF.createLiteral(this.id);
            IRI idIri = tryConvertIdToIri(specialPrefixes);
            // A GraphQL name match wins over an IRI match; idIri may be null, and
            // findOntologyByIri then returns empty.
            Optional<Ontology> matchedOntology = findOntologyByName(idLiteral)
                    .or(() -> findOntologyByIri(idIri));

            if (matchedOntology.isPresent()) {
                // useFirstOntology fills ontologyId from the candidate list if it is still unset,
                // warning when there are several candidates.
                return matchedOntology.get().useFirstOntology();
            } else {
                return pickOntology();
            }
        }
    }

    private Optional<Ontology> findOntologyByName(Literal idLiteral) {
        // match compares the literal with each GraphQL model name; selectGraphqlModel then fixes
        // graphqlModelId and resolves the ontology ids it defines or references.
        Optional<Ontology> found = ontologies.stream()
                .filter(ontology -> ontology.match(idLiteral))
                .findFirst()
                .map(ontology -> ontology.selectGraphqlModel(idLiteral));

        if (found.isPresent()) {
            // A matched name is sanitized, so "my model" becomes "my_model".
            this.id = prepareForSomlId(this.id);
        }

        return found;
    }

    private Optional<Ontology> findOntologyByIri(IRI iri) {
        if (iri == null) return Optional.empty();

        Optional<Ontology> found = ontologies.stream()
                .filter(ontology -> ontology.getGraphqlModelIds().contains(iri) ||
                        ontology.getOntologyIds().contains(iri))
                .findFirst()
                .map(ontology -> ontology.selectOntology(iri));

        // The id becomes the GraphQL name when the ontology has a model id, otherwise the
        // sanitized local name of the matched IRI.
        found.ifPresent(ontology -> this.id = ontology.getOntologyName()
                .orElseGet(() -> prepareForSomlId(iri.getLocalName()))
        );

        return found;
    }

    @NotNull
    private Ontology pickOntology() throws ConversionException {
        // This counts GraphQL model ids across all ontologies, so a single ontology holding two
        // ids also counts as 2.
        long graphqlModels = ontologies.stream()
                .mapToLong(ontology -> ontology.getGraphqlModelIds().size())
                .sum();

        if (graphqlModels > 1) {
            // With more than one model, no primary can be chosen, and the exception lists every
            // model IRI with its local name.
            throw ambiguousGraphqlSchemas();
        } else if (graphqlModels == 1) {
            // hasGraphQlSchema checks graphqlModelId, which can still be unset when the only model
            // sits in graphqlModelIds, hence the fallback to the first ontology.
            var pickedOntology = ontologies.stream()
                    .filter(Ontology::hasGraphQlSchema)
                    .findFirst()
                    .or(() -> ontologies.stream().findFirst());
            if (pickedOntology.isPresent()) {
                return pickedOntology.get().useFirstOntology();
            }
        }
        // With no GraphQL model, prefer an ontology with a selected ontologyId, then any with
        // candidate ontology ids, then the first one; an empty set ends in idNotMatched.
        var pickedOntology = ontologies.stream()
                .filter(Ontology::hasSingleOwlDefinition)
                .findFirst()
                .or(() -> ontologies.stream()
                        .filter(Ontology::hasOwlDefinition)
                        .findFirst()
                );

        if (pickedOntology.isPresent()) {
            return pickedOntology.get().useFirstOntology();
        } else if (!ontologies.isEmpty()) {
            return ontologies.getFirst().useFirstOntology();
        } else {
            throw idNotMatched();
        }
    }

    private IRI tryConvertIdToIri(SpecialPrefixes specialPrefixes) {
        // Ids starting with "http" are taken as full IRIs.
        if (this.id.startsWith("http")) {
            return VF.createIRI(this.id);
        } else {
            int index = this.id.indexOf(":");
            if (index > 0) {
                String prefix = this.id.substring(0, index);
                if (explicitPrefixes.containsKey(prefix)) {
                    return VF.createIRI(explicitPrefixes.get(prefix) + this.id.substring(index + 1));
                }
            }

            // Fallbacks in order: the vocab IRI, the namespace of the vocab prefix, the base IRI,
            // then the raw id; an id that is not a valid IRI yields null.
            return specialPrefixes.getVocabIri().map(vocab -> VF.createIRI(vocab + this.id))
                    .or(() -> specialPrefixes.getVocabPrefix()
                            .map(explicitPrefixes::get)
                            .map(namespace -> VF.createIRI(namespace + this.id)))
                    .or(() -> specialPrefixes.getBaseIri()
                            .map(base -> VF.createIRI(base + this.id)))
                    .orElseGet(() -> {
                        try {
                            return VF.createIRI(this.id);
                        } catch (IllegalArgumentException iae) {
                            return null;
                        }
                    });
        }
    }

    private AmbiguousGraphQlSchemaException ambiguousGraphqlSchemas() {
        // distinct drops identical entries contributed by several ontologies before they are
        // collected into the map.
        Map<IRI, String> models = ontologies.stream()
                .flatMap(ontology -> ontology.resolveGraphQlIdentities().entrySet().stream())
                .distinct().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        return new AmbiguousGraphQlSchemaException(models);
    }

    private InvalidArgumentException idNotMatched() {
        return new InvalidArgumentException(ErrorMessages.get("ontologies.graphql.idNotMatched", this.id));
    }

    private Optional<String> getGraphQlSchemaName(Ontology ontology) {
        if (ontology.hasGraphQlSchema()) {
            // The stored GraphQL name is sanitized; without one, the sanitized local name of
            // graphqlModelId is used.
            return ontology.getOntologyName()
                    .map(OntologySet::prepareForSomlId)
                    .or(() -> Optional.of(prepareForSomlId(ontology.getGraphqlModelId().getLocalName())));
        }

        return Optional.empty();
    }

    private Optional<String> getPrefixForOntology(Prefixes prefixes, Ontology ontology) {
        if (ontology.getOntologyId() == null) return Optional.empty();

        // Reverse lookup that returns the first prefix whose namespace string equals the selected
        // ontology IRI.
        return prefixes.entrySet().stream()
                .filter(entry -> entry.getValue().equals(ontology.getOntologyId().stringValue()))
                .map(Map.Entry::getKey)
                .findFirst();
    }

    private static Optional<String> schemaIriToId(Ontology ontology) {
        if (ontology.getOntologyId() != null)
            return Optional.of(prepareForSomlId(ontology.getOntologyId().getLocalName()));
        return Optional.empty();
    }

    private static String prepareForSomlId(String id) {
        // Each run of characters other than word characters and hyphens becomes one underscore:
        // "a.b c" becomes "a_b_c" and "a..b" becomes "a_b".
        return id.replaceAll("[^\\w-]+", "_");
    }

    private void extractOntologyMetadata(Ontology ontology, Namespaces namespaces) throws ConversionException {
        // Metadata is read only when the default prefix is not forced and there is something to
        // read; getGraphQlSchema may load the GraphQL model as a side effect.
        if (!useDefaultPrefix &&
                (!ontology.isEmpty() ||
                        !namespaces.getSpecialPrefixes().isEmpty() ||
                        ontology.getGraphQlSchema().getDefaultPrefix() != null)) {
            try {
                OntologyMetadata ontologyMetadata = ontology.readMetadata();
                ontologyMetadata.extract(namespaces);
            } catch (ConversionException.NoVocabularyPrefixException |
                     ConversionException.NoOntologyInformationException ex) {
                // A missing vocabulary or missing ontology information becomes a warning, and a
                // random vocabulary prefix derived from the id is used instead.
                messages.add(Message.warning(ex.getMessage()));
                namespaces.setRandomVocabularyPrefix(this.id);
            }
        } else {
            namespaces.setRandomVocabularyPrefix(this.id);
        }
    }

    private void resolveIdIfNotSet(Ontology ontology, Prefixes prefixes, SpecialPrefixes specialPrefixes) {
        if (this.id == null) {
            // Fallback chain for an absent id, ending in the literal "example".
            this.id = specialPrefixes.getVocabPrefix()
                    .or(() -> getGraphQlSchemaName(ontology))
                    .or(() -> getPrefixForOntology(prefixes, ontology))
                    .or(() -> schemaIriToId(ontology))
                    .orElse("example");
        } else {
            // An explicit or matched id only has its spaces removed.
            this.id = this.id.replace(" ", "");
        }
    }

    Ontology createOntology(InputOntology inputOntology) {
        // Precedence is inline body, then ontology id, then a named resource with a stream; input
        // with none of these is rejected.
        if (inputOntology.getOntologyBody() != null) {
            return new InMemoryOntology(inputOntology.getOntologyBody(), dataAccess, messages);
        } else if (inputOntology.getOntologyId() != null) {
            return new OntologyReference(inputOntology.getOntologyId(), dataAccess, messages);
        } else if (inputOntology.getResourceName() != null && inputOntology.getInputStream() != null) {
            return new ResourceOntologyReference(inputOntology.getResourceName(), inputOntology.getInputStream(),
                    dataAccess, messages);
        }
        throw new InvalidArgumentException("Either input Model or model Id should be provided");
    }
}
