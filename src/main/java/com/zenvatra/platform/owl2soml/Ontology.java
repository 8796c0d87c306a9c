package com.zenvatra.platform.owl2soml;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A representation of a virtual or a persistent ontology used when transforming it in different format.
 */
public abstract class Ontology implements Comparable<Ontology> {
    /**
     * Candidate ids. ontologyId and graphqlModelId hold the one selected from them, and stay null
     * until something selects it.
     */
    protected final DataAccess dataAccess;
    protected final List<Message> messages;
    protected List<IRI> ontologyIds;
    protected List<IRI> graphqlModelIds;
    protected IRI graphqlModelId;

    protected IRI ontologyId;

    /**
     * Loaded lazily by getGraphQlSchema(). isPrivate, isProtected and isPublic read this field
     * directly, so it must be set before they get an IRI.
     */
    protected GraphQlSchema graphQlSchema;

    protected IRI storedContext;

    // The imported ontologies by their id.
    // It is a LinkedHashMap to keep the insertion order deterministic.
    protected Map<IRI, Ontology> importedOntologies = new LinkedHashMap<>();

    protected Ontology(DataAccess dataAccess, List<Message> messages) {
        this.dataAccess = dataAccess;
        this.messages = messages;
    }

    @Nullable
    public IRI getStoredContext() {
        return storedContext;
    }

    public void setStoredContext(IRI storedContext) {
        this.storedContext = storedContext;
    }

    public abstract OntologyMetadata readMetadata();

    /**
     * For each ontology in other whose candidate ids contain an import of this one's selected ids,
     * record it as an import. Nothing is linked while no id is selected. If several ontologies
     * contain the same import, the last one in other wins.
     */
    protected void setRelatedOntologies(List<Ontology> other) {
        Set<IRI> ontologies = Stream.of(this.graphqlModelId, this.ontologyId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        if (ontologies.isEmpty()) return;

        dataAccess.getImportedOntologies(ontologies)
                .forEach(imprt -> {
                    for (Ontology ontology : other) {
                        // The identity check keeps an ontology from being recorded as its own
                        // import.
                        if (ontology == this) continue;
                        if (ontology.getOntologyIds().contains(imprt)) {
                            addImportedOntology(imprt, ontology);
                        }
                    }
                });
    }

    public Map<IRI, String> resolveGraphQlIdentities() {
        if (graphqlModelIds == null) return Map.of();
        return graphqlModelIds.stream()
                .collect(Collectors.toMap(Function.identity(), IRI::getLocalName));
    }

    /**
     * Never null: an unset list reads as empty.
     */
    public List<IRI> getOntologyIds() {
        return Objects.requireNonNullElse(ontologyIds, List.of());
    }

    public void setOntologyIds(List<IRI> ontologyIds) {
        this.ontologyIds = ontologyIds;
    }

    public List<IRI> getGraphqlModelIds() {
        return Objects.requireNonNullElse(graphqlModelIds, List.of());
    }

    public void setGraphqlModelIds(List<IRI> graphqlModelIds) {
        this.graphqlModelIds = graphqlModelIds;
    }

    public IRI getOntologyId() {
        return ontologyId;
    }

    public void setOntologyId(IRI ontologyId) {
        this.ontologyId = ontologyId;
    }

    public IRI getGraphqlModelId() {
        return graphqlModelId;
    }

    public void setGraphqlModelId(IRI graphqlModelId) {
        this.graphqlModelId = graphqlModelId;
    }

    public Stream<Namespace> getNamespaces() {
        return dataAccess.getNamespaces(this);
    }

    /**
     * Only a selected GraphQL model gives a name. Candidates are not consulted.
     */
    protected Optional<String> getOntologyName() {
        if (graphqlModelId != null)
            return dataAccess.getGraphQlName(graphqlModelId);
        return Optional.empty();
    }

    public void addImportedOntology(IRI iri, Ontology ontology) {
        importedOntologies.put(iri, ontology);
    }

    public boolean hasGraphQlSchema() {
        return graphqlModelId != null;
    }

    /**
     * Only the no-schema branch assigns the field here. In the other branch the result is whatever
     * loadGraphQlModel leaves set on this ontology.
     */
    public @NotNull GraphQlSchema getGraphQlSchema() {
        if (graphQlSchema == null) {
            if (hasGraphQlSchema()) {
                dataAccess.loadGraphQlModel(graphqlModelId, this);
            } else {
                graphQlSchema = new GraphQlSchema();
            }
        }
        return graphQlSchema;
    }

    public void setGraphQlSchema(GraphQlSchema graphQlSchema) {
        this.graphQlSchema = graphQlSchema;
    }

    /**
     * Checks if the provided {@code type} is allowed by a GraphQL schema or it is completely public in case the
     * ontology does not have a GraphQL schema.
     *
     * <p>If the ontology does not have a GraphQL schema, then it is completely public and anything that is not declared
     * as private is allowed. If there is a GraphQL schema, only the shapes that are listed in the schema are considered
     * public or protected.
     *
     * @param type A type as defined in the GraphQL schema.
     * @return {@code true} if the type is allowed. {@code false} otherwise.
     */
    public boolean isTypeAllowed(Value type) {
        // With a schema, a type must be listed as public or protected and not as private. Without
        // one, everything except private types is allowed. Non-IRI values are therefore allowed
        // only in the no-schema case.
        return (hasGraphQlSchema() && isAllowed(type))
                || (!hasGraphQlSchema() && !isPrivate(type));
    }

    private boolean isAllowed(Value value) {
        // A private listing wins over a public or protected one.
        return (isPublic(value) || isProtected(value)) && !isPrivate(value);
    }

    /**
     * Checks if the provided {@code value} is declared as private in the GraphQL schema
     *
     * @param value A value, that can be a class or shape
     * @return {@code true} if the value is private. {@code false} if it is not private or if the value is not an IRI or
     * if the ontology does not have a GraphQL schema
     */
    public boolean isPrivate(Value value) {
        // Non-IRI values return before the schema is touched. For an IRI the schema must already
        // be loaded.
        return value instanceof IRI && graphQlSchema.getPrivateShapes().contains(value);
    }

    /**
     * Checks if the provided {@code value} is defined as protected in the GraphQL schema
     *
     * @param value A value, that can be a class or shape
     * @return {@code true} if the value is protected. {@code false} if it is not protected or if the value is not an IRI or
     * if the ontology does not have a GraphQL schema
     */
    private boolean isProtected(Value value) {
        return value instanceof IRI && (graphQlSchema.getProtectedShapes().contains(value)
                || graphQlSchema.getProtectedClasses().contains(value));
    }

    /**
     * Checks if the provided {@code value} is declared as public in the GraphQL schema
     *
     * @param value A value, that can be a class or shape
     * @return {@code true} if the value is public. {@code false} if it is not public or if the value is not an IRI or
     * if the ontology does not have a GraphQL schema
     */
    private boolean isPublic(Value value) {
        return value instanceof IRI && (graphQlSchema.getPublicShapes().contains(value)
                || graphQlSchema.getPublicClasses().contains(value));
    }

    protected boolean hasSingleOwlDefinition() {
        return ontologyId != null;
    }

    protected boolean hasOwlDefinition() {
        return !getOntologyIds().isEmpty();
    }

    /**
     * Orders by the selected ids, then by the candidate lists. CompareToBuilder puts null before
     * non-null. OntologySet sorts with this, so its "first" picks don't depend on input order.
     */
    @Override
    public int compareTo(@NotNull Ontology other) {
        return new CompareToBuilder()
                .append(ontologyId, other.ontologyId, Comparator.comparing(Value::stringValue))
                .append(graphqlModelId, other.graphqlModelId, Comparator.comparing(Value::stringValue))
                .append(ontologyIds, other.ontologyIds, Comparator.comparing(Object::toString))
                .append(graphqlModelIds, other.graphqlModelIds, Comparator.comparing(Object::toString))
                .build();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Ontology ontology)) return false;

        // Compares the same four fields as compareTo and hashCode. The select methods change these
        // fields, so the hash can change after the ontology is stored in a hash-based collection.
        return Objects.equals(ontologyIds, ontology.ontologyIds) &&
                Objects.equals(graphqlModelIds, ontology.graphqlModelIds) &&
                Objects.equals(ontologyId, ontology.ontologyId) &&
                Objects.equals(graphqlModelId, ontology.graphqlModelId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ontologyIds, graphqlModelIds, ontologyId, graphqlModelId);
    }

    // Pick the first ontology if none is selected yet.
    // The returned entity is the same as the current one.
    public Ontology useFirstOntology() {
        // An id that is already selected is kept, with no warning.
        if (this.ontologyId != null) return this;

        // With more than one candidate, warn and name the one taken.
        if (this.getOntologyIds().size() > 1) {
            messages.add(Message.warning("ontologies.ambiguous", this.getOntologyIds().getFirst().stringValue()));
        }

        if (ontologyIds != null && !ontologyIds.isEmpty()) {
            this.ontologyId = this.getOntologyIds().getFirst();
        }
        return this;
    }

    /**
     * Check if {@code id} matches the GraphQL name of some of the models provided
     *
     * @param id The id to look for
     * @return if the id was found
     */
    public boolean match(Literal id) {
        return graphqlModelIds != null &&
                graphqlModelIds.stream().anyMatch(gqlId ->
                        dataAccess.getGraphQlName(gqlId)
                                .filter(Predicate.isEqual(id.stringValue()))
                                .isPresent());
    }

    // Select the ontology by GraphQL name, if available
    public Ontology selectGraphqlModel(Literal id) {
        // An already selected model is not checked against the name again.
        if (graphqlModelId == null) {
            // There is no null check on graphqlModelIds. OntologySet calls this only after match()
            // returned true, which requires the list. With no name match, graphqlModelId stays
            // null and the resolve step does nothing.
            for (IRI iri : graphqlModelIds) {
                if (dataAccess.getGraphQlName(iri)
                        .filter(Predicate.isEqual(id.stringValue()))
                        .isPresent()) {
                    this.graphqlModelId = iri;
                    break;
                }
            }
        }
        resolveOntologyByGraphQlModel();
        return this;
    }

    // Select the ontology by ontology URI id
    Ontology selectOntology(IRI id) {
        // Make sure that the exact possible id is set
        if (graphqlModelId == null && (graphqlModelIds != null && graphqlModelIds.contains(id))) {
            // id may name a GraphQL model or an OWL ontology. Each slot is filled only if it is
            // still empty and id is one of its candidates.
            this.graphqlModelId = id;
        }
        if (ontologyId == null && (ontologyIds != null && ontologyIds.contains(id))) {
            this.ontologyId = id;
        }
        // A model set just now can fill ontologyId and replace the candidate list.
        resolveOntologyByGraphQlModel();

        return this;
    }

    public void resolveOntologyByGraphQlModel() {
        if (graphqlModelId != null) {
            if (ontologyId == null) {
                // Only fills an unset ontologyId, so an explicit selection is never overridden.
                Optional<IRI> definedBy = dataAccess.getDefinedBy(graphqlModelId, this.storedContext);
                definedBy.ifPresent(ontology -> this.ontologyId = ontology);
            }

            List<IRI> referencedOntologies = dataAccess.getPublicReferencedOntologies(graphqlModelId);
            // An empty lookup keeps the existing candidates instead of clearing them.
            if (!referencedOntologies.isEmpty()) this.ontologyIds = referencedOntologies;
        }
    }

    public List<IRI> getOntologyImports() {
        Set<IRI> iris = new LinkedHashSet<>();
        // Selected ids come first and are deduplicated. Candidates are used only when nothing is
        // selected.
        if (graphqlModelId != null) iris.add(graphqlModelId);
        if (ontologyId != null) iris.add(ontologyId);
        if (iris.isEmpty() && ontologyIds != null) {
            iris.addAll(ontologyIds);
        }
        return dataAccess.getImportedOntologies(iris);
    }

    boolean isPrivateProperty(Properties.Property property) {
        // A property is private if either its plain IRI or its SHACL IRI is listed.
        return isPrivateProperty(property.getIri()) || isPrivateProperty(property.getShaclIri());
    }

    boolean isPrivateProperty(Resource property) {
        // Blank nodes and other non-IRI resources are never private.
        if (!(property instanceof IRI)) return false;

        Set<IRI> privateProperties;
        // Unlike isPrivate, this goes through getGraphQlSchema(), so it may trigger the lazy load.
        if (hasGraphQlSchema())
            privateProperties = getGraphQlSchema().getPrivateProperties();
        else
            privateProperties = Set.of();
        return privateProperties.contains(property);
    }

    public boolean isProtectedProperty(Properties.Property property) {
        return isProtectedProperty(property.getIri()) || isProtectedProperty(property.getShaclIri());
    }

    public boolean isProtectedProperty(Resource property) {
        if (!(property instanceof IRI)) return false;

        Set<IRI> protectedProperties;
        if (hasGraphQlSchema())
            protectedProperties = getGraphQlSchema().getProtectedProperties();
        else
            protectedProperties = Set.of();
        return protectedProperties.contains(property);
    }

    public abstract Ontology createAllowAllOntology();

    public DataAccess getDataAccess() {
        return dataAccess;
    }

    public boolean isEmpty() {
        // True only when nothing is selected and there are no candidates. graphqlModelId itself is
        // not checked.
        return this.ontologyId == null && this.getOntologyIds().isEmpty() && this.getGraphqlModelIds().isEmpty();
    }

    public List<Message> getMessages() {
        return messages;
    }
}
