/*
 * Builds the set of object types for a SOML/GraphQL schema from RDF classes and SHACL shapes, and
 * indexes them both by IRI and by generated name. collect must run first. It reads candidate
 * classes and shapes through DataAccess and links each target class to its shapes. It then wires
 * parent links, inserting abstract interface classes where needed, and merges entries that share a
 * name. Later passes (extractAdditionalClassData, renaming, multi-type and union creation) change
 * both indexes and the public, protected and private shape sets held by the Ontology's
 * GraphQlSchema. toSomlObjects then turns the allowed, non-private, reachable classes into nested
 * maps keyed by name.
 */
package com.zenvatra.platform.owl2soml;

import static java.util.function.Predicate.isEqual;
import static java.util.function.Predicate.not;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.jetbrains.annotations.NotNull;

/**
 * Both indexes point at the same Class instances, but they are not kept in step. classesByIri
 * holds every class ever created, including generated interfaces and shapes. After collect,
 * classesByName holds only the merged survivors, so the two maps can differ in size and content.
 */
public class Classes {
    /**
     * Appended to a parent's GraphQL type name, and the result is passed to namespaces.iri to
     * build the IRI of the generated abstract superclass. For example, a parent named Person gets
     * an interface named PersonInterface.
     */
    public static final String INTERFACE_SUFFIX = "Interface";
    private final Ontology ontology;
    private final Namespaces namespaces;
    private final DataAccess dataAccess;
    /**
     * A shared list; this class only appends warnings to it, such as an ambiguous multi-type
     * match.
     */
    private final List<Message> messages;
    /**
     * Insertion-ordered, so iteration follows the order in which classes were discovered or
     * generated.
     */
    private final Map<IRI, Classes.Class> classesByIri = new LinkedHashMap<>();
    /**
     * A TreeMap, so names come out sorted. It is not final because collect replaces it wholesale
     * with the merged result.
     */
    private Map<String, Classes.Class> classesByName = new TreeMap<>();

    Classes(Ontology ontology, Namespaces namespaces, DataAccess dataAccess, List<Message> messages) {
        this.ontology = ontology;
        this.namespaces = namespaces;
        this.dataAccess = dataAccess;
        this.messages = messages;
    }

    /**
     * Order matters here. Explicit classes must exist before createSuperClasses runs, because the
     * child-to-parent map is built from classesByIri. Generated interfaces are placed only in
     * classesByIri, so the grouping step below is what first gives them a name entry.
     */
    void collect() {
        this.findExplicitClassesInModel();
        this.createSuperClasses();

        // Groups every known class by name. For example, a class and a shape that both resolve to
        // the name Person land in one list and are merged into a single type.
        Map<String, List<Classes.Class>> groupedByName = this.classesByIri.values().stream().collect(Collectors.groupingBy(Classes.Class::getName));
        Set<String> invalidShapes = new HashSet<>();
        // Each group's key is the name its merged class carries, so the keep-first merge function
        // only matters if two groups produce the same name. The TreeMap keeps the result sorted.
        this.classesByName = groupedByName.values().stream()
                .map(list -> this.mergeClassesWithSameNames(list, invalidShapes))
                .collect(Collectors.toMap(Classes.Class::getName, Function.identity(), (v1, v2) -> v1, TreeMap::new));
        // primary.shapes can also hold shapes attached earlier through addShape, whose names
        // differ from the primary's. Those names are dropped here so the shapes are not emitted as
        // types of their own.
        classesByName.keySet().removeAll(invalidShapes);
    }

    /**
     * Collapses a same-name group into one class. A lone class is returned unchanged. Otherwise a
     * non-shape class is preferred as the primary and the remaining members contribute their types
     * and shapes to it.
     */
    private Classes.Class mergeClassesWithSameNames(List<Classes.Class> classes, Set<String> invalidShapes) {
        if (classes.size() == 1) {
            return classes.getFirst();
        }
        List<Classes.Class> types = classes.stream().filter(not(Classes.Class::isShaclShape)).toList();
        List<Classes.Class> shapes = classes.stream().filter(Classes.Class::isShaclShape).toList();

        Classes.Class primary;
        // The two filtered lists split the input between them, so both are empty only when the
        // input list itself is empty.
        if (types.isEmpty() && shapes.isEmpty()) {
            throw new IllegalArgumentException("Unsupported types: " + classes);
        } else if (types.isEmpty()) {
            primary = shapes.getFirst();
        } else {
            primary = types.getFirst();
        }

        // Each non-shape member contributes its SOML type strings, or its short IRI if it has
        // none. setType turns a single value into a sorted set once a second, different value
        // arrives.
        types.stream()
                .flatMap(type -> type.getTypes().isEmpty() ? Stream.of(type.getShortIri()) : type.getTypes().stream())
                .forEach(primary::setType);

        // putIfAbsent keeps the first shape seen for each IRI.
        shapes.forEach(shape -> primary.shapes.putIfAbsent(shape.getIri(), shape));

        // Collects the names of absorbed shapes that differ from the primary's name; collect then
        // removes these from the name index.
        primary.shapes.values().stream()
                .map(Classes.Class::getName)
                .filter(not(isEqual(primary.getName())))
                .forEach(invalidShapes::add);

        return primary;
    }

    /**
     * Returns a snapshot list, so classes added to the map while a caller iterates do not disturb
     * that iteration.
     */
    Collection<Classes.Class> values() {
        return new ArrayList<>(this.classesByName.values());
    }

    /**
     * A null name is answered directly, because TreeMap.get(null) throws a NullPointerException
     * under natural ordering.
     */
    Classes.Class get(String name) {
        if (name == null) {
            return null;
        } else
            return this.classesByName.get(name);
    }

    Classes.Class get(IRI iri) {
        if (iri == null) {
            return null;
        } else
            return this.classesByIri.get(iri);
    }

    /**
     * For an IRI that is not a known class, the name is derived from the IRI string by the
     * namespaces helper instead.
     */
    String getTypeName(IRI type) {
        return this.contains(type) ?
                this.get(type).getName() : this.namespaces.gqlName(type.stringValue());
    }

    /**
     * Registers the new class in both indexes under the name it received during construction. Any
     * existing entry with the same name in classesByName is replaced.
     */
    Classes.Class add(IRI iri) {
        Classes.Class clazz = new Classes.Class(iri);
        this.classesByIri.put(iri, clazz);
        this.classesByName.put(clazz.getName(), clazz);
        return clazz;
    }

    boolean contains(IRI iri) {
        return this.classesByIri.containsKey(iri);
    }

    boolean containsByName(String name) {
        return this.classesByName.containsKey(name);
    }

    /**
     * A known class counts as valid only if the configuration does not list it as a custom data
     * type.
     */
    public boolean isValidClass(IRI typeIri) {
        return this.contains(typeIri) && !this.dataAccess.getConfig().getCustomDataTypes().contains(typeIri);
    }

    /**
     * Collects properties only from classes that would actually be serialized, so properties of
     * private or unreachable classes are left out.
     */
    Stream<Properties.Property> getUsedProperties() {
        return this.getApplicableClassesForSerialization().stream()
                .filter(this::isTypeAllowed)
                .flatMap(clazz -> clazz.resolveProperties().values().stream());
    }

    /**
     * The keys are class names in sorted order. The values are the per-class maps built by
     * Class.toSomlObject.
     */
    Map<String, Object> toSomlObjects() {
        Map<String, Object> somlObjects = new TreeMap<>();
        for (Classes.Class clazz : this.getApplicableClassesForSerialization()) {
            if (this.isTypeAllowed(clazz)) {
                somlObjects.put(clazz.getName(), clazz.toSomlObject());
            }
        }
        return somlObjects;
    }

    @NotNull
    private List<Classes.Class> getApplicableClassesForSerialization() {
        // Works on a copy so that removals never touch classesByName.
        List<Classes.Class> classesCopy = new LinkedList<>(this.classesByName.values());
        classesCopy.removeIf(type -> this.ontology.getGraphQlSchema().getPrivateShapes().contains(type.getIri()));

        if (!this.ontology.getGraphQlSchema().getProtectedShapes().isEmpty()) {
            classesCopy.stream()
                    .filter(type -> this.ontology.getGraphQlSchema().getProtectedShapes().contains(type.getIri()) ||
                            this.ontology.getGraphQlSchema().getProtectedClasses().contains(type.getIri()))
                    .forEach(Classes.Class::setProtected);

            // A fixed snapshot is used as the candidate set, so the removeIf below does not shrink
            // the pool of referencing classes while it runs.
            List<Classes.Class> copy = new ArrayList<>(classesCopy);
            classesCopy.removeIf(type -> !this.isProtectedClassReferenced(type, copy));
        }

        return classesCopy;
    }

    /**
     * Decides reachability by walking backwards through property references. With each step the
     * candidate pool narrows to the classes that reference the current class.
     */
    private boolean isProtectedClassReferenced(Classes.Class clazz, Collection<Classes.Class> candidates) {
        if (clazz.isPublic() || clazz.isProtected()) {
            return true;
        }
        Set<Classes.Class> referencedInTypes = candidates.stream()
                .filter(type -> type != clazz)
                .filter(type -> type.hasTypeReferenceOf(clazz.getName()))
                .collect(Collectors.toSet());


        if (referencedInTypes.isEmpty()) {
            return false;
        }
        if (referencedInTypes.stream().anyMatch(type -> type.isPublic() || type.isProtected())) {
            return true;
        }
        // None of the direct referrers is public or protected, so the search recurses into each
        // referrer, limited to the referrers found at this level.
        return referencedInTypes.stream().anyMatch(reference -> this.isProtectedClassReferenced(reference, referencedInTypes));
    }

    /**
     * Unlike serialization, this filter does not remove private shapes; it applies only the
     * Ontology's allowed-type check.
     */
    List<Classes.Class> getAllowedClasses() {
        return this.classesByName.values().stream().filter(this::isTypeAllowed).toList();
    }

    /**
     * With no type definitions in the schema, every explicit class found by DataAccess is taken.
     * Otherwise the configured public and protected shapes and classes are widened with the shapes
     * and types they reference, and the private and deactivated ones are then removed.
     */
    private void findExplicitClassesInModel() {
        GraphQlSchema graphQlSchema = this.ontology.getGraphQlSchema();
        boolean hasTypeDefinitions = !graphQlSchema.isEmpty();
        Set<IRI> classesIris = new LinkedHashSet<>();
        if (!hasTypeDefinitions) {
            classesIris = this.dataAccess.findAllExplicitClasses(graphQlSchema, this.ontology);
        } else {
            // The four node lookups take shapes reachable from the configured shapes, and from the
            // configured classes. The two type lookups take classes referenced by the configured
            // shapes.
            Set<IRI> relatedPublicShapes = this.dataAccess.findReferencedShaclNodes(graphQlSchema.getPublicShapes()).collect(Collectors.toSet());
            Set<IRI> relatedProtectedShapes = this.dataAccess.findReferencedShaclNodes(graphQlSchema.getProtectedShapes()).collect(Collectors.toSet());
            Set<IRI> publicShapes = this.dataAccess.findReferencedShaclNodes(graphQlSchema.getPublicClasses()).collect(Collectors.toSet());
            Set<IRI> protectedShapes = this.dataAccess.findReferencedShaclNodes(graphQlSchema.getProtectedClasses()).collect(Collectors.toSet());

            Set<IRI> relatedPublicTypes = this.dataAccess.findReferencedShaclTypes(graphQlSchema.getPublicShapes()).collect(Collectors.toSet());
            Set<IRI> relatedProtectedTypes = this.dataAccess.findReferencedShaclTypes(graphQlSchema.getProtectedShapes()).collect(Collectors.toSet());

            // These sets are changed in place on the schema, so later checks in resolveParentClass
            // and getApplicableClassesForSerialization see the widened sets.
            graphQlSchema.getPublicShapes().addAll(relatedPublicShapes);
            graphQlSchema.getPublicShapes().addAll(publicShapes);
            graphQlSchema.getProtectedShapes().addAll(relatedProtectedShapes);
            graphQlSchema.getProtectedShapes().addAll(protectedShapes);
            graphQlSchema.getPublicClasses().addAll(relatedPublicTypes);
            graphQlSchema.getProtectedClasses().addAll(relatedProtectedTypes);

            classesIris.addAll(graphQlSchema.getPublicShapes());
            classesIris.addAll(graphQlSchema.getPublicClasses());
            classesIris.addAll(graphQlSchema.getProtectedShapes());
            classesIris.addAll(graphQlSchema.getProtectedClasses());
            // Exclusion is applied after widening, so a private or deactivated shape is dropped
            // even when another configured shape references it.
            classesIris.removeIf(graphQlSchema.getPrivateShapes()::contains);
            classesIris.removeIf(this.dataAccess.getDeactivatedShapes()::contains);
        }
        // classesIris is a Set, so toMap meets no duplicate keys. Each Class constructor reads its
        // own metadata from DataAccess.
        this.classesByIri.putAll(classesIris.stream().collect(Collectors.toMap(iri -> iri, Classes.Class::new)));
        // Links each target class to its shapes. getOrCreateClass adds any class or shape not
        // collected above. addShape throws if a shape already targets a different class.
        Map<IRI, Set<IRI>> classToShapes = this.dataAccess.getTargetClassToShapes(classesIris);
        classToShapes.forEach((classIri, shapes) -> {
            Classes.Class type = getOrCreateClass(classIri);
            shapes.forEach(iri -> type.addShape(getOrCreateClass(iri)));
        });
    }

    /**
     * Processes parent links in layers so that a class is handled only after its parents have
     * been. For example, with A→B and B→C, B is processed first because its parent C is not itself
     * a pending child, and A follows in the next round.
     */
    private void createSuperClasses() {
        Map<Classes.Class, List<IRI>> classesWithParents = this.createChildParentsMap();
        while (!classesWithParents.isEmpty()) {
            Map<Classes.Class, List<IRI>> mostSignificantClasses = this.extractMostSignificantClasses(classesWithParents);
            for (Map.Entry<Classes.Class, List<IRI>> classParentsPair : mostSignificantClasses.entrySet()) {
                for (IRI parentId : classParentsPair.getValue()) {
                    Classes.Class subClass = classParentsPair.getKey();
                    // A deactivated subclass gets no parent links, though it is still removed from
                    // the pending map.
                    if (!this.dataAccess.isDeactivated(subClass.getIri())) {
                        subClass.addParent(resolveParentClass(parentId));
                    }
                }
            }
        }
    }

    /**
     * Picks the entries whose parent IRIs name no other pending child and removes them from the
     * pending map. If none qualify, as in a cycle A→B, B→A, it takes everything that remains at
     * once. That guarantees the loop in createSuperClasses ends.
     */
    private Map<Classes.Class, List<IRI>> extractMostSignificantClasses(Map<Classes.Class, List<IRI>> classesWithParents) {
        Set<IRI> children = classesWithParents.keySet().stream().map(Classes.Class::getIri).collect(Collectors.toSet());
        Map<Classes.Class, List<IRI>> mostSignificant = new LinkedHashMap<>();
        for (Map.Entry<Classes.Class, List<IRI>> pair : classesWithParents.entrySet()) {
            if (pair.getValue().stream().noneMatch(children::contains)) {
                mostSignificant.put(pair.getKey(), pair.getValue());
            }
        }
        if (mostSignificant.isEmpty()) {
            mostSignificant.putAll(classesWithParents);
            classesWithParents.clear();
            return mostSignificant;
        }
        mostSignificant.keySet().forEach(classesWithParents::remove);
        return mostSignificant;
    }

    /**
     * Includes only allowed classes that declare parent IRIs. Sorting by short IRI gives a
     * repeatable processing order, and each IRI list is copied so the pending map owns its own
     * lists.
     */
    private Map<Classes.Class, List<IRI>> createChildParentsMap() {
        return this.classesByIri.values().stream()
                .filter(concreteClass -> this.isTypeAllowed(concreteClass.getIri()))
                .filter(Classes.Class::hasParents)
                .sorted(Comparator.comparing(Classes.Class::getShortIri))
                .collect(Collectors.toMap(
                        Function.identity(),
                        type -> new LinkedList<>(type.getParentIris()),
                        (iris, otherIris) -> iris, LinkedHashMap::new));
    }

    /**
     * With forceInterfaceTypes on, the parent itself is made abstract unless DataAccess explicitly
     * reports it as not an interface. With the option off, the parent is used directly only when
     * it is explicitly reported as one. In every other case a generated interface stands in. For
     * example, with the option off and no answer from DataAccess, the child is linked to
     * PersonInterface instead of Person.
     */
    private Classes.Class resolveParentClass(IRI parentId) {
        Optional<Boolean> isInterfaceType = this.dataAccess.isInterfaceType(parentId);
        Classes.Class parent;
        if (this.dataAccess.getConfig().getForceInterfaceTypes() && isInterfaceType.filter(isEqual(false)).isEmpty() ||
                !this.dataAccess.getConfig().getForceInterfaceTypes() && isInterfaceType.filter(isEqual(true)).isPresent()) {
            // Creates the parent if it was not collected, then gives it both its abstract kind and
            // its concrete type, label and description straight away.
            parent = this.classesByIri.computeIfAbsent(parentId, Classes.Class::new);
            parent.setAbstract();
            this.createAbstractClassObject(parent);
            this.createConcreteClassObjects(parent);
        } else {
            IRI chosenParentInterfaceIri = this.namespaces.iri(this.dataAccess.gqlTypeName(parentId) + INTERFACE_SUFFIX);
            // The generated interface inherits the parent's visibility: public if the parent is
            // public, and protected if it is protected.
            if (this.ontology.getGraphQlSchema().getPublicShapes().contains(parentId) || this.ontology.getGraphQlSchema().getPublicClasses().contains(parentId)) {
                this.ontology.getGraphQlSchema().getPublicShapes().add(chosenParentInterfaceIri);
            }
            if (this.ontology.getGraphQlSchema().getProtectedShapes().contains(parentId) || this.ontology.getGraphQlSchema().getProtectedClasses().contains(parentId)) {
                this.ontology.getGraphQlSchema().getProtectedShapes().add(chosenParentInterfaceIri);
            }
            // The interface is created only once per parent; later children of the same parent
            // reuse it.
            if (!this.classesByIri.containsKey(chosenParentInterfaceIri)) {
                this.createSuperClass(parentId, chosenParentInterfaceIri);
            }
            parent = this.classesByIri.get(chosenParentInterfaceIri);
        }
        return parent;
    }

    /**
     * Inserts an interface between a concrete class and its parents. The interface takes over the
     * class's current parents, and the class keeps only the interface as parent. For example,
     * Person with parent Agent becomes Person→PersonInterface→Agent. The interface goes into
     * classesByIri only.
     */
    private void createSuperClass(IRI concreteClassIri, IRI classInterfaceIri) {
        Classes.Class concreteClass = this.classesByIri.computeIfAbsent(concreteClassIri, Classes.Class::new);
        Classes.Class classInterface = new Classes.Class(classInterfaceIri);
        classInterface.setAbstract();
        classInterface.setDescription("Abstract superclass of " + this.dataAccess.gqlTypeName(concreteClassIri));
        concreteClass.getParents().forEach(classInterface::addParent);
        this.classesByIri.put(classInterface.getIri(), classInterface);
        // overrideParents also removes the class from its old parents' children sets, so they do
        // not keep stale links.
        concreteClass.overrideParents(classInterface);
        // superClass and childClass are linked both ways. setSuperClass also passes the interface
        // on to the class's shapes.
        concreteClass.setSuperClass(classInterface);
        classInterface.setChildClass(concreteClass);
    }

    /**
     * Iterates a snapshot, because createConcreteClassObjects may hide classes while the loop
     * runs.
     */
    void extractAdditionalClassData() {
        for (Classes.Class clazz : this.values()) {
            if (clazz.isAbstract()) {
                this.createAbstractClassObject(clazz);
            } else {
                this.createConcreteClassObjects(clazz);
            }
        }
    }

    /**
     * For a shape with a target, the target class is hidden by adding it to the private shapes,
     * unless it is the same object, and the type becomes the target's short IRI. Without a target,
     * the class's own short IRI is used. Label and description are replaced only when DataAccess
     * supplies a value.
     */
    private void createConcreteClassObjects(Classes.Class clazz) {
        Optional<IRI> target = clazz.resolveTarget();
        if (target.isPresent()) {
            Classes.Class targetClass = this.get(target.get());
            if (targetClass != null && targetClass != clazz) {
                targetClass.setHidden();
            }
            clazz.setType(this.namespaces.shortIri(target.get().stringValue()));
        } else {
            clazz.setType(clazz.getShortIri());
        }
        this.dataAccess.getLabel(clazz.getIri()).ifPresent(clazz::setLabel);
        this.dataAccess.getDescription(clazz.getIri()).ifPresent(clazz::setDescription);
    }

    protected void createAbstractClassObject(Classes.Class clazz) {
        clazz.setKind("abstract");
    }

    /**
     * A class created here gets its type, label and description immediately, so callers never
     * receive a bare class.
     */
    Classes.Class getOrCreateClass(IRI classIri) {
        Classes.Class clazz = this.get(classIri);
        if (clazz == null) {
            clazz = this.add(classIri);
            this.createConcreteClassObjects(clazz);
        }
        return clazz;
    }

    /**
     * Finds or builds a class that inherits from all the given allowed classes. The name is built
     * from the sorted member names: each name is split on non-word characters, the parts are
     * capitalised and joined, and the results are joined with "And". For example, [Person,
     * ex-agent] sorts to [Person, ex-agent] and yields "PersonAndExAgent".
     */
    public Optional<Class> getOrCreateMultiType(List<Classes.Class> ranges) {
        List<Classes.Class> parentClasses = validateAndSortTypes(ranges);

        // Nothing is allowed, so there is no type to return.
        if (parentClasses.isEmpty()) {
            return Optional.empty();
        }
        // A single allowed class is returned as is, with no combined type created.
        if (parentClasses.size() == 1) {
            return Optional.ofNullable(parentClasses.get(0));
        }
        String childName = parentClasses.stream().map(Classes.Class::getName).map(name -> Stream.of(name.split("[\\W]+"))
                        .filter(StringUtils::isNotBlank)
                        .map(StringUtils::capitalize)
                        .collect(Collectors.joining()))
                .collect(Collectors.joining("And"));

        if (classesByName.containsKey(childName)) {
            return Optional.of(classesByName.get(childName));
        }

        // Reuses an existing class whose parents match the requested set exactly, compared by size
        // and by membership.
        List<Class> possibleMatches = classesByIri.values().stream()
                .filter(type -> {
                    List<Class> parents = type.getParents();
                    return parents.size() == parentClasses.size() &&
                            new HashSet<>(parents).containsAll(parentClasses);
                }).toList();
        if (possibleMatches.isEmpty()) {
            // The new class's IRI is the vocabulary IRI plus the derived name. gqlName is set
            // after construction, so it overrides any name read from metadata. The new class is
            // public only if every parent is public; otherwise it is recorded as a protected
            // shape.
            Class child = new Classes.Class(namespaces.iri(namespaces.getVocabIri() + childName));
            parentClasses.forEach(child::addParent);
            child.gqlName = childName;
            classesByName.put(child.getName(), child);
            classesByIri.put(child.getIri(), child);
            if (parentClasses.stream().allMatch(Classes.Class::isPublic)) {
                ontology.getGraphQlSchema().getPublicShapes().add(child.getIri());
            } else {
                ontology.getGraphQlSchema().getProtectedShapes().add(child.getIri());
            }
            return Optional.of(child);
        } else if (possibleMatches.size() == 1) {
            return Optional.of(possibleMatches.get(0));
        }
        // More than one class matches, so a warning is recorded and the first match is used.
        messages.add(Message.warning("property.and.reference.ambiguous", possibleMatches, parentClasses, possibleMatches.get(0)));
        return Optional.of(possibleMatches.get(0));
    }

    /**
     * Works like getOrCreateMultiType but builds a union, joining the names with "Or". An existing
     * union is found only by that derived name, not by comparing member sets.
     */
    public Optional<Classes.Class> getOrCreateUnionOf(List<Classes.Class> ranges) {
        List<Classes.Class> unionMemberClasses = validateAndSortTypes(ranges);

        if (unionMemberClasses.isEmpty()) {
            return Optional.empty();
        }
        if (unionMemberClasses.size() == 1) {
            return Optional.ofNullable(unionMemberClasses.getFirst());
        }
        String unionName = unionMemberClasses.stream().map(Classes.Class::getName).map(name -> Stream.of(name.split("[\\W]+"))
                        .filter(StringUtils::isNotBlank)
                        .map(StringUtils::capitalize)
                        .collect(Collectors.joining()))
                .collect(Collectors.joining("Or"));

        if (classesByName.containsKey(unionName)) {
            return Optional.of(classesByName.get(unionName));
        }

        Class union = new Class(namespaces.iri(namespaces.getVocabIri() + unionName));
        // The members were already filtered by validateAndSortTypes, so unionOf is assigned
        // directly instead of going through setUnionOf.
        union.unionOf = unionMemberClasses;
        union.kind = "union";
        union.gqlName = unionName;


        classesByName.put(union.getName(), union);
        classesByIri.put(union.getIri(), union);
        if (unionMemberClasses.stream().allMatch(Classes.Class::isPublic)) {
            ontology.getGraphQlSchema().getPublicShapes().add(union.getIri());
        } else {
            ontology.getGraphQlSchema().getProtectedShapes().add(union.getIri());
        }

        return Optional.of(union);
    }

    @NotNull
    private List<Classes.Class> validateAndSortTypes(List<Class> ranges) {
        return ranges.stream()
                .filter(this::isTypeAllowed)
                .sorted(Comparator.comparing(Class::getName))
                .toList();
    }

    /**
     * The ranges "iri", "string" and null are never compatible with a class. Otherwise a match is
     * an equal name, any union member that matches (checked recursively), or an ancestor with that
     * name. For example, Employee→PersonInterface→Agent is compatible with the range "Agent".
     */
    boolean isTypeCompatibleWith(@NotNull Classes.Class type, String range) {
        if (range == null || "iri".equals(range) || "string".equals(range)) {
            return false;
        }
        if (type.getName().equals(range)) {
            return true;
        }
        if (type.isUnion() && type.getUnionOf().stream().anyMatch(member -> isTypeCompatibleWith(member, range))) {
            return true;
        }
        return type.hasParent(range);
    }

    /**
     * The node is not registered in either index; only its metadata is read through DataAccess.
     */
    public AnonymousClass readAnonymousClass(Resource nodeIri) {
        AnonymousClass node = new AnonymousClass(nodeIri);
        this.dataAccess.readAnonymousClassMetadata(node, this.ontology);
        return node;
    }

    /**
     * Rebuilds the name index under the new names; putAll into the cleared TreeMap sorts them
     * again. The function is then applied a second time to every class keyed by IRI, which also
     * covers classes not present in the name index.
     */
    public void renameAllClasses(Function<Class, String> renameFunction) {
        Map<String, Class> copy = new LinkedHashMap<>();
        classesByName.forEach((name, type) -> {
            String newName = renameFunction.apply(type);
            if (!Objects.equals(name, newName)) {
                type.setGqlName(newName);
                copy.put(newName, type);
            } else {
                copy.put(name, type);
            }
        });
        classesByName.clear();
        classesByName.putAll(copy);

        classesByIri.values().forEach(type -> {
            String name = type.getName();
            String newName = renameFunction.apply(type);
            if (!Objects.equals(name, newName)) {
                type.setGqlName(newName);
            }
        });
    }

    /**
     * An inner, non-static class, so each instance reads namespaces, dataAccess and ontology from
     * its enclosing registry.
     */
    public class Class {
        private IRI iri;
        private String shortIri;
        private String gqlName;
        private String pattern;
        private String prefix;
        private String preferredNamespace;
        private boolean isAbstract = false;
        /**
         * Null means no parent links were ever added, and isRoot depends on that. removeParent
         * sets the list back to null when it becomes empty.
         */
        private List<Classes.Class> parents;
        /**
         * Set by createSuperClass: superClass points from a concrete class to its generated
         * interface, and childClass points back.
         */
        private Classes.Class superClass;
        private Classes.Class childClass;
        private Map<String, Properties.Property> properties;
        private Boolean shaclShape;
        private IRI shaclTarget;
        private String kind;
        /**
         * Holds null, a single String, or a sorted TreeSet once two different values have been
         * given to setType.
         */
        private Object type;
        private Object typeName;
        private String label;
        private String description;
        private String access;
        private Set<IRI> parentIris;
        private List<Classes.Class> unionOf;
        /**
         * Shapes attached to this class, keyed by shape IRI. Their properties, federated service
         * and service name are folded into this class's output.
         */
        private Map<IRI, Classes.Class> shapes = new LinkedHashMap<>();
        /**
         * Kept in step with parents by addParent, removeParent and overrideParents.
         */
        private Set<Classes.Class> children = new LinkedHashSet<>();
        private Value sparqlFederatedService;
        private String serviceName;


        /**
         * readClassMetadata receives the object only after iri and shortIri are set, so it can use
         * them.
         */
        Class(IRI iri) {
            this.iri = iri;
            if (iri != null) {
                this.shortIri = Classes.this.namespaces.shortIri(iri.stringValue());
            }
            Classes.this.dataAccess.readClassMetadata(this, Classes.this.ontology);
        }

        /**
         * Used only by AnonymousClass, which reads its metadata itself after storing its
         * identifier.
         */
        private Class() {
            this.iri = null;
            this.shortIri = null;
        }

        public void setUnionOf(List<Value> unionList) {
            // Disallowed members are skipped. Each remaining value is cast to IRI, so any other
            // kind of Value throws a ClassCastException. Members not yet known are created.
            unionOf = unionList.stream().filter(Classes.this::isTypeAllowed).map(IRI.class::cast).map(Classes.this::getOrCreateClass).collect(Collectors.toList());
        }

        public void addUnionMember(Value unionMember) {
            // The list is created even when the member is then rejected, so isUnion can see an
            // empty list.
            if (this.unionOf == null) {
                this.unionOf = new ArrayList<>();
            }
            if (Classes.this.isTypeAllowed(unionMember)) {
                this.unionOf.add(Classes.this.getOrCreateClass((IRI) unionMember));
            }
        }

        /**
         * A union is emitted with only access, kind, member names, label and description. Parents,
         * type and properties are left out.
         */
        Map<String, Object> toSomlObject() {
            Map<String, Object> object = new LinkedHashMap<>();
            if (this.unionOf != null) {
                Utils.putIfNotNull(object, "access", this.access);
                object.put("kind", "union");
                object.put("unionOf", this.unionOf.stream().map(Classes.Class::getName).toList());
                Utils.putIfNotNull(object, "label", this.label);
                Utils.putIfNotNull(object, "descr", this.description);
                return object;
            }

            if (this.parents != null) {
                // A single parent is emitted as a plain name and several as a sorted list, after
                // parents already implied by other listed parents have been dropped.
                List<Classes.Class> parentTypes = this.removeCovariantParents();
                if (parentTypes.size() == 1) {
                    object.put("inherits", parentTypes.get(0).getName());
                } else {
                    object.put("inherits", parentTypes.stream().map(Classes.Class::getName).sorted().toList());
                }
            }

            Utils.putIfNotNull(object, "access", this.access);
            Utils.putIfNotNull(object, "kind", this.kind);
            if (this.type instanceof String) {
                Utils.putIfNotNull(object, "type", this.type);
            } else if (this.type instanceof Set) {
                Utils.putIfNotNull(object, "type", new ArrayList<>((Set) this.type));
            }
            Utils.putIfNotNull(object, "label", this.label);
            Utils.putIfNotNull(object, "descr", this.description);
            Utils.putIfNotNull(object, "pattern", this.pattern);
            Utils.putIfNotNull(object, "prefix", this.prefix);
            Utils.putIfNotNull(object, "name", this.typeName);
            Utils.putIfNotNull(object, "sparqlFederatedService", getServiceName());

            // A default pattern is added only when no pattern is set and the prefix is mapped by
            // namespaces to something other than the preferred namespace. The pattern is the
            // preferred namespace followed by "${uuid()}".
            if (StringUtils.isNotBlank(this.prefix) && StringUtils.isNotBlank(this.preferredNamespace) &&
                    Classes.this.namespaces.getPrefix(this.prefix).filter(not(isEqual(this.preferredNamespace))).isPresent() &&
                    !StringUtils.isNotBlank(this.pattern)) {
                Utils.putIfNotNull(object, "pattern", this.preferredNamespace + "${uuid()}");
            }

            // Includes properties contributed by attached shapes, merged by name.
            Map<String, Properties.Property> allProps = this.resolveProperties();

            if (allProps != null && !allProps.isEmpty()) {
                Map<String, Object> props = this.buildSomlProperties(allProps);
                object.put("props", props);
            }

            return object;
        }

        @NotNull
        private Map<String, Object> buildSomlProperties(Map<String, Properties.Property> allProps) {
            Map<String, Object> props = new LinkedHashMap<>();
            boolean removeInvalidRanges = Boolean.TRUE.equals(Classes.this.dataAccess.getConfig().getRemoveUnknownRanges());
            allProps.values().stream().sorted().forEach(property -> {
                Class rangeClass = Objects.isNull(property.getRange()) ? null : Classes.this.classesByName.get(property.getRange());
                if (removeInvalidRanges && property.isObjectPropertyKind() && (Objects.isNull(rangeClass) || Classes.this.isPrivate(rangeClass.getIri()))) {
                    String range = property.getRange();
                    property.setRange("iri");
                    props.put(property.getName(), property.somlObject());
                    property.setRange(range);
                } else {
                    props.put(property.getName(), property.somlObject());
                }
            });
            return props;
        }

        /**
         * Drops any parent that is a direct parent of another listed parent, checking one level
         * only. For example, with parents [Agent, Person] and Person→Agent, the result is
         * [Person]. If every entry is removed this way, as with mutual parents, an
         * IllegalStateException is thrown.
         */
        private List<Classes.Class> removeCovariantParents() {
            if (parents.size() <= 1) {
                return parents;
            }
            Set<Classes.Class> copy = new LinkedHashSet<>(parents);
            Iterator<Classes.Class> it = copy.iterator();
            while (it.hasNext()) {
                Classes.Class next = it.next();
                if (copy.stream()
                        .filter(clazz -> !clazz.getParents().isEmpty())
                        .anyMatch(clazz -> clazz.getParents().stream().map(Class::getName).anyMatch(isEqual(next.getName())))) {
                    it.remove();
                }
            }
            if (copy.isEmpty()) {
                throw new IllegalStateException("A type is a parent for itself: " + parents);
            }
            return new ArrayList<>(copy);
        }

        /**
         * Own properties come first in the stream, and clashes by name are combined with
         * Properties::merge. With no shapes, the class's own map is returned directly.
         */
        Map<String, Properties.Property> resolveProperties() {
            if (shapes.isEmpty()) {
                return this.properties == null ? Map.of() : this.properties;
            }
            if (this.properties != null && !this.properties.isEmpty()) {
                return Stream.concat(
                                this.properties.values().stream(),
                                shapes.values().stream().flatMap(clazz -> clazz.getProperties().stream()))
                        .collect(Collectors.toMap(Properties.Property::getName, Function.identity(), Properties::merge, LinkedHashMap::new));
            }

            return shapes.values().stream().flatMap(clazz -> clazz.getProperties().stream())
                    .collect(Collectors.toMap(Properties.Property::getName, Function.identity(), Properties::merge, LinkedHashMap::new));
        }

        /**
         * Same as resolveProperties but keyed by RDF property IRI, so it merges properties that
         * share an IRI even if their names differ.
         */
        Map<IRI, Properties.Property> resolvePropertiesByIri() {
            if (shapes.isEmpty()) {
                return this.properties == null ? Map.of() : this.properties.values().stream()
                        .collect(Collectors.toMap(Properties.Property::getRdfPropIri, Function.identity(), Properties::merge, LinkedHashMap::new));
            }
            if (this.properties != null && !this.properties.isEmpty()) {
                return Stream.concat(
                                this.properties.values().stream(),
                                shapes.values().stream().flatMap(clazz -> clazz.getProperties().stream()))
                        .collect(Collectors.toMap(Properties.Property::getRdfPropIri, Function.identity(), Properties::merge, LinkedHashMap::new));
            }

            return shapes.values().stream().flatMap(clazz -> clazz.getProperties().stream())
                    .collect(Collectors.toMap(Properties.Property::getRdfPropIri, Function.identity(), Properties::merge, LinkedHashMap::new));
        }

        /**
         * Re-keys the map under the new names in place, so callers holding the map see the change.
         * Shapes equal to this class are skipped to avoid recursing into itself.
         */
        void renameAllProperties(Function<Properties.Property, String> nameFunction) {
            if (this.properties != null) {
                Map<String, Properties.Property> copy = new LinkedHashMap<>();
                this.properties.forEach((key, prop) -> {
                    String newName = nameFunction.apply(prop);
                    if (!Objects.equals(key, newName)) {
                        prop.setName(newName);
                        copy.put(newName, prop);
                    } else {
                        copy.put(key, prop);
                    }
                });
                this.properties.clear();
                this.properties.putAll(copy);
            }

            shapes.values().stream()
                    .filter(currentShape -> !currentShape.equals(this))
                    .forEach(shape -> shape.renameAllProperties(nameFunction));
        }

        public IRI getIri() {
            return this.iri;
        }

        public String getShortIri() {
            return this.shortIri;
        }

        public String getName() {
            return this.gqlName;
        }

        public void setGqlName(String gqlName) {
            this.gqlName = gqlName;
        }

        @NotNull
        public List<Classes.Class> getParents() {
            if (parents == null) {
                return List.of();
            }
            return parents;
        }

        public boolean isRoot() {
            return this.parents == null && this.superClass == null;
        }

        /**
         * superClass is consulted only when parents is null; otherwise the whole parent tree is
         * searched.
         */
        boolean hasParent(IRI parentId) {
            if (this.parents != null) {
                return this.parents.stream().anyMatch(par -> par.getIri().equals(parentId) || par.hasParent(parentId));
            } else if (this.superClass != null) {
                return this.superClass.getIri().equals(parentId) || this.superClass.hasParent(parentId);
            }
            return false;
        }

        boolean hasParent(String parentName) {
            if (this.parents != null) {
                return this.parents.stream().anyMatch(par -> par.getName().equals(parentName) || par.hasParent(parentName));
            } else if (this.superClass != null) {
                return this.superClass.getName().equals(parentName) || this.superClass.hasParent(parentName);
            }
            return false;
        }

        /**
         * A null parent still creates the empty list, which makes isRoot false even though no
         * parent is added.
         */
        void addParent(Classes.Class parent) {
            if (this.parents == null) {
                this.parents = new ArrayList<>();
            }
            if (parent != null) {
                this.parents.add(parent);
                parent.children.add(this);
            }
        }

        void removeParent(Classes.Class parent) {
            if (this.parents != null && parent != null) {
                this.parents.remove(parent);
                if (this.parents.isEmpty()) {
                    this.parents = null;
                }
                parent.children.remove(this);
            }
        }

        void overrideParents(Classes.Class parent) {
            if (this.parents != null) {
                this.parents.forEach(p -> p.children.remove(this));
                this.parents.clear();
            }
            this.addParent(parent);
        }

        Classes.Class getSuperClass() {
            return this.superClass;
        }

        /**
         * Passed on to attached shapes other than this class, so shapes also report the generated
         * interface.
         */
        void setSuperClass(Classes.Class superClass) {
            this.superClass = superClass;
            if (superClass != null && shapes != null && !shapes.isEmpty()) {
                shapes.values().stream()
                        .filter(shape -> shape != this)
                        .forEach(shape -> shape.setSuperClass(superClass));
            }
        }

        public void setChildClass(Classes.Class childClass) {
            this.childClass = childClass;
        }

        public Classes.Class getChildClass() {
            return childClass;
        }

        boolean isAbstract() {
            return this.isAbstract;
        }

        void setAbstract() {
            this.isAbstract = true;
        }

        void addProperty(Properties.Property property) {
            if (this.properties == null) {
                this.properties = new LinkedHashMap<>();
            }
            this.properties.put(property.getName(), property.addDomain(this));
        }

        /**
         * The name comes from DataAccess. If DataAccess gives none, the factory is called once
         * just to learn the name, and it is called again inside computeIfAbsent only if that name
         * is missing.
         */
        Properties.Property getOrAddProperty(IRI propIri, Function<IRI, Properties.Property> propertyFactory ) {
            if (this.properties == null) {
                this.properties = new LinkedHashMap<>();
            }
            String propName = Classes.this.dataAccess.gqlPropertyName(propIri);
            if (propName == null) {
                Properties.Property property = propertyFactory.apply(this.getIri());
                propName = property.getName();
            }
            return this.properties.computeIfAbsent(propName, key -> propertyFactory.apply(this.getIri()).addDomain(this));
        }

        Collection<Properties.Property> getProperties() {
            return this.properties != null ? this.properties.values() : Collections.emptyList();
        }

        /**
         * A union has the property if any member has it.
         */
        boolean containsPropertyByName(String name) {
            if (this.isUnion()) {
                return getUnionOf().stream().anyMatch(member -> member.containsPropertyByName(name));
            }
            return this.resolveProperties().containsKey(name);
        }

        /**
         * Ignores properties that the Ontology marks as protected, by either their IRI or their
         * SHACL IRI. It then checks the superClass chain, and after that the parents.
         */
        boolean hasTypeReferenceOf(String refName) {
            boolean hasDirectReference = this.resolveProperties().values().stream()
                    .filter(property -> !Classes.this.ontology.isProtectedProperty(property.getIri()) && !Classes.this.ontology.isProtectedProperty(property.getShaclIri()) )
                    .anyMatch(property -> refName.equals(property.getRange()) || refName.equals(property.getPrimary().getRange()));
            if (hasDirectReference) {
                return true;
            }
            if (this.getSuperClass() != null && this.getSuperClass().hasTypeReferenceOf(refName)) {
                return true;
            }
            return this.parents != null && this.parents.stream().anyMatch(par -> par.hasTypeReferenceOf(refName));
        }

        boolean isShaclShape() {
            // A generated interface reports its concrete class's answer, which steers which member
            // becomes the primary in mergeClassesWithSameNames.
            if (this.childClass != null) {
                return this.childClass.isShaclShape();
            }
            return Boolean.TRUE.equals(this.shaclShape);
        }

        public void setShaclShape(Boolean shaclShape) {
            this.shaclShape = shaclShape;
        }

        String getKind() {
            return this.kind;
        }

        void setKind(String kind) {
            this.kind = kind;
        }

        /**
         * With several types, the first in sorted order is returned.
         */
        String getType() {
            if (this.type instanceof String str) {
                return str;
            }
            if (this.type instanceof TreeSet) {
                return (String) ((TreeSet) this.type).first();
            }
            return null;
        }

        Set<String> getTypes() {
            if (this.type instanceof String str) {
                return Set.of(str);
            }
            if (this.type instanceof Set) {
                // Returns the live set, so adding to it changes this class.
                return (Set) this.type;
            }
            return Set.of();
        }

        /**
         * Repeating the same value has no effect. A second, different value turns the field into a
         * sorted set holding both.
         */
        void setType(String type) {
            if (this.type == null) {
                this.type = type;
            } else if (this.type instanceof String current && !current.equals(type)) {
                Set<String> set = new TreeSet<>();
                set.add(current);
                set.add(type);
                this.type = set;
            } else if (this.type instanceof Set) {
                ((Set) this.type).add(type);
            }
        }

        public void setTypeName(Object typeName) {
            this.typeName = typeName;
        }

        public Object getTypeName() {
            return typeName;
        }

        String getLabel() {
            return this.label;
        }

        void setLabel(String label) {
            this.label = label;
        }

        String getDescription() {
            return this.description;
        }

        void setDescription(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return this.gqlName;
        }

        public Optional<IRI> resolveTarget() {
            return Optional.ofNullable(this.shaclTarget);
        }

        public void setShaclTarget(IRI shaclTarget) {
            this.shaclTarget = shaclTarget;
        }

        boolean hasParents() {
            return !this.getParentIris().isEmpty();
        }

        Set<IRI> getParentIris() {
            if (parentIris == null) {
                return Set.of();
            }
            return parentIris;
        }


        /**
         * The class's own IRI is removed, so a class never lists itself as a parent.
         */
        public void setParentIris(Collection<IRI> parents) {
            parentIris = new LinkedHashSet<>(parents);
            parentIris.remove(this.getIri());
        }

        public void addParentIri(IRI parent) {
            if (this.getIri() != null && this.getIri().equals(parent)) {
                return;
            }
            if (parentIris == null) {
                parentIris = new LinkedHashSet<>();
            }
            parentIris.add(parent);
        }

        /**
         * Returns every root reached through parents, or through superClass when parents is null.
         * A root shared by two branches appears more than once.
         */
        Stream<Classes.Class> getRoot() {
            if (this.parents != null) {
                return this.parents.stream().flatMap(Classes.Class::getRoot);
            }

            if (this.superClass != null) { // the same as parents is null
                return this.superClass.getRoot();
            }

            return Stream.of(this);
        }

        /**
         * Access "none" is what isProtected checks; isPublic means access is still null.
         */
        void setProtected() {
            this.access = "none";
        }

        public String getPrefix() {
            return prefix;
        }

        Optional<String> getPreferredNamespace() {
            if (this.prefix == null) {
                return Optional.empty();
            }
            return Optional.ofNullable(this.preferredNamespace);
        }

        public void setPreferredNamespace(String preferredNamespace) {
            this.preferredNamespace = preferredNamespace;
        }

        public boolean isPublic() {
            return this.access == null;
        }

        public boolean isProtected() {
            return "none".equals(this.access);
        }

        /**
         * Hiding works through the private shape set, which getApplicableClassesForSerialization
         * and buildSomlProperties consult.
         */
        public void setHidden() {
            Classes.this.ontology.getGraphQlSchema().getPrivateShapes().add(this.getIri());
        }

        public boolean isUnion() {
            return unionOf != null && !unionOf.isEmpty();
        }

        public List<Classes.Class> getUnionOf() {
            return unionOf;
        }

        public void setPattern(String pattern) {
            this.pattern = pattern;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        /**
         * A shape may target only one class. A shape that already targets another IRI throws an
         * IllegalStateException, after it has been put into this map.
         */
        void addShape(Class shape) {
            this.shapes.put(shape.getIri(), shape);
            if (shape.shaclTarget != null && !shape.shaclTarget.equals(getIri())) {
               throw new IllegalStateException(
                       "Found different targets for shape " + shape.getIri() + " extected: " + getIri() + " actual: " + shape.shaclTarget);
            }
            shape.setShaclTarget(getIri());
        }

        public boolean hasShape(IRI iri) {
            return shapes.containsKey(iri);
        }

        public void sortParents() {
            if (this.parents != null && !this.parents.isEmpty()) {
                this.parents.sort(Comparator.comparing(parent -> Classes.this.namespaces.shortIri(parent.toString())));
            }
        }

        public Set<Class> getChildren() {
            return children;
        }

        public Collection<Class> getShapes() {
            return this.shapes.values();
        }

        public Set<IRI> getShapeIris() {
            return this.shapes.keySet();
        }

        /**
         * Falls back to the first attached shape, other than this class, that has a value.
         */
        public Value getSparqlFederatedService() {
            if (sparqlFederatedService == null && !this.shapes.isEmpty()) {
                return this.shapes.values().stream()
                        .filter(shape -> shape != this)
                        .map(Class::getSparqlFederatedService)
                        .filter(Objects::nonNull)
                        .findFirst()
                        .orElse(null);
            }
            return sparqlFederatedService;
        }

        public void setSparqlFederatedService(Value sparqlFederatedService) {
            this.sparqlFederatedService = sparqlFederatedService;
        }

        /**
         * The same fallback as getSparqlFederatedService. toSomlObject emits this value under
         * "sparqlFederatedService".
         */
        public String getServiceName() {
            if (serviceName == null && !this.shapes.isEmpty()) {
                return this.shapes.values().stream()
                        .filter(shape -> shape != this)
                        .map(Class::getServiceName)
                        .filter(Objects::nonNull)
                        .findFirst()
                        .orElse(null);
            }
            return serviceName;
        }

        public void setServiceName(String serviceName) {
            this.serviceName = serviceName;
        }
    }


    /**
     * A class identified by any Resource rather than an IRI. It uses the no-argument constructor,
     * so iri and shortIri stay null.
     */
    public class AnonymousClass extends Classes.Class {
        private final Resource identifier;

        AnonymousClass(Resource identifier) {
            this.identifier = identifier;
            Classes.this.dataAccess.readClassMetadata(this, Classes.this.ontology);
        }

        public Resource getIdentifier() {
            return identifier;
        }
    }

    /**
     * All allowed-type decisions are delegated to the Ontology, by IRI.
     */
    boolean isTypeAllowed(Classes.Class type) {
        return this.isTypeAllowed(type.getIri());
    }

    boolean isTypeAllowed(Value type) {
        return this.ontology.isTypeAllowed(type);
    }

    boolean isPrivate(Value value) {
        return this.ontology.isPrivate(value);
    }
}
