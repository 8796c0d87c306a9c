/*
 * Sits in front of a ModelQueryDao. Most methods pass straight through, while per-resource lookups
 * are answered from maps or sets the DAO builds over all resources. Each such bulk result is
 * fetched once under a string key and kept until configure, configureWith or close clears the
 * store. The cache must therefore be cleared whenever the queried data or the configuration
 * changes. The DAO also builds the consumers that apply fetched metadata to classes and
 * properties.
 */
package com.zenvatra.platform.owl2soml.persistent;

import com.zenvatra.platform.owl2soml.Classes;
import com.zenvatra.platform.owl2soml.Config;
import com.zenvatra.platform.owl2soml.GraphQlSchema;
import com.zenvatra.platform.owl2soml.GraphQlSchemaShape;
import com.zenvatra.platform.owl2soml.Namespaces;
import com.zenvatra.platform.owl2soml.Ontology;
import com.zenvatra.platform.owl2soml.OwlRestrictionsInfo;
import com.zenvatra.platform.owl2soml.PrefixNamespaceResponse;
import com.zenvatra.platform.owl2soml.Properties;
import com.zenvatra.platform.owl2soml.PropertyInverseInfo;
import com.zenvatra.platform.owl2soml.Role;
import com.zenvatra.sparql.SinglePropertyResultHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.vocabulary.OWL;
import org.eclipse.rdf4j.model.vocabulary.SHACL;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps a {@link ModelQueryDao}: single calls are passed on, while the questions about one resource are answered from
 * the DAO's maps over all resources, each of them fetched once, on first use.
 */
class ModelQueryDaoCache {

  private final ModelQueryDao dao;

  /**
   * Bulk results keyed by a fixed name per query; each key must belong to exactly one query, since
   * fetch casts the stored value to the caller's type.
   */
  private final Map<String, Object> fetched = new HashMap<>();

  ModelQueryDaoCache(ModelQueryDao dao) {
    this.dao = dao;
  }

  /**
   * Passes the configuration on and forgets what was fetched, as the answers depend on it.
   */
  void configure(Config config, Namespaces namespaces) {
    dao.configure(config, namespaces);
    // Cleared after reconfiguring, so no later lookup sees results computed under the old
    // settings.
    clear();
  }

  /**
   * Passes the ontology on, unless it is already stored (loading it again would store a second copy, whose statements
   * every query would then find twice), and forgets what was fetched, as the ontology adds to the queried graphs.
   */
  void configureWith(Ontology ontology) {
    if (ontology.getStoredContext() == null) {
      dao.configureWith(ontology);
    }
    clear();
  }

  Optional<Pair<Value, Value>> extractIriAndPrefixFromVann(IRI ontology, IRI storeContext) {
    return dao.extractIriAndPrefixFromVann(ontology, storeContext);
  }

  Optional<Value> extractIriAndPrefixFromSwc(IRI ontologyIri, IRI storedContext) {
    return dao.extractIriAndPrefixFromSwc(ontologyIri, storedContext);
  }

  Optional<String> extractBaseIri(IRI ontologyIri, IRI graphqlModelId, IRI storedContext) {
    return dao.extractBaseIri(ontologyIri, graphqlModelId, storedContext);
  }

  Optional<Pair<String, String>> getDefaultPrefix(IRI graphqlModelId, IRI ontologyId, IRI storedContext) {
    return dao.getDefaultPrefix(graphqlModelId, ontologyId, storedContext);
  }

  List<Pair<String, String>> getDeclaredPrefixes(List<IRI> models, IRI storedContext) {
    return dao.getDeclaredPrefixes(models, storedContext);
  }

  Optional<IRI> getDefinedBy(IRI graphqlModelId, IRI storedContext) {
    return dao.getDefinedBy(graphqlModelId, storedContext);
  }

  List<IRI> getOntologies(IRI context) {
    return dao.getOntologies(context);
  }

  List<IRI> getGraphQlModels(IRI context) {
    return dao.getGraphQlModels(context);
  }

  Map<String, Object> readOntologyMetadata(IRI ontologyIri) {
    return dao.readOntologyMetadata(ontologyIri);
  }

  SinglePropertyResultHandler findAlternativeConfigurationsOf(@Nullable IRI modelId, Set<IRI> iris) {
    return dao.findAlternativeConfigurationsOf(modelId, iris);
  }

  boolean isConfigurationEnabled(@Nullable IRI modelId, IRI configPredicate) {
    return dao.isConfigurationEnabled(modelId, configPredicate);
  }

  Optional<Value> getConfiguration(@Nullable IRI modelId, IRI configPredicate) {
    return dao.getConfiguration(modelId, configPredicate);
  }

  SinglePropertyResultHandler getCustomDataTypes() {
    return dao.getCustomDataTypes();
  }

  SinglePropertyResultHandler getGraphQlName(IRI graphqlModelId) {
    return dao.getGraphQlName(graphqlModelId);
  }

  SinglePropertyResultHandler getPublicReferencedOntologies(IRI graphqlModelId) {
    return dao.getPublicReferencedOntologies(graphqlModelId);
  }

  SinglePropertyResultHandler getImportedOntologies(Set<IRI> primaryOntologies) {
    return dao.getImportedOntologies(primaryOntologies);
  }

  List<Namespace> getNamespaces(Ontology ontology) {
    return dao.getNamespaces(ontology);
  }

  GraphQlSchema loadGraphQlModel(IRI modelId) {
    return dao.loadGraphQlModel(modelId);
  }

  SinglePropertyResultHandler findAllExplicitClasses() {
    return dao.findAllExplicitClasses();
  }

  SinglePropertyResultHandler findReferencedShaclNodes(Set<IRI> iris) {
    return dao.findReferencedShaclNodes(iris);
  }

  SinglePropertyResultHandler findReferencedShaclTypes(Set<IRI> iris) {
    return dao.findReferencedShaclTypes(iris);
  }

  SinglePropertyResultHandler findAllExplicitProperties() {
    return dao.getExplicitProperties();
  }

  Map<String, Map<String, Role>> findRbacRoles(IRI ontologyId) {
    return dao.findRbacRoles(ontologyId);
  }

  Map<IRI, Map<IRI, OwlRestrictionsInfo>> getOwlRestrictions() {
    return dao.getOwlRestrictions();
  }

  Map<IRI, Set<IRI>> getTargetClassToShapes(Collection<IRI> shapeIris) {
    return dao.getTargetClassToShapes(shapeIris);
  }

  Collection<GraphQlSchemaShape> getGraphQlSchemaShapes() {
    return dao.getGraphQlSchemaShapes();
  }

  List<PrefixNamespaceResponse> getPossiblePrefixes(String repositoryId) {
    return dao.getPossiblePrefixes(repositoryId);
  }

  boolean isContext(IRI iri) {
    return dao.isContext(iri);
  }

  boolean isOntology(IRI iri) {
    return dao.isOntology(iri);
  }

  Optional<Value> readOntologyId(IRI modelId) {
    return dao.readOntologyId(modelId);
  }

  /**
   * @return whether the resource is typed as a SHACL node shape
   */
  boolean isShape(IRI iri) {
    // Asks the DAO on every call; types are not held in the cache.
    return dao.getTypes(iri).contains(SHACL.NODE_SHAPE);
  }

  Set<Resource> getDeactivatedShapes() {
    // Fetched once; isDeactivated answers from this same set.
    return fetch("deactivatedShapes", dao::getDeactivatedShapes);
  }

  boolean isDeactivated(Resource resource) {
    return getDeactivatedShapes().contains(resource);
  }

  /**
   * Applies the class metadata of {@code id} to {@code target}.
   */
  void readClassMetadata(Resource id, Classes.Class target, Ontology ontology) {
    // A class without an entry gets an empty list, so nothing is applied; each entry goes through
    // the consumer the DAO builds for this target and ontology.
    fetch("classMetadata", dao::getClassMetadata).getOrDefault(id, List.of())
        .forEach(dao.populateTypeMetadata(target, ontology));
  }

  Optional<Boolean> isInterfaceType(Resource resource) {
    // Empty when the resource has no entry, so callers can tell an unknown resource apart from a
    // stored false.
    return Optional.ofNullable(fetch("interfaceTypes", dao::getInterfaceTypes).get(resource));
  }

  List<Value> getLabel(Resource resource) {
    return fetch("labels", dao::getLabels).getOrDefault(resource, List.of());
  }

  List<Literal> getDescription(Resource resource) {
    // Values that are not literals are dropped, so an IRI given as a description never reaches the
    // caller.
    return literals(fetch("descriptions", dao::getDescriptions).getOrDefault(resource, Set.of()));
  }

  List<Literal> gqlTypeName(Resource resource) {
    return literals(fetch("typeNames", dao::gqlTypeNames).getOrDefault(resource, List.of()));
  }

  List<Literal> gqlPropertyName(Resource resource) {
    return literals(fetch("propertyNames", dao::gqlPropertyNames).getOrDefault(resource, Set.of()));
  }

  /**
   * @return the targets of the shape, from {@code sh:targetClass} or {@code dash:applicableToClass}
   */
  Set<IRI> getTargetsForShape(IRI shape) {
    // The DAO maps target classes to shapes, and this inverts it with insertion order kept: {A:
    // [s1, s2], B: [s1]} becomes {s1: [A, B], s2: [A]}.
    return fetch("shapeTargets", () -> {
      Map<IRI, Set<IRI>> targets = new LinkedHashMap<>();
      dao.getTargetClassToShapes(List.of()).forEach((target, shapes) -> shapes.forEach(
          shapeIri -> targets.computeIfAbsent(shapeIri, key -> new LinkedHashSet<>()).add(target)));
      return targets;
    }).getOrDefault(shape, Set.of());
  }

  Set<Value> getInverseOf(Resource resource) {
    return fetch("inverseOf", dao::getInverseOf).getOrDefault(resource, Set.of());
  }

  /**
   * @return the inverse relations found for the property shape {@code resource}
   */
  List<PropertyInverseInfo> getPropertyInverseInfo(Resource resource) {
    // All inverse infos sit in one cached list, so each call scans it and keeps those whose
    // property shape equals the resource.
    return fetch("inverseInfos", dao::readShaclInverseRelations).stream()
        .filter(info -> Objects.equals(info.getPropertyShape(), resource)).toList();
  }

  boolean isShaclProperty(Resource resource) {
    return fetch("shaclProperties", dao::getShaclProperties).contains(resource);
  }

  boolean isMultiValuedProperty(Resource resource) {
    // Any property not typed owl:FunctionalProperty counts as multi-valued, including one with no
    // types read at all.
    return !getPropertyTypes(resource).contains(OWL.FUNCTIONALPROPERTY);
  }

  boolean isSymmetricProperty(Resource resource) {
    return getPropertyTypes(resource).contains(OWL.SYMMETRICPROPERTY);
  }

  private Set<Value> getPropertyTypes(Resource resource) {
    return fetch("propertyTypes", dao::getPropertyTypes).getOrDefault(resource, Set.of());
  }

  void readShaclPropertyPath(Properties.Property property, Resource shaclId) {
    // The cached path entry is null for a shape with no entry, and the DAO receives it as is.
    dao.readShaclPropertyPath(property, shaclId, fetch("shaclPropertyPaths", dao::getShaclPropertyPaths).get(shaclId));
  }

  /**
   * Applies the SHACL metadata of the property shape {@code shaclId} to {@code property} and to the configurations.
   */
  void readShaclPropertyMetadata(Properties.Property property, Resource shaclId, Ontology ontology,
                                 ModelQueryDao.PropTypeConfig typeConfig, ModelQueryDao.LangConfig langConfig) {
    // Each metadata entry of the shape goes through one consumer the DAO builds; a shape without
    // entries changes nothing.
    fetch("shaclPropertiesMetadata", dao::readShaclPropertiesMetadata).getOrDefault(shaclId, List.of())
        .forEach(dao.populatePropertyShaclMetadata(property, ontology, langConfig, typeConfig));
  }

  boolean isDataProperty(Resource resource) {
    return fetch("dataProperties", dao::getDataProperties).contains(resource);
  }

  boolean isObjectProperty(Resource resource) {
    return fetch("objectProperties", dao::getObjectProperties).contains(resource);
  }

  List<Value> findRangeClasses(Resource property) {
    return fetch("rangeClasses", dao::findRangeClasses).getOrDefault(property, List.of());
  }

  List<Value> findDomainClasses(Resource property) {
    return fetch("domainClasses", dao::findDomainClasses).getOrDefault(property, List.of());
  }

  List<Value> resolveShaclPropertyDomain(Resource property) {
    return fetch("shaclPropertyDomains", dao::resolveShaclPropertyDomains).getOrDefault(property, List.of());
  }

  /**
   * @return the sub classes (and the shapes extending with {@code sh:node}) of all the given classes
   */
  List<IRI> getSubClasses(Collection<IRI> parents) {
    // Each parent is looked up once, without following the children's own entries; children that
    // are not IRIs, such as blank nodes, are dropped, and a child of two given parents appears
    // twice.
    Map<Value, List<Value>> subClasses = fetch("subClasses", dao::getSubClasses);
    return parents.stream()
        .flatMap(parent -> subClasses.getOrDefault(parent, List.of()).stream())
        .filter(IRI.class::isInstance)
        .map(IRI.class::cast)
        .toList();
  }

  void close() {
    // Cleared before the DAO closes, so no cached result outlives it.
    clear();
    dao.close();
  }

  private void clear() {
    fetched.clear();
  }

  /**
   * @return what {@code query} fetches over all resources, fetched on the first call under {@code key}
   */
  @SuppressWarnings("unchecked")
  private <T> T fetch(String key, Supplier<T> query) {
    // A null result is not treated as fetched: a query that returns null runs again on the next
    // call with the same key.
    T value = (T) fetched.get(key);
    if (value == null) {
      value = query.get();
      fetched.put(key, value);
    }
    return value;
  }

  private static List<Literal> literals(Collection<Value> values) {
    // Keeps only literals, in the collection's iteration order.
    return values.stream().filter(Literal.class::isInstance).map(Literal.class::cast).toList();
  }
}
