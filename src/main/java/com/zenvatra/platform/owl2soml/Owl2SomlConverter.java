/*
 * Turns one or more input ontologies, read through a DataAccess, into a SOML schema dumped as
 * YAML, and returns it in a Result with the warnings gathered along the way. The Builder checks
 * the arguments. The constructor prepares namespaces, the datatype-to-scalar table, the data
 * access and the OntologySet. convert then runs a fixed pipeline: load ontologies, collect
 * classes, collect properties and attach them to domains and ranges, apply a chain of optimization
 * passes, collect permissions, and serialize. Every pass mutates the same Classes, Properties,
 * Namespaces and explicit-prefix map in place, so each sees the names and ranges left by earlier
 * ones, and one shared messages list grows throughout.
 */
package com.zenvatra.platform.owl2soml;

import com.github.jsonldjava.shaded.com.google.common.collect.Sets;
import com.zenvatra.models.ErrorMessages;
import com.zenvatra.models.Prefixes;
import com.zenvatra.platform.owl2soml.memory.InMemoryModelDataAccess;
import com.zenvatra.soaas.common.CollectionsUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Several private helpers, such as findAndReplace, and all Builder setters return values that
 * callers discard; this suppression covers those call sites.
 */
@SuppressWarnings("UnusedReturnValue")
public class Owl2SomlConverter {

    /**
     * Keys accepted in the multi-entry form of the lang argument; getLangConfig rejects any other
     * key with a ConversionException that lists these three.
     */
    private static final String LANG_FETCH = "fetch";
    private static final String LANG_IMPLICIT = "implicit";
    private static final String LANG_VALIDATE = "validate";
    private static final Set<String> LANG_KEYS = Set.of(LANG_FETCH, LANG_VALIDATE, LANG_IMPLICIT);

    /**
     * Kind written for datatype-valued properties; object-valued properties get the kind "object"
     * spelled out where it is set.
     */
    private static final String LITERAL = "literal";
    /**
     * Sentinel value of the vocPfx argument. It turns on useDefaultPrefix, keeps the argument out
     * of the special prefixes and disables vocabulary detection. Builder.build then requires an
     * explicit id, because otherwise buildSoml would have to take the schema id from a vocabulary
     * prefix.
     */
    private static final String NO_VOC = "NONE";
    /**
     * One YAML dumper shared by every converter instance, configured once in the static block
     * below.
     */
    private static final Yaml YAML;

    static {
        // Block style with two-space indentation, list indicators indented as well, plain scalars
        // and no line splitting, so long string values stay on a single line in the dumped schema.
        DumperOptions options = new DumperOptions();
        options.setIndent(2);
        options.setPrettyFlow(true);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndicatorIndent(2);
        options.setIndentWithIndicator(true);
        options.setDefaultScalarStyle(DumperOptions.ScalarStyle.PLAIN);
        options.setSplitLines(false);
        YAML = new Yaml(options);
    }

    /**
     * Maps a short datatype IRI (for example "rdfs:Literal") to the SOML scalar used as a property
     * range. Each converter has its own mutable copy, because union scalars created during range
     * resolution are added to it under a synthesized short IRI.
     */
    private final Map<String, String> dataTypes;
    private final OntologySet ontologyDataset;
    /**
     * Shared sink for warnings. The same list is handed to the data access, OntologySet, Classes,
     * Properties and Permissions and is finally returned inside Result, so all warnings appear in
     * one place in the order they were added.
     */
    private final List<Message> messages = new LinkedList<>();
    /**
     * Raw lang argument; it is parsed only when the config section is built, so a malformed value
     * fails late, inside convert.
     */
    private final String lang;
    /**
     * Scalar given to untyped literals and to data properties without a known range; it also
     * drives buildDataTypeMapping.
     */
    private final String stringMode;
    /**
     * Created before Namespaces because Namespaces takes it in its constructor; buildSoml later
     * asks it for the scalar type definitions of the ranges in use.
     */
    private final Scalars scalars = new Scalars();
    private final Namespaces namespaces = new Namespaces(scalars);
    /**
     * The instance returned by initialize, used for every lookup of domains, ranges, restrictions,
     * config and ontology metadata.
     */
    private final DataAccess dataAccess;
    private final String label;
    private final String description;

    // parts of the model that are being built
    private Classes classes;
    /**
     * These model parts are assigned only by convert and stay null before it runs; ontology is the
     * exception, since the retrieve methods also fill it lazily.
     */
    private Properties properties;
    private Permissions permissions;
    private Config config;
    private Ontology ontology;
    /**
     * True only when vocPfx was NONE; passed to OntologySet and checked by
     * detectVocabularyPrefixIfNeeded.
     */
    private final boolean useDefaultPrefix;

    /**
     * Service name to endpoint string. It stays null unless some allowed class declares a
     * federated service, and buildConfigSection then leaves the key out.
     */
    private Map<String, String> federatedServices;

    private Owl2SomlConverter(Builder builder) {
        this.label = builder.label;
        this.lang = builder.lang;
        this.description = builder.description;
        // A null stringMode becomes "stringOrLangString", so buildDataTypeMapping and
        // setDefaultRangeAndKind never receive null from here.
        this.stringMode = Objects.toString(builder.stringMode, "stringOrLangString");
        this.dataTypes = buildDataTypeMapping(stringMode);

        // NONE leaves the vocabulary prefix unset. Any other non-null value is registered as the
        // special vocabulary prefix before the user prefix mappings are added.
        if (NO_VOC.equals(builder.vocPfx)) {
            this.useDefaultPrefix = true;
        } else {
            this.useDefaultPrefix = false;
            if (builder.vocPfx != null) {
                this.namespaces.getSpecialPrefixes().put(Namespaces.VOCAB_PREFIX, builder.vocPfx);
            }
        }

        if (builder.prefixes != null) {
            builder.prefixes.forEach(namespaceMapping -> this.namespaces.addNamespace(namespaceMapping.prefix(), namespaceMapping.namespace()));
        }

        // Falls back to an in-memory data access when none was supplied. The converter keeps
        // whatever initialize returns, which has been given the namespaces and the shared messages
        // list.
        this.dataAccess = Objects.requireNonNullElseGet(builder.dataAccess, InMemoryModelDataAccess::new)
                .initialize(namespaces, messages);

        // The ontology set gets the same data access and messages. It supplies the schema id and
        // the explicit prefix map that later passes edit.
        this.ontologyDataset = new OntologySet(builder.id, useDefaultPrefix, builder.ontologies, dataAccess, messages);
    }

    /**
     * Example: for "stringOrLangString", rdfs:Literal, rdf:PlainLiteral and schema:Text map to
     * "stringOrLangString" and rdf:langString maps to "langString", on top of the defaults. For
     * "string", the defaults are copied unchanged. The null check only matters for other callers,
     * because the constructor always passes a non-null mode.
     */
    private static Map<String, String> buildDataTypeMapping(String stringMode) {
        if (stringMode != null && !stringMode.equals("string")) {
            var map = new LinkedHashMap<>(Constants.DATATYPES);
            map.put("rdfs:Literal", stringMode);
            map.put("rdf:PlainLiteral", stringMode);
            map.put("schema:Text", stringMode);
            map.put("rdf:langString", "langString");
            return map;
        }

        return new LinkedHashMap<>(Constants.DATATYPES);
    }

    /**
     * Retrieve the ids of all loaded GraphQL models
     * @return list of graph ql models
     * @throws ConversionException utility exception
     */
    public List<String> retrieveGraphQlModels() throws ConversionException {
        // Loads lazily, so this can be called before convert; a later convert reloads the
        // ontologies unconditionally and replaces this value.
        if (this.ontology == null) {
            this.ontology = ontologyDataset.loadOntologies(namespaces);
        }
        return this.ontology.getGraphqlModelIds().stream().map(Value::stringValue).toList();
    }

    /**
     * Retrieve the ids of all loaded ontologies
     * @return list of ontologies
     * @throws ConversionException utility exception
     */
    public List<String> retrieveOntologies() throws ConversionException {
        // Shares the lazily loaded ontology field with retrieveGraphQlModels, so calling both
        // loads the ontologies only once.
        if (this.ontology == null) {
            this.ontology = ontologyDataset.loadOntologies(namespaces);
        }
        return this.ontology.getOntologyIds().stream().map(Value::stringValue).toList();
    }

    /**
     * Runs the whole pipeline. The step order matters because each pass reads names, ranges and
     * links produced by the passes before it.
     */
    public Result convert() throws ConversionException {

        // Loads into the field even when a retrieve method already did, so the conversion always
        // starts from a fresh ontology.
        this.ontology = ontologyDataset.loadOntologies(namespaces);
        // Config is read before the passes because several of them branch on canUseUnions and
        // canCleanInvalidInverseOf.
        this.config = dataAccess.getConfig();

        this.classes = new Classes(ontology, namespaces, dataAccess, messages);
        this.classes.collect();
        this.classes.extractAdditionalClassData();

        // Needs the collected classes, because preferred prefixes come from each class. It only
        // adds entries to the explicit prefix map, which optimizePrefixes prunes later.
        addPreferredPrefixesFromClasses();

        this.properties = new Properties(ontology, namespaces, dataAccess, messages);
        this.properties.collect();

        // Resolves ranges, attaches properties to their domain classes and applies OWL
        // restrictions; every later pass reads class properties through resolveProperties and
        // depends on this having run.
        extractAdditionalPropsData();

        // optimizations
        addTypeNames();
        // Property names are settled first, so later passes compare and rename using the final
        // names.
        optimizePropertyNames();
        optimizePropertyRanges();
        optimizeUnionRanges();
        optimizePropertyCardinality();
        // Inverse handling runs after ranges and cardinalities are settled, because its
        // compatibility checks use the resolved range classes.
        optimizeInverseOfProperties();
        optimizeInverseAliasProperties();
        // Hierarchy collapsing rewrites parents and ranges set by earlier passes;
        // superClassRangeSwap and addRangeChecks then work on the collapsed hierarchy.
        optimizeClassHierarchy();
        superClassRangeSwap();
        addRangeChecks();
        // Prefix pruning runs before vocabulary detection, which may then drop the old vocabulary
        // prefix from the explicit prefixes and rename types and properties.
        optimizePrefixes();
        detectVocabularyPrefixIfNeeded();
        processFederatedServiceDefinitions();

        // Permissions are collected after all renaming, so the RBAC strings built in
        // removeInvalidRbacRules use the final class and property names.
        this.permissions = new Permissions(ontologyDataset.getId(), ontology, dataAccess, messages);
        this.permissions.collect();
        removeInvalidRbacRules();

        Object soml = buildSoml();
        // The YAML dump is post-processed by Utils.singleLinedEmptyBlocks before it is returned
        // with the messages list.
        String somlAsString = Utils.singleLinedEmptyBlocks(YAML.dump(soml));
        return new Result(somlAsString, messages);
    }

    /**
     * Only runs when the vocabulary prefix was not turned off with NONE and Namespaces reports
     * that no vocabulary option is set. Each allowed class contributes its own name and the keys
     * of its resolved properties, and the prefix before ':' of each is counted. Example: names
     * "ex:Person" and "ex:Org" plus a property key "schema:name" give ex=2 and schema=1, so "ex"
     * is picked.
     */
    @SuppressWarnings("java:S1612")
    private void detectVocabularyPrefixIfNeeded() {
        // use the most frequent prefix among types and properties as vocabulary prefix
        if (!useDefaultPrefix && namespaces.isNoVocabularyOption()) {
            Function<Classes.Class, Stream<String>> prefixCollector = type -> Stream.concat(Stream.of(type.getName()), type.resolveProperties().keySet().stream())
                    .map(Utils::extractPrefix);
            var prefixesRank = classes
                    .getAllowedClasses()
                    .stream()
                    .flatMap(prefixCollector)
                    .filter(Objects::nonNull)
                    .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

            // The known-prefix filter is applied after max, so when the top-ranked prefix is not a
            // known prefix nothing changes and the next-ranked one is not tried.
            prefixesRank.entrySet()
                    .stream()
                    .max(Map.Entry.comparingByValue())
                    .filter(entry -> namespaces.getPrefixes().containsKey(entry.getKey()))
                    .map(Map.Entry::getKey)
                    .ifPresent(vocabPrefix -> {

                        // The warning is added before anything changes; it carries the chosen
                        // prefix and its namespace.
                        warn("voc.usingNoVoc", vocabPrefix, namespaces.getPrefixes().get(vocabPrefix));
                        var oldVocabPrefix = namespaces.getSpecialPrefixes().getVocabPrefix();
                        // The previous vocabulary prefix, if any, is dropped from the explicit
                        // prefixes because names that used it are rewritten below.
                        oldVocabPrefix.ifPresent(ontologyDataset.getExplicitPrefixes()::remove);
                        namespaces.setVocabularyPrefix(vocabPrefix);
                        // First pass strips the new vocabulary prefix, so "ex:Person" becomes
                        // "Person"; removeStart leaves names without that prefix untouched.
                        UnaryOperator<String> nameConverter = name -> Strings.CS.removeStart(name, vocabPrefix + ":");
                        renameTypesAndProperties(nameConverter);
                        // Second pass runs after the strip and replaces the first occurrence of
                        // the old prefix and ':' in each name with the new prefix and ':', so
                        // those names end up qualified with the new vocabulary prefix.
                        oldVocabPrefix
                                .ifPresent(oldVocab -> renameTypesAndProperties(name ->
                                        Strings.CS.replaceOnce(name, oldVocab + ":", vocabPrefix + ":")));
                    });
        }
    }

    /**
     * Order matters: global properties first, then classes, then each allowed class's type name
     * and property references. renameObjectPropertyRange reads the range class's name after
     * renameAllClasses has already renamed it.
     */
    private void renameTypesAndProperties(UnaryOperator<String> nameConverter) {
        this.properties.values().forEach(prop -> prop.setName(nameConverter.apply(prop.getName())));
        this.classes.renameAllClasses(type -> nameConverter.apply(type.getName()));
        this.classes.getAllowedClasses().forEach(type -> renameClassProperties(type, nameConverter));
    }

    private void renameClassProperties(Classes.Class type, UnaryOperator<String> nameConverter) {
        renameTypeName(type, nameConverter);
        // renameAllProperties uses the string returned for each property as its new name;
        // computing that string also updates the property's object range and inverse alias as side
        // effects.
        type.renameAllProperties(prop -> renamePropertiesAndFields(prop, nameConverter));
    }

    private String renamePropertiesAndFields(Properties.Property prop, UnaryOperator<String> nameConverter) {
        renameObjectPropertyRange(prop);
        renameInverseOfProperty(prop, nameConverter);
        return nameConverter.apply(prop.getName());
    }

    /**
     * The type name may be any object, such as an IRI or a literal. It is turned into a string,
     * renamed, then passed through modelSafeProperty.
     */
    private void renameTypeName(Classes.Class clazz, UnaryOperator<String> nameConverter) {
        Object typeName = clazz.getTypeName();
        if (Objects.nonNull(typeName)) {
            String newValue = namespaces.modelSafeProperty(nameConverter.apply(typeName.toString()));
            clazz.setTypeName(newValue);
        }
    }

    /**
     * Does not use the name converter. Object-property ranges are rebuilt from the current name
     * and IRI of the range class, so they follow whatever renameAllClasses produced. Non-object
     * properties, and ranges without a matching class, keep their range.
     */
    private void renameObjectPropertyRange(Properties.Property prop) {
        if (prop.isObjectPropertyKind()) {
            var rangeClass = classes.get(prop.getRangeClass());
            if (Objects.nonNull(rangeClass)) {
                String newValue = namespaces.modelSafeType(rangeClass.getName(), rangeClass.getIri());
                prop.setRange(newValue);
            }
        }
    }

    /**
     * The alias is a property name, so it goes through the converter and modelSafeProperty in the
     * same way as property names.
     */
    private void renameInverseOfProperty(Properties.Property prop, UnaryOperator<String> nameConverter) {
        String inverseAlias = prop.getInverseAlias();
        if (Objects.nonNull(inverseAlias)) {
            String newValue = namespaces.modelSafeProperty(nameConverter.apply(inverseAlias));
            prop.setInverseAlias(newValue);
        }
    }

    /**
     * Gives each allowed class that has a federated service a service name and builds the
     * name-to-endpoint map for the config section. An IRI service is keyed by its local name.
     * Example: two different IRIs with the same local name "sparql" yield "sparql" and "sparql_1",
     * and a later class using the second IRI again finds "sparql_1" by value and reuses it.
     */
    private void processFederatedServiceDefinitions() {
        Map<String, String> services = new LinkedHashMap<>();
        //used to determine how many times we processed a service with the same local name
        Map<String, AtomicInteger> serviceCounter = new LinkedHashMap<>();
        for (Classes.Class type : classes.getAllowedClasses()) {
            if (type.getSparqlFederatedService() == null) {
                continue;
            }

            Value service = type.getSparqlFederatedService();
            if (type.getServiceName() != null) {
                // A preset service name registers its endpoint under that name and overwrites any
                // earlier entry with the same key.
                services.put(type.getServiceName(), service.stringValue());
                continue;
            }

            // A literal service value becomes the class's service name without being added to the
            // endpoint map.
            if (service.isLiteral()) {
                type.setServiceName(service.stringValue());
                continue;
            }

            if (service.isIRI()) {
                IRI serviceIRI = (IRI) service;
                // The first IRI with a given local name claims the plain local name as its key.
                if (!services.containsKey(serviceIRI.getLocalName())) {
                    services.put(serviceIRI.getLocalName(), serviceIRI.stringValue());
                    type.setServiceName(serviceIRI.getLocalName());
                } else if (serviceIRI.stringValue().equals(services.get(serviceIRI.getLocalName()))) {
                    type.setServiceName(serviceIRI.getLocalName());
                } else {
                    //try to find an existing one
                    services.entrySet().stream()
                            .filter(entry -> entry.getValue().equals(serviceIRI.stringValue()))
                            .map(Map.Entry::getKey)
                            .findFirst()
                            .ifPresentOrElse(type::setServiceName, () -> {
                                //we have a new one
                                String newServiceKey = serviceIRI.getLocalName() + "_" + serviceCounter.computeIfAbsent(serviceIRI.getLocalName(), k -> new AtomicInteger()).incrementAndGet();
                                services.put(newServiceKey, serviceIRI.stringValue());
                                type.setServiceName(newServiceKey);
                            });
                }
            }
        }

        // Left null when no service was found, so the config section omits federated services.
        if (!services.isEmpty()) {
            this.federatedServices = services;
        }
    }

    //optimize the cases where inverseAlias points to a property not declared on its range class
    private void optimizeInverseAliasProperties() {
        // The alias is expanded to an IRI through namespaces and matched against the range class's
        // properties by predicate IRI; the first match whose range class is this class supplies
        // the name. Example: alias "ex:worksFor" on Org.staff, with Person declaring "employer" on
        // ex:worksFor ranged to Org, becomes "employer". Without a match the alias is kept.
        for (Classes.Class allowedClass : classes.getAllowedClasses()) {
            for (Properties.Property property : allowedClass.resolveProperties().values()) {
                if (property.getInverseAlias() != null) {
                    Classes.Class inverseClass = classes.get(property.getRangeClass());
                    if (inverseClass != null && !inverseClass.containsPropertyByName(property.getInverseAlias())) {
                        //find the primary property
                        IRI predicateIri = namespaces.iri(property.getInverseAlias());
                        inverseClass.resolveProperties().values()
                                .stream()
                                .filter(prop -> predicateIri.equals(prop.getRdfPropIri()))
                                .filter(prop -> Objects.equals(prop.getRangeClass(), allowedClass.getIri()))
                                .findFirst()
                                .ifPresent(prop -> property.setInverseAlias(prop.getName()));
                    }
                }
            }
        }
    }

    /**
     * Used to skip some layers in the GraphQL model to reduce unnecessary inheritance.
     * Consider class hierarchy as ClassA -> ClassB* -> ClassC where B* is abstract.
     */
    private void optimizeClassHierarchy() {
        //scan for types to be removed
        List<Classes.Class> toRemove = classes.values()
                .stream()
                .filter(this::isTypeRemovable)
                .toList();

        // Removable types are chosen before any rewrite, so edits made for one removed type do not
        // change which others are selected.
        for (Classes.Class removedType : toRemove) {
            // replace the removed type with its child class
            String toReplace = removedType.getName();
            // The removed type's child class takes its place as parent, parent IRI and union
            // member in every other type.
            Classes.Class replaceWithType = removedType.getChildClass();
            String replacedWith = replaceWithType.getName();

            for (Classes.Class type : classes.values()) {
                // The removed type and its replacement are skipped, so the replacement is never
                // made its own parent.
                if (type.getIri().equals(removedType.getIri()) || type.getIri().equals(replaceWithType.getIri())) {
                    continue;
                }

                // Only the first matching entry in each collection is replaced, because
                // findAndReplace stops at the first hit; its boolean result is not needed here.
                findAndReplace(type.getParents(), parent -> parent.getName().equals(toReplace), replaceWithType);
                findAndReplace(type.getParentIris(), Predicate.isEqual(removedType.getIri()), replaceWithType.getIri());
                if (type.isUnion()) {
                    findAndReplace(type.getUnionOf(), member -> member.getName().equals(toReplace), replaceWithType);
                }
            }

            //ensure property ranges remain consistent
            properties.values().stream()
                    .filter(ref -> Objects.equals(toReplace, ref.getRange()))
                    .forEach(ref -> ref.setRange(replacedWith));

            // Ranges are stored by name. Besides the primaries handled just above, every per-class
            // reference whose range equals the removed name is pointed at the replacement name.
            properties.values().stream()
                    .flatMap(ref -> ref.getReferences().values().stream().flatMap(Collection::stream))
                    .filter(ref -> Objects.equals(toReplace, ref.getRange()))
                    .forEach(ref -> ref.setRange(replacedWith));

            //ensure hierarchy is correct and patched
            replaceWithType.removeParent(removedType);
            // The replacement loses its link to the removed type, both as a parent object and as a
            // parent IRI, and its superClass is cleared.
            findAndRemove(replaceWithType.getParentIris(), Predicate.isEqual(removedType.getIri()));
            replaceWithType.setSuperClass(null);

            //ensure we don't transform an abstract type with no children into an interface
            if (!removedType.getChildren().isEmpty()) {
                // Only when the removed type had children does the replacement become abstract and
                // get its abstract class object created.
                replaceWithType.setAbstract();
                classes.createAbstractClassObject(replaceWithType);
            }

            //mark as removed
            removedType.setChildClass(null);
            // The removed type stays in the class map but is unlinked from its child class and
            // hidden.
            removedType.setHidden();
        }
    }

    /**
     * Removable means all of the following: abstract, named with Classes.INTERFACE_SUFFIX, has a
     * child class, neither it nor that child class resolves any property, and none of its children
     * has children of its own.
     */
    private boolean isTypeRemovable(Classes.Class current) {
        return current.isAbstract()
                && current.getName().endsWith(Classes.INTERFACE_SUFFIX)
                && current.getChildClass() != null
                && CollectionsUtil.isNullOrEmpty(current.resolveProperties().values())
                && CollectionsUtil.isNullOrEmpty(current.getChildClass().resolveProperties().values())
                && current.getChildren().stream().allMatch(child -> child.getChildren().isEmpty());
    }

    /**
     * Replaces the first element matching filter and reports whether one was found. Lists are
     * edited in place through a ListIterator. Other collections are copied into a LinkedList,
     * edited there, then cleared and refilled in the copy's order, which keeps the replacement at
     * the old position in an insertion-ordered set. An empty non-list collection returns false
     * without copying.
     */
    private static <E> boolean findAndReplace(Collection<E> collection, Predicate<E> filter, E newValue) {
        if (collection instanceof List) {
            ListIterator<E> it = ((List<E>) collection).listIterator();
            while (it.hasNext()) {
                if (filter.test(it.next())) {
                    it.set(newValue);
                    return true;
                }
            }
        } else if (!collection.isEmpty()) {
            List<E> copy = new LinkedList<>(collection);
            if (findAndReplace(copy, filter, newValue)) {
                collection.clear();
                collection.addAll(copy);
                return true;
            }
        }

        return false;
    }

    /**
     * Removes only the first matching element; the anyMatch check leaves the collection untouched
     * when nothing matches.
     */
    private static <E> void findAndRemove(Collection<E> list, Predicate<E> filter) {
        if (list.stream().anyMatch(filter)) {
            Iterator<E> it = list.iterator();
            while (it.hasNext()) {
                if (filter.test(it.next())) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Within each class, properties mapped to the same RDF predicate are grouped. When a group has
     * two or more members, each object-kind member whose range is a class, not "iri" or a string,
     * is flagged for a forced range check. Example: "friends" ranged to Person and "employers"
     * ranged to Org, both on ex:knows, are both flagged; a lone or iri-ranged property is not.
     */
    private void addRangeChecks() {
        for (Classes.Class type : classes.values()) {
            Map<String, List<Properties.Property>> propertiesByRdfProp = type.resolveProperties()
                    .values()
                    .stream()
                    .filter(prop -> prop.getRdfProp() != null)
                    .collect(Collectors.groupingBy(Properties.Property::getRdfProp));

            propertiesByRdfProp.values()
                    .stream()
                    .filter(list -> list.size() > 1)
                    .flatMap(Collection::stream)
                    .filter(Properties.Property::isObjectPropertyKind)
                    .filter(Predicate.not(Properties.Property::isRangeIriOrString))
                    .forEach(Properties.Property::setForceRangeCheck);
        }
    }

    /**
     * Any resolved property whose range names a class that has a superClass is re-pointed to that
     * superClass by name and IRI. Ranges that are not class names, such as scalars or "iri", are
     * skipped because the lookup returns null.
     */
    private void superClassRangeSwap() {
        for (Classes.Class type : classes.values()) {
            for (Properties.Property property : type.resolveProperties().values()) {
                String rangeName = property.getRange();
                Classes.Class rangeClass = rangeName != null ? classes.get(rangeName) : null;
                if (rangeClass == null) {
                    continue;
                }

                Classes.Class superClass = rangeClass.getSuperClass();
                if (superClass != null) {
                    property.setRange(superClass.getName(), superClass.getIri());
                }
            }
        }
    }

    /**
     * For each reference of each property, the effective range is the reference's own range or,
     * when that is null, the primary's. References whose effective range is a union class are
     * passed to tryOptimizePropertyUnion.
     */
    private void optimizeUnionRanges() {
        for (Properties.Property property : properties.values()) {
            property.getReferences()
                    .values()
                    .stream()
                    .flatMap(Collection::stream)
                    .filter(ref -> ref.getRange() != null || property.getRange() != null)
                    .filter(ref -> {
                        Classes.Class range = classes.get(Objects.requireNonNullElse(ref.getRange(), property.getRange()));
                        if (range == null) {
                            return false;
                        }

                        return range.isUnion();
                    })
                    .forEach(ref -> tryOptimizePropertyUnion(ref, property));
        }
    }

    /**
     * In case after multiple flows we end up with a union that contains multiple types and a property of the same name being defined on
     * all union members, attempt to find common parent and use that parent as property range
     *
     * @param reference property reference to be optimized e.g. range changed if possible
     * @param property  primary property
     */
    private void tryOptimizePropertyUnion(Properties.Property reference, Properties.Property property) {
        // Re-resolves the effective range with the same fallback and returns early unless it is a
        // union.
        Classes.Class union = classes.get(Objects.requireNonNullElse(reference.getRange(), property.getRange()));
        if (union == null || !union.isUnion()) {
            return;
        }

        List<Classes.Class> unionOf = union.getUnionOf();
        String name = property.getName();
        // Every union member must have a property with the primary's name; otherwise the union
        // range is kept.
        if (unionOf.stream().allMatch(type -> type.containsPropertyByName(name))) {
            // getFirstDefinedClass sorts the member IRIs and, depending on config, may return a
            // union, a common superclass or the first valid class. Its result is used only if
            // isCommonParent confirms that each member is it or a subclass of it, and that class
            // itself declares the property. Example: a union of Dog and Cat, both with "name",
            // becomes Animal when Animal also declares "name".
            IRI commonParent = getFirstDefinedClass(unionOf.stream().map(Classes.Class::getIri).toList());
            if (commonParent != null && isCommonParent(unionOf, commonParent)) {
                Classes.Class parent = classes.get(commonParent);
                if (parent.containsPropertyByName(name)) {
                    reference.setRange(parent.getName(), parent.getIri());
                }
            }
        }
    }

    /**
     * Collects the distinct non-null names used by the property's references; when the only name
     * is the primary's own, there is nothing to reconcile.
     */
    private void optimizePropertyNames() {
        for (Properties.Property property : properties.values()) {
            if (!property.getReferences().isEmpty()) {
                Set<String> names = property.getReferences()
                        .values()
                        .stream()
                        .flatMap(Collection::stream)
                        .map(Properties.Property::getName)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());
                // This skip also covers references that all share the primary's name; any other
                // mix of names goes to the overload below.
                if (names.size() == 1 && names.contains(property.getName())) {
                    continue;
                }
                optimizePropertyNames(property, names);
            }
        }
    }

    /**
     * Three cases. Several names including the primary's: each differently named reference merges
     * data from the primary. Primary's name absent and one other name: the primary is renamed, so
     * "ex:label" with all references named "title" becomes "title". Primary's name absent and
     * several names: each reference merges from the primary and the primary is hidden. With no
     * names at all, nothing changes.
     */
    private void optimizePropertyNames(Properties.Property property, Set<String> names) {
        if (names.size() > 1 && names.contains(property.getName())) {
            property.getReferences()
                    .values()
                    .stream()
                    .flatMap(Collection::stream)
                    .filter(ref -> !Objects.equals(ref.getName(), property.getName()))
                    .forEach(ref -> ref.mergePropertyFrom(property));
        } else if (!names.contains(property.getName())) {
            if (names.size() == 1) {
                property.setName(names.iterator().next());
            } else if (names.size() > 1) {
                property.getReferences().values().stream().flatMap(Collection::stream).forEach(ref -> ref.mergePropertyFrom(property));
                property.setHidden();
            }
        }
    }

    /**
     * Builds the set of prefixes the emitted schema uses and makes the explicit prefix map match
     * it: unused explicit prefixes are removed, and used prefixes known to Namespaces but not yet
     * explicit are added. The vocabulary and shape prefixes are seeded first, so they survive even
     * when no name uses them.
     */
    private void optimizePrefixes() {
        //the vocabulary and shape prefixes are always kept
        Set<String> usedPrefixes = new LinkedHashSet<>();
        this.namespaces.getSpecialPrefixes().getVocabPrefix().ifPresent(usedPrefixes::add);
        this.namespaces.getSpecialPrefixes().getShapePrefix().ifPresent(usedPrefixes::add);

        //gather used prefixes
        for (Classes.Class allowedClass : classes.getAllowedClasses()) {
            Utils.addIfNotNull(usedPrefixes, readPrefix(allowedClass.getName()));
            allowedClass.getTypes().forEach(type -> Utils.addIfNotNull(usedPrefixes, readPrefix(type)));
            Utils.addIfNotNull(usedPrefixes, allowedClass.getPrefix());
            for (Properties.Property prop : allowedClass.resolveProperties().values()) {
                // Property data is read from the primary, so names and ranges that exist only on
                // per-class references contribute no prefixes here.
                Properties.Property property = prop.getPrimary();
                Utils.addIfNotNull(usedPrefixes, readPrefix(property.getName()));
                Utils.addIfNotNull(usedPrefixes, readPrefix(property.getRange()));
                Utils.addIfNotNull(usedPrefixes, readPrefix(property.getRdfProp()));
                if (property.getInverseOf() != null) {
                    Utils.addIfNotNull(usedPrefixes, readPrefix(property.getInverseOf().getName()));
                }
            }
        }

        //cleanup unused prefixes
        ontologyDataset.getExplicitPrefixes().keySet().removeIf(prefix -> !usedPrefixes.contains(prefix));

        // A used prefix that Namespaces does not know is not added, since there is no namespace to
        // bind it to.
        Prefixes prefixes = this.namespaces.getPrefixes();
        usedPrefixes
                .stream()
                .filter(Predicate.not(ontologyDataset.getExplicitPrefixes()::containsKey))
                .filter(prefixes::containsKey)
                .forEach(missingPrefix -> ontologyDataset.getExplicitPrefixes().put(missingPrefix, prefixes.get(missingPrefix)));
    }

    /**
     * Returns the text before the first ':' when it is non-empty: "ex:Person" gives "ex", while
     * "Person", ":Person" and null give null.
     */
    private static String readPrefix(String value) {
        if (value == null) {
            return null;
        }

        int index = value.indexOf(':');
        if (index > 0) {
            return value.substring(0, index);
        }

        return null;
    }

    /**
     * Each role's actions and notActions are filtered through removeInvalidActions. Roles left
     * with neither are removed after the loop, so the map is not modified while it is being
     * iterated, and a single warning lists all removed role names.
     */
    private void removeInvalidRbacRules() {
        Set<String> rolesForRemoval = new LinkedHashSet<>();
        Map<String, Role> roles = permissions.getRbacRoles();

        roles.values().forEach(role -> {
            role.setActions(removeInvalidActions(role.getActions()));
            role.setNotActions(removeInvalidActions(role.getNotActions()));

            if (role.getActions().isEmpty() && role.getNotActions().isEmpty()) {
                rolesForRemoval.add(role.getName());
            }
        });

        rolesForRemoval.forEach(roles::remove);
        if (!rolesForRemoval.isEmpty()) {
            warn("roles.removed", String.join(", ", rolesForRemoval));
        }
    }

    /**
     * Keeps an action only when its object, property and action are all recognised, and computes
     * its SOML strings at that point, so createSomlRepresentation only sees checked actions.
     */
    private List<RoleAction> removeInvalidActions(List<RoleAction> actions) {
        List<RoleAction> result = new ArrayList<>();
        actions.forEach(roleAction -> {
            IRI object = roleAction.getObject();
            IRI property = roleAction.getProperty();
            IRI action = roleAction.getAction();

            // The order of these checks matters: isValidProperty looks the class up without a null
            // check and relies on isValidObject having passed first.
            if (isValidObject(object) && isValidProperty(object, property) && isValidAction(action)) {
                roleAction.setSomlRepresentation(createSomlRepresentation(roleAction));
                result.add(roleAction);
            }
        });

        return result;
    }

    /**
     * The ALL and NAMEABLE wildcards are always accepted; any other object must be a known class.
     */
    private boolean isValidObject(IRI object) {
        return SomlOntology.ALL.equals(object) || SomlOntology.NAMEABLE.equals(object) || classes.get(object) != null;
    }

    /**
     * The id, type, name and ALL properties are valid for every object. For the ALL and NAMEABLE
     * wildcards the property only has to exist somewhere in the model; for a specific class it
     * must be among that class's resolved properties, looked up by IRI.
     */
    private boolean isValidProperty(IRI object, IRI property) {
        if (SomlOntology.ALL.equals(property) || SomlOntology.ID.equals(property) || SomlOntology.TYPE.equals(property) || SomlOntology.NAME_PROP.equals(property)) {
            return true;
        } else if (SomlOntology.ALL.equals(object) || SomlOntology.NAMEABLE.equals(object)) {
            return properties.contains(property);
        } else {//specific object
            Classes.Class clazz = classes.get(object);
            Map<IRI, Properties.Property> classProperties = clazz.resolvePropertiesByIri();
            return classProperties.containsKey(property);
        }
    }

    /**
     * Only ALL, READ, WRITE and DELETE are accepted as actions.
     */
    private boolean isValidAction(IRI action) {
        return SomlOntology.ALL.equals(action) || SomlOntology.READ.equals(action) || SomlOntology.WRITE.equals(action) || SomlOntology.DELETE.equals(action);
    }

    private List<String> createSomlRepresentation(RoleAction roleAction) {
        IRI object = roleAction.getObject();
        Classes.Class clazz = classes.get(object); //null for the ALL and NAMEABLE objects
        Map<String, List<String>> propertiesWithSameIri = new TreeMap<>();

        String objectString;
        if (SomlOntology.ALL.equals(object)) {
            objectString = "*";
        } else if (SomlOntology.NAMEABLE.equals(object)) {
            objectString = SomlOntology.NAMEABLE.getLocalName();
        } else {
            objectString = clazz.getName();
        }

        IRI property = roleAction.getProperty();
        String propertyString = null;
        if (SomlOntology.ALL.equals(property)) {
            propertyString = "*";
        } else if (SomlOntology.ID.equals(property)) {
            propertyString = SomlOntology.ID.getLocalName();
        } else if (SomlOntology.TYPE.equals(property)) {
            propertyString = SomlOntology.TYPE.getLocalName();
        } else if (SomlOntology.NAME_PROP.equals(property)) {
            propertyString = SomlOntology.NAME_PROP.getLocalName();
        } else if (Objects.nonNull(clazz)) {
            // The lookup cannot miss, because isValidProperty already required this class to
            // resolve the property IRI.
            propertyString = clazz.resolvePropertiesByIri().get(property).getName();
        } else {
            //When we end up here we need to assign the same role to all properties with the same rdfProp but different name
            properties.values().stream()
                    .filter(prop -> prop.getRdfPropIri().equals(property)
                            && Objects.nonNull(prop.getReferences()) && !prop.getReferences().isEmpty())
                    .forEach(prop -> {
                        // The TreeMap sorts the output by property name, and the class names under
                        // each property keep reference order.
                        List<String> classNames = propertiesWithSameIri.computeIfAbsent(prop.getName(), key -> new LinkedList<>());
                        prop.getReferences().keySet().stream().map(classIri -> classes.get(classIri).getName()).forEach(classNames::add);
                    });
        }

        IRI action = roleAction.getAction();
        // Non-wildcard actions are written as the local name of their IRI.
        String actionString = SomlOntology.ALL.equals(action) ? "*" : roleAction.getAction().getLocalName();
        String filter = roleAction.getFilter();

        // When grouped properties were found, they replace the single string built from
        // objectString and propertyString.
        if (!propertiesWithSameIri.isEmpty()) {
            return propertiesWithSameIri.entrySet()
                    .stream()
                    .flatMap(entry -> entry.getValue().stream().map(className -> assembleRbacAction(className, entry.getKey(), actionString, filter)))
                    .toList();
        }
        return List.of(assembleRbacAction(objectString, propertyString, actionString, filter));
    }

    /**
     * Joins object, property and action with "/"; a non-null filter is appended as a fourth
     * segment.
     */
    private String assembleRbacAction(String object, String property, String action, String filter) {
        String result = object + "/" + property + "/" + action;
        if (Objects.nonNull(filter)) {
            result += "/" + filter;
        }

        return result;
    }

    /**
     * Each resolved property of each allowed class is processed first; a separate cleanup pass
     * then removes inverse links that are still inconsistent, when the config allows it.
     */
    private void optimizeInverseOfProperties() {
        for (Classes.Class allowedClass : classes.getAllowedClasses()) {
            for (Properties.Property property : allowedClass.resolveProperties().values()) {
                optimizeInverseOf(allowedClass, property);
            }
        }

        cleanUpInvalidInverseOf();
    }

    /**
     * Reconciles one property with its inverse. It drops inverses nobody references, narrows
     * generic ranges, adds the inverse to the range class when missing, and cuts links whose
     * inverse range cannot hold this class, then hands over to optimizeInverseOfProperty. Each
     * branch that clears the link returns early, so optimizeInverseOfProperty always finds a
     * non-null inverse.
     */
    private void optimizeInverseOf(Classes.Class allowedClass, Properties.Property property) {
        //first check if we have any inverse
        Properties.Property primary = property.getPrimary();
        Properties.Property inverseOf = primary.getInverseOf();
        // Properties that already carry an inverse alias are left as they are.
        if (inverseOf == null || property.getInverseAlias() != null) {
            return;
        }

        // validate there are references to the inverseOf property otherwise ignore it
        if (inverseOf.getPrimary().getReferences().isEmpty()) {
            primary.setInverseOf(null);
            warnRemovedInverseOf(primary, inverseOf);
            return;
        }

        // scenario 1 - simple property resolution, we have 2 inverse properties points to each other and then we can optimize the range
        if (primary.isRangeIriOrString() && property.getRange() != null && primary.getReferences().values().stream().flatMap(Collection::stream).map(Properties.Property::getRange).distinct().count() == 1) {
            primary.setRange(property.getRange(), property.getRangeClass());
        }

        // For a class-ranged primary, the inverse is added to the range class as a new reference
        // when that class lacks it by name and the inverse exists in the model.
        if (!primary.isRangeIriOrString()) {
            //if class range does not contain inverseOf we need to add a property
            Classes.Class rangeType = classes.get(primary.getRange());
            if (rangeType != null && !rangeType.containsPropertyByName(inverseOf.getName()) && properties.contains(inverseOf.getIri())) {
                rangeType.addProperty(inverseOf.getPrimary().addReference(rangeType.getIri()));
            }
        }

        // An inverse ranged to a class that cannot hold this class cannot mirror it. References on
        // other classes are handled by removeInvalidInverseOf, then the link is cut and a warning
        // is added.
        if (inverseOf.getRange() != null && !inverseOf.isRangeIriOrString()) {
            Classes.Class inverse = classes.get(inverseOf.getRange());
            if (inverse != null && !classes.isTypeCompatibleWith(inverse, allowedClass.getName())) {
                // if class candidate is not compatible with inverse range, retain only one inverseOf
                removeInvalidInverseOf(allowedClass, primary, inverseOf);
                // this cuts the link between primary and inverseOf
                warnRemovedInverseOf(primary, inverseOf);
                primary.setInverseOf(null);
                return;
            }
        } else if (isInverseRangeSingleType(allowedClass, inverseOf)) {
            inverseOf.setRange(allowedClass.getName());
        }

        optimizeInverseOfProperty(allowedClass, property);
    }

    /**
     * Vacuously true with no references, but optimizeInverseOf only calls this after confirming
     * that the inverse has references.
     */
    private boolean isInverseRangeSingleType(Classes.Class allowedClass, Properties.Property inverseOf) {
        return inverseOf.getPrimary().getReferences().values()
                .stream()
                .allMatch(props -> props.stream()
                        .anyMatch(prop -> classes.isTypeCompatibleWith(allowedClass, prop.getRange())
                                || classes.isTypeCompatibleWith(allowedClass, prop.getPrimary().getRange())));
    }

    /**
     * Only matters when the primary is referenced from more than one class. References on other
     * classes, excluding this class and its shapes, are checked. If their range class lacks the
     * inverse by name, they either only get a warning (cleaning enabled) or get an inverse alias
     * created; otherwise they receive the inverse link when they have none. A reference without a
     * range falls back to the primary's range.
     */
    private void removeInvalidInverseOf(Classes.Class allowedClass, Properties.Property primary, Properties.Property inverseOf) {
        Map<IRI, List<Properties.Property>> references = primary.getReferences();
        if (references.size() > 1) {
            references.entrySet()
                    .stream()
                    .filter(entry -> !entry.getKey().equals(allowedClass.getIri()) && !allowedClass.hasShape(entry.getKey()))
                    .forEach(entry -> entry.getValue().forEach(prop -> {
                        Classes.Class rangeType = classes.get(Objects.toString(prop.getRange(), primary.getRange()));
                        if (rangeType != null && !rangeType.containsPropertyByName(inverseOf.getName())) {
                            if (config.canCleanInvalidInverseOf()) {
                                warnRemovedInverseOf(prop, inverseOf);
                            } else {
                                createInverseAliasIfNeeded(prop, inverseOf);
                            }
                        } else if (prop.getInverseOf() == null) {//try resolving inverseOf
                            prop.setInverseOf(inverseOf);
                        }
                    }));
        }
    }

    /**
     * Second phase of inverse handling, reached only with a non-null inverse on the primary; it
     * settles the inverse's range and replaces links that have no class range with aliases.
     */
    private void optimizeInverseOfProperty(Classes.Class allowedClass, Properties.Property property) {
        Properties.Property primary = property.getPrimary();
        Properties.Property inverseOf = primary.getInverseOf().getPrimary();

        //handle case where the property is referenced by a single class
        if (inverseOf.isRangeIriOrString() && primary.getReferences().size() == 1) {
            inverseOf.setRange(allowedClass.getName(), allowedClass.getIri());
        }

        Classes.Class rangeClass = null;
        if (primary.getRange() != null) {
            rangeClass = classes.get(primary.getRange());
        }

        // A shape range that lacks the inverse by name loses the link on both the reference and
        // the primary.
        if (rangeClass != null && rangeClass.isShaclShape() && !rangeClass.resolveProperties().containsKey(inverseOf.getName())) {
            //we do not have inverseOf on shape object nodes, let´s clean it up...
            property.setInverseOf(null);
            primary.setInverseOf(null);

            warnRemovedInverseOf(primary, inverseOf);
        }

        // Without a class range, the primary's inverse link is cleared and each reference tries to
        // get an inverse alias instead.
        if (rangeClass == null) {
            primary.setInverseOf(null);
            primary.getReferences().values()
                    .stream()
                    .flatMap(Collection::stream)
                    .forEach(ref -> createInverseAliasIfNeeded(ref, inverseOf));

            //in case property range did not evaluate to a class, try to create an inverse alias to all references of inverseOf as well.
            if (inverseOf.getRange() != null && classes.get(inverseOf.getRange()) == null) {
                inverseOf.getPrimary().getReferences().values()
                        .stream()
                        .flatMap(Collection::stream)
                        .forEach(ref -> createInverseAliasIfNeeded(ref, primary));
            }
        }

        // Several referencing classes and a still-generic inverse range lead to one of three
        // outcomes, chosen by config. If unions are allowed, the inverse is ranged to a union of
        // the distinct domain classes. Otherwise, if cleaning is allowed, both sides are cleared
        // with a warning. Otherwise the current class becomes the range. Example: references from
        // Person and Org give a union of Person and Org.
        if (inverseOf.isRangeIriOrString() && primary.getReferences().size() > 1) {
            if (config.canUseUnions()) {
                //get all different type references
                List<Classes.Class> domains = primary.getReferences().values().stream()
                        .flatMap(Collection::stream)
                        .map(prop -> prop.getDomain().getName()).distinct()
                        .map(classes::get).toList();
                //this creates a union and adds it to classes
                Classes.Class union = classes.getOrCreateUnionOf(domains).orElseThrow();
                inverseOf.setRange(union.getName(), union.getIri());
            } else if (config.canCleanInvalidInverseOf()) {
                primary.setInverseOf(null);
                inverseOf.setInverseOf(null);
                warnRemovedInverseOf(primary, inverseOf);
            } else {
                inverseOf.setRange(allowedClass.getName(), allowedClass.getIri());
            }
        }
    }

    /**
     * Adds the missing side of an inverse as an alias; nothing happens when the reference already
     * has an alias or an inverse. The range class is the first existing class among the
     * reference's range and its primary's range. Example: Person.employer ranged to Org, with an
     * inverse "staff" missing on Org, gives Org a "staff" reference with alias "employer" and
     * range Person.
     */
    private void createInverseAliasIfNeeded(Properties.Property ref, Properties.Property inverseOf) {
        if (ref.getInverseAlias() != null || ref.getInverseOf() != null) {
            return;
        }

        //if the range type does not declare the inverse property, add it there as an inverseAlias
        Optional<Classes.Class> rangeTypeOpt = Stream.of(ref.getRange(), ref.getPrimary().getRange())
                .filter(Objects::nonNull)
                .map(classes::get)
                .filter(Objects::nonNull)
                .findFirst();

        rangeTypeOpt.filter(rangeType -> !rangeType.containsPropertyByName(inverseOf.getName()))
                .ifPresent(rangeType -> {
                    Properties.Property inverseRef = inverseOf.getPrimary().addReference(rangeType.getIri());
                    inverseRef.setInverseOf(null);
                    inverseRef.setInverseAlias(ref.getName());
                    inverseRef.setRange(ref.getDomain().getName(), ref.getDomain().getIri());
                    rangeType.addProperty(inverseRef);
                });

        // With no range class at all, the reference simply gets the inverse link; a range class
        // that already has the property leaves everything unchanged.
        if (rangeTypeOpt.isEmpty()) {
            ref.setInverseOf(inverseOf);
        }
    }

    /**
     * Runs only when the config allows invalid inverses to be cleaned; otherwise all remaining
     * links are kept.
     */
    private void cleanUpInvalidInverseOf() {
        if (!config.canCleanInvalidInverseOf()) {
            //keep inverseOfs
            return;
        }

        for (Classes.Class allowedClass : classes.getAllowedClasses()) {
            for (Properties.Property property : allowedClass.resolveProperties().values()) {
                cleanUpInvalidInverseOfInt(allowedClass, property);
            }
        }
    }

    /**
     * Finds the inverse from the property, from its primary, or through an inverse alias on the
     * range class; with none of these there is nothing to check. The link is removed when the
     * inverse's range class is missing or cannot hold this class, or when no domain of the inverse
     * can hold this property's actual range. With no resolvable domains, noneMatch is true, so
     * such an inverse always counts as a bad domain.
     */
    private void cleanUpInvalidInverseOfInt(Classes.Class allowedClass, Properties.Property property) {
        Properties.Property inverseOf = property.getInverseOf();
        if (inverseOf == null) {
            inverseOf = property.getPrimary().getInverseOf();
        }

        if (inverseOf == null) {
            if (property.getInverseAlias() != null) {
                Classes.Class rangeType = classes.get(property.getRange());
                if (rangeType != null) {
                    inverseOf = rangeType.resolveProperties().get(property.getInverseAlias());
                }
            }

            if (inverseOf == null) {
                return;
            }
        }

        List<Classes.Class> domains = getInverseOfDomains(inverseOf);
        String primaryInverseRange = inverseOf.getPrimary().getRange();

        var inverseRangeType = Optional.ofNullable(classes.get(inverseOf.getRange()))
                .orElseGet(() -> classes.get(primaryInverseRange));

        boolean notCompatible = inverseRangeType == null || !classes.isTypeCompatibleWith(inverseRangeType, allowedClass.getName());
        boolean badDomain = domains.stream().noneMatch(domain -> classes.isTypeCompatibleWith(domain, property.getActualRange()));

        if (notCompatible || badDomain) {
            removeInverseRelationsInt(property, inverseOf);
        }
    }

    /**
     * Each removed link gets a warning. The alias is cleared only on this property, while an
     * inverseOf link is cleared on both sides.
     */
    private void removeInverseRelationsInt(Properties.Property property, Properties.Property inverseOf) {
        if (property.getInverseAlias() != null) {
            warnRemovedInverseAlias(property, inverseOf);
            property.setInverseAlias(null);
        }

        if (property.getInverseOf() != null) {
            property.setInverseOf(null);
            inverseOf.setInverseOf(null);
            warnRemovedInverseOf(property, inverseOf);
        }
    }

    /**
     * Uses the inverse's declared domain when it has one; otherwise collects the distinct non-null
     * domains of all its references, which may be an empty list.
     */
    @NotNull
    private static List<Classes.Class> getInverseOfDomains(Properties.Property inverseOf) {
        List<Classes.Class> domains;
        if (inverseOf.getDomain() == null) {
            domains = inverseOf.getReferences().values()
                    .stream()
                    .flatMap(Collection::stream)
                    .map(Properties.Property::getDomain)
                    .filter(Objects::nonNull)
                    .distinct()
                    .toList();
        } else {
            domains = List.of(inverseOf.getDomain());
        }
        return domains;
    }

    /**
     * Passes the property name, the inverse name and the property's range to the warning.
     */
    private void warnRemovedInverseOf(Properties.Property primary, Properties.Property inverseOf) {
        warn("property.inverseOf.removed", primary.getName(), inverseOf.getName(), primary.getRange());
    }

    private void warnRemovedInverseAlias(Properties.Property primary, Properties.Property inverseOf) {
        warn("property.inverseAlias.removed",
                primary.getDomain().getName(),
                primary.getName(), primary.getRange(),
                inverseOf.getName(), inverseOf.getRange());
    }

    /**
     * For each class with a prefix and a preferred namespace, the namespace is registered under
     * that prefix if the prefix is not yet explicit. When the prefix is already bound to a
     * different namespace, the existing binding is kept and a warning names both.
     */
    private void addPreferredPrefixesFromClasses() {
        Map<String, String> explicitPrefixes = ontologyDataset.getExplicitPrefixes();
        classes.values().stream()
                .filter(type -> type.getPrefix() != null)
                .forEach(type -> type.getPreferredNamespace().ifPresent(namespace -> {
                    String currentNamespace = explicitPrefixes.get(type.getPrefix());
                    if (currentNamespace == null) {
                        explicitPrefixes.put(type.getPrefix(), namespace);
                    } else if (!currentNamespace.equals(namespace)) {
                        messages.add(Message.warning("different.prefix.definitions", type.getName(), type.getPrefix(), namespace, currentNamespace));
                    }
                }));
    }

    /**
     * Applies the cardinality check to every global property, in map order.
     */
    private void optimizePropertyCardinality() {
        properties.values().forEach(this::optimizePropertyCardinality);
    }

    /**
     * Guards, in order: at least two referencing classes; the non-primary references must differ
     * in max; references from concrete top-level classes (not abstract, no parents, no superclass)
     * are ignored and at least two must remain; and the primary must not already have max 1, where
     * a null max reads as "inf".
     */
    private void optimizePropertyCardinality(Properties.Property property) {
        Map<IRI, List<Properties.Property>> references = property.getReferences();
        if (references.size() <= 1) {
            return;
        }

        if (references.values().stream().flatMap(Collection::stream).filter(ref -> ref != property).map(Properties.Property::getMax).distinct().count() <= 1) {
            return;
        }

        List<Properties.Property> referenceCopy = references.values()
                .stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        //filter top types
        referenceCopy.removeIf(prop -> !prop.getDomain().isAbstract() && prop.getDomain().getParents().isEmpty() && prop.getDomain().getSuperClass() == null);
        if (referenceCopy.isEmpty() || referenceCopy.size() == 1) {
            return;
        }
        if (Objects.toString(property.getMax(), "inf").equals("1")) {
            //already single valued
            return;
        }

        optimizePropertyCardinality(property, referenceCopy);
    }

    /**
     * Each remaining reference is counted under its domain's superClass and under each of its
     * parents. For a parent whose own property of that name has no max, the parent's max becomes
     * 1, with a warning, when every grouped reference has max 1. Example: Animal.legs with no max,
     * and Dog and Cat under Animal both with legs max 1, makes Animal.legs single-valued.
     */
    private void optimizePropertyCardinality(Properties.Property property, List<Properties.Property> referenceCopy) {
        // group filtered references by parent classes
        Map<Classes.Class, List<Properties.Property>> groupByParent = referenceCopy.stream()
                .flatMap(prop -> {
                    Stream.Builder<Classes.Class> builder = Stream.builder();
                    if (prop.getDomain().getSuperClass() != null) {
                        builder.add(prop.getDomain().getSuperClass());
                    }

                    if (!prop.getDomain().getParents().isEmpty()) {
                        prop.getDomain().getParents().forEach(builder::add);
                    }

                    return builder.build().map(parent -> Pair.of(parent, prop));
                })
                .collect(Collectors.groupingBy(Pair::getKey, Collectors.mapping(Pair::getValue, Collectors.toList())));

        groupByParent.forEach((parent, refs) -> {
            Properties.Property parentProp = parent.resolveProperties().get(property.getName());
            if (parentProp != null && parentProp.getMax() == null) {
                //all maxCardinality for references are 1?
                Set<Object> maxCardinality = refs.stream().map(Properties.Property::getMax).collect(Collectors.toSet());
                if (maxCardinality.size() == 1 && maxCardinality.contains(1)) {
                    parentProp.setMax(1);
                    warn("property.cardinality.changeToSingle", parent.getName(), parentProp.getName());
                }
            }
        });
    }

    /**
     * Applies range reconciliation to every global property.
     */
    private void optimizePropertyRanges() {
        properties.values().forEach(this::optimizePropertyRange);
    }

    /**
     * Only object properties referenced by several classes are handled: a single referencing
     * class, no reference other than the primary itself, or a non-object kind ends it here.
     */
    private void optimizePropertyRange(Properties.Property property) {
        Map<IRI, List<Properties.Property>> references = property.getReferences();
        if (references.size() == 1) {
            return;
        }

        if (!references.values().stream().flatMap(Collection::stream).anyMatch(ref -> ref != property) || !property.isObjectPropertyKind()) {
            return;
        }

        // References are grouped by a root of their domain: the first root that declares the
        // property by name, otherwise the first root at all; a domain without any root makes
        // orElseThrow fail. Each group is reconciled on its own, so separate hierarchies do not
        // share a range.
        Map<IRI, List<Properties.Property>> groupByDomainRoot = references.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.groupingBy(ref ->
                        ref.getDomain()
                                .getRoot()
                                .filter(domain -> domain.containsPropertyByName(ref.getName()))
                                .findFirst()
                                .or(() -> ref.getDomain().getRoot().findFirst())
                                .map(Classes.Class::getIri)
                                .orElseThrow()
                ));

        groupByDomainRoot.values().forEach(propertiesSubset -> {
            // The primary's range is added to every group first, and insertion order keeps it
            // first.
            Set<String> ranges = new LinkedHashSet<>();
            Utils.addIfNotNull(ranges, property.getRange());
            propertiesSubset.forEach(ref -> Utils.addIfNotNull(ranges, ref.getRange()));

            // There is nothing to reconcile with zero or one distinct range, or when every range
            // is "iri".
            if (ranges.isEmpty() || ranges.size() == 1 || ranges.stream().allMatch(Predicate.isEqual("iri"))) {
                //no further processing, we do not need to inspect the ranges further.
                return;
            }

            List<Classes.Class> rangeList = ranges.stream()
                    .filter(range -> !"iri".equals(range))
                    .map(range -> {
                        // Each range is first read as a prefixed IRI and looked up by IRI, then
                        // looked up by name.
                        Classes.Class rangeClass = classes.get(namespaces.iri(range));
                        if (rangeClass == null) {
                            return classes.get(range);
                        } else {
                            return rangeClass;
                        }
                    })
                    .filter(Objects::nonNull)
                    .toList();

            // When no range resolves to a known class the ranges cannot be compared, so only a
            // warning listing them is added.
            if (rangeList.isEmpty()) {
                warn("property.conflicting.ranges", property.getName(), String.join(", ", ranges));
                return;
            }

            optimizeRanges(propertiesSubset, rangeList);
        });
    }

    /**
     * Example: ranges Dog and Animal, with Dog under Animal, give the common super Animal.
     * Unprotected references with no range or "iri" become Animal, as do those whose range class
     * is not a subclass of Animal, while Dog-ranged ones stay Dog. Nothing changes unless every
     * range is the super or a subclass of it.
     */
    private void optimizeRanges(List<Properties.Property> propertiesSubset, List<Classes.Class> rangeList) {
        //if all range classes are on the same hierarchy, the highest range should be used
        Classes.Class superClass = pickCommonSuperClass(rangeList);
        // pickCommonSuperClass returns null only for an empty list, and this method is only called
        // with a non-empty one.
        assert superClass != null : "Could not resolve super class";
        IRI superType = superClass.getIri();

        if (rangeList.stream().allMatch(range -> range.getIri().equals(superType) || range.hasParent(superType))) {
            Classes.Class superTypeClass = classes.get(superType);
            String superTypeName = superTypeClass.getName();

            propertiesSubset.forEach(ref -> {
                if (ref.isProtected()) {
                    return;
                }

                if (ref.getRange() == null || "iri".equals(ref.getRange())) {
                    //no range or explicit iri type, let's make it class name
                    ref.setRange(superTypeName, superTypeClass.getIri());
                } else {
                    Classes.Class rangeType = classes.get(namespaces.iri(ref.getRange()));
                    if (rangeType != null && !rangeType.hasParent(superType)) {
                        ref.setRange(superTypeName, superTypeClass.getIri());
                    }
                }
            });
        }
    }

    /**
     * Picks a candidate from the distinct ranges: the first root class wins outright; otherwise
     * the candidate moves up to any later type that it has as a parent. Example: [Dog, Animal],
     * neither a root and Dog under Animal, gives Animal. checkForCommonParent's answer replaces
     * the candidate when non-null. requireNonNull cannot fail for a non-empty list, because the
     * first iteration always sets the candidate.
     */
    private Classes.Class pickCommonSuperClass(List<Classes.Class> rangeList) {
        if (rangeList.isEmpty()) {
            return null;
        }

        Classes.Class superClass = null;
        Set<Classes.Class> rangesCopy = new LinkedHashSet<>(rangeList);
        for (Classes.Class type : rangesCopy) {
            if (type.isRoot()) {
                superClass = type;
                break;
            }

            if (superClass == null || superClass.hasParent(type.getIri())) {
                superClass = type;
            }
        }

        Classes.Class commonParent = checkForCommonParent(rangeList, Objects.requireNonNull(superClass));
        if (commonParent == null) {
            return superClass;
        }

        return commonParent;
    }

    /**
     * Searches upward, depth first, from the candidate and returns the first class that is the
     * candidate or an ancestor of every member. Through parents it returns null when no branch
     * works, and through a superClass it recurses. At a class with neither, it logs and returns
     * the candidate even though it does not cover all members, so callers check again with
     * isCommonParent or allMatch.
     */
    private static Classes.Class checkForCommonParent(Collection<Classes.Class> collection, Classes.Class potentialParent) {
        if (isCommonParent(collection, potentialParent.getIri())) {
            return potentialParent;
        } else if (!potentialParent.getParents().isEmpty()) {
            for (Classes.Class parent : potentialParent.getParents()) {
                Classes.Class commonParent = checkForCommonParent(collection, parent);
                if (commonParent != null) {
                    return commonParent;
                }
            }
            return null;
        } else if (potentialParent.getSuperClass() != null) {
            return checkForCommonParent(collection, potentialParent.getSuperClass());
        }

        Constants.LOGGER.warn("Could not find common parent for {}", collection);
        return potentialParent;
    }

    /**
     * A class is a common parent when every member is that class or has it as a parent.
     */
    private static boolean isCommonParent(Collection<Classes.Class> collection, IRI potentialParent) {
        return collection.stream().allMatch(ref -> ref.getIri().equals(potentialParent) || ref.hasParent(potentialParent));
    }

    /**
     * Entries go into a LinkedHashMap, so the YAML keeps this key order: id, label, description,
     * ontology metadata, config, prefixes, specialPrefixes, types, properties, objects, rbac. The
     * id is "/soml/" followed by the given id or, failing that, the vocabulary prefix; with
     * neither, a ConversionException is thrown.
     */
    private Object buildSoml() throws ConversionException {
        Map<String, Object> soml = new LinkedHashMap<>();
        final String id = ontologyDataset.getId();
        soml.put("id", "/soml/" + (id != null ? id : namespaces.getSpecialPrefixes()
                .getVocabPrefix()
                .orElseThrow(ConversionException.genericException())));
        if (label != null) {
            soml.put("label", label);
        }
        if (description != null) {
            soml.put("description", description);
        }

        namespaces.getSpecialPrefixes().getOntologyIri().ifPresent(ontIriStr -> {
            IRI ontologyIri = namespaces.iri(ontIriStr);

            // Ontology metadata is merged in and may overwrite earlier keys. The explicit label is
            // written again afterwards so it wins; description is not, so metadata can replace it.
            Map<String, Object> metadata = dataAccess.readOntologyMetadata(ontologyIri);
            soml.putAll(metadata);
            if (label != null) {
                soml.put("label", label);
            }
        });

        Object configSection = buildConfigSection();
        if (configSection != null) {
            soml.put("config", configSection);
        }

        soml.put("prefixes", ontologyDataset.getExplicitPrefixes());
        soml.put("specialPrefixes", namespaces.getSpecialPrefixes());

        // Scalar type definitions are emitted only for ranges actually used by visible properties,
        // and the key is omitted when there are none.
        scalars.toSomlTypes(getUsedRanges()).ifPresent(types -> soml.put("types", types));

        // Empty property and role sections are left out; the objects section is always written.
        Map<String, Object> props = properties.toSomlProps();
        if (!props.isEmpty()) {
            soml.put("properties", props);
        }

        soml.put("objects", classes.toSomlObjects());

        Map<String, Role> roles = permissions.getRbacRoles();
        if (!roles.isEmpty()) {
            soml.put("rbac", permissions.toSomlPermissions());
        }

        return soml;
    }

    /**
     * Ranges of the used, visible global properties plus those of the class-level properties that
     * Classes reports as used; null ranges are dropped.
     */
    private Set<String> getUsedRanges() {
        return Stream.concat(this.properties.values().stream().filter(prop -> prop.isUsed() && !prop.isHidden()), this.classes.getUsedProperties())
                .map(Properties.Property::getRange)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Returns null rather than an empty map, so buildSoml omits the config key.
     */
    private Object buildConfigSection() throws ConversionException {
        Map<String, Object> configSection = new LinkedHashMap<>();
        Object langConfig = getLangConfig();
        if (langConfig != null) {
            configSection.put("lang", langConfig);
        }

        if (federatedServices != null) {
            configSection.put("sparqlFederatedServices", federatedServices);
        }

        if (configSection.isEmpty()) {
            return null;
        }

        return configSection;
    }

    /**
     * A blank lang gives no config, and a value without spaces is returned as a plain string.
     * Otherwise entries separated by a comma and whitespace are parsed as "key: value": "fetch:
     * en, validate: de" gives {fetch: en, validate: de}. "fetch:en, validate: de" fails because
     * "fetch:en" lacks the colon-space separator, and a key outside LANG_KEYS fails with the list
     * of allowed keys. A repeated key keeps its last value.
     */
    private Object getLangConfig() throws ConversionException {
        if (StringUtils.isBlank(lang)) {
            return null;
        }

        if (!lang.contains(" ")) {
            return lang;
        }

        Map<String, String> langConfig = new LinkedHashMap<>();
        String[] parts = lang.split(",\\s+");
        for (String part : parts) {
            String[] keyValue = part.split(":\\s+");
            if (keyValue.length != 2) {
                //invalid format
                throw new ConversionException("arguments.invalidLangSpec", lang);
            }

            if (!LANG_KEYS.contains(keyValue[0])) {
                //unknown key
                throw new ConversionException("arguments.unknownLangKey", String.join(", ", LANG_KEYS));
            }

            langConfig.put(keyValue[0], keyValue[1]);
        }

        return langConfig;
    }

    /**
     * Inverse links are set up first. Each property is then checked and attached to its domains,
     * and those that buildPropObject rejects are removed through the iterator. OWL restrictions
     * come afterwards so they find properties already attached to their classes, and validation
     * runs last on the final class properties.
     */
    private void extractAdditionalPropsData() throws ConversionException {
        properties.setInverseOf();

        Iterator<Properties.Property> it = properties.values().iterator();
        while (it.hasNext()) {
            Properties.Property prop = it.next();
            if (!buildPropObject(prop)) {
                it.remove();
            }
        }

        //detect all property attached to classes based on owl restrictions on classes
        addPropsToClassesBasedOnOwlRestrictions();

        validateAllClassProperties();
    }

    private void addTypeNames() {
        classes.values().forEach(this::resolveTypeName);
    }

    /**
     * Chooses a class's type-name property. Candidates are shape type names and the predicates of
     * properties flagged as type names. The preferred choice is a shape type name that matches a
     * property name or predicate on the class. Next is the first flagged predicate in sorted
     * order. Last is the first shape type name, with a warning that no property defines it. If
     * more than one distinct candidate remains, a warning lists them with the one chosen.
     */
    private void resolveTypeName(Classes.Class clazz) {
        Set<String> propertyNameRepresentations = new HashSet<>();
        Set<String> typeNameProperties = new TreeSet<>();

        Map<String, Properties.Property> propertyMap = clazz.resolveProperties();
        propertyMap.values().forEach(prop -> {
            propertyNameRepresentations.add(prop.getName());
            propertyNameRepresentations.add(prop.getRdfProp());
            if (prop.isTypeName()) {
                typeNameProperties.add(prop.getRdfProp());
            }
        });

        Set<String> classTypeNames = new TreeSet<>();
        clazz.getShapes()
                .stream()
                .map(shape -> transformTypeName(shape.getTypeName()))
                .filter(Objects::nonNull)
                .forEach(classTypeNames::add);

        Set<String> validClassTypeNames = new LinkedHashSet<>();
        classTypeNames.stream()
                .filter(propertyNameRepresentations::contains)
                .forEach(validClassTypeNames::add);

        //test for known properties
        if (!validClassTypeNames.isEmpty()) {
            // The TreeSet feeds this set in sorted order, so the alphabetically first valid shape
            // type name wins.
            clazz.setTypeName(validClassTypeNames.iterator().next());
        } else if (!typeNameProperties.isEmpty()) {
            clazz.setTypeName(typeNameProperties.iterator().next());
        } else if (!classTypeNames.isEmpty()) {
            clazz.setTypeName(classTypeNames.iterator().next());
            warn("class.name.with.undefined.property", clazz.getName(), clazz.getTypeName());
        }

        classTypeNames.forEach(name -> {
            // A shape type name that is also a property name removes that property's predicate
            // from the flagged set, so the same name is not counted twice in the warning below.
            Properties.Property property = propertyMap.get(name);
            if (Objects.nonNull(property)) {
                typeNameProperties.remove(property.getRdfProp());
            }
        });
        Set<String> allTypeNames = Sets.union(classTypeNames, typeNameProperties);

        if (allTypeNames.size() > 1) {
            warn("class.with.multiple.names", clazz.getName(), String.join(", ", allTypeNames), clazz.getTypeName());
        }
    }

    /**
     * IRIs become short prefixed names, literals their label, any other value its toString, and
     * null stays null.
     */
    private String transformTypeName(Object typeName) {
        return switch (typeName) {
            case null -> null;
            case IRI anIri -> namespaces.shortIri(anIri.stringValue());
            case Literal literal -> literal.getLabel();
            default -> typeName.toString();
        };
    }

    /**
     * A false result makes extractAdditionalPropsData remove the property; only properties that
     * pass are assigned to domain classes.
     */
    private boolean buildPropObject(Properties.Property prop) throws ConversionException {
        boolean valid = findRangeAndKind(prop);
        if (valid) {
            assignPropsToClassesBasedOnPropertyDomain(prop);
            return true;
        }
        return false;
    }

    /**
     * Runs validate on every class property with the shared messages list; validate may throw and
     * stop the conversion.
     */
    private void validateAllClassProperties() throws ConversionException {
        for (Classes.Class clazz : classes.values()) {
            for (Properties.Property prop : clazz.resolveProperties().values()) {
                prop.validate(messages);
            }
        }
    }

    /**
     * Decides a property's kind and range. Protected object properties and properties that already
     * have a range are kept as they are. Otherwise range classes are gathered. With a GraphQL
     * schema, a property whose ranges are all private is hidden, given the default range and
     * rejected, and disallowed non-datatype ranges are dropped. If that empties the list, the
     * inverse link is cleared. No remaining range means the default range; otherwise one is
     * chosen.
     */
    private boolean findRangeAndKind(final Properties.Property prop) throws ConversionException {
        final boolean isObjectProp = isObjectProp(prop);
        if (isObjectProp && ontology.isProtectedProperty(prop)) {
            prop.setAsProtected();
            return true;
        }
        if (prop.getRange() != null) {
            return true;
        }
        final List<IRI> rangeClasses = findRangeClasses(prop).collect(Collectors.toList());

        if (!rangeClasses.isEmpty() && ontology.hasGraphQlSchema() && rangeClasses.stream().allMatch(classes::isPrivate)) {
            // all range types are private / hidden
            prop.setHidden();
            setDefaultRangeAndKind(prop, isObjectProp);
            return false;
        }
        rangeClasses.removeIf(classes::isPrivate);

        if (!rangeClasses.isEmpty() && ontology.hasGraphQlSchema()) {
            rangeClasses.removeIf(range -> !Utils.isDatatype(range) && !isTypeAllowed(range));
            if (rangeClasses.isEmpty()) {
                prop.setInverseOf(null);
            }
        }
        if (rangeClasses.isEmpty()) {
            setDefaultRangeAndKind(prop, isObjectProp);
            return true;
        }
        return resolveRangeFromMultipleRanges(prop, rangeClasses, isObjectProp);
    }

    /**
     * Always returns true. The chosen range is either a datatype (kind literal, range set to the
     * mapped scalar) or a class (kind object, range set to the class name and range class to its
     * IRI). The declaration check can throw before anything is set, and with neither a datatype
     * nor a class the default range for the property's kind is used.
     */
    private boolean resolveRangeFromMultipleRanges(Properties.Property prop, List<IRI> rangeClasses, boolean isObjectProp) throws ConversionException {
        String kind = null;
        String actualRange = null;
        IRI range = getFirstDefinedClass(rangeClasses);
        warnMultipleRanges(prop, rangeClasses, range);

        String rangeDataType = getDataTypeOfRange(prop, range);
        var rangeClass = getClassOfRange(range, rangeDataType);
        String rangeClassName = null;
        if (rangeDataType != null) {
            kind = LITERAL;
            actualRange = rangeDataType;
        } else if (rangeClass != null) {
            kind = "object";
            actualRange = rangeClass.getName();
            rangeClassName = rangeClass.getName();
        }
        boolean isDataProp = isDataProp(prop);
        validatePropertyProperties(prop, isObjectProp, isDataProp, rangeDataType, rangeClassName);
        if (actualRange == null) {
            setDefaultRangeAndKind(prop, isObjectProp);
        } else {
            prop.setKind(kind);
            prop.setRange(actualRange);
            if (rangeClass != null) {
                prop.setRangeClass(rangeClass.getIri());
            }
        }
        return true;
    }

    /**
     * Warns only when several candidates existed, listing their type names and the GraphQL name of
     * the one chosen.
     */
    private void warnMultipleRanges(Properties.Property prop, List<IRI> rangeClasses, IRI range) {
        if (rangeClasses.size() > 1) {
            warn(
                    "property.range.ambiguous",
                    prop.getName(),
                    rangeClasses.stream().map(classes::getTypeName).toList(),
                    namespaces.gqlName(range.stringValue())
            );
        }
    }

    /**
     * Returns no class for a mapped datatype or a non-IRI value; otherwise gets or creates the
     * class, following its superClass when one is set.
     */
    private Classes.Class getClassOfRange(Value range, String rangeDataType) {
        if (rangeDataType != null || !(range instanceof IRI)) {
            return null;
        }
        IRI iriRange = (IRI) range;
        var clazz = getOrCreateClass(iriRange);
        if (clazz.getSuperClass() != null) {
            // this happens when superClass transformation is applied
            clazz = clazz.getSuperClass();
        }
        return clazz;
    }

    /**
     * A type in the ignored list gives a warning and no datatype. Otherwise the short IRI is
     * looked up in dataTypes, which yields null for class IRIs.
     */
    private String getDataTypeOfRange(Properties.Property prop, Value range) {
        if (range instanceof IRI && config.getIgnoredTypes().contains(range)) {
            warn("property.datatype.invalid", prop.getName(), shortIri(range.stringValue()));
            return null;
        }
        return dataTypes.get(shortIri(range.stringValue()));
    }

    private boolean isDataProp(Properties.Property prop) {
        return dataAccess.isDataProperty(prop.getIri());
    }

    /**
     * Properties already marked as object kind by shapes count as object properties without asking
     * the data access.
     */
    private boolean isObjectProp(Properties.Property prop) {
        if (prop.isObjectPropertyKind()) { // shapes
            return true;
        }
        return dataAccess.isObjectProperty(prop.getIri());
    }

    /**
     * Object properties default to the "iri" range, literal ones to the configured string mode.
     */
    private void setDefaultRangeAndKind(Properties.Property prop, boolean isObjectProp) {
        if (isObjectProp) {
            prop.setKind("object");
            prop.setRange("iri");
        } else {
            prop.setKind(LITERAL);
            prop.setRange(stringMode);
        }
    }

    /**
     * A property declared as both object and data property skips the check. An object property
     * resolved to a datatype other than "iri" throws, and so does a data property resolved to a
     * class. Example: an object property whose chosen range maps to a string scalar throws
     * objectProperty.range.invalid with its short IRI and that scalar.
     */
    private void validatePropertyProperties(Properties.Property prop, boolean isObjectProp, boolean isDataProp, String rangeDataType, String rangeClassName) throws ConversionException {
        if (isDataProp && isObjectProp) {
            return;
        }

        if (isObjectProp) {
            if (rangeDataType != null && !rangeDataType.equals("iri")) {
                throw new ConversionException("objectProperty.range.invalid", prop.getShortIri(), rangeDataType);
            }
        } else if (isDataProp && rangeClassName != null) {
            throw new ConversionException("datatypeProperty.range.invalid", prop.getShortIri(), rangeClassName);
        }
    }

    /**
     * SHACL properties are tried first. A node range resolves to the node's targets. A valid OR
     * definition with unions enabled gives a union, its members or its datatypes, and a valid AND
     * definition gives a multi-inheritance type. Anything else, including an OR definition that
     * yields nothing, falls through to the data access ranges, which are filtered to non-ignored
     * IRIs and recorded in the property's OR definition as datatypes or classes.
     */
    private Stream<IRI> findRangeClasses(Properties.Property prop) {
        if (prop.isShaclProperty()) {
            if (prop.isNodeRange()) {
                return resolveNode(prop.getNodeRange(), prop);
            } else if (prop.getOrDef().isValid() && config.canUseUnions()) {
                List<IRI> unionMembers = createUnionForPropertyRange(prop);
                if (unionMembers != null) {
                    return unionMembers.stream();
                }
            } else if (prop.getAndDef().isValid()) {
                return getOrCreateMultiInheritanceTypeForPropertyRange(prop);
            }
        }
        List<Value> rangeClasses = dataAccess.findRangeClasses(prop.getIri());
        rangeClasses.removeIf(val -> !(val instanceof IRI) || config.getIgnoredTypes().contains(val));
        rangeClasses.forEach(range -> {
            if (Utils.isDatatype((IRI) range)) {
                prop.getOrDef().addDataType((IRI) range);
            } else {
                prop.getOrDef().addClass((IRI) range);
            }
        });
        return rangeClasses.stream().map(IRI.class::cast);
    }

    /**
     * Several class ranges are merged into one multi-inheritance type and a single one is used as
     * it is. None gives an empty stream, so findRangeAndKind falls back to the default range.
     */
    @NotNull
    private Stream<IRI> getOrCreateMultiInheritanceTypeForPropertyRange(Properties.Property prop) {
        warnUnsupportedObjectAndLiteralSupertype(prop);
        List<Classes.Class> ranges = collectClassRanges(prop, prop.getAndDef());
        if (ranges.size() > 1) {
            return Stream.of(classes.getOrCreateMultiType(ranges).orElseThrow().getIri());
        } else if (!ranges.isEmpty()) {
            return ranges.stream().map(Classes.Class::getIri);
        }
        return Stream.empty();
    }

    /**
     * Several class members become one union, returned in a mutable list, and a single member is
     * returned alone. Both class branches warn when the OR definition also lists datatypes. With
     * no class members the datatypes are returned, and null means the OR definition gave nothing,
     * so findRangeClasses falls back to the data access.
     */
    @Nullable
    private List<IRI> createUnionForPropertyRange(Properties.Property prop) {
        List<Classes.Class> ranges = collectClassRanges(prop, prop.getOrDef());

        if (ranges.size() > 1) {
            warnUnsupportedObjectAndLiteralUnion(prop);
            return new ArrayList<>(List.of(classes.getOrCreateUnionOf(ranges).orElseThrow().getIri()));
        } else if (!ranges.isEmpty()) {
            warnUnsupportedObjectAndLiteralUnion(prop);
            return ranges.stream().map(Classes.Class::getIri).toList();
        }

        if (!prop.getOrDef().getDataTypes().isEmpty()) {
            return new ArrayList<>(prop.getOrDef().getDataTypes());
        }

        return null;
    }

    /**
     * Ignored and disallowed types are dropped, and each remaining IRI is mapped to an existing or
     * newly created class, in sorted IRI order.
     */
    @NotNull
    private List<Classes.Class> collectClassRanges(Properties.Property prop, MultiTypeDef typeDef) {
        return Stream.concat(
                typeDef.getClasses().stream(),
                typeDef.getNodes().stream().flatMap(resource -> resolveNode(resource, prop))
        ).sorted(Comparator.comparing(Value::stringValue)) // Sort the result for predictable result between OR definitions in MultiTypeDef
                .filter(Predicate.not(config.getIgnoredTypes()::contains))
                .filter(classes::isTypeAllowed)
                .map(classes::getOrCreateClass).toList();
    }

    /**
     * Blank nodes are read as anonymous classes and IRIs are looked up among known classes. An
     * unresolved node yields a warning and no ranges; otherwise the node's target classes are
     * returned.
     */
    private Stream<IRI> resolveNode(Resource resource, Properties.Property property) {
        Classes.Class node = null;
        if (resource.isBNode()) {
            node = classes.readAnonymousClass(resource);
        } else if (resource.isIRI()) {
            //get the reference shape node
            node = classes.get((IRI) resource);
        }

        if (node == null) {
            warnUnknownNode(property, resource);
            return Stream.empty();
        }

        return node.resolveTarget().stream();
    }

    private void warnUnsupportedObjectAndLiteralUnion(Properties.Property prop) {
        if (!prop.getOrDef().getDataTypes().isEmpty()) {
            messages.add(Message.warning("property.unsupported.unions", prop.getOrDef().getClasses().stream()
                    .map(Value::stringValue)
                    .map(namespaces::shortIri)
                    .toList(),
                    prop.getOrDef().getDataTypes().stream()
                            .map(Value::stringValue)
                            .map(namespaces::shortIri)
                            .toList(),
                    prop.getName()));
        }
    }

    private void warnUnsupportedObjectAndLiteralSupertype(Properties.Property prop) {
        if (!prop.getOrDef().getDataTypes().isEmpty()) {
            messages.add(Message.warning("property.unsupported.supertype", prop.getOrDef().getClasses().stream()
                    .map(Value::stringValue)
                    .map(namespaces::shortIri)
                    .toList(),
                    prop.getOrDef().getDataTypes().stream()
                            .map(Value::stringValue)
                            .map(namespaces::shortIri)
                            .toList(),
                    prop.getName()));
        }
    }

    private void warnUnknownNode(Properties.Property prop, Resource resource) {
        messages.add(Message.warning("property.node.reference.undefined", prop.getName(), prop.getIri(), resource));
    }

    /**
     * Reduces candidate ranges to one IRI, and sorting makes the result independent of input
     * order. Two or more valid classes give a union when unions are enabled, else a superclass
     * covering them all. Failing that, the first valid class is used, then datatypes and finally a
     * union or the first IRI. Example: ex:B and ex:A, unions off, both under ex:Thing, give
     * ex:Thing; without a shared parent, ex:A.
     */
    private IRI getFirstDefinedClass(List<IRI> rangeClasses) {
        List<IRI> sortedRanges = new ArrayList<>(rangeClasses);
        sortedRanges.sort(Comparator.comparing(Value::stringValue));

        if (sortedRanges.size() > 1 && sortedRanges.stream().allMatch(classes::isValidClass)) {
            List<Classes.Class> ranges = sortedRanges.stream().map(classes::get).toList();
            if (dataAccess.getConfig().canUseUnions()) {
                return classes.getOrCreateUnionOf(ranges).orElseThrow().getIri();
            }

            //try to find common parent of all again. if found, we do not need to create artificial type, and we pick the common parent as range.
            Classes.Class superClass = pickCommonSuperClass(ranges);
            if (superClass != null && isCommonParent(ranges, superClass.getIri())) {
                return superClass.getIri();
            }
        }

        Optional<IRI> firstRangeClass = sortedRanges.stream().filter(classes::isValidClass).findFirst();
        if (firstRangeClass.isPresent()) {
            return firstRangeClass.get();
        }

        // Datatype candidates are keyed by scalar name in sorted order, keeping the first IRI per
        // scalar, so without a union the IRI whose scalar sorts first is returned.
        Map<String, IRI> datatypeToValue = sortedRanges.stream()
                .map(rangeClass -> Pair.of(getDataType(rangeClass), rangeClass))
                .filter(pair -> pair.getLeft() != null)
                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight, (a, b) -> a, TreeMap::new));

        if (!datatypeToValue.isEmpty()) {
            if (datatypeToValue.size() > 1 && dataAccess.getConfig().canUseUnions()) {
                // The union scalar is registered in dataTypes under the short form of a
                // synthesized IRI in the scalars namespace, so getDataTypeOfRange later maps the
                // returned IRI to the union's name; putIfAbsent keeps an earlier registration.
                String dataTypeUnion = scalars.getOrCreateDataTypeUnion(new LinkedHashSet<>(datatypeToValue.values()));
                IRI iri = SimpleValueFactory.getInstance().createIRI("http://www.zenvatra.com/semantic-object/scalars/", dataTypeUnion);
                dataTypes.putIfAbsent(shortIri(iri.stringValue()), dataTypeUnion);
                return iri;
            }
            return datatypeToValue.values().iterator().next();
        }

        if (dataAccess.getConfig().canUseUnions()) {
            List<Classes.Class> ranges = sortedRanges.stream().map(classes::getOrCreateClass).toList();
            return classes.getOrCreateUnionOf(ranges).orElseThrow().getIri();
        }

        return sortedRanges.getFirst();
    }

    /**
     * Maps a range IRI to its scalar name through its short IRI; null when it is not a known
     * datatype.
     */
    private String getDataType(IRI rangeClass) {
        return dataTypes.get(shortIri(rangeClass.stringValue()));
    }

    /**
     * Property based logic - given property,  find the domain and add it to the class type
     *
     * @param prop property
     */
    private void assignPropsToClassesBasedOnPropertyDomain(final Properties.Property prop) {
        // Private properties are hidden with a warning and never attached to any class.
        if (ontology.isPrivateProperty(prop)) {
            prop.setHidden();
            warn("private.property", prop.getShortIri());
            return;
        }

        if (prop.isShaclProperty()) {
            assignShaclPropertiesToDomains(prop);
        } else {
            // OWL properties get one reference per domain class returned by the data access. Shape
            // nodes are skipped because their target classes carry the property, and a class
            // replaced by its superClass has the reference put on that superClass. Each reference
            // merges the global property's data, and the global property is hidden, so only
            // per-class references stay visible.
            List<Value> domains = dataAccess.findDomainClasses(prop.getIri(), ontology);
            for (Value domain : domains) {
                Classes.Class domainClass = getOrCreateClass((IRI) domain);
                if (domainClass.isShaclShape()) {
                    //we do not need shape nodes, we have target classes
                    continue;
                }

                if (domainClass.getSuperClass() != null) {
                    // this happens when superClass transformation is applied
                    domainClass = domainClass.getSuperClass();
                }
                Properties.Property property = prop.addReference(domainClass.getIri());
                property.mergePropertyFrom(prop);
                prop.setHidden();
                domainClass.addProperty(property);
            }
        }
    }

    /**
     * Attaches a SHACL property to each domain that the data access resolves for it.
     */
    private void assignShaclPropertiesToDomains(Properties.Property prop) {
        for (IRI domain : dataAccess.resolveShaclPropertyDomain(prop.getIri(), ontology).toList()) {
            assignShaclPropertyToDomain(prop, domain);
        }
    }

    /**
     * Complex and inverse paths must end up with a usable name and are attached as direct
     * references, or skipped when the name checks return true. A plain path gets a reference named
     * like the shape property that merges in the shape property and then the global property for
     * its predicate, and both are hidden. The reference is protected when either is protected or
     * an object range is a disallowed type. Properties of none of these forms are not attached.
     */
    private void assignShaclPropertyToDomain(Properties.Property prop, IRI domain) {
        Classes.Class domainClass = getOrCreateClass(domain);
        if (domainClass.getSuperClass() != null) {
            // this happens when superClass transformation is applied
            domainClass = domainClass.getSuperClass();
        }

        if (prop.isComplexPath()) {
            if (checkShaclComplexPathPropertyName(prop, domainClass)) {
                return;
            }

            domainClass.addProperty(prop.addDirectReference(domainClass.getIri()));
        } else if (prop.isInversePath()) {
            if (checkShaclInverseProperty(prop, domainClass)) {
                return;
            }

            domainClass.addProperty(prop.addDirectReference(domainClass.getIri()));
        } else if (prop.getRdfProp() != null) {
            String rdfProp = prop.getRdfProp();
            Properties.Property newPropertyRef = prop.addReference(domainClass.getIri());
            newPropertyRef.setName(prop.getName());

            IRI iri = namespaces.iri(rdfProp);
            Properties.Property refProp = properties.getOrCreateProp(iri);
            refProp.setHidden();
            prop.setHidden();

            newPropertyRef.mergePropertyFrom(prop);
            newPropertyRef.mergePropertyFrom(refProp);

            domainClass.addProperty(newPropertyRef);

            if (ontology.isProtectedProperty(refProp) || ontology.isProtectedProperty(prop) ||
                    (prop.isObjectPropertyKind() && prop.getRange() != null && !isTypeAllowed(namespaces.iri(prop.getRange())))
            ) {
                newPropertyRef.setAsProtected();
            }
        }
    }

    /**
     * Returns true when the property must be skipped. If the alias names a property in the model,
     * the alias takes that property's name; otherwise it becomes a SPARQL template. An unnamed
     * property takes a name from its label and is skipped if that name is taken. Without a label
     * it becomes "inverseOf_" plus the alias with ':' replaced by '_', so "ex:parent" gives
     * "inverseOf_ex_parent". Generated names are warned about.
     */
    private boolean checkShaclInverseProperty(Properties.Property prop, Classes.Class domainClass) {
        String inverseAlias = prop.getInverseAlias();
        IRI iri = namespaces.iri(inverseAlias);
        boolean inversePropertyInModel = properties.contains(iri);
        String inverseAliasPropName = inverseAlias;

        if (inversePropertyInModel) {
            Properties.Property inverseAliasProp = properties.getOrCreateProp(iri);
            prop.setInverseAlias(inverseAliasProp.getName());
            inverseAliasPropName = inverseAliasProp.getName();
        } else {
            prop.convertInverseAliasToSparqlTemplate();
        }

        if (prop.getName() == null) {
            //we have inverse property that needs to have variable name because we do not know which class will use this property
            if (prop.getLabel() != null) {
                String tmpName = labelToName(prop.getLabel());
                if (domainClass.containsPropertyByName(tmpName)) {
                    warn("property.duplicate.name", domainClass.getShortIri(), "^" + inverseAlias);
                    return true;
                } else {
                    prop.setName(tmpName);
                }
            } else {
                prop.setName("inverseOf_" + inverseAliasPropName.replace(":", "_"));
            }

            warn("property.missing.graphqlName", domainClass.getShortIri(), "^" + inverseAlias, prop.getName());
        } else {
            tryFixShaclPropertyName(prop, domainClass);
        }

        return false;
    }

    private String labelToName(String label) {
        return namespaces.propertyLabelToName(label);
    }

    /**
     * Unnamed inline properties need a label: with none, the property is skipped with a warning,
     * and a label-derived name already used on the class also skips it. In every kept case the
     * shape naming conversion is attempted afterwards.
     */
    private boolean checkShaclComplexPathPropertyName(Properties.Property prop, Classes.Class domainClass) {
        if (prop.isInlineShaclProperty() && prop.getName() == null) {
            //we have inline property that needs to have variable name because we do not know which class will use this property
            if (prop.getLabel() == null) {
                warn("property.missing.required.graphqlName", domainClass.getShortIri(), prop.getRdfProp());
                return true;
            } else {
                String tmpName = labelToName(prop.getLabel());
                if (domainClass.containsPropertyByName(tmpName)) {
                    warn("property.duplicate.name", domainClass.getShortIri(), prop.getRdfProp());
                    return true;
                } else {
                    prop.setName(tmpName);
                    warn("property.missing.graphqlName", domainClass.getShortIri(), prop.getRdfProp(), prop.getName());
                }
            }
        }

        tryFixShaclPropertyName(prop, domainClass);

        return false;
    }

    /**
     * The converted name is applied only when one is produced and the class has no property of
     * that name yet; otherwise the current name stays.
     */
    private void tryFixShaclPropertyName(Properties.Property property, Classes.Class domainClass) {
        // try to generate name for shacl property to conform to naming rules
        String name = namespaces.convertShaclPropertyName(property.getIri(), domainClass.getIri());
        if (name == null) {
            return; // cannot be fixed
        }

        if (!domainClass.containsPropertyByName(name)) {
            property.setName(name);
        }
    }

    private boolean isTypeAllowed(Value type) {
        return classes.isTypeAllowed(type);
    }

    /**
     * For each known class, every OWL restriction reported by the data access is applied to the
     * restricted property on that class.
     */
    private void addPropsToClassesBasedOnOwlRestrictions() throws ConversionException {
        for (final Classes.Class clazz : classes.values()) {
            final IRI classIri = clazz.getIri();
            List<OwlRestrictionsInfo> owlRestrictions = dataAccess.getOwlRestrictions(classIri);
            for (OwlRestrictionsInfo owlRestriction : owlRestrictions) {
                processClassRestrictionPropertyTriple(owlRestriction);
            }
        }
    }

    /**
     * Each part of a restriction is applied on its own. An at-least-one requirement sets min 1,
     * and class and datatype ranges are applied one by one. A range list is resolved as a whole,
     * and the max and min setters are called once per value, in order.
     */
    private void processClassRestrictionPropertyTriple(OwlRestrictionsInfo info) throws ConversionException {
        final IRI classIri = info.getTypeIri();
        final IRI onProperty = info.getPropertyIri();
        if (info.isAtLeastOneValueRequired()) {
            processClassRestrictionPropertyTripleObjectReference(classIri, onProperty);
        }
        if (info.getPossibleClassRanges() != null) {
            info.getPossibleClassRanges().forEach((range) -> setPropRangeBasedOnOwlRestrictions(classIri, onProperty, range));
        }
        if (info.getPossibleDatatypeRanges() != null) {
            info.getPossibleDatatypeRanges().forEach((range) -> setPropDataRangeBasedOnOwlRestrictions(classIri, onProperty, range));
        }
        if (info.getPossibleRanges() != null) {
            setPropRangeBasedOnOwlRestrictions(classIri, onProperty, info.getPossibleRanges());
        }
        if (info.getMaxCardinality() != null) {
            Properties.Property prop = getOrCreateProperty(classIri, onProperty);
            info.getMaxCardinality().forEach(prop::setMax);
        }
        if (info.getMinCardinality() != null) {
            Properties.Property prop = getOrCreateProperty(classIri, onProperty);
            info.getMinCardinality().forEach(prop::setMin);
        }
    }

    /**
     * Looks the class up by IRI, moves to its superClass when one is set, and returns its property
     * for this IRI, adding it as a reference of the global property when missing.
     */
    private Properties.Property getOrCreateProperty(final IRI classIri, final IRI propertyIri) {
        Classes.Class domainClass = classes.get(classIri);
        if (domainClass.getSuperClass() != null) {
            // this happens when superClass transformation is applied
            domainClass = domainClass.getSuperClass();
        }

        return domainClass.getOrAddProperty(propertyIri, domain -> properties.getOrCreateProp(propertyIri).addReference(domain));
    }

    /**
     * Datatype IRIs cannot own properties, so only class IRIs get the min-1 requirement.
     */
    private void processClassRestrictionPropertyTripleObjectReference(IRI classIri, IRI onProperty) {
        if (Utils.iriIsNotDatatype(classIri)) {
            Properties.Property newProperty = getOrCreateProperty(classIri, onProperty);
            if (newProperty != null) {
                newProperty.setMin(1);
            }
        }
    }

    /**
     * Private range classes are ignored. A class range is created if needed and set by name,
     * following a superClass; datatype ranges go to the datatype variant.
     */
    private void setPropRangeBasedOnOwlRestrictions(IRI classIri, IRI onProperty, IRI rangeClassIri) {
        if (Utils.iriIsNotDatatype(rangeClassIri)) {
            // Check if class is private
            if (classes.isPrivate(rangeClassIri)) {
                return;
            }
            String rangeClassName = getOrCreateClass(rangeClassIri).getName();
            Properties.Property newProperty = getOrCreateProperty(classIri, onProperty);
            setRangeIfNeeded(newProperty, classes.get(rangeClassName));
        } else {
            setPropDataRangeBasedOnOwlRestrictions(classIri, onProperty, rangeClassIri);
        }
    }

    /**
     * An empty list does nothing and a single range is handled alone. All-class lists are filtered
     * to allowed types and resolved like several declared ranges. All-datatype lists become a
     * union scalar that is registered in dataTypes and set as the range. A mix of classes and
     * datatypes is ignored.
     */
    private void setPropRangeBasedOnOwlRestrictions(IRI classIri, IRI onProperty, List<IRI> ranges) throws ConversionException {
        if (ranges.isEmpty()) {
            return;
        }

        if (ranges.size() == 1) {
            setPropRangeBasedOnOwlRestrictions(classIri, onProperty, ranges.getFirst());
        } else if (ranges.stream().allMatch(Utils::iriIsNotDatatype)) {
            List<IRI> allowedRanges = ranges.stream().filter(this::isTypeAllowed).toList();
            Properties.Property property = getOrCreateProperty(classIri, onProperty);
            resolveRangeFromMultipleRanges(property, allowedRanges, isObjectProp(property));
        } else if (ranges.stream().allMatch(Utils::isDatatype)) {
            //create a union of primitives
            String unionType = scalars.getOrCreateDataTypeUnion(new HashSet<>(ranges));
            dataTypes.putIfAbsent(shortIri("http://www.zenvatra.com/semantic-object/scalars/" + unionType), unionType);
            Properties.Property property = getOrCreateProperty(classIri, onProperty);
            property.setRange(unionType);
        }
    }

    /**
     * Non-datatype IRIs are ignored. The range becomes the mapped scalar, which is null for
     * unknown or ignored datatypes.
     */
    private void setPropDataRangeBasedOnOwlRestrictions(IRI classIri, IRI onProperty, IRI rangeDatatype) {
        if (Utils.iriIsNotDatatype(rangeDatatype)) {
            return;
        }

        Properties.Property newProperty = getOrCreateProperty(classIri, onProperty);
        newProperty.setRange(getDataTypeOfRange(newProperty, rangeDatatype));
    }

    /**
     * Always sets the range to the class name, after moving to the superClass when one is set.
     */
    private void setRangeIfNeeded(Properties.Property newProperty, Classes.Class rangeClass) {
        if (rangeClass.getSuperClass() != null) {
            // this happens when superClass transformation is applied
            rangeClass = rangeClass.getSuperClass();
        }
        newProperty.setRange(rangeClass.getName());
    }

    private Classes.Class getOrCreateClass(IRI classIri) {
        return classes.getOrCreateClass(classIri);
    }

    private String shortIri(String iri) {
        return namespaces.shortIri(iri);
    }

    private void warn(String template, Object... args) {
        this.messages.add(Message.warning(template, args));
    }

    /**
     * Output of convert: the YAML schema string and the messages list, which is the converter's
     * own list and not a copy.
     */
    public static class Result {
        private final String schema;
        private final List<Message> messages;

        Result(String schema, List<Message> messages) {
            this.schema = schema;
            this.messages = messages;
        }

        public String getSchema() {
            return schema;
        }

        public List<Message> getMessages() {
            return messages;
        }
    }

    /**
     * Collects arguments for the converter. build checks them and, before each failure, closes a
     * supplied data access so it is not left open when no converter is returned.
     */
    public static class Builder {
        private final List<InputOntology> ontologies = new LinkedList<>();
        private String vocPfx;
        private String id;
        private String label;
        private String description;
        private String lang;
        private String stringMode;
        private DataAccess dataAccess;
        private List<NamespaceMapping> prefixes;

        public Owl2SomlConverter build() {
            if (ontologies.isEmpty()) {
                closeDataAccessIfNeeded();
                throw new InvalidArgumentException(ErrorMessages.get("arguments.ontologies.missing"));
            }

            // With NONE there is no vocabulary prefix for buildSoml to fall back on for the schema
            // id, so an id is required.
            if (NO_VOC.equals(vocPfx) && id == null) {
                closeDataAccessIfNeeded();
                throw new InvalidArgumentException(ErrorMessages.get("arguments.missingIdWithNoneVoc"));
            }

            if (stringMode != null && !Constants.STRING_TYPES.contains(stringMode)) {
                closeDataAccessIfNeeded();
                throw new InvalidArgumentException(ErrorMessages.get("arguments.invalidStringMode", Constants.STRING_TYPES.stream().collect(Collectors.joining("', '", "'", "'")), stringMode));
            }

            // A non-blank lang is rejected together with the plain "string" mode.
            if (StringUtils.isNotBlank(lang) && "string".equals(stringMode)) {
                closeDataAccessIfNeeded();
                throw new InvalidArgumentException(ErrorMessages.get("arguments.invalidUseOfLangArg"));
            }

            // Any input ontology that reports an ontology id needs an externally supplied data
            // access; the in-memory default is not accepted for it.
            if (ontologies.stream().anyMatch(ont -> ont.getOntologyId() != null) && dataAccess == null) {
                closeDataAccessIfNeeded();
                throw new InvalidArgumentException(ErrorMessages.get("arguments.externalDataAccess"));
            }

            return new Owl2SomlConverter(this);
        }

        private void closeDataAccessIfNeeded() {
            if (dataAccess != null) {
                dataAccess.close();
            }
        }

        /**
         * Each ontology call appends another input, and the three kinds of source can be mixed.
         */
        public Builder ontology(Model ontology) {
            this.ontologies.add(new InputOntology(ontology));
            return this;
        }

        public Builder ontology(IRI ontologyGraph) {
            this.ontologies.add(new InputOntology(ontologyGraph));
            return this;
        }

        public Builder ontology(String resourceName, InputStream inputStream) {
            this.ontologies.add(new InputOntology(resourceName, inputStream));
            return this;
        }

        public Builder vocPfx(String vocPfx) {
            this.vocPfx = vocPfx;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder stringMode(String stringMode) {
            this.stringMode = stringMode;
            return this;
        }

        public Builder lang(String lang) {
            this.lang = lang;
            return this;
        }

        public Builder withDataAccess(DataAccess dataAccess) {
            this.dataAccess = dataAccess;
            return this;
        }

        /**
         * Replaces any earlier list rather than appending; the constructor reads it once.
         */
        public Builder addPrefixes(List<NamespaceMapping> prefixes) {
            this.prefixes = prefixes;
            return this;
        }
    }
}
