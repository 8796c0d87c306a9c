/*
 * Reads ontology, GraphQL model, SHACL and OWL metadata from an RDF store and turns it into names,
 * ranges and flags for schema generation. Nearly every query goes through a ModelQueryDaoCache
 * wrapped around the raw ModelQueryDao; only system namespaces come from the raw DAO directly.
 * loadConfigurations must run before most calls, because it hands the inherited config and
 * namespaces to the wrapper; getGraphQlSchemaShapes triggers it itself when no config is loaded.
 * Property metadata flows readPropertyMetadata → readPropertyName → readShaclPropertyMetadata →
 * processPropertyTypeConfig, all writing into the passed Property. OWL restrictions are queried
 * once and kept until close.
 */
package com.zenvatra.platform.owl2soml.persistent;

import com.zenvatra.platform.owl2soml.BaseDataAccess;
import com.zenvatra.platform.owl2soml.Classes;
import com.zenvatra.platform.owl2soml.GraphQlSchema;
import com.zenvatra.platform.owl2soml.GraphQlSchemaShape;
import com.zenvatra.platform.owl2soml.Message;
import com.zenvatra.platform.owl2soml.Ontology;
import com.zenvatra.platform.owl2soml.OwlRestrictionsInfo;
import com.zenvatra.platform.owl2soml.PrefixNamespaceResponse;
import com.zenvatra.platform.owl2soml.Properties;
import com.zenvatra.platform.owl2soml.PropertyInverseInfo;
import com.zenvatra.platform.owl2soml.Role;
import com.zenvatra.platform.owl2soml.Utils;
import com.zenvatra.sparql.SparqlConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Rdf4jDataAccess extends BaseDataAccess {

    /**
     * Wrapper around queryDao that serves almost every lookup in this class.
     */
    private final ModelQueryDaoCache dao;
    /**
     * The same underlying DAO, unwrapped; used here only for getSystemNamespaces.
     */
    private final ModelQueryDao queryDao;
    /**
     * Class IRI → property IRI → restriction, filled on the first getOwlRestrictions call and
     * reset to null by close.
     */
    private Map<IRI, Map<IRI, OwlRestrictionsInfo>> restrictionsMapping;

    /**
     * Both fields end up backed by the one ModelQueryDao instance.
     */
    public Rdf4jDataAccess(ModelQueryDao queryDao) {
        this.dao = new ModelQueryDaoCache(queryDao);
        this.queryDao = queryDao;
    }

    /**
     * Builds the RDF4J-backed query DAO over the given SPARQL connection.
     */
    public Rdf4jDataAccess(SparqlConnection connection) {
        this(new Rdf4jModelQueryDaoImpl(connection));
    }

    @Override
    public void loadConfigurations() {
        // Runs before dao.configure so the wrapper receives the config and namespaces the base
        // class holds after loading.
        super.loadConfigurations();
        dao.configure(getConfig(), namespaces);
    }

    @Override
    public Optional<Pair<Value, Value>> extractIriAndPrefixFromVann(IRI ontology, IRI storeContext) {
        return dao.extractIriAndPrefixFromVann(ontology, storeContext);
    }

    @Override
    public Optional<Value> extractIriAndPrefixFromSwc(IRI ontologyIri, IRI storedContext) {
        return dao.extractIriAndPrefixFromSwc(ontologyIri, storedContext);
    }

    @Override
    public Optional<String> extractBaseIri(IRI ontologyIri, IRI graphqlModelId, IRI storedContext) {
        return dao.extractBaseIri(
                ontologyIri,
                graphqlModelId,
                storedContext
        );
    }


    @Override
    public Optional<Pair<String, String>> getDefaultPrefix(IRI graphqlModelId, IRI ontologyId, IRI storedContext) {
        return dao.getDefaultPrefix(
                graphqlModelId,
                ontologyId,
                storedContext
        );
    }

    @Override
    public List<Pair<String, String>> getDeclaredPrefixes(List<IRI> models, IRI storedContext) {
        return dao.getDeclaredPrefixes(models, storedContext);
    }

    @Override
    public Optional<IRI> getDefinedBy(IRI graphqlModelId, IRI storedContext) {
        return dao.getDefinedBy(graphqlModelId, storedContext);
    }

    @Override
    public void configureWith(Ontology ontology) {
        // The wrapper receives the ontology before the ontology and model IDs are read and written
        // back into it.
        dao.configureWith(ontology);
        readOntologyMetadata(ontology);
    }

    @Override
    public void readOntologyMetadata(Ontology ontology) {
        // The stored graph context is preferred; the ontology ID is the fallback, and
        // requireNonNull throws when both are null.
        IRI storedContext = ontology.getStoredContext();
        if (storedContext == null) {
            storedContext = ontology.getOntologyId();
        }
        Objects.requireNonNull(storedContext, "Cannot read ontology metadata as ontology graph context or ontology ID are required!");
        final List<IRI> ontologyIds = dao.getOntologies(storedContext);
        // Sorting by string form makes the stored ID lists independent of query result order; it
        // sorts the DAO's list in place.
        ontologyIds.sort(Comparator.comparing(IRI::toString));
        ontology.setOntologyIds(ontologyIds);

        final List<IRI> graphqlModelIds = dao.getGraphQlModels(storedContext);
        graphqlModelIds.sort(Comparator.comparing(IRI::toString));
        ontology.setGraphqlModelIds(graphqlModelIds);

        // An ID is picked only when exactly one exists. Example: ontologies [A, B] and models [B]
        // give no ontology at first, model B, then ontology B because B is also an ontology.
        IRI ontologyId = null, graphqlModelId = null;
        if (ontologyIds.size() == 1) {
            ontologyId = ontologyIds.getFirst();
        }
        if (graphqlModelIds.size() == 1) {
            graphqlModelId = graphqlModelIds.getFirst();
        }
        if (graphqlModelId != null && ontologyIds.contains(graphqlModelId)) {
            ontologyId = graphqlModelId;
        }

        // When no single ID was found, any ID already set on the ontology is left as it is.
        if (ontologyId != null) {
            ontology.setOntologyId(ontologyId);
        }
        if (graphqlModelId != null) {
            ontology.setGraphqlModelId(graphqlModelId);
        }
    }

    @Override
    public Map<String, Object> readOntologyMetadata(IRI ontologyIri) {
        return dao.readOntologyMetadata(ontologyIri);
    }

    @Override
    public void close() {
        // Dropping the memo makes the next getOwlRestrictions call query again.
        if (restrictionsMapping != null) {
            restrictionsMapping.clear();
            restrictionsMapping = null;
        }
        dao.close();
    }

    @Override
    public Set<IRI> findAlternativeConfigurationsOf(@Nullable IRI modelId, Set<IRI> iris) {
        // An empty input skips the query and returns a new mutable set.
        if (iris.isEmpty()) {
            return new HashSet<>(0);
        }
        return dao.findAlternativeConfigurationsOf(modelId, iris).getAsDistinctIri();
    }

    @Override
    public boolean isConfigurationEnabled(@Nullable IRI modelId, IRI configPredicate) {
        return dao.isConfigurationEnabled(modelId, configPredicate);
    }

    @Override
    public Optional<Value> getConfiguration(@Nullable IRI modelId, IRI configPredicate) {
        return dao.getConfiguration(modelId, configPredicate);
    }

    @Override
    public Set<IRI> getCustomDataTypes() {
        return dao.getCustomDataTypes().getAsDistinctIri();
    }

    @Override
    public Optional<String> getGraphQlName(IRI graphqlModelId) {
        // Only the first result is used; any further names are ignored.
        List<Value> results = dao.getGraphQlName(graphqlModelId).getResults();
        if (results.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(results.getFirst().stringValue());
    }

    @Override
    public List<IRI> getPublicReferencedOntologies(IRI graphqlModelId) {
        return dao.getPublicReferencedOntologies(graphqlModelId).getAsIri();
    }

    @Override
    public List<IRI> getImportedOntologies(Set<IRI> primaryOntologies) {
        // Primary ontologies come first in their own order, then imports; the LinkedHashSet drops
        // repeats but keeps first positions. Example: primaries [A] and imports [B, A] give [A,
        // B].
        Set<IRI> all = new LinkedHashSet<>(primaryOntologies);
        all.addAll(dao.getImportedOntologies(primaryOntologies).getAsIri());
        return new ArrayList<>(all);
    }

    @Override
    public Stream<Namespace> getNamespaces(Ontology ontology) {
        final List<Namespace> namespaces = dao.getNamespaces(ontology);
        // Prefixes declared by the ontology take priority: a system namespace with the same prefix
        // is filtered out, so for prefix "ex" only the ontology's binding survives.
        Set<String> ontologyNamespaces = namespaces.stream().map(Namespace::getPrefix).collect(Collectors.toSet());
        return Stream.concat(
                queryDao.getSystemNamespaces().filter(namespace -> !ontologyNamespaces.contains(namespace.getPrefix())),
                namespaces.stream()
        ).distinct();
    }

    @Override
    public void loadGraphQlModel(IRI modelId, Ontology ontology) {
        GraphQlSchema schema = dao.loadGraphQlModel(modelId);
        ontology.setGraphQlSchema(schema);
    }

    @Override
    public Set<IRI> findAllExplicitClasses(GraphQlSchema graphQlSchema, Ontology ontology) {
        // Sorted into a LinkedHashSet so the order set by Utils.iriComparator survives the
        // removals below.
        final Set<IRI> classesIris = dao.findAllExplicitClasses()
                .getAsDistinctIri()
                .stream()
                .sorted(Utils.iriComparator())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        classesIris.removeIf(iri -> !getConfig().isValidClass(iri));
        classesIris.removeAll(getConfig().getIgnoredTypes());
        classesIris.removeAll(getConfig().getIgnoredClasses());
        classesIris.removeAll(getConfig().getCustomDataTypes());
        // The method reference evaluates getDeactivatedShapes() once, so the deactivated shapes
        // are fetched once for the whole removal, not per class.
        classesIris.removeIf(getDeactivatedShapes()::contains);
        classesIris.removeIf(Utils::isDatatype);
        return classesIris;
    }

    @Override
    public boolean isDeactivated(Resource resource) {
        // When the config allows deactivated shapes, this answers false without querying.
        return !getConfig().canIncludeDeactivatedShapes() && dao.isDeactivated(resource);
    }

    @Override
    public Set<IRI> getDeactivatedShapes() {
        if (getConfig().canIncludeDeactivatedShapes()) {
            return Set.of();
        }
        // Blank-node shapes are dropped; only IRIs can be matched against class IRIs by callers.
        return dao.getDeactivatedShapes().stream().filter(IRI.class::isInstance).map(IRI.class::cast).collect(Collectors.toSet());
    }

    @Override
    public Stream<IRI> findReferencedShaclNodes(Set<IRI> iris) {
        return dao.findReferencedShaclNodes(iris).getAsIri().stream();
    }

    @Override
    public Stream<IRI> findReferencedShaclTypes(Set<IRI> iris) {
        return dao.findReferencedShaclTypes(iris).getAsIri().stream();
    }

    @Override
    public void readClassMetadata(Classes.Class target, Ontology ontology) {
        // The GraphQL name is assigned before the DAO read, and parents are sorted afterwards so
        // their order does not depend on query order.
        target.setGqlName(gqlTypeName(target.getIri()));
        dao.readClassMetadata(target.getIri(), target, ontology);
        target.sortParents();
    }

    @Override
    public void readAnonymousClassMetadata(Classes.AnonymousClass target, Ontology ontology) {
        // Same steps as readClassMetadata, keyed by the anonymous class's identifier.
        target.setGqlName(gqlTypeName(target.getIdentifier()));
        dao.readClassMetadata(target.getIdentifier(), target, ontology);
        target.sortParents();
    }

    @Override
    public Optional<Boolean> isInterfaceType(Resource iri) {
        return dao.isInterfaceType(iri);
    }

    @Override
    public Optional<String> getLabel(Resource iri) {
        // Blank labels are dropped, duplicates removed and the rest sorted, so the alphabetically
        // first label wins. Example: "b", "a", "a", " " give ["a", "b"] and the result "a".
        final List<String> labels = dao.getLabel(iri)
                .stream()
                .map(Value::stringValue)
                .filter(StringUtils::isNotBlank)
                .distinct()
                .sorted()
                .toList();
        if (labels.isEmpty()) {
            return Optional.empty();
        }
        if (labels.size() > 1) {
            // The warning names every distinct label and the one chosen.
            messages.add(Message.warning("label.ambiguous", namespaces.gqlName(iri.stringValue()), labels, labels.getFirst()));
        }
        return Optional.of(labels.getFirst());
    }

    @Override
    public Optional<String> getDescription(Resource iri) {
        final List<Literal> descriptions = dao.getDescription(iri);
        if (descriptions.isEmpty()) {
            return Optional.empty();
        }
        // Each text passes through Utils.removeTrailingDots, blanks are dropped, then the distinct
        // texts are sorted and joined with ". "; texts "b" and "a" give "a. b".
        String description = descriptions.stream()
                .map(Value::stringValue)
                .map(Utils.removeTrailingDots())
                .filter(StringUtils::isNotBlank)
                .distinct()
                .sorted().collect(Collectors.joining(". "));
        // Blank output after joining is reported as no description.
        if (StringUtils.isNotBlank(description)) {
            return Optional.of(description);
        }
        return Optional.empty();
    }

    @Override
    public String gqlTypeName(Resource resource) {
        // Explicit GraphQL names are tried first; without one the name is derived from a shape
        // target or from the resource itself.
        final List<Literal> names = dao.gqlTypeName(resource);
        if (names.isEmpty()) {
            // A blank node has no usable IRI text, so without an explicit name it is rejected.
            if (resource instanceof BNode) {
                throw new IllegalArgumentException("BNode cannot be used for GraphQL name: " + resource);
            }
            // a shape without an explicit name is named after its first target
            if (resource instanceof IRI iri && dao.isShape(iri)) {
                final Set<IRI> targets = dao.getTargetsForShape(iri);
                if (!targets.isEmpty()) {
                    // min with Utils.iriComparator makes the choice stable when a shape has
                    // several targets.
                    IRI target = targets.stream().min(Utils.iriComparator()).orElseThrow();
                    return namespaces.modelSafeType(namespaces.gqlName(target.stringValue()), resource);
                }
            }
            // All branches pass the original resource to modelSafeType, even when the text came
            // from a target.
            return namespaces.modelSafeType(namespaces.gqlName(resource.stringValue()), resource);
        }
        return namespaces.modelSafeType(namespaces.gqlName(names.getFirst().stringValue()), resource);
    }

    @Override
    public String gqlPropertyName(Resource iri) {
        final List<Literal> names = dao.gqlPropertyName(iri);
        if (names.isEmpty()) {
            if (iri instanceof BNode) {
                // Unlike gqlTypeName, an unnamed blank node yields null instead of an exception,
                // so callers must accept a null name.
                return null;
            }
            return namespaces.modelSafeProperty(namespaces.gqlName(iri.stringValue()), iri);
        }
        return namespaces.modelSafeProperty(namespaces.gqlName(names.getFirst().stringValue()), iri);
    }

    @Override
    public Optional<IRI> getInverseOf(Resource resource) {
        final Set<Value> inverses = dao.getInverseOf(resource);
        if (inverses.isEmpty()) {
            return Optional.empty();
        }
        // Only the first element given by the set's iterator is examined; if it is not an IRI the
        // result is empty.
        final Value value = inverses.iterator().next();
        if (value instanceof IRI iri) {
            return Optional.of(iri);
        }
        return Optional.empty();
    }

    @Override
    public List<PropertyInverseInfo> getPropertyInverseInfos(Resource resource) {
        return dao.getPropertyInverseInfo(resource);
    }

    @Override
    public Set<Resource> findAllExplicitProperties() {
        // Results are kept in a LinkedHashSet, which preserves the DAO's result order.
        return dao.findAllExplicitProperties().getResultsAs(Resource.class, LinkedHashSet::new);
    }

    @Override
    public Map<String, Map<String, Role>> findRbacRoles(IRI ontologyId) {
        return dao.findRbacRoles(ontologyId);
    }

    @Override
    public void readPropertyName(Properties.Property property) {
        final Resource resource = property.getIri();
        // A property counts as SHACL when it already has a SHACL IRI, is a blank node, or the DAO
        // classes it as a SHACL property.
        final boolean isShaclProp = property.getShaclIri() != null || resource instanceof BNode || dao.isShaclProperty(property.getIri());
        property.setShaclProperty(isShaclProp);
        // try deducing name from the property domain
        if (property.getName() == null && isShaclProp && resource instanceof IRI) {
            dao.resolveShaclPropertyDomain(resource)
                    .stream()
                    .filter(Value::isIRI)
                    .map(IRI.class::cast)
                    .map(domain -> namespaces.convertShaclPropertyName(resource, domain))
                    .filter(Objects::nonNull)
                    .findFirst()
                    .ifPresent(property::setName);
        }
        // try deducing name from first path component
        if (property.getName() == null && isShaclProp) {
            // Called for its effect on the property: the check below reads isComplexPath and
            // getRdfPropIri from it. A complex path yields no name here.
            dao.readShaclPropertyPath(property, resource);
            if (!property.isComplexPath() && property.getRdfPropIri() != null) {
                property.setName(gqlPropertyName(property.getRdfPropIri()));
            }
        }
        // fall back to plain local name
        if (property.getName() == null) {
            // Last resort; for a blank node gqlPropertyName returns null, so the name can stay
            // null.
            property.setName(gqlPropertyName(resource));
        }
        if (property.getShaclIri() == null) {
            // Records the resource as SHACL IRI only for SHACL properties; otherwise the field is
            // set to null.
            property.setShaclIri(isShaclProp ? resource : null);
        }
    }


    @Override
    public void readPropertyMetadata(Properties.Property property, Ontology ontology) {
        // Runs first, and may set the SHACL IRI, which the flag recomputed below depends on.
        readPropertyName(property); // try to find the property name in all possible ways
        final Resource resource = property.getIri();
        // property name should be already known or previously assigned
        property.setShaclProperty(property.getShaclIri() != null || resource instanceof BNode || dao.isShaclProperty(resource));
        // handle shacl metadata
        if (property.isShaclProperty()) {
            // The SHACL IRI is used when present, else the property's own resource.
            readShaclPropertyMetadata(property, Objects.requireNonNullElse(property.getShaclIri(), resource), ontology);
        }
        // handle regular properties metadata
        else {
            // A non-SHACL blank node gets no RDF property, label or description.
            if (resource instanceof IRI iri) {
                property.setRdfProp(property.getShortIri());
                property.setRdfPropIri(iri);
                getLabel(Objects.requireNonNullElse(property.getShaclIri(), resource)).ifPresent(property::setLabel);
                getDescription(Objects.requireNonNullElse(property.getShaclIri(), resource)).ifPresent(property::setDescription);
            }
        }

        // regular multivalued properties
        if (property.getMax() == null) {
            // When the path IRI differs from the resource, both must be multi-valued. Example:
            // path IRI P multi-valued but resource S not gives false, and max stays null.
            Resource id = Objects.requireNonNullElse(property.getRdfPropIri(), resource);
            boolean isMultiValued = dao.isMultiValuedProperty(id);
            if (!Objects.equals(id, resource)) {
                isMultiValued &= dao.isMultiValuedProperty(resource);
            }
            if (isMultiValued) {
                property.setMax(config.getDefaultMaxCardinality());
            }
        }
        // set symmetric property
        if (dao.isSymmetricProperty(resource)) {
            // Symmetry is checked on the property's own resource, not on its path IRI.
            property.setSymmetric();
        }
    }

    @Override
    public void readShaclPropertyMetadata(Properties.Property property, Resource shaclId, Ontology ontology) {
        // An existing SHACL IRI is kept; shaclId only fills a missing one.
        property.setShaclIri(Objects.requireNonNullElse(property.getShaclIri(), shaclId));
        property.setShaclProperty(true);
        dao.readShaclPropertyPath(property, shaclId);
        // Name order: the first explicit GraphQL name, else the first allowed domain for which
        // tryFixShaclPropertyName gives a name; if neither exists the current name is kept.
        dao.gqlPropertyName(shaclId)
                .stream()
                .map(Value::stringValue)
                .map(namespaces::modelSafeProperty)
                .findFirst().or(() -> resolveShaclPropertyDomain(shaclId, ontology)
                        .map(domainIri -> tryFixShaclPropertyName(shaclId, domainIri))
                        .filter(Objects::nonNull)
                        .findFirst())
                .ifPresent(property::setName);

        // Fresh configs per call; the DAO fills them and they are applied to the property right
        // after.
        final ModelQueryDao.LangConfig langConfig = new ModelQueryDao.LangConfig();
        final ModelQueryDao.PropTypeConfig typeConfig = new ModelQueryDao.PropTypeConfig();
        dao.readShaclPropertyMetadata(property, shaclId, ontology, typeConfig, langConfig);
        processPropertyTypeConfig(property, typeConfig);
        property.setLang(langConfig.asSomlLangConfig());

        // Labels and descriptions of the SHACL node are read only when the config enables it.
        if (getConfig().canReadShaclPropertyLabels()) {
            getLabel(shaclId).ifPresent(property::setLabel);
            getDescription(shaclId).ifPresent(property::setDescription);
        }
    }

    /**
     * Determines a plain GraphQL name for a SHACL property that has no sh:name.
     * Logic: strip the domain IRI (or, failing that, the domain local name) from the property IRI,
     * then drop a leading non-alphabetic character.
     */
    private String tryFixShaclPropertyName(Resource propResource, IRI domainIri) {
        // Only IRIs have text to strip, so blank nodes give no name.
        if (!(propResource instanceof IRI)) {
            return null;
        }
        // If the prop IRI contains the domain IRI then simply strip the domain from it
        final String propIriString = propResource.stringValue();
        // replace removes every occurrence of the domain IRI, not just a leading one.
        String name = propIriString.replace(domainIri.stringValue(), "");
        // Empty means the property IRI equals the domain; unchanged length means the domain IRI
        // was not inside it. Both fall back to comparing local names. Example: local names
        // PersonName and Person give "Name".
        if (name.isEmpty() || name.length() == propIriString.length()) {
            String propLocalName = ((IRI) propResource).getLocalName();
            String domainLocalName = domainIri.getLocalName();
            if (propLocalName.startsWith(domainLocalName) && propLocalName.length() > domainLocalName.length()) {
                // Pattern.quote makes regex characters in the domain local name match literally.
                name = propLocalName.replaceFirst("^" + Pattern.quote(domainLocalName), "");
                if (name.isEmpty() || name.length() == propLocalName.length()) {
                    return null;
                }
            } else {
                return null;
            }
        }
        if (!Character.isAlphabetic(name.charAt(0))) {
            name = name.substring(1);
        }
        // A remainder of one non-alphabetic character, such as "/", becomes empty and gives no
        // name.
        if (name.isEmpty()) {
            return null;
        }
        return namespaces.modelSafeProperty(name);
    }

    private void processPropertyTypeConfig(Properties.Property property, ModelQueryDao.PropTypeConfig typeConfig) {
        // simple SHACL datatype range union?
        if (typeConfig.isUnionDefinition() && typeConfig.orDef.getNodes().isEmpty()
                && typeConfig.orDef.getClasses().isEmpty()
                && typeConfig.orDef.getDataTypes().stream().allMatch(Utils::isDatatype)) {
            // A union made only of datatypes becomes a scalar union and returns, whether or not
            // unions are enabled.
            property.setRange(namespaces.getScalars()
                    .getOrCreateDataTypeUnion(typeConfig.orDef.getDataTypes().stream()
                            .map(IRI.class::cast)
                            .collect(Collectors.toCollection(LinkedHashSet::new))));
            property.setKind("literal");
            return;
        }
        // multi-inheritance
        if (typeConfig.isMultiInheritanceDef()) {
            // Multi-inheritance copies the AND definition and continues, so a union can still be
            // applied below.
            property.getAndDef().copyFrom(typeConfig.andDef);
            property.setKind("object");
        }
        // check union definition for both SHACL and OWL
        if (typeConfig.isUnionDefinition() && config.canUseUnions()) {
            // Unions of classes or nodes are applied only when the config allows unions; otherwise
            // they fall through to the single-type handling.
            property.getOrDef().copyFrom(typeConfig.orDef);
            property.setKind("object");
            return;
        }

        // Skipped when a kind is already set, for example after the multi-inheritance branch set
        // "object".
        if (property.getKind() == null) {
            Set<Resource> foundTypes = new LinkedHashSet<>();

            // Datatype, class and node are applied in that order, and later ones overwrite kind
            // and range. Example: a datatype and a class together leave the class's GraphQL name
            // as range, kind "object", plus a warning.
            typeConfig.getDatatype().ifPresent(type -> {
                foundTypes.add(type);
                property.setRange(Utils.getDataTypeForIri(type), type);
                property.setKind(Utils.isIriBasedType(type) ? "object" : "literal");
            });
            typeConfig.getClazz().ifPresent(type -> {
                foundTypes.add(type);
                property.setRangeClass(type);
                property.setRange(gqlTypeName(type), type);
                property.setKind("object");
            });
            typeConfig.getNode().ifPresent(type -> {
                foundTypes.add(type);
                property.setNodeRange(type);
                property.setKind("object");
            });

            // The warning lists all found types and the range that was finally kept.
            if (foundTypes.size() > 1) {
                messages.add(Message.warning("property.range.ambiguous", property.getShortIri(), foundTypes, property.getRange()));
            }
        }
    }

    @Override
    public boolean isDataProperty(Resource iri) {
        return dao.isDataProperty(iri);
    }

    @Override
    public boolean isObjectProperty(Resource iri) {
        return dao.isObjectProperty(iri);
    }

    @Override
    public List<Value> findRangeClasses(Resource propIri) {
        // Duplicates removed, keeping first occurrence order.
        return dao.findRangeClasses(propIri).stream().distinct().collect(Collectors.toList());
    }

    @Override
    public List<Value> findDomainClasses(Resource propIri, Ontology ontology) {
        // Only domains the ontology allows as types are returned.
        return dao.findDomainClasses(propIri).stream().filter(ontology::isTypeAllowed).toList();
    }

    @Override
    public Stream<IRI> resolveShaclPropertyDomain(Resource propIri, Ontology ontology) {
        // Blank-node domains are dropped.
        final List<IRI> domains = dao.resolveShaclPropertyDomain(propIri)
                .stream()
                .filter(IRI.class::isInstance).map(IRI.class::cast)
                .toList();
        final List<IRI> notAllowed = domains.stream().filter(domain -> !ontology.isTypeAllowed(domain)).toList();
        // When every domain is allowed, only deactivated ones are removed.
        if (notAllowed.isEmpty()) {
            return domains.stream().filter(ontology::isTypeAllowed).filter(domain -> !isDeactivated(domain));
        }

        // Disallowed domains are replaced by their allowed subclasses. Example: domains [A, B]
        // with B not allowed and subclass C allowed give A and C, minus deactivated ones.
        return Stream.concat(
                domains.stream().filter(ontology::isTypeAllowed),
                dao.getSubClasses(notAllowed).stream().filter(ontology::isTypeAllowed)
        ).filter(domain -> !isDeactivated(domain)).distinct();
    }

    @Override
    public List<OwlRestrictionsInfo> getOwlRestrictions(IRI classIri) {
        Map<IRI, Map<IRI, OwlRestrictionsInfo>> classToPropertyRestrictions = collectOwlRestrictions();
        // A new list of the class's restrictions; a class with none gives an empty list.
        return new ArrayList<>(classToPropertyRestrictions.getOrDefault(classIri, Map.of()).values());
    }

    /**
     * Returns the memoized map, querying the DAO only when it is null.
     */
    @NotNull
    private Map<IRI, Map<IRI, OwlRestrictionsInfo>> collectOwlRestrictions() {
        if (restrictionsMapping != null) {
            return restrictionsMapping;
        }
        restrictionsMapping = dao.getOwlRestrictions();
        return restrictionsMapping;
    }

    @Override
    public Map<IRI, Set<IRI>> getTargetClassToShapes(Collection<IRI> iris) {
        return dao.getTargetClassToShapes(iris);
    }

    @Override
    public Collection<GraphQlSchemaShape> getGraphQlSchemaShapes() {
        // Without a config the DAO wrapper has not been configured, so configurations are loaded
        // first.
        if (getConfig() == null) {
            loadConfigurations();
        }
        return dao.getGraphQlSchemaShapes();
    }

    @Override
    public List<PrefixNamespaceResponse> getPossiblePrefixes(String repositoryId) {
        return dao.getPossiblePrefixes(repositoryId);
    }

    @Override
    public boolean isContext(IRI iri) {
        return dao.isContext(iri);
    }

    @Override
    public boolean isOntology(IRI iri) {
        return dao.isOntology(iri);
    }

    @Override
    public Optional<Value> readOntologyId(IRI modelId) {
        return dao.readOntologyId(modelId);
    }
}
