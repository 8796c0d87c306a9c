package com.zenvatra.platform.owl2soml;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.jetbrains.annotations.Nullable;

/**
 * Where the conversion reads the ontologies from: a model held in memory or a SPARQL repository.
 */
public interface DataAccess {

    /**
     * @return this data access, set to resolve names with the given namespaces and to report to the given messages
     */
    DataAccess initialize(Namespaces namespaces, List<Message> messages);

    Config getConfig();

    /**
     * Builds the settings shared by all the loaded models.
     */
    void loadConfigurations();

    /**
     * Adds the settings that the ontology's GraphQL model or ontology gives.
     */
    void loadModelConfigurations(Ontology ontology);

    void close();

    /**
     * @return the predicates stated the same as ({@code owl:sameAs}/{@code so:sameAs}) any of the given ones
     */
    Set<IRI> findAlternativeConfigurationsOf(@Nullable IRI modelId, Set<IRI> iris);

    /**
     * @return whether the model (or, without model, a blank node) has the setting {@code true}
     */
    boolean isConfigurationEnabled(@Nullable IRI modelId, IRI configPredicate);

    Optional<Value> getConfiguration(@Nullable IRI modelId, IRI configPredicate);

    Set<IRI> getCustomDataTypes();

    void configureWith(Ontology ontology);

    void readOntologyMetadata(Ontology ontology);

    Map<String, Object> readOntologyMetadata(IRI ontologyIri);

    Optional<String> getGraphQlName(IRI graphqlModelId);

    List<IRI> getPublicReferencedOntologies(IRI graphqlModelId);

    List<IRI> getImportedOntologies(Set<IRI> primaryOntologies);

    Stream<Namespace> getNamespaces(Ontology ontology);

    void loadGraphQlModel(IRI modelId, Ontology ontology);

    boolean isContext(IRI iri);

    boolean isOntology(IRI iri);

    Optional<Value> readOntologyId(IRI modelId);

    Optional<IRI> getDefinedBy(IRI graphqlModelId, IRI storedContext);

    Optional<Pair<Value, Value>> extractIriAndPrefixFromVann(IRI ontologyIri, IRI storeContext);

    Optional<Value> extractIriAndPrefixFromSwc(IRI ontologyIri, IRI storedContext);

    Optional<String> extractBaseIri(IRI ontologyIri, IRI graphqlModelId, IRI storedContext);

    Optional<Pair<String, String>> getDefaultPrefix(IRI graphqlModelId, IRI ontologyId, IRI storedContext);

    List<Pair<String, String>> getDeclaredPrefixes(List<IRI> models, IRI storedContext);

    Set<IRI> findAllExplicitClasses(GraphQlSchema graphQlSchema, Ontology ontology);

    boolean isDeactivated(Resource resource);

    Set<IRI> getDeactivatedShapes();

    Stream<IRI> findReferencedShaclNodes(Set<IRI> iris);

    Stream<IRI> findReferencedShaclTypes(Set<IRI> iris);

    void readClassMetadata(Classes.Class target, Ontology ontology);

    void readAnonymousClassMetadata(Classes.AnonymousClass target, Ontology ontology);

    Optional<Boolean> isInterfaceType(Resource iri);

    Optional<String> getLabel(Resource iri);

    Optional<String> getDescription(Resource iri);

    String gqlTypeName(Resource resource);

    List<OwlRestrictionsInfo> getOwlRestrictions(IRI classIri);

    Map<IRI, Set<IRI>> getTargetClassToShapes(Collection<IRI> iris);

    String gqlPropertyName(Resource iri);

    Optional<IRI> getInverseOf(Resource resource);

    List<PropertyInverseInfo> getPropertyInverseInfos(Resource resource);

    /**
     * Makes the inverse relations of the given properties explicit where the data access needs them stated.
     */
    default void materializeInverseRelations(Collection<Properties.Property> properties) {
    }

    Set<Resource> findAllExplicitProperties();

    void readPropertyName(Properties.Property property);

    void readPropertyMetadata(Properties.Property property, Ontology ontology);

    void readShaclPropertyMetadata(Properties.Property property, Resource shaclId, Ontology ontology);

    boolean isDataProperty(Resource iri);

    boolean isObjectProperty(Resource iri);

    List<Value> findRangeClasses(Resource propIri);

    List<Value> findDomainClasses(Resource propIri, Ontology ontology);

    Stream<IRI> resolveShaclPropertyDomain(Resource propIri, Ontology ontology);

    /**
     * @return the roles by schema ({@code "unbound"} for a schema given as a blank node), each by its name
     */
    Map<String, Map<String, Role>> findRbacRoles(IRI ontologyId);

    Collection<GraphQlSchemaShape> getGraphQlSchemaShapes();

    List<PrefixNamespaceResponse> getPossiblePrefixes(String repositoryId);
}
