/*
 * Answers the schema builder's questions about ontologies, classes, properties, SHACL shapes, OWL
 * restrictions, RBAC roles and prefixes by reading statements from in-memory RDF data.
 * configureWith must run first. It merges each in-memory ontology's statements into the shared
 * `data` model, registers a Data over that ontology's model in modelMap under a new random context
 * IRI, and stores that IRI on the ontology. Methods that take a stored context read only from that
 * per-context model, and fall back to an empty model when the context is unknown; most other
 * methods search the merged model. loadGraphQlModel fills the visibility sets of a GraphQlSchema,
 * and the property readers write their findings into Properties.Property objects.
 * materializeInverseRelations adds statements to the merged model, so later lookups see them.
 */
package com.zenvatra.platform.owl2soml.memory;

import com.zenvatra.platform.owl2soml.BaseDataAccess;
import com.zenvatra.platform.owl2soml.Classes;
import com.zenvatra.platform.owl2soml.Constants;
import com.zenvatra.platform.owl2soml.GraphQlSchema;
import com.zenvatra.platform.owl2soml.GraphQlSchemaShape;
import com.zenvatra.platform.owl2soml.Message;
import com.zenvatra.platform.owl2soml.MultiTypeDef;
import com.zenvatra.platform.owl2soml.Ontology;
import com.zenvatra.platform.owl2soml.OwlRestrictionsInfo;
import com.zenvatra.platform.owl2soml.PrefixNamespaceResponse;
import com.zenvatra.platform.owl2soml.Properties;
import com.zenvatra.platform.owl2soml.PropertyInverseInfo;
import com.zenvatra.platform.owl2soml.Role;
import com.zenvatra.platform.owl2soml.RoleAction;
import com.zenvatra.platform.owl2soml.SomlOntology;
import com.zenvatra.platform.owl2soml.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.EmptyModel;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.impl.SimpleNamespace;
import org.eclipse.rdf4j.model.vocabulary.DASH;
import org.eclipse.rdf4j.model.vocabulary.OWL;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.RDFS;
import org.eclipse.rdf4j.model.vocabulary.SHACL;
import org.eclipse.rdf4j.model.vocabulary.VANN;
import org.eclipse.rdf4j.model.vocabulary.VOID;
import org.jetbrains.annotations.Nullable;

import static java.util.Objects.requireNonNullElse;

/**
 * Uses the inherited vf, namespaces, messages, config and TRUE from BaseDataAccess: warnings are
 * appended to messages and every GraphQL name passes through namespaces.
 */
public class InMemoryModelDataAccess extends BaseDataAccess {

    /**
     * Shared fallback for modelMap.getOrDefault, so lookups for an unregistered stored context
     * give empty results rather than failing on a missing entry.
     */
    private static final Data EMPTY_MODEL = new Data(new EmptyModel(new LinkedHashModel()));

    /**
     * Merged model holding the statements of every ontology passed to configureWith, plus any
     * inverse statements written by materializeInverseRelations; most queries run against it.
     */
    private final Data data;

    //knows what stored context has what model
    private Map<IRI, Data> modelMap = new LinkedHashMap<>();

    /**
     * The merged model starts with no statements, so every query returns empty until configureWith
     * has added an ontology.
     */
    public InMemoryModelDataAccess() {
        super();
        this.data = new Data(new LinkedHashModel());
    }

    /**
     * Only InMemoryOntology instances are handled; any other Ontology is left untouched and gets
     * no stored context. Each call makes a new UUID-based context, so configuring the same
     * ontology twice registers two contexts and merges its statements into data again.
     */
    @Override
    public void configureWith(Ontology ontology) {
        if (ontology instanceof InMemoryOntology inMemoryOntology) {
            // register the ontology model under a new random context
            IRI context = vf.createIRI("http://example.com/", UUID.randomUUID().toString());

            // The per-context entry and the stored context on the ontology are what later lets
            // extractBaseIri, getDefaultPrefix, getDeclaredPrefixes and the other storedContext
            // methods find this model.
            modelMap.put(context, new Data(inMemoryOntology.getModel()));
            ontology.setStoredContext(context);
            data.addAll(inMemoryOntology.getModel());
            // Detection runs last, after the statements are registered and merged.
            inMemoryOntology.detectOntologyDefinition();
        }
    }

    /**
     * Reruns ontology detection only for in-memory ontologies; for any other kind this is a no-op.
     */
    @Override
    public void readOntologyMetadata(Ontology ontology) {
        if (ontology instanceof InMemoryOntology inMemoryOntology)
            inMemoryOntology.detectOntologyDefinition();
    }

    /**
     * Each key is put only when a value is found, so an ontology with no version statement yields
     * a map without "versionInfo". Version, created and updated come from the first matching
     * statement only; label and creator join all values.
     */
    @Override
    public Map<String, Object> readOntologyMetadata(IRI ontologyIri) {
        Map<String, Object> soml = new LinkedHashMap<>();

        // Labels lose trailing dots and are deduplicated, sorted and joined with ". "; for example
        // labels "Beta." and "Alpha" give "Alpha. Beta".
        addJoinedPropToMap(soml, ontologyIri, "label", getConfig().getLabelProps(), ". ");
        // Creators are joined with ", " after the same trailing-dot removal, deduplication and
        // sorting used for labels.
        addJoinedPropToMap(soml, ontologyIri, "creator", getConfig().getCreator(),", ");
        data.getFirstStatement(ontologyIri, getConfig().getVersion()).ifPresent(statement ->
                soml.put("versionInfo", Utils.formatVersion(statement.getObject())));
        data.getFirstStatement(ontologyIri, getConfig().getCreated()).ifPresent(statement ->
                soml.put("created", Utils.toLocalDateString(statement.getObject())));
        data.getFirstStatement(ontologyIri, getConfig().getModified()).ifPresent(statement ->
                soml.put("updated", Utils.toLocalDateString(statement.getObject())));

        return soml;
    }

    /**
     * Looks up the vann preferred namespace URI and prefix on the ontology in the merged model.
     * The result is present only when both exist, and the pair's left side holds the prefix while
     * the right side holds the URI.
     */
    @Override
    public Optional<Pair<Value, Value>> extractIriAndPrefixFromVann(IRI ontologyIri, IRI storeContext) {
        Optional<Value> uri = data.getFirstObject(ontologyIri, VANN.PREFERRED_NAMESPACE_URI);
        // Returning early skips the prefix lookup when there is no namespace URI to pair it with.
        if (uri.isEmpty()) return Optional.empty();
        Optional<Value> pfx = data.getFirstObject(ontologyIri, VANN.PREFERRED_NAMESPACE_PREFIX);
        return pfx.map(value -> Pair.of(value, uri.get()));
    }

    /**
     * Collects IRIs linked to each given IRI by owl:sameAs or the SOML sameAs predicate, in either
     * direction; links whose other end is not an IRI are dropped. The result keeps first-seen
     * order without duplicates. For example, :A owl:sameAs :B and :C SOML-sameAs :A give {:B, :C}
     * for input {:A}.
     */
    @Override
    public Set<IRI> findAlternativeConfigurationsOf(@Nullable IRI modelId, Set<IRI> iris) {
        Set<IRI> alternatives = new LinkedHashSet<>();

        for (IRI iri : iris) {
            // The search is unrestricted when no model id is given or when the IRI is
            // rdfs:isDefinedBy that model; any other IRI is only matched against statements in the
            // model's own context.
            if (modelId == null || data.hasStatement(iri, RDFS.ISDEFINEDBY, modelId)) {
                // Search everywhere
                data.streamStatements(iri, OWL.SAMEAS, null)
                        .filter(Utils.objectsAreIris()).forEach(statement -> alternatives.add((IRI) statement.getObject()));
                data.streamStatements(null, OWL.SAMEAS, iri)
                        .filter(Utils.subjectsAreIris()).forEach(statement -> alternatives.add((IRI) statement.getSubject()));
                // Search everywhere for SOML-specific to override OWL
                data.streamStatements(iri, SomlOntology.SAME_AS, null)
                        .filter(Utils.objectsAreIris()).forEach(statement -> alternatives.add((IRI) statement.getObject()));
                data.streamStatements(null, SomlOntology.SAME_AS, iri)
                        .filter(Utils.subjectsAreIris()).forEach(statement -> alternatives.add((IRI) statement.getSubject()));
            } else {
                // Search only within the model context
                data.streamStatements(iri, OWL.SAMEAS, null, modelId)
                        .filter(Utils.objectsAreIris()).forEach(statement -> alternatives.add((IRI) statement.getObject()));
                data.streamStatements(null, OWL.SAMEAS, iri, modelId)
                        .filter(Utils.subjectsAreIris()).forEach(statement -> alternatives.add((IRI) statement.getSubject()));
                // Search the model context for SOML-specific to override OWL
                data.streamStatements(iri, SomlOntology.SAME_AS, null, modelId)
                        .filter(Utils.objectsAreIris()).forEach(statement -> alternatives.add((IRI) statement.getObject()));
                data.streamStatements(null, SomlOntology.SAME_AS, iri, modelId)
                        .filter(Utils.subjectsAreIris()).forEach(statement -> alternatives.add((IRI) statement.getSubject()));
            }
        }

        return alternatives;
    }

    /**
     * Only a statement whose object equals the TRUE value enables the setting, so a false literal
     * or any other value counts as disabled.
     */
    @Override
    public boolean isConfigurationEnabled(@Nullable IRI modelId, IRI configPredicate) {
        return data.hasStatement(modelId, configPredicate, TRUE);
    }

    /**
     * Without a model id, a configuration is taken from the first statement with this predicate
     * whose subject is a blank node, so unbound configuration blocks apply. With a model id, the
     * model's own first value is used.
     */
    @Override
    public Optional<Value> getConfiguration(@Nullable IRI modelId, IRI configPredicate) {
        if (Objects.isNull(modelId)) {
            return data.streamStatements(null, configPredicate, null)
                    .filter(statement -> statement.getSubject() instanceof BNode).findFirst()
                    .map(Statement::getObject);
        } else {
            return data.getFirstObject(modelId, configPredicate);
        }
    }

    /**
     * Result is an unordered HashSet: IRIs typed with the schema data type, plus IRIs declared
     * rdfs:subClassOf such a type. Only one level is followed, so a subclass of such a subclass is
     * included only if it is itself typed as a data type.
     */
    @Override
    public Set<IRI> getCustomDataTypes() {
        Set<IRI> dataTypes = data.streamStatements(null, RDF.TYPE, Constants.SCHEMA_DATA_TYPE)
                .filter(Utils.subjectsAreIris()).map(statement -> (IRI) statement.getSubject()).collect(Collectors.toSet());
        data.streamStatements(null, RDFS.SUBCLASSOF, null)
                .filter(Utils.subjectsAreIris().and(Utils.objectsAreIris()))
                .filter(statement -> data.hasStatement((IRI) statement.getObject(), RDF.TYPE, Constants.SCHEMA_DATA_TYPE))
                .map(statement -> (IRI) statement.getSubject())
                .forEach(dataTypes::add);
        return dataTypes;
    }

    /**
     * Configured name predicates are tried in config order, and the first value found is returned
     * as its raw string, without the gqlName conversion that gqlTypeName applies.
     */
    @Override
    public Optional<String> getGraphQlName(IRI iri) {
        return getConfig().getNames().stream().flatMap(predicate ->
                data.streamStatements(iri, predicate, null).map(Statement::getObject)
                        .map(Value::stringValue)).findFirst();
    }

    /**
     * For every public class and public shape of the GraphQL model, follows rdfs:isDefinedBy to
     * the defining ontology. Non-IRI values are dropped at both steps, and each ontology is listed
     * once, in first-seen order.
     */
    @Override
    public List<IRI> getPublicReferencedOntologies(IRI graphqlModelId) {
        return Stream.concat(
                data.streamStatements(graphqlModelId, Constants.GRAPHQL_PUBLIC_CLASS, null),
                data.streamStatements(graphqlModelId, Constants.GRAPHQL_PUBLIC_SHAPE, null)
        ).flatMap(Utils.objectAsIri())
                .flatMap(shape -> data.streamStatements(shape, RDFS.ISDEFINEDBY, null))
                .flatMap(Utils.objectAsIri())
                .distinct()
                .toList();
    }

    /**
     * Lists each primary ontology followed, depth-first, by its transitive owl:imports. For
     * example, with A importing B, B importing C and C importing A, input {A} yields [A, B, C]. A
     * is reached once more through C, but the visited set stops the repeat expansion and distinct
     * removes the duplicate.
     */
    @Override
    public List<IRI> getImportedOntologies(Set<IRI> primaryOntologies) {
        // One visited set is shared by all primary ontologies, so an import reachable from two
        // primaries is expanded only once.
        Set<IRI> visited = new LinkedHashSet<>();
        return primaryOntologies.stream()
                .flatMap(iri -> Stream.concat(Stream.of(iri), getImports(iri, visited)))
                .distinct()
                .toList();
    }

    /**
     * Follows only imports that are typed owl:Ontology in the merged model. The stream is lazy and
     * adds to visited as it is consumed, so it must be consumed exactly once and in order.
     */
    private Stream<IRI> getImports(IRI id, Set<IRI> visited) {
        return data.streamStatements(id, OWL.IMPORTS, null)
                .flatMap(Utils.objectAsIri())
                .filter(iri -> data.hasStatement(iri, RDF.TYPE, OWL.ONTOLOGY))
                .filter(iri -> !visited.contains(iri))
                .peek(visited::add)
                .flatMap(iri -> Stream.concat(Stream.of(iri), getImports(iri, visited)));
    }

    /**
     * Combines prefixes declared through sh:declare on the GraphQL model, the ontology and its
     * imports (all read from the merged model) with the in-memory ontology's own namespace table.
     * Null ids are skipped, declarations lacking a prefix or namespace are dropped, and distinct
     * removes repeats.
     */
    @Override
    public Stream<Namespace> getNamespaces(Ontology ontology) {
        Stream<Namespace> ontologyNamespaces = Stream.empty();

        if (ontology instanceof InMemoryOntology inMemoryOntology)
            ontologyNamespaces = inMemoryOntology.getModel().getNamespaces().stream();

        // Each sh:declare object must be a resource; the cast to Resource rejects a literal with a
        // ClassCastException.
        return Stream.concat(
                Stream.concat(
                        Stream.of(ontology.getGraphqlModelId(), ontology.getOntologyId()),
                        ontology.getOntologyImports().stream())
                                .filter(Objects::nonNull)
                                .distinct()
                                .flatMap(iri -> data.streamStatements(iri, SHACL.DECLARE, null))
                                .map(Statement::getObject)
                                .map(Resource.class::cast)
                                .map(declareId -> readDeclaredPrefixDefinition(declareId, data, SimpleNamespace::new))
                                .filter(Objects::nonNull),
                        ontologyNamespaces
                ).distinct();
    }

    /**
     * Gathers the IRIs listed on the model through each configured private-property predicate;
     * non-IRI objects are skipped and the set is unordered.
     */
    private Set<IRI> getOntologyPrivateProperties(IRI modelId) {
        return getConfig().getPrivatePropertiesConfig().stream().flatMap(privateProp ->
                data.streamStatements(modelId, privateProp, null)
                        .flatMap(Utils.objectAsIri())
        ).collect(Collectors.toSet());
    }

    /**
     * Same collection as for private properties, using the configured protected-property
     * predicates.
     */
    private Set<IRI> getOntologyProtectedProperties(IRI modelId) {
        return getConfig().getProtectedPropertiesConfig().stream().flatMap(protectedProp ->
                data.streamStatements(modelId, protectedProp, null)
                        .flatMap(Utils.objectAsIri())).collect(Collectors.toSet());
    }

    /**
     * Builds the schema's visibility sets and then widens them in a fixed order. First, types
     * referenced by public shapes go into the protected shapes. Second, subclasses of public
     * classes join the public shapes. Third, types referenced by protected shapes, including those
     * just added, join the protected shapes. Finally, subclasses of protected classes join the
     * protected shapes.
     */
    @Override
    public void loadGraphQlModel(IRI modelId, Ontology ontology) {
        // Each visibility list below keeps only IRI objects of its model predicate.
        GraphQlSchema graphQlSchema = new GraphQlSchema();
        data.streamStatements(modelId, Constants.GRAPHQL_PUBLIC_CLASS, null)
                    .filter(Utils.objectsAreIris())
                    .forEach(statement -> graphQlSchema.getPublicClasses().add((IRI) statement.getObject()));

        data.streamStatements(modelId, Constants.GRAPHQL_PUBLIC_SHAPE, null)
                    .filter(Utils.objectsAreIris())
                    .forEach(statement -> graphQlSchema.getPublicShapes().add((IRI) statement.getObject()));

        data.streamStatements(modelId, Constants.GRAPHQL_PROTECTED_CLASS, null)
                    .filter(Utils.objectsAreIris())
                    .forEach(statement -> graphQlSchema.getProtectedClasses().add((IRI) statement.getObject()));

        data.streamStatements(modelId, Constants.GRAPHQL_PROTECTED_SHAPE, null)
                    .filter(Utils.objectsAreIris())
                    .forEach(statement -> graphQlSchema.getProtectedShapes().add((IRI) statement.getObject()));

        data.streamStatements(modelId, Constants.GRAPHQL_PRIVATE_SHAPE, null)
                    .filter(Utils.objectsAreIris())
                    .forEach(statement -> graphQlSchema.getPrivateShapes().add((IRI) statement.getObject()));

        getOntologyPrivateProperties(modelId).forEach(graphQlSchema.getPrivateProperties()::add);
        getOntologyProtectedProperties(modelId).forEach(graphQlSchema.getProtectedProperties()::add);
        // The schema is attached to the ontology before createAllowAllOntology is called and
        // before the expansion, which reads property visibility through the returned ontology.
        ontology.setGraphQlSchema(graphQlSchema);
        // The expansion resolves properties through this ontology rather than through ontology
        // itself.
        Ontology allowAllOntology = ontology.createAllowAllOntology();
        // Add the types referenced by the public shapes and their super classes to the protected shapes
        expandWithReferencedObjectsFromUpperHierarchy(allowAllOntology,
                new LinkedHashSet<>(graphQlSchema.getPublicShapes()), graphQlSchema.getProtectedShapes());
        // Add all sub classes of the public classes to the public shapes
        expandHierarchyDown(graphQlSchema.getPublicClasses(), graphQlSchema.getPublicShapes());

        // The copy is needed because the protected shapes are both iterated and added to here;
        // adding to the set while streaming over it would fail. The copy of the public shapes
        // above is taken before expandHierarchyDown adds subclasses, so those subclasses are not
        // scanned in that first pass.
        expandWithReferencedObjectsFromUpperHierarchy(allowAllOntology,
                new LinkedHashSet<>(graphQlSchema.getProtectedShapes()), graphQlSchema.getProtectedShapes());
        expandHierarchyDown(graphQlSchema.getProtectedClasses(), graphQlSchema.getProtectedShapes());
    }

    /**
     * Adds what data.getSubClasses returns for each class to the target set; the classes
     * themselves are not added by this step.
     */
    private void expandHierarchyDown(Set<IRI> toExpand, Set<IRI> expandTo) {
        for (IRI classIri : toExpand) {
            data.getSubClasses(classIri).forEach(expandTo::add);
        }
    }

    private void expandHierarchyUp(Set<IRI> classesIris, Set<IRI> toExpand, Set<IRI> expandTo) {
        for (IRI classIri : toExpand) {
            data.getSuperClasses(classIri)
                    .filter(iri -> data.hasStatement(iri, SHACL.PROPERTY))
                    .forEach(superClass -> {
                        classesIris.add(superClass);
                        expandTo.add(superClass);
                    });
        }
    }
    /**
     * For each shape and its super classes, reads the sh:property objects, builds each property
     * through a fresh Properties instance, and adds its range class and its sh:or classes to
     * expandTo. Excluded, private and protected properties contribute no types.
     */
    private void expandWithReferencedObjectsFromUpperHierarchy(Ontology ontology, Set<IRI> toExpand, Set<IRI> expandTo) {
        Properties properties = new Properties(ontology, namespaces, this, messages);
        // Both the shapes themselves and their super classes are scanned, so properties inherited
        // from a parent shape also pull their range types in.
        Stream.concat(toExpand.stream(), toExpand.stream().flatMap(data::getSuperClasses))
                .flatMap(iri -> data.streamStatements(iri, SHACL.PROPERTY, null)
                        .flatMap(Utils.objectAsIri())
                        .map(properties::getOrCreateProp)
                        .filter(property -> !property.isExcluded())
                        .filter(property -> {
                            // The filter has side effects that run during forEach: private
                            // properties are marked hidden, and protected ones are marked
                            // protected, before being dropped.
                            if (property.isPrivate()) {
                                property.setHidden();
                                return false;
                            }
                            if (property.isProtected()) {
                                property.setAsProtected();
                                return false;
                            }
                            return true;
                        })
                        .flatMap(prop -> Stream.concat(Optional.ofNullable(prop.getRangeClass()).stream(),
                                prop.getOrDef().getClasses().stream()))

                ).forEach(expandTo::add);
    }

    /**
     * Builds the class list in insertion order. It takes the subjects typed with a configured
     * class type (sorted by Utils.iriComparator), then the IRI domain classes, then the IRI range
     * classes. It then removes ignored classes, configured custom data types, deactivated shapes
     * and datatypes.
     */
    @Override
    public Set<IRI> findAllExplicitClasses(GraphQlSchema graphQlSchema, Ontology ontology) {
        Set<IRI> classesIris = new LinkedHashSet<>();

        // The cast to IRI holds because isNotPrivateClass only passes IRI subjects; shapes listed
        // as private in the schema are left out here.
        data.getAllStatementsForMultipleObjects(null, RDF.TYPE, getConfig().getClasses(), getConfig().subjectsAreValidClasses(), isNotPrivateClass(graphQlSchema))
                .stream()
                .map(statement -> (IRI) statement.getSubject())
                .sorted(Utils.iriComparator())
                .forEach(classesIris::add);

        findDomainClasses(null, ontology).stream()
                .filter(IRI.class::isInstance)
                .map(IRI.class::cast)
                .forEach(classesIris::add);

        findRangeClasses(null).stream()
                .filter(IRI.class::isInstance)
                .map(IRI.class::cast)
                .forEach(classesIris::add);

        classesIris.removeAll(getConfig().getIgnoredClasses());
        classesIris.removeAll(getConfig().getCustomDataTypes());
        // getDeactivatedShapes() is evaluated once, when the method reference is created, not once
        // per element.
        classesIris.removeIf(getDeactivatedShapes()::contains);
        classesIris.removeIf(Utils::isDatatype);

        return classesIris;
    }

    /**
     * Always false when configuration allows deactivated shapes; otherwise true only for a
     * resource with sh:deactivated set to the TRUE value.
     */
    @Override
    public boolean isDeactivated(Resource resource) {
        return !getConfig().canIncludeDeactivatedShapes() && data.hasStatement(resource, SHACL.DEACTIVATED, TRUE);
    }

    /**
     * Returns an empty set when deactivated shapes are allowed. Only IRI subjects are collected,
     * so a blank-node shape marked deactivated is caught by isDeactivated but not listed here.
     */
    @Override
    public Set<IRI> getDeactivatedShapes() {
        if (getConfig().canIncludeDeactivatedShapes()) return Set.of();
        return data.streamStatements(null, SHACL.DEACTIVATED, TRUE).filter(Utils.subjectsAreIris())
                .map(statement -> (IRI) statement.getSubject()).collect(Collectors.toSet());
    }

    /**
     * Follows sh:node links transitively from the given shapes. For example, A sh:node B, B
     * sh:node C and C sh:node A yields B, C, A from {A}. A shared visited set expands each shape
     * once, but a node reached from two parents is emitted each time.
     */
    @Override
    public Stream<IRI> findReferencedShaclNodes(Set<IRI> iris) {
        Set<IRI> visited = new HashSet<>();
        return iris.stream().flatMap(id -> findShaclNodesInternal(id, visited));
    }

    /**
     * The start shape is marked visited before its links are followed, which stops cycles from
     * recursing forever.
     */
    private Stream<IRI> findShaclNodesInternal(IRI shapeIri, Set<IRI> visited) {
        if (visited.contains(shapeIri)) return Stream.empty();
        visited.add(shapeIri);
        return data.streamStatements(shapeIri, SHACL.NODE, null)
                .flatMap(Utils.objectAsIri())
                .flatMap(id -> Stream.concat(Stream.of(id), findShaclNodesInternal(id, visited)));
    }

    /**
     * Emits the IRI targets of each shape through sh:targetClass and dash applicableToClass,
     * without removing repeats.
     */
    @Override
    public Stream<IRI> findReferencedShaclTypes(Set<IRI> iris) {
        return iris.stream().flatMap(shape -> Stream.concat(data.streamStatements(shape, SHACL.TARGET_CLASS, null),
                data.streamStatements(shape, Constants.DASH_APPLICABLE_TO_CLASS, null))).flatMap(Utils.objectAsIri());
    }

    /**
     * Named classes are keyed by their IRI.
     */
    @Override
    public void readClassMetadata(Classes.Class target, Ontology ontology) {
        readTypeMetadata(target.getIri(), target, ontology);
    }

    /**
     * Anonymous classes are keyed by their identifier. gqlTypeName throws for a blank node with no
     * configured name, so a blank-node class needs one to get through.
     */
    @Override
    public void readAnonymousClassMetadata(Classes.AnonymousClass target, Ontology ontology) {
        readTypeMetadata(target.getIdentifier(), target, ontology);
    }

    /**
     * Fills the type's GraphQL name, URI pattern, federation service, prefix, preferred namespace,
     * SHACL flags, target, parents, union members and SOML type name. The GraphQL URI template
     * wins over the SOML pattern when both exist.
     */
    private void readTypeMetadata(Resource resource, Classes.Class target, Ontology ontology) {
        target.setGqlName(gqlTypeName(resource));
        data.getFirstObject(resource, Constants.GRAPHQL_URI_TEMPLATE)
                .or(() -> data.getFirstObject(resource, SomlOntology.PATTERN))
                .map(Value::stringValue).ifPresent(target::setPattern);
        data.getFirstObject(resource, SomlOntology.SPARQL_FEDERATION_SERVICE)
                .ifPresent(target::setSparqlFederatedService);
        // A blank-node service description is resolved in two steps. The service name comes from
        // the first of GraphQL name, SOML name or endpoint name. The service is then replaced by
        // the void or SOML endpoint IRI; if no endpoint IRI exists, the blank node stays as the
        // service.
        if (target.getSparqlFederatedService() instanceof BNode bnode) {
            data.getFirstObjectAsLiteral(bnode, Constants.GRAPHQL_NAME)
                    .or(() -> data.getFirstObjectAsLiteral(bnode, SomlOntology.NAME_PROP))
                    .or(() -> data.getFirstObjectAsLiteral(bnode, SomlOntology.ENDPOINT_NAME))
                    .map(Value::stringValue)
                    .ifPresent(target::setServiceName);
            data.getFirstObjectAsIri(bnode, VOID.SPARQL_ENDPOINT)
                    .or(() -> data.getFirstObjectAsIri(bnode, SomlOntology.SPARQL_ENDPOINT))
                    .ifPresent(target::setSparqlFederatedService);
        }
        // A literal preferred prefix wins. Otherwise a literal preferred namespace URI is mapped
        // to a prefix through namespaces.
        data.getFirstObjectAsLiteral(resource, VANN.PREFERRED_NAMESPACE_PREFIX).map(Value::stringValue)
                .or(() -> data.getFirstObjectAsLiteral(resource, VANN.PREFERRED_NAMESPACE_URI)
                        .flatMap(value -> namespaces.getNamespace(value.stringValue())))
                .ifPresent(target::setPrefix);
        // Only an IRI-valued preferred namespace URI sets the preferred namespace, so a literal
        // URI can give a prefix but no preferred namespace.
        data.getFirstObjectAsIri(resource, VANN.PREFERRED_NAMESPACE_URI).map(Value::stringValue)
                .ifPresent(target::setPreferredNamespace);
        target.setShaclShape(data.hasStatement(resource, RDF.TYPE, SHACL.NODE_SHAPE));
        getShaclTarget(resource).ifPresent(target::setShaclTarget);
        // When the type has a SHACL target, that target's rdfs:subClassOf and sh:node links are
        // added to the parents, so a shape inherits its target class's parents.
        Stream<Statement> targetStatements = target.resolveTarget()
                .map(shaclTarget -> Stream.concat(
                        data.streamStatements(shaclTarget, RDFS.SUBCLASSOF, null),
                        data.streamStatements(shaclTarget, SHACL.NODE, null)
                ))
                .orElse(Stream.empty());
        // Parents must pass the configured valid-class filter, be IRIs and be allowed by the
        // ontology. They are sorted by short IRI so the order does not depend on statement order.
        target.setParentIris(
                Stream.concat(
                        Stream.concat(
                                data.streamStatements(resource, RDFS.SUBCLASSOF, null),
                                data.streamStatements(resource, SHACL.NODE, null)
                        ),
                        targetStatements
                )
                        .filter(getConfig().objectsAreValidClasses())
                        .flatMap(Utils.objectAsIri())
                        .filter(ontology::isTypeAllowed)
                        .sorted(Comparator.comparing(val -> namespaces.shortIri(val.toString())))
                        .toList()
        );
        getShapeUnionTypes(resource).ifPresent(target::setUnionOf);
        data.getFirstObject(resource, SomlOntology.NAME_PROP).ifPresent(target::setTypeName);
    }

    /**
     * When a shape has several targets through sh:targetClass or dash applicableToClass, the
     * smallest by Utils.iriComparator is chosen, so the choice is stable.
     */
    private Optional<IRI> getShaclTarget(Resource iri) {
        return Stream.concat(
                data.streamStatements(iri, SHACL.TARGET_CLASS, null),
                data.streamStatements(iri, Constants.DASH_APPLICABLE_TO_CLASS, null)
        ).flatMap(Utils.objectAsIri()).min(Utils.iriComparator());
    }

    /**
     * Only node shapes are checked. The first sh:or list is expanded and each resource member
     * contributes its first sh:class, while members without one are skipped. For example, sh:or
     * ([sh:class :A] [sh:datatype xsd:string]) gives [:A]; the Optional is empty when there is no
     * sh:or.
     */
    private Optional<List<Value>> getShapeUnionTypes(Resource id) {
        if (data.hasStatement(id, RDF.TYPE, SHACL.NODE_SHAPE)) {
            return data.getFirstObject(id, SHACL.OR)
                    .map(data::expandList)
                    .map(values -> values.stream()
                            .filter(Value::isResource)
                            .map(Resource.class::cast)
                            .flatMap(value -> data.getFirstObject(value, SHACL.CLASS).stream()).toList());
        }
        return Optional.empty();
    }

    /**
     * Configured interface predicates are tried in order, and the first one with a literal value
     * decides, using that literal's boolean value. The result is empty when none has a literal.
     */
    @Override
    public Optional<Boolean> isInterfaceType(Resource iri) {
        return getConfig().getIsInterface().stream()
                .map(predicate -> data.getFirstObjectAsLiteral(iri, predicate).orElse(null))
                .filter(Objects::nonNull)
                .map(Literal::booleanValue)
                .findFirst();
    }

    /**
     * Candidate labels pass Utils.objectsAreEnStrings, are sorted and the first is returned. For
     * example, "Person" and "Human" give "Human". With more than one candidate a label.ambiguous
     * warning lists them all; identical labels are not merged first, so two equal values still
     * warn.
     */
    @Override
    public Optional<String> getLabel(Resource iri) {
        List<String> labels = data.streamOfFilteredObjects(iri, getConfig().getLabelProps(), null,
                        Utils.objectsAreEnStrings())
                .sorted().toList();

        if (labels.isEmpty()) {
            return Optional.empty();
        } else if (labels.size() > 1) {
            messages.add(Message.warning("label.ambiguous", namespaces.gqlName(iri.stringValue()), labels, labels.get(0)));
        }
        return Optional.of(labels.get(0));
    }

    /**
     * Descriptions lose trailing dots and are deduplicated, sorted and joined with ". "; for
     * example "B." and "A" give "A. B". Nothing found gives an empty Optional.
     */
    @Override
    public Optional<String> getDescription(Resource iri) {
        String joined = data.streamOfFilteredObjects(iri, getConfig().getDescriptionProps(), null,
                        Utils.objectsAreEnStrings())
                .map(Utils.removeTrailingDots())
                .distinct()
                .sorted()
                .collect(Collectors.joining(". "));
        if (joined.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(joined);
    }

    /**
     * Searches to find a custom name to use as a type's GraphQL name. The candidates are:
     * <ul>
     *     <li>the resource itself
     *     <li>the shapes targeting the resource via sh:targetClass or dash:applicableToClass
     *     <li>the classes the resource targets via sh:targetClass or dash:applicableToClass
     * </ul>
     *
     * The first name found on the candidates through the configured name predicates is used. Otherwise,
     * the name is derived from the SHACL target of the resource or from the resource IRI.
     *
     * @param resource the resource to find a custom name for
     * @return the custom deduced name or the IRI local name
     */
    @Override
    public String gqlTypeName(Resource resource) {
        // The resource comes first among the candidates, and the shapes targeting it and the
        // classes it targets follow, sorted by string value. The outer loop runs over predicates,
        // so a name under an earlier predicate on any candidate beats a later predicate on the
        // resource. For example, with names [p1, p2], a resource carrying p2 "Foo" and a target
        // shape carrying p1 "Bar" gets "Bar".
        List<Resource> iris = new ArrayList<>(3);
        iris.add(resource);
        // For SHACL shapes, targets are also used for deducing their names
        Stream.concat(
                Stream.concat(
                        data.streamStatements(null, SHACL.TARGET_CLASS, resource),
                        data.streamStatements(null, Constants.DASH_APPLICABLE_TO_CLASS, resource)
                ).map(Statement::getSubject),
                Stream.concat(
                        data.streamStatements(resource, SHACL.TARGET_CLASS, null),
                        data.streamStatements(resource, Constants.DASH_APPLICABLE_TO_CLASS, null)
                ).flatMap(Utils.objectAsIri())
        ).sorted(Comparator.comparing(Value::stringValue)).forEach(iris::add);

        // The chosen name is passed to namespaces.modelSafeType together with the resource.
        return namespaces.modelSafeType(getConfig().getNames().stream()
                .flatMap(predicate -> iris.stream().flatMap(anIri -> data
                        .streamStatements(anIri, predicate, null).map(Statement::getObject)
                        .map(Value::stringValue)))
                .map(namespaces::gqlName)
                .findFirst()
                .orElseGet(() -> {
                    // A blank node has no IRI to fall back on, so an unnamed blank node fails here
                    // instead of getting a generated name.
                    if (resource instanceof BNode) {
                        throw new IllegalArgumentException("BNode cannot be used for GraphQL name: " + resource);
                    }
                    String iriString = resource.stringValue();
                    // For an IRI, the target chosen by getShaclTarget is preferred over the IRI
                    // itself, so an unnamed shape takes its target class's local name.
                    if (resource instanceof IRI iri) {
                        iriString = getShaclTarget(iri).orElse(iri).stringValue();
                    }
                    // Otherwise, use the SHACL target or the IRI itself
                    return namespaces.gqlName(iriString);
                }), resource);
    }

    /**
     * The property itself is always a candidate. Its sh:path IRIs are added only when it is the
     * object of some sh:property, so a plain RDF property never borrows names. As in gqlTypeName,
     * predicate order takes priority over candidate order.
     */
    @Override
    public String gqlPropertyName(Resource iri) {
        List<Resource> iris = new ArrayList<>(3);
        iris.add(iri);
        if (data.hasStatement(null, SHACL.PROPERTY, iri)) {
            data.streamStatements(iri, SHACL.PATH, null)
                    .flatMap(Utils.objectAsIri())
                    .forEach(iris::add);
        }
        return namespaces.modelSafeProperty(getConfig().getNames().stream()
                .flatMap(predicate -> iris.stream().flatMap(anIri -> data
                        .streamStatements(anIri, predicate, null).map(Statement::getObject)
                        .map(Value::stringValue)))
                .map(namespaces::gqlName).findFirst().orElseGet(() -> {
                    // An unnamed blank-node property has no IRI to derive a name from, so null is
                    // handed to modelSafeProperty.
                    if (iri instanceof BNode) {
                        return null;
                    }
                    return namespaces.gqlName(iri.stringValue());
                }), iri);
    }

    /**
     * Looks for owl:inverseOf, the schema inverseOf and the SOML inverseOf predicates; only IRI
     * objects count, and data.getFirstStatement decides which statement is returned when several
     * match.
     */
    @Override
    public Optional<IRI> getInverseOf(Resource resource) {
        return data.getFirstStatement(resource, Arrays.asList(OWL.INVERSEOF, Constants.SCHEMA_INVERSE_OF, SomlOntology.INVERSE_OF), Utils.objectsAreIris())
                .map(st -> (IRI) st.getObject());
    }

    /**
     * For a property shape with IRI path P, finds predicates Q that are owl:inverseOf P in either
     * direction and the shapes whose path is Q. It keeps a pair only when each shape's sh:class or
     * sh:node names the holder of the other shape. Each kept pair becomes two infos linked to each
     * other, and only the one for this shape is returned.
     */
    @Override
    public List<PropertyInverseInfo> getPropertyInverseInfos(Resource resource) {
        List<PropertyInverseInfo> infos = new ArrayList<>();
        data.getFirstObjectAsIri(resource, SHACL.PATH).ifPresent(predicate -> Stream.concat(
                        data.streamStatements(predicate, OWL.INVERSEOF, null).flatMap(Utils.objectAsIri()),
                        data.streamStatements(null, OWL.INVERSEOF, predicate).filter(Utils.subjectsAreIris())
                                .map(statement -> (IRI) statement.getSubject()))
                .flatMap(inverse -> data.streamStatements(null, SHACL.PATH, inverse))
                .filter(inversePath -> pointsToHolderOf(resource, inversePath.getSubject())
                        && pointsToHolderOf(inversePath.getSubject(), resource))
                .forEach(inversePath -> {
                    PropertyInverseInfo info = new PropertyInverseInfo();
                    info.setPredicate(predicate);
                    info.setPropertyShape(resource);
                    PropertyInverseInfo inverseInfo = new PropertyInverseInfo();
                    // The cast holds because the statements were found by matching their object
                    // against the inverse IRI.
                    inverseInfo.setPredicate((IRI) inversePath.getObject());
                    inverseInfo.setPropertyShape(inversePath.getSubject());
                    info.setInverse(inverseInfo);
                    inverseInfo.setInverse(info);
                    infos.add(info);
                }));
        return infos;
    }

    /**
     * Whether the sh:class or sh:node of the property shape names a node shape holding the other property shape, or
     * the target class of one.
     */
    private boolean pointsToHolderOf(Resource propertyShape, Resource otherShape) {
        // Ranges are every sh:class and sh:node value of the property shape.
        List<Value> ranges = data.getAllStatementsForMultiplePredicates(propertyShape, List.of(SHACL.CLASS, SHACL.NODE), null)
                .stream().map(Statement::getObject).toList();
        // A holder matches either by being one of the ranges itself, or by targeting one of them
        // through sh:targetClass. For example, a shape with sh:class :Person points to a
        // PersonShape that has sh:targetClass :Person.
        return data.streamStatements(null, SHACL.PROPERTY, otherShape).map(Statement::getSubject)
                .anyMatch(holder -> ranges.contains(holder)
                        || !data.getAllStatementsForMultipleObjects(holder, SHACL.TARGET_CLASS, ranges).isEmpty());
    }

    /**
     * Each property with an inverse is written in both directions. If both members of a pair are
     * in the collection, the same statements are written once for each member.
     */
    @Override
    public void materializeInverseRelations(Collection<Properties.Property> properties) {
        for (var property : properties) {
            getInverseOf(property.getIri()).ifPresent(inverse -> {
                materializeInverseRelations(property.getIri(), inverse);
                materializeInverseRelations(inverse, property.getIri());
            });
        }
    }

    /**
     * Marks inverse as the SOML inverse of property and swaps the first IRI range and domain over
     * to it. For example, :owns with domain :Person and range :Car gives :ownedBy domain :Car and
     * range :Person. The writes go to the merged model only, not to any per-context model.
     */
    @Override
    public void materializeInverseRelations(Resource property, Resource inverse) {
        data.add(inverse, SomlOntology.INVERSE_OF, property);
        data.getFirstObjectAsIri(property, RDFS.RANGE).ifPresent(range -> data.add(inverse, RDFS.DOMAIN, range));
        data.getFirstObjectAsIri(property, RDFS.DOMAIN).ifPresent(domain -> data.add(inverse, RDFS.RANGE, domain));
    }

    /**
     * Collects IRI subjects typed with any configured property class, then every resource object
     * of sh:property, including blank-node shapes. It removes excluded and deactivated ones and
     * keeps first-seen order.
     */
    @Override
    public Set<Resource> findAllExplicitProperties() {
        Set<Resource> properties = new LinkedHashSet<>();

        for (IRI propClass : getConfig().getPropertyClasses()) {
            data.streamStatements(null, RDF.TYPE, propClass)
                    .filter(Utils.subjectsAreIris())
                    .forEach(statement -> properties.add(statement.getSubject()));
        }

        data.streamStatements(null, SHACL.PROPERTY, null)
                .map(Statement::getObject)
                .filter(Resource.class::isInstance)
                .map(Resource.class::cast)
                .forEach(properties::add);
        properties.removeIf(getConfig().isExcludedProp());
        properties.removeIf(this::isDeactivated);
        return properties;
    }

    /**
     * Groups roles by schema: permissions on a blank node go under "unbound", and permissions on
     * ontologyId go under its IRI string; all others are ignored. Within a group, roles are kept
     * in a TreeMap, so they come out sorted by name.
     */
    @Override
    public Map<String, Map<String, Role>> findRbacRoles(IRI ontologyId) {
        Map<String, Map<String, Role>> map = new LinkedHashMap<>();
        List<IRI> namePredicates = Stream.concat(getConfig().getNames().stream(), Stream.of(SomlOntology.ROLE_NAME)).toList();
        data.streamStatements(null, SomlOntology.PERMISSIONS, null)
                .filter(statement -> statement.getSubject() instanceof BNode || statement.getSubject().equals(ontologyId))
                .filter(statement -> statement.getObject() instanceof Resource)
                .forEach(statement -> {
                    // Every blank-node permission shares the single "unbound" key, so unbound
                    // roles from different blocks merge together.
                    String schemaId = statement.getSubject() instanceof BNode ? "unbound" : statement.getSubject().stringValue();
                    Map<String, Role> roles = map.computeIfAbsent(schemaId, k -> new TreeMap<>());
                    Resource permission = (Resource) statement.getObject();
                    // Only the first description is taken. A role named in several permissions
                    // keeps the description of the last permission that has one, and gathers the
                    // actions of all of them.
                    Optional<String> description = data.streamOfFilteredObjects(permission, getConfig().getDescriptionProps(), null).findFirst();
                    // Each distinct name, from the configured name predicates or the SOML role
                    // name, gets the same description and actions; a permission with no name adds
                    // nothing.
                    data.streamOfFilteredObjects(permission, namePredicates, null).distinct().forEach(roleName -> {
                        Role role = roles.computeIfAbsent(roleName, Role::new);
                        description.ifPresent(role::setDescription);
                        readRoleActions(permission, SomlOntology.ACTIONS, role.getActions());
                        readRoleActions(permission, SomlOntology.NOT_ACTIONS, role.getNotActions());
                    });
                });
        return map;
    }

    /**
     * An action node is read only if it has both property and action statements and an IRI object;
     * otherwise it is skipped. If the property or action value is not an IRI, that field stays
     * unset even though the node passed the check.
     */
    private void readRoleActions(Resource permission, IRI predicate, List<RoleAction> actions) {
        data.streamStatements(permission, predicate, null).flatMap(Utils.objectAsResource())
                .filter(node -> data.hasStatement(node, SomlOntology.PROPERTY) && data.hasStatement(node, SomlOntology.ACTION))
                .forEach(node -> data.getFirstObjectAsIri(node, SomlOntology.OBJECT).ifPresent(object -> {
                    RoleAction action = new RoleAction();
                    action.setObject(object);
                    data.getFirstObjectAsIri(node, SomlOntology.PROPERTY).ifPresent(action::setProperty);
                    data.getFirstObjectAsIri(node, SomlOntology.ACTION).ifPresent(action::setAction);
                    data.getFirstObject(node, SomlOntology.FILTER).map(Value::stringValue).ifPresent(action::setFilter);
                    actions.add(action);
                }));
    }

    /**
     * shaclIri is set to the resource only when some shape lists it through sh:property, and to
     * null otherwise, so calling this again clears an earlier value.
     */
    @Override
    public void readPropertyName(Properties.Property property) {
        Resource iri = property.getIri();
        property.setShaclIri(data.hasStatement(null, SHACL.PROPERTY, iri) ? iri : null);
        property.setName(gqlPropertyName(iri));
    }

    /**
     * The property is treated as SHACL when a shape references it, when it is a blank node or when
     * it is typed sh:PropertyShape; an IRI that is none of these is read as a plain RDF property.
     * Max cardinality and symmetry are checked after either branch.
     */
    @Override
    public void readPropertyMetadata(Properties.Property property, Ontology ontology) {
        readPropertyName(property);
        Resource resource = property.getIri();

        property.setShaclProperty(property.getShaclIri() != null || resource instanceof BNode ||
                data.hasStatement(resource, RDF.TYPE, SHACL.PROPERTY_SHAPE));

        if (property.isShaclProperty()) {
            // A blank node or a typed shape that no shape references has a null shaclIri, so the
            // resource itself is used as the shape id.
            readShaclPropertyMetadata(property, requireNonNullElse(property.getShaclIri(), resource), ontology);
        } else if (resource instanceof IRI iri) {
            property.setRdfProp(property.getShortIri());
            property.setRdfPropIri(iri);
            // Here shaclIri is null, so the label and description come from the property IRI
            // itself.
            getLabel(requireNonNullElse(property.getShaclIri(), resource)).ifPresent(property::setLabel);
            getDescription(requireNonNullElse(property.getShaclIri(), resource)).ifPresent(property::setDescription);
        }
        // The default is applied only when no max was read earlier, for example from sh:maxCount.
        // The functional check uses the resolved RDF property when there is one. For example, a
        // shape whose path :age is an owl:FunctionalProperty keeps a null max.
        if (property.getMax() == null) {
            Resource id = requireNonNullElse(property.getRdfPropIri(), resource);
            boolean isMultiValued = !data.hasStatement(id, RDF.TYPE, OWL.FUNCTIONALPROPERTY);
            if (! Objects.equals(id, resource)) {
                // If the constraint does not come from a SHACL rule, check the constraint there too
                isMultiValued &= !data.hasStatement(resource, RDF.TYPE, OWL.FUNCTIONALPROPERTY);
            }
            // Set to multi-valued if not found in either
            if (isMultiValued) {
                property.setMax(config.getDefaultMaxCardinality());
            }
        }
        // Symmetry is read from the resource only, not from its path.
        if (data.hasStatement(resource, RDF.TYPE, OWL.SYMMETRICPROPERTY)) {
            property.setSymmetric();
        }
    }

    /**
     * Reads a property shape's constraints into the property, starting with path resolution. A
     * name under a configured predicate on the shape overrides the name set by readPropertyName.
     * Counts and lengths go through BigInteger.intValue, so "2.7" becomes 2 and values beyond the
     * int range wrap, for example 4294967297 becomes 1. Numeric bounds stay as strings.
     */
    @Override
    public void readShaclPropertyMetadata(Properties.Property property, Resource shaclId, Ontology ontology) {
        property.setShaclIri(requireNonNullElse(property.getShaclIri(), shaclId));
        new InMemoryShaclPathResolver(data, namespaces).resolve(property, shaclId);

        getConfig().getNames().stream()
                .flatMap(predicate -> data.streamStatements(shaclId, predicate, null)
                        .map(Statement::getObject)
                        .map(Value::stringValue))
                .map(namespaces::gqlName)
                .map(namespaces::modelSafeProperty)
                .findFirst().ifPresent(property::setName);

        data.getFirstObject(shaclId, SomlOntology.IS_TYPE_NAME, Utils.objectsAreLiterals())
                .map(Literal.class::cast)
                .ifPresent(value -> property.setIsTypeName(value.booleanValue()));
        data.getFirstObject(shaclId, SHACL.NAME, Utils.objectsAreEnStrings().or(Utils.objectsAreLiterals()))
                .map(Literal.class::cast)
                .ifPresent(value -> property.setLabel(value.getLabel()));
        data.getFirstObject(shaclId, SHACL.DESCRIPTION, Utils.objectsAreEnStrings().or(Utils.objectsAreLiterals()))
                .map(Literal.class::cast)
                .ifPresent(value -> property.setDescription(value.getLabel()));
        data.getFirstObject(shaclId, SHACL.MAX_COUNT, Utils.objectsAreNumbers())
                .map(Literal.class::cast)
                .ifPresent(value -> property.overrideMax(value.decimalValue().toBigInteger().intValue()));
        data.getFirstObject(shaclId, SHACL.MIN_COUNT, Utils.objectsAreNumbers())
                .map(Literal.class::cast)
                .ifPresent(value -> property.overrideMin(value.decimalValue().toBigInteger().intValue()));
        data.getFirstObject(shaclId, SHACL.MIN_LENGTH, Utils.objectsAreNumbers())
                .map(Literal.class::cast)
                .ifPresent(value -> property.setMinLength(value.decimalValue().toBigInteger().intValue()));
        data.getFirstObject(shaclId, SHACL.MAX_LENGTH, Utils.objectsAreNumbers())
                .map(Literal.class::cast)
                .ifPresent(value -> property.setMaxLength(value.decimalValue().toBigInteger().intValue()));
        data.getFirstObjectAsLiteral(shaclId, SHACL.MIN_EXCLUSIVE)
                .ifPresent(value -> property.setMinExclusive(value.stringValue()));
        data.getFirstObjectAsLiteral(shaclId, SHACL.MAX_EXCLUSIVE)
                .ifPresent(value -> property.setMaxExclusive(value.stringValue()));
        data.getFirstObjectAsLiteral(shaclId, SHACL.MIN_INCLUSIVE)
                .ifPresent(value -> property.setMinInclusive(value.stringValue()));
        data.getFirstObjectAsLiteral(shaclId, SHACL.MAX_INCLUSIVE)
                .ifPresent(value -> property.setMaxInclusive(value.stringValue()));
        // sh:in and dash:hasValueIn both add to the same values list; only dash:hasValueIn marks
        // the list exclusive. Empty lists are ignored.
        data.getFirstObject(shaclId, SHACL.IN).map(data::expandList)
                .filter(list -> !list.isEmpty())
                .ifPresent(values -> values.stream().map(Value::stringValue).forEach(property::addValuesIn));
        data.getFirstObject(shaclId, DASH.hasValueIn).map(data::expandList)
                .filter(list -> !list.isEmpty())
                .ifPresent(values -> {
                    values.stream().map(Value::stringValue).forEach(property::addValuesIn);
                    property.setValuesListExclusive(Boolean.TRUE);
                });
        data.getFirstObjectAsLiteral(shaclId, SHACL.PATTERN)
                .ifPresent(value -> property.setPattern(value.stringValue()));
        data.getFirstObjectAsLiteral(shaclId, SHACL.FLAGS)
                .ifPresent(value -> property.setFlags(value.stringValue()));
        data.getFirstObjectAsIri(shaclId, SHACL.EQUALS)
                .ifPresent(value -> property.setEquals(namespaces.shortIri(value.stringValue())));
        // sh:defaultValue wins over the SOML gen value.
        data.getFirstObject(shaclId, SHACL.DEFAULT_VALUE)
                .or(() -> data.getFirstObject(shaclId, SomlOntology.GEN))
                .ifPresent(value -> property.setDefaultValue(value.stringValue()));
        // The validate entry joins the sh:languageIn values with commas and appends "UNIQ" when
        // sh:uniqueLang is true. For example, ("en" "de") with unique languages gives
        // "en,de,UNIQ". The fetch entry is added only when the configured language predicate has a
        // value.
        data.getFirstObject(shaclId, SHACL.LANGUAGE_IN)
                .ifPresent(languagesStart -> {
                    List<String> languages = data.expandList(languagesStart).stream().map(Value::stringValue).collect(Collectors.toList());
                    if (data.hasStatement(shaclId, SHACL.UNIQUE_LANG, TRUE)) {
                        languages.add("UNIQ");
                    }
                    Map<String, String> langConfig = new LinkedHashMap<>();
                    data.getFirstStatement(shaclId, getConfig().getLanguage()).map(Statement::getObject).map(Value::stringValue)
                            .ifPresent(langVal -> langConfig.put("fetch", langVal));
                    langConfig.put("validate", String.join(",", languages));
                    property.setLang(langConfig);
                });

        // A protected property is always exposed as an IRI object, and its range is not resolved.
        if (ontology.isProtectedProperty(property)) {
            property.setKind("object");
            property.setRange("iri");
        } else {
            data.getFirstObjectAsIri(shaclId, SHACL.NODE_KIND_PROP)
                    .ifPresent(kindValue -> {
                        // sh:IRI, sh:BlankNodeOrIRI and sh:BlankNode make an object with range
                        // "iri"; any other node kind, such as sh:Literal, makes a literal. A kind
                        // set here stops resolveShaclPropertyRange from reading sh:datatype,
                        // sh:class and sh:node.
                        if (SHACL.IRI.equals(kindValue)
                                || SHACL.BLANK_NODE_OR_IRI.equals(kindValue)
                                || SHACL.BLANK_NODE.equals(kindValue)) {
                            property.setKind("object");
                            property.setRange("iri");
                        } else {
                            property.setKind("literal");
                        }
                    });
            resolveShaclPropertyRange(property, shaclId, ontology);
        }
        // sh:order is kept as a double, so fractional orders are preserved.
        data.getFirstObject(shaclId, SHACL.ORDER, Utils.objectsAreNumbers())
                .map(Literal.class::cast)
                .ifPresent(value -> property.setOrder(value.decimalValue().doubleValue()));

        // Placed at the end so the labels and descriptions read here override the ones read from
        // sh:name and sh:description
        if (getConfig().canReadShaclPropertyLabels()) {
            getLabel(shaclId).ifPresent(property::setLabel);
            getDescription(shaclId).ifPresent(property::setDescription);
        }
    }

    /**
     * sh:or is checked first. If its members hold only datatypes that Utils.isDatatype accepts,
     * the range becomes a datatype-union scalar. Otherwise sh:and is collected, and only if the
     * kind is still unset are sh:datatype, sh:class and sh:node read, in that order, with later
     * ones overwriting the range.
     */
    private void resolveShaclPropertyRange(Properties.Property property, Resource shaclId, Ontology ontology) {
        // First check for sh:or since we can have multiple nested sh:class values
        collectMultiTypeDefinitions(shaclId, SHACL.OR, property, property.getOrDef());

        if (property.getOrDef().isValid()
                && property.getOrDef().getNodes().isEmpty()
                && property.getOrDef().getClasses().isEmpty()
                && property.getOrDef().getDataTypes().stream().allMatch(Utils::isDatatype)) {
            property.setRange(namespaces.getScalars().getOrCreateDataTypeUnion(
                    new LinkedHashSet<>(property.getOrDef().getDataTypes())));
            property.setKind("literal");
        } else {
            // Then check for sh:and since we can have multiple nested sh:datatype values
            collectMultiTypeDefinitions(shaclId, SHACL.AND, property, property.getAndDef());

            // A valid sh:and with classes or nodes but no datatypes makes the property an object.
            if (property.getAndDef().isValid() && property.getAndDef().getDataTypes().isEmpty()) {
                // If just sh:class declared it's an object type property
                property.setKind("object");
            }

            // The kind may already be set by sh:nodeKind, by a dash union type or by sh:and. In
            // that case the single-type predicates are skipped. For example, sh:nodeKind sh:IRI
            // plus sh:class :Person keeps range "iri" and ignores the class.
            if (property.getKind() == null) {
                Set<Resource> foundTypes = new LinkedHashSet<>();
                data.getFirstObjectAsIri(shaclId, SHACL.DATATYPE).ifPresent(type -> {
                    foundTypes.add(type);
                    property.setRange(Utils.getDataTypeForIri(type));
                    property.setKind(Utils.isIriBasedType(type) ? "object" : "literal");
                });
                data.getFirstObjectAsIri(shaclId, SHACL.CLASS).ifPresent(type -> {
                    foundTypes.add(type);
                    property.setRangeClass(type);
                    property.setRange(gqlTypeName(type), type);
                    property.setKind("object");
                });
                data.getFirstObjectAsIri(shaclId, SHACL.NODE).ifPresent(type -> {
                    if (ontology.isTypeAllowed(type)) {
                        foundTypes.add(type);
                        property.setNodeRange(type);
                        property.setRange(gqlTypeName(type), type);
                    } else {
                        // A disallowed node type still makes the property an object, but with a
                        // plain "iri" range, and does not count toward the ambiguity check.
                        property.setRange("iri");
                    }
                    property.setKind("object");
                });
                // For example, sh:datatype xsd:string plus sh:class :Person ends with Person's
                // GraphQL name as the range and kind object, and the warning lists both types.
                if (foundTypes.size() > 1) {
                    messages.add(Message.warning("property.range.ambiguous", property.getShortIri(), foundTypes, property.getRange()));
                }
            }
        }
    }

    /**
     * Every value of the list predicate is cast to a Resource and passed through
     * handleDashPredicates, and each list it keeps is expanded. Each member adds its first
     * sh:datatype, sh:class and sh:node to typeDef. Members are cast to Resource, so a literal
     * member throws a ClassCastException.
     */
    private void collectMultiTypeDefinitions(Resource shaclId, IRI listPredicate, Properties.Property property, MultiTypeDef typeDef) {
        data.streamStatements(shaclId, listPredicate, null).map(Statement::getObject)
                .map(Resource.class::cast)
                .flatMap(handleDashPredicates(property))
                .forEach(listHead -> data.expandList(listHead).forEach(nestedPropShape -> {
                    data.getFirstObjectAsIri((Resource) nestedPropShape, SHACL.DATATYPE).ifPresent(typeDef::addDataType);
                    data.getFirstObjectAsIri((Resource) nestedPropShape, SHACL.CLASS).ifPresent(typeDef::addClass);
                    data.getFirstObjectAsIri((Resource) nestedPropShape, SHACL.NODE).ifPresent(typeDef::addNode);
                }));
    }

    /**
     * True when the resource, or its sh:path IRI, is typed with any configured data property class
     * or custom data type.
     */
    @Override
    public boolean isDataProperty(Resource iri) {
        Optional<IRI> shaclPath = data.getFirstObjectAsIri(iri, SHACL.PATH);
        return Stream.concat(getConfig().getDataPropertyClasses().stream(),
                getConfig().getCustomDataTypes().stream()).anyMatch(dataType ->
                data.hasStatement(iri, RDF.TYPE, dataType) ||
                        shaclPath.filter(path -> data.hasStatement(path, RDF.TYPE, dataType)).isPresent());
    }

    /**
     * True when the resource, or its sh:path IRI, is typed with any configured object property
     * class.
     */
    @Override
    public boolean isObjectProperty(Resource iri) {
        Optional<IRI> shaclPath = data.getFirstObjectAsIri(iri, SHACL.PATH);
        return getConfig().getObjectPropertyClasses().stream().anyMatch(objType ->
                data.hasStatement(iri, RDF.TYPE, objType) ||
                        shaclPath.filter(path -> data.hasStatement(path, RDF.TYPE, objType)).isPresent());
    }

    /**
     * Values from rdfs:range, schema rangeIncludes and the SOML range predicate are deduplicated
     * and sorted by Utils.iriComparator before union expansion; values of any kind are kept.
     */
    @Override
    public List<Value> findRangeClasses(Resource propIri) {
        List<Value> rangeClasses = data.getAllStatementsForMultiplePredicates(propIri,
                        Arrays.asList(RDFS.RANGE, Constants.SCHEMA_RANGE_INCLUDES, SomlOntology.RANGE), null)
                .stream()
                .map(Statement::getObject)
                .distinct()
                .sorted(Utils.iriComparator())
                .toList();
        // Unroll lists of classes stored by owl:unionOf into a flat list for straight-forward processing
        return data.expandOverUnionOf(rangeClasses);
    }

    /**
     * Unlike findRangeClasses, only IRI values of rdfs:domain and schema domainIncludes are kept,
     * filtered by ontology.isTypeAllowed, with no sorting, deduplication or unionOf expansion.
     */
    @Override
    public List<Value> findDomainClasses(Resource propIri, Ontology ontology) {
        return data.getAllStatementsForMultiplePredicates(propIri,
                        Arrays.asList(RDFS.DOMAIN, Constants.SCHEMA_DOMAIN_INCLUDES), null, Utils.objectsAreIris())
                .stream()
                .map(Statement::getObject)
                .filter(ontology::isTypeAllowed)
                .toList();
    }

    /**
     * Finds the IRI shapes holding the property through sh:property. An allowed holder is used
     * directly, and a disallowed holder is replaced by its allowed subclasses. For example, a
     * disallowed BaseShape holding :p, with allowed PersonShape as its subclass, yields
     * PersonShape. Deactivated domains are dropped and repeats removed.
     */
    @Override
    public Stream<IRI> resolveShaclPropertyDomain(Resource propIri, Ontology ontology) {
        return Stream.concat(data.streamStatements(null, SHACL.PROPERTY, propIri)
                .filter(Utils.subjectsAreIris())
                .map(Statement::getSubject)
                .filter(ontology::isTypeAllowed)
                .map(IRI.class::cast),
                data.streamStatements(null, SHACL.PROPERTY, propIri)
                        .filter(Utils.subjectsAreIris())
                        .map(Statement::getSubject)
                        .map(IRI.class::cast)
                        .filter(domain -> !ontology.isTypeAllowed(domain))
                        .flatMap(domain -> data.getSubClasses(domain).filter(ontology::isTypeAllowed)))
                .filter(domain -> !isDeactivated(domain))
                .distinct();
    }

    /**
     * Returns one info per restricted property. All restrictions on the same property are merged,
     * and restrictions without an IRI owl:onProperty are ignored.
     */
    @Override
    public List<OwlRestrictionsInfo> getOwlRestrictions(IRI classIri) {
        // List of restrictions that a class has
        Set<Resource> subClassOfSet = getListOfOwlRestriction(classIri);

        Map<IRI, Set<Resource>> propertyToRestriction = new LinkedHashMap<>();
        // Map restrictions onto one property
        // Note that within one restriction you can set multiple statements for one property. E.g.
        /**
         * :C rdfs:subClassOf [
         *         rdf:type owl:Restriction ;
         *         owl:maxQualifiedCardinality 0 ;
         *         owl:minQualifiedCardinality "2"^^xsd:nonNegativeInteger ;
         *         owl:onProperty :age
         *     ]
         */
        for (Resource subClassOf : subClassOfSet) {
            data.getFirstObjectAsIri(subClassOf, OWL.ONPROPERTY)
                    .ifPresent(property -> propertyToRestriction
                            .computeIfAbsent(property, key -> new LinkedHashSet<>()).add(subClassOf));
        }
        List<OwlRestrictionsInfo> restrictions = new ArrayList<>();
        for (var entry : propertyToRestriction.entrySet()) {
            IRI onProperty = entry.getKey();
            OwlRestrictionsInfo info = new OwlRestrictionsInfo(classIri, onProperty);
            processClassRestrictionPropertyTriple(info, entry.getValue());
            restrictions.add(info);
        }
        return restrictions;
    }

    /**
     * Maps each target class to the shapes that target it through sh:targetClass or dash
     * applicableToClass. An empty collection scans every shape in the merged model; otherwise only
     * the given shapes are read. Shapes keep first-seen order within each class.
     */
    @Override
    public Map<IRI, Set<IRI>> getTargetClassToShapes(Collection<IRI> iris) {
        Map<IRI, Set<IRI>> map = new LinkedHashMap<>();
        if (iris.isEmpty()) {
            Stream.concat(
                            data.streamStatements(null, SHACL.TARGET_CLASS, null),
                            data.streamStatements(null, Constants.DASH_APPLICABLE_TO_CLASS, null))
                    .filter(Utils.objectsAreIris())
                    .forEach(statement -> map.computeIfAbsent((IRI) statement.getObject(), id -> new LinkedHashSet<>()).add((IRI) statement.getSubject()));
        } else {
            for (IRI iri : iris) {
                Stream.concat(
                        data.streamStatements(iri, SHACL.TARGET_CLASS, null),
                        data.streamStatements(iri, Constants.DASH_APPLICABLE_TO_CLASS, null))
                    .filter(Utils.objectsAreIris())
                    .forEach(statement -> map.computeIfAbsent((IRI) statement.getObject(), id -> new LinkedHashSet<>()).add((IRI) statement.getSubject()));
            }
        }
        return map;
    }

    /**
     * Reads the SWC identifier only from the model registered for storedContext; unknown contexts
     * give an empty result.
     */
    @Override
    public Optional<Value> extractIriAndPrefixFromSwc(IRI ontologyIri, IRI storedContext) {
        return modelMap.getOrDefault(storedContext, EMPTY_MODEL).getFirstObject(ontologyIri, Constants.SWC_IDENTIFIER);
    }

    /**
     * The ontology IRI is tried before the GraphQL model IRI, and for each the SWC base URL before
     * the SOML base IRI; null ids are skipped. If neither declares a base, the namespace that
     * model.getNamespace returns for the empty prefix string is used.
     */
    @Override
    public Optional<String> extractBaseIri(IRI ontologyIri, IRI graphqlModelId, IRI storedContext) {
        Data model = modelMap.getOrDefault(storedContext, EMPTY_MODEL);
        Function<IRI, Value> resolver = id -> model.getFirstObject(id, Constants.SWC_BASE_URL)
                .or(() -> model.getFirstObject(id, SomlOntology.BASE_IRI))
                .orElse(null);
        return Stream.of(ontologyIri, graphqlModelId).filter(Objects::nonNull)
                .map(resolver).filter(Objects::nonNull).map(Value::stringValue)
                .findFirst().or(() -> model.getNamespace("").map(Namespace::getName));
    }

    /**
     * The GraphQL model is tried before the ontology. A default-prefix node lacking either a
     * prefix or a namespace is skipped, so the next candidate can still supply the pair. The
     * default-prefix object is cast to Resource, so a literal there throws.
     */
    @Override
    public Optional<Pair<String, String>> getDefaultPrefix(IRI graphqlModelId, IRI ontologyId, IRI storedContext) {
        Data model = modelMap.getOrDefault(storedContext, EMPTY_MODEL);
        return Stream.of(graphqlModelId, ontologyId).filter(Objects::nonNull).distinct()
                .map(iri -> model.getFirstObject(iri, Constants.GRAPHQL_DEFAULT_PREFIX)
                        .map(Resource.class::cast).orElse(null))
                .filter(Objects::nonNull)
                .map(defaultPrefixNode -> readDeclaredPrefixDefinition(defaultPrefixNode, model, Pair::of))
                .filter(Objects::nonNull)
                .findFirst();
    }

    /**
     * Takes the first prefix and namespace values and builds the result only when both exist,
     * returning null otherwise. The builder lets the same reader produce a Namespace or a Pair.
     */
    @Nullable
    private static <E> E readDeclaredPrefixDefinition(Resource prefixDeclaration, Data model, BiFunction<String, String, E> responseBuilder) {
        String prefix = model.getFirstObject(prefixDeclaration, SHACL.PREFIX_PROP)
                .map(Value::stringValue).orElse(null);
        String namespace = model.getFirstObject(prefixDeclaration, SHACL.NAMESPACE_PROP)
                .map(Value::stringValue).orElse(null);
        if (prefix != null && namespace != null) {
            return responseBuilder.apply(prefix, namespace);
        }
        return null;
    }

    /**
     * The sh:declare links come from the stored-context model, while each declaration's prefix and
     * namespace are read from the merged model. Declarations missing either value are dropped.
     */
    @Override
    public List<Pair<String, String>> getDeclaredPrefixes(List<IRI> models, IRI storedContext) {
        Data model = modelMap.getOrDefault(storedContext, EMPTY_MODEL);
        return models.stream().distinct()
                .flatMap(iri -> model.streamStatements(iri, SHACL.DECLARE, null))
                .map(Statement::getObject)
                .map(Resource.class::cast)
                .map(declareId -> readDeclaredPrefixDefinition(declareId, data, Pair::of))
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Reads rdfs:isDefinedBy from the stored-context model only; a non-IRI value gives an empty
     * result.
     */
    @Override
    public Optional<IRI> getDefinedBy(IRI graphqlModelId, IRI storedContext) {
        return modelMap.getOrDefault(storedContext, EMPTY_MODEL).getFirstObjectAsIri(graphqlModelId, RDFS.ISDEFINEDBY);
    }

    /**
     * Always returns an empty immutable list.
     */
    @Override
    public Collection<GraphQlSchemaShape> getGraphQlSchemaShapes() {
        return List.of();
    }

    /**
     * Always returns an empty immutable list, whatever repository id is given.
     */
    @Override
    public List<PrefixNamespaceResponse> getPossiblePrefixes(String repositoryId) {
        return List.of();
    }

    /**
     * True only for context IRIs created by configureWith.
     */
    @Override
    public boolean isContext(IRI iri) {
        return modelMap.containsKey(iri);
    }

    /**
     * Checks the merged model, so an ontology from any configured context counts.
     */
    @Override
    public boolean isOntology(IRI iri) {
        return data.hasStatement(iri, RDF.TYPE, OWL.ONTOLOGY);
    }

    /**
     * The SOML ontology IRI wins; rdfs:isDefinedBy is the fallback, and values of any kind are
     * returned.
     */
    @Override
    public Optional<Value> readOntologyId(IRI modelId) {
        return data.getFirstObject(modelId, SomlOntology.ONTOLOGY_IRI).or(() -> data.getFirstObject(modelId, RDFS.ISDEFINEDBY));
    }

    /**
     * Any owl:someValuesFrom marks a value as required. onClass and onDataRange IRIs give class
     * and datatype ranges, and someValuesFrom and allValuesFrom IRIs give the general ranges.
     * Unqualified cardinalities are applied last, so they overwrite qualified ones. For example,
     * minQualifiedCardinality 2 with minCardinality 1 ends with min 1.
     */
    private void processClassRestrictionPropertyTriple(OwlRestrictionsInfo info, Set<Resource> restrictions) {
        restrictions.stream()
                .flatMap(restriction -> data.streamStatements(restriction, OWL.SOMEVALUESFROM, null))
                .findFirst().ifPresent(statement -> info.setAtLeastOneValueRequired(true));

        info.setPossibleClassRanges(restrictions.stream()
                .flatMap(restriction -> data.streamStatements(restriction, OWL.ONCLASS, null))
                .filter(Utils.objectsAreIris())
                .flatMap(Utils.objectAsIri())
                .toList());
        info.setPossibleDatatypeRanges(restrictions.stream()
                .flatMap(restriction -> data.streamStatements(restriction, OWL.ONDATARANGE, null))
                .filter(Utils.objectsAreIris())
                .flatMap(Utils.objectAsIri())
                .toList());

        // Qualified cardinalities are read only from restrictions with owl:onClass or
        // owl:onDataRange. With several such restrictions, later ones in the set overwrite earlier
        // ones.
        restrictions.stream()
                .filter(restriction -> data.hasStatement(restriction, List.of(OWL.ONCLASS, OWL.ONDATARANGE)))
                .forEach(restriction -> setOwlQualifiedCardinality(info, restriction));

        List<IRI> ranges = restrictions.stream()
                .flatMap(restriction -> data.getAllStatementsForMultiplePredicates(restriction,
                                        List.of(OWL.SOMEVALUESFROM, OWL.ALLVALUESFROM), null, Utils.objectsAreIris())
                                .stream())
                .flatMap(Utils.objectAsIri())
                .distinct()
                .toList();
        info.setPossibleRanges(ranges);
        setCardinalityBasedOnOwlRestrictions(info, restrictions);
    }

    /**
     * An exact qualified cardinality is applied after min and max, so qualifiedCardinality 3 with
     * min 1 and max 5 gives 3 and 3. Values that do not parse as integers are skipped.
     */
    private void setOwlQualifiedCardinality(OwlRestrictionsInfo info, Resource restriction) {
        data.getFirstObject(restriction, OWL.MINQUALIFIEDCARDINALITY).flatMap(parseAsInteger()).ifPresent(info::setMinCardinality);
        data.getFirstObject(restriction, OWL.MAXQUALIFIEDCARDINALITY).flatMap(parseAsInteger()).ifPresent(info::setMaxCardinality);
        data.getFirstObject(restriction, OWL.QUALIFIEDCARDINALITY).flatMap(parseAsInteger())
                .ifPresent(cardinality -> {
                    info.setMinCardinality(cardinality);
                    info.setMaxCardinality(cardinality);
                });
    }

    /**
     * Exact cardinality is applied before owl:minCardinality and owl:maxCardinality, so explicit
     * bounds win for their own side. For example, cardinality 2 plus maxCardinality 4 gives min 2
     * and max 4.
     */
    private void setCardinalityBasedOnOwlRestrictions(OwlRestrictionsInfo info, Set<Resource> restrictions) {
        restrictions.stream()
                .flatMap(restriction -> data.streamStatements(restriction, OWL.CARDINALITY, null))
                .flatMap(Utils.objectAsLiteral())
                .map(parseAsInteger())
                .flatMap(Optional::stream)
                .forEach(cardinality -> {
                    info.setMinCardinality(cardinality);
                    info.setMaxCardinality(cardinality);
                });
        restrictions.stream()
                .flatMap(restriction -> data.streamStatements(restriction, OWL.MINCARDINALITY, null))
                .flatMap(Utils.objectAsLiteral())
                .map(parseAsInteger()).flatMap(Optional::stream)
                .forEach(info::setMinCardinality);
        restrictions.stream()
                .flatMap(restriction -> data.streamStatements(restriction, OWL.MAXCARDINALITY, null))
                .flatMap(Utils.objectAsLiteral())
                .map(parseAsInteger()).flatMap(Optional::stream)
                .forEach(info::setMaxCardinality);
    }

    /**
     * A non-literal gives empty, and so does a literal whose intValue throws
     * NumberFormatException, so an unparseable count is skipped rather than failing the read.
     */
    private Function<Value, Optional<Integer>> parseAsInteger() {
        return (literal) -> literal instanceof Literal ? tryToParseAs(Literal::intValue).apply((Literal) literal) : Optional.empty();
    }

    /**
     * Only NumberFormatException is turned into an empty result; any other exception from the
     * extractor propagates.
     */
    private <T> Function<Literal, Optional<T>> tryToParseAs(Function<Literal, T> extractValue) {
        return (Literal literal) -> {
            try {
                return Optional.of(extractValue.apply(literal));
            } catch (NumberFormatException ex) {
                return Optional.empty();
            }
        };
    }

    /**
     * Collects the class's direct rdfs:subClassOf resources plus the resource members of any
     * owl:unionOf lists on them, then keeps only those typed owl:Restriction. The HashSet drops
     * repeats and has no defined order.
     */
    private Set<Resource> getListOfOwlRestriction(IRI classIri) {
        Set<Resource> subClassOfSet = data.streamStatements(classIri, RDFS.SUBCLASSOF, null)
                .flatMap(Utils.objectAsResource())
                .flatMap(iri -> Stream.concat(Stream.of(iri),
                        data.streamStatements(iri, OWL.UNIONOF, null)
                                .flatMap(Utils.objectAsResource())
                                .flatMap(listId -> data.expandList(listId).stream()
                                        .filter(Resource.class::isInstance)
                                        .map(Resource.class::cast)
                                )
                ))
                .collect(Collectors.toSet());
        subClassOfSet.removeIf(iri -> !data.hasStatement(iri, RDF.TYPE, OWL.RESTRICTION));
        return subClassOfSet;
    }

    /**
     * Filtered values lose trailing dots and are deduplicated, sorted and joined with the
     * delimiter; nothing is put into the map when the joined text is empty.
     */
    private void addJoinedPropToMap(Map<String, Object> map, Resource subject, String propName, Set<IRI> predicates, String delimiter, Predicate<Statement>... filters) {
        var joined = data.streamOfFilteredObjects(subject, predicates, null, filters)
                .map(Utils.removeTrailingDots())
                .distinct()
                .sorted()
                .collect(Collectors.joining(delimiter));
        if (!joined.isEmpty()) {
            map.put(propName, joined);
        }
    }

    /**
     * An IRI that is dash's date-or-dateTime or string-or-langString sets a literal union range
     * and is dropped from list expansion. Any other IRI is warned about as unsupported but still
     * expanded as a list, and blank nodes pass through silently.
     */
    private Function<Resource, Stream<Resource>> handleDashPredicates(Properties.Property property) {
        return resource -> {
            if (resource instanceof IRI) {
                if (resource.equals(Constants.DASH_DATE_OR_DATE_TIME)) {
                    property.setKind("literal");
                    property.setRange("dateOrDateTime");
                    return Stream.empty();
                } else if (resource.equals(Constants.DASH_STRING_OR_LANG_STRING)) {
                    property.setKind("literal");
                    property.setRange("stringOrLangString");
                    return Stream.empty();
                } else {
                    messages.add(Message.warning("property.datatype.unsupported", property.getShortIri(), namespaces.shortIri(resource.stringValue())));
                }
            }
            return Stream.of(resource);
        };
    }

    /**
     * Accepts only IRI subjects that are not among the schema's private shapes, so blank-node
     * subjects are always rejected.
     */
    private Predicate<Statement> isNotPrivateClass(GraphQlSchema graphQlSchema) {
        return statement -> (statement.getSubject() instanceof IRI)
                && !graphQlSchema.getPrivateShapes().contains(statement.getSubject());
    }

    /**
     * Closes the merged model held in data.
     */
    @Override
    public void close() {
        data.close();
    }
}
