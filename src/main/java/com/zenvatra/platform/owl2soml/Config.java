package com.zenvatra.platform.owl2soml;

import com.zenvatra.models.ConfigInfo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.DASH;
import org.eclipse.rdf4j.model.vocabulary.DCTERMS;
import org.eclipse.rdf4j.model.vocabulary.OWL;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.RDFS;
import org.eclipse.rdf4j.model.vocabulary.SHACL;
import org.eclipse.rdf4j.model.vocabulary.SKOS;

/**
 * The settings of a conversion: the predicates and classes the models are read with, the types left out,
 * and the flags that switch optional behaviour on.
 *
 * <p>A model switches a flag on with {@code <model or blank node> <flag IRI> true} and adds a predicate or a class
 * to a set with {@code owl:sameAs} or {@code so:sameAs} between it and one of the set's members.
 */
public class Config {
    private static final ValueFactory VF = SimpleValueFactory.getInstance();

    // Flags, off unless a model switches them on
    public static final IRI USE_UNIONS = so("useUnions");
    public static final IRI CLEAN_INVALID_INVERSE_OF = so("cleanInvalidInverseOf");
    public static final IRI FORCE_INTERFACE_TYPES = so("forceInterfaceTypes");
    public static final IRI REMOVE_UNKNOWN_RANGES = so("removeUnknownRanges");
    public static final IRI INCLUDE_DEACTIVATED_SHAPES = so("includeDeactivatedShapes");
    public static final IRI READ_SHACL_PROPERTY_LABELS = so("readShaclPropertyLabels");
    // A value setting: an integer literal
    public static final IRI DEFAULT_MAX_CARDINALITY = so("defaultMaxCardinality");

    // Default members of the predicate sets below that RDF4J's vocabularies do not name
    public static final IRI PRIVATE_PROPERTY = so("privateProperty");
    public static final IRI PROTECTED_PROPERTY = so("protectedProperty");
    public static final IRI LANG_FETCH = so("langFetch");
    public static final IRI DASH_ABSTRACT = VF.createIRI(DASH.NAMESPACE, "abstract");

    static final List<IRI> FLAGS = List.of(USE_UNIONS, CLEAN_INVALID_INVERSE_OF, FORCE_INTERFACE_TYPES,
            REMOVE_UNKNOWN_RANGES, INCLUDE_DEACTIVATED_SHAPES, READ_SHACL_PROPERTY_LABELS);

    private static final Map<String, ConfigInfo> CONFIG_INFO = createConfigInfo();

    private static final List<IRI> IGNORED = List.of(OWL.THING, OWL.NOTHING, OWL.CLASS, RDFS.CLASS);

    private final Set<IRI> names = new LinkedHashSet<>(List.of(Constants.GRAPHQL_NAME, SomlOntology.NAME_PROP));
    private final Set<IRI> labelProps = new LinkedHashSet<>(List.of(RDFS.LABEL, SKOS.PREF_LABEL));
    private final Set<IRI> descriptionProps = new LinkedHashSet<>(List.of(RDFS.COMMENT, SKOS.DEFINITION, DCTERMS.DESCRIPTION));
    private final Set<IRI> creator = new LinkedHashSet<>(List.of(DCTERMS.CREATOR));
    private final Set<IRI> version = new LinkedHashSet<>(List.of(OWL.VERSIONINFO));
    private final Set<IRI> created = new LinkedHashSet<>(List.of(DCTERMS.CREATED));
    private final Set<IRI> modified = new LinkedHashSet<>(List.of(DCTERMS.MODIFIED));
    private final Set<IRI> classes = new LinkedHashSet<>(List.of(OWL.CLASS, RDFS.CLASS, SHACL.NODE_SHAPE));
    private final Set<IRI> propertyClasses = new LinkedHashSet<>(List.of(RDF.PROPERTY, OWL.OBJECTPROPERTY, OWL.DATATYPEPROPERTY));
    private final Set<IRI> dataPropertyClasses = new LinkedHashSet<>(List.of(OWL.DATATYPEPROPERTY));
    private final Set<IRI> objectPropertyClasses = new LinkedHashSet<>(List.of(OWL.OBJECTPROPERTY));
    private final Set<IRI> isInterface = new LinkedHashSet<>(List.of(DASH_ABSTRACT));
    private final Set<IRI> language = new LinkedHashSet<>(List.of(LANG_FETCH));
    private final Set<IRI> privatePropertiesConfig = new LinkedHashSet<>(List.of(PRIVATE_PROPERTY));
    private final Set<IRI> protectedPropertiesConfig = new LinkedHashSet<>(List.of(PROTECTED_PROPERTY));

    private final Set<IRI> ignoredTypes = new LinkedHashSet<>(IGNORED);
    private final Set<IRI> ignoredClasses = new LinkedHashSet<>(IGNORED);
    private final Set<IRI> ignoredProperties = new LinkedHashSet<>(List.of(RDF.TYPE));
    private final Set<IRI> customDataTypes = new LinkedHashSet<>();

    private final Set<IRI> enabledFlags = new LinkedHashSet<>();
    private int defaultMaxCardinality = Integer.MAX_VALUE;

    /**
     * @return the settings a model may give, by name
     */
    public static Map<String, ConfigInfo> getConfigInfo() {
        return CONFIG_INFO;
    }

    /** Predicates naming a type or a property in GraphQL. */
    public Set<IRI> getNames() {
        return names;
    }

    public Set<IRI> getLabelProps() {
        return labelProps;
    }

    public Set<IRI> getDescriptionProps() {
        return descriptionProps;
    }

    public Set<IRI> getCreator() {
        return creator;
    }

    public Set<IRI> getVersion() {
        return version;
    }

    public Set<IRI> getCreated() {
        return created;
    }

    public Set<IRI> getModified() {
        return modified;
    }

    /** The types whose instances are classes or node shapes. */
    public Set<IRI> getClasses() {
        return classes;
    }

    /** The types whose instances are properties. */
    public Set<IRI> getPropertyClasses() {
        return propertyClasses;
    }

    public Set<IRI> getDataPropertyClasses() {
        return dataPropertyClasses;
    }

    public Set<IRI> getObjectPropertyClasses() {
        return objectPropertyClasses;
    }

    /** Predicates whose boolean value says whether a class is abstract (an interface). */
    public Set<IRI> getIsInterface() {
        return isInterface;
    }

    /** Predicates giving the language a property fetches. */
    public Set<IRI> getLanguage() {
        return language;
    }

    /** Predicates of a GraphQL schema model listing the properties it hides. */
    public Set<IRI> getPrivatePropertiesConfig() {
        return privatePropertiesConfig;
    }

    /** Predicates of a GraphQL schema model listing the properties it protects. */
    public Set<IRI> getProtectedPropertiesConfig() {
        return protectedPropertiesConfig;
    }

    /** Types that are never a range or a parent. */
    public Set<IRI> getIgnoredTypes() {
        return ignoredTypes;
    }

    /** Classes that never become objects. */
    public Set<IRI> getIgnoredClasses() {
        return ignoredClasses;
    }

    public Set<IRI> getIgnoredProperties() {
        return ignoredProperties;
    }

    /** The schema.org data types (and their subclasses) the models declare. */
    public Set<IRI> getCustomDataTypes() {
        return customDataTypes;
    }

    public boolean canUseUnions() {
        return enabledFlags.contains(USE_UNIONS);
    }

    public boolean canCleanInvalidInverseOf() {
        return enabledFlags.contains(CLEAN_INVALID_INVERSE_OF);
    }

    public boolean getForceInterfaceTypes() {
        return enabledFlags.contains(FORCE_INTERFACE_TYPES);
    }

    public boolean getRemoveUnknownRanges() {
        return enabledFlags.contains(REMOVE_UNKNOWN_RANGES);
    }

    public boolean canIncludeDeactivatedShapes() {
        return enabledFlags.contains(INCLUDE_DEACTIVATED_SHAPES);
    }

    public boolean canReadShaclPropertyLabels() {
        return enabledFlags.contains(READ_SHACL_PROPERTY_LABELS);
    }

    /** The {@code max} of a multi-valued property; {@link Integer#MAX_VALUE} is written as {@code inf}. */
    public int getDefaultMaxCardinality() {
        return defaultMaxCardinality;
    }

    public Predicate<Resource> isExcludedProp() {
        return ignoredProperties::contains;
    }

    /**
     * @return whether the value may be a class: an IRI that is neither ignored nor a datatype
     */
    public boolean isValidClass(Value value) {
        return value instanceof IRI iri
                && !ignoredTypes.contains(iri)
                && !ignoredClasses.contains(iri)
                && !customDataTypes.contains(iri)
                && !Utils.isDatatype(iri);
    }

    public Predicate<Statement> subjectsAreValidClasses() {
        return statement -> isValidClass(statement.getSubject());
    }

    public Predicate<Statement> objectsAreValidClasses() {
        return statement -> isValidClass(statement.getObject());
    }

    void enable(IRI flag) {
        enabledFlags.add(flag);
    }

    void setDefaultMaxCardinality(int defaultMaxCardinality) {
        this.defaultMaxCardinality = defaultMaxCardinality;
    }

    /**
     * @return the sets a model may extend with {@code owl:sameAs}/{@code so:sameAs}
     */
    List<Set<IRI>> getExtensibleSets() {
        return List.of(names, labelProps, descriptionProps, creator, version, created, modified, classes,
                propertyClasses, dataPropertyClasses, objectPropertyClasses, isInterface, language,
                privatePropertiesConfig, protectedPropertiesConfig);
    }

    private static Map<String, ConfigInfo> createConfigInfo() {
        Map<String, ConfigInfo> map = new LinkedHashMap<>();
        for (ConfigInfo info : List.of(
                new ConfigInfo("useUnions", USE_UNIONS),
                new ConfigInfo("cleanInvalidInverseOf", CLEAN_INVALID_INVERSE_OF),
                new ConfigInfo("forceInterfaceTypes", FORCE_INTERFACE_TYPES),
                new ConfigInfo("removeUnknownRanges", REMOVE_UNKNOWN_RANGES),
                new ConfigInfo("includeDeactivatedShapes", INCLUDE_DEACTIVATED_SHAPES),
                new ConfigInfo("readShaclPropertyLabels", READ_SHACL_PROPERTY_LABELS),
                new ConfigInfo("defaultMaxCardinality", DEFAULT_MAX_CARDINALITY))) {
            map.put(info.name(), info);
        }
        return Collections.unmodifiableMap(map);
    }

    private static IRI so(String localName) {
        return VF.createIRI(SomlOntology.NAMESPACE, localName);
    }
}
