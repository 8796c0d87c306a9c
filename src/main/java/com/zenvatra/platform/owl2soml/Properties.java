/*
 * Builds the property model for converting an ontology into SOML property definitions, holding one
 * Property per resource in an insertion-ordered map keyed by its IRI. Callers run collect() first,
 * which reads every explicitly declared property through DataAccess and then attaches each SHACL
 * property shape to the plain property named by its rdfProp. setInverseOf() links inverse pairs
 * afterwards, and toSomlProps() emits the used, visible properties sorted by name. Property
 * objects share the enclosing ontology, namespaces and data access, and per-domain copies point
 * back to their source property as their primary so unset cardinalities are read from it.
 */
package com.zenvatra.platform.owl2soml;

import com.zenvatra.soaas.common.ObjectsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.jetbrains.annotations.NotNull;

public class Properties {
   private final Ontology ontology;
   private final Namespaces namespaces;
   private final DataAccess dataAccess;
   /**
    * Shared warning sink; inverse-link failures are appended here instead of being thrown.
    */
   private List<Message> messages;
   /**
    * Keyed by the resource each Property was built for; LinkedHashMap keeps discovery order, which
    * values() and the linking passes follow.
    */
   private Map<Resource, Property> props = new LinkedHashMap<>();

   public Properties(Ontology ontology, Namespaces namespaces, DataAccess dataAccess, List<Message> messages) {
      this.ontology = ontology;
      this.namespaces = namespaces;
      this.dataAccess = dataAccess;
      this.messages = messages;
   }

   /**
    * Folds newProp into prevProp and returns prevProp, or newProp when there is nothing to fold
    * into. Cardinalities accumulate rather than replace: setMin and setMax add to the value sets,
    * so a later validate sees every bound ever merged.
    */
   public static Property merge(Properties.Property prevProp, Properties.Property newProp) {
      if (prevProp == null) {
         return newProp;
      }

      if (newProp.getMin() != null) {
         prevProp.setMin(newProp.getMin());
      }

      // getMax may yield the marker "inf" or an Integer, possibly inherited from the primary;
      // "inf" becomes Integer.MAX_VALUE so it sorts as the loosest upper bound.
      Object max = newProp.getMax();
      if (max != null) {
         if ("inf".equals(max)) {
            prevProp.setMax(Integer.MAX_VALUE);
         } else {
            prevProp.setMax(Integer.parseInt(max.toString()));
         }
      }

      // Range choice: "iri" and "string" count as generic. Example: prev "iri" and new "Person"
      // gives "Person"; prev "Person" and new "string" leaves "Person" and its range class and
      // kind untouched.
      String range = prevProp.getRange();
      if ("iri".equals(range) || "string".equals(range)) {
         // Use the one which is more specific
         prevProp.setKind(newProp.getKind());
         // When newProp has no range, the generic range is passed as the fallback to getOrDefault.
         prevProp.setRange(ObjectsUtil.getOrDefault(newProp.getRange(), range));
      } else if (!"iri".equals(newProp.getRange()) && !"string".equals(newProp.getRange())) {
         prevProp.setRange(newProp.getRange());
         prevProp.setRangeClass(newProp.getRangeClass());
         prevProp.setKind(newProp.getKind());
      }
      if (newProp.isTypeName) {
         prevProp.setIsTypeName(true);
      }
      // The remaining descriptive and SHACL facets are merged with prevProp's own values as the
      // first argument of each getOrDefault call.
      prevProp.mergeGenericCharacteristicsFrom(newProp);
      prevProp.mergeShaclCharacteristicsFrom(newProp);
      return prevProp;
   }

   /**
    * Must run before setInverseOf and toSomlProps, which only look at what this pass put into the
    * map.
    */
   void collect() {
      Set<Resource> propIris = findAllPropsInTheModel();
      for (Resource propIri : propIris) {
         var property = buildPropObject(propIri);
         if (property != null) {
            props.put(property.getIri(), property);
         }
      }
      // Runs after the loop so that every base property is already in the map when shapes look it
      // up.
      setShaclPropReferences();
   }

   /**
    * Links a SHACL shape to the plain property its rdfProp names; SPARQL templates are excluded
    * because their rdfProp is a query fragment, not a prefixed name. A shape whose target is not
    * in the map is left without a base property.
    */
   private void setShaclPropReferences() {
      for (Property property : props.values()) {
         if (property.isShaclProperty() && property.getRdfProp() != null && !property.isSparqlTemplate()) {
            var rdfProp = property.getRdfProp();
            var iri = namespaces.iri(rdfProp);
            var baseProperty = props.get(iri);
            if (baseProperty != null) {
               baseProperty.addShaclProperty(property);
            }
         }
      }
   }

   /**
    * TreeMap orders the output by property name; if two properties share a name, the one visited
    * later replaces the earlier entry.
    */
   Map<String, Object> toSomlProps() {
      var somlProps = new TreeMap<String, Object>();
      for (var prop : props.values()) {
         // Only properties with at least one per-domain copy reference are emitted, so
         // unreferenced and purely direct-referenced ones are dropped.
         if (prop.isUsed() && !prop.isHidden()) {
            somlProps.put(prop.getName(), prop.somlObject());
         }
      }
      return somlProps;
   }

   /**
    * Returns a snapshot, so callers may add to the map while iterating the result.
    */
   List<Property> values() {
      return new ArrayList<>(props.values());
   }


   /**
    * Builds and registers the property on first request; later calls with the same IRI return the
    * same instance.
    */
   public Property getOrCreateProp(IRI iri) {
      return props.computeIfAbsent(iri, this::buildPropObject);
   }

   public Property get(IRI iri) {
      return props.get(iri);
   }

   boolean contains(Resource iri) {
      return props.containsKey(iri);
   }

   /**
    * Every call creates a fresh Property and reads its name and metadata, whether or not one is
    * already registered for that resource.
    */
   public Property buildPropObject(Resource propIri) {
      return new Property(propIri).readMetadata();
   }

   /**
    * Three passes in order: DataAccess materializes inverse relations first, then plain properties
    * are linked by their declared inverse IRI, then SHACL shapes by the inverse info whose
    * predicate matches their own rdfPropIri, using the first match.
    */
   void setInverseOf() {
      dataAccess.materializeInverseRelations(props.values());

      // SHACL properties resolve their inverse through the property inverse infos instead.
      props.values().stream()
              .filter(property -> !property.isShaclProperty())
              .forEach(property -> dataAccess.getInverseOf(property.getIri())
                      .ifPresent(inversePropIri -> handleInverseOfConfig(property, inversePropIri))
              );
      props.values().stream()
              .filter(Property::isShaclProperty)
              .forEach(property -> dataAccess.getPropertyInverseInfos(property.getIri()).stream()
                      .filter(current -> Objects.equals(current.getPredicate(), property.getRdfPropIri()))
                      .findFirst()
                      .ifPresent(info -> handleInverseOfShaclConfig(property, info))
              );
   }

   /**
    * Links both directions so each side emits the other's name; an inverse IRI that was never
    * collected only produces a warning.
    */
   private void handleInverseOfConfig(Property property, IRI inversePropIri) {
      if (props.containsKey(inversePropIri)) {
         Property inverseOfProp = props.get(inversePropIri);
         property.setInverseOf(inverseOfProp);
         inverseOfProp.setInverseOf(property);
      } else {
         messages.add(Message.warning("'%s' is defined as inverseProp of '%s', but is no such property. Skipping the inverseOf statement",
                 inversePropIri.stringValue(), property.getName()));
      }
   }

   /**
    * Resolution tries the inverse's property shape first and falls back to its predicate, so a
    * shape-specific property wins over the plain one for the same predicate.
    */
   private void handleInverseOfShaclConfig(Property property, PropertyInverseInfo info) {
      PropertyInverseInfo inverse = info.getInverse();
      Property inverseProp = props.get(inverse.getPropertyShape());
      if (inverseProp != null) {
         property.setInverseOf(inverseProp);
         inverseProp.setInverseOf(property);
      } else {
         inverseProp = props.get(inverse.getPredicate());
         if (inverseProp != null) {
            property.setInverseOf(inverseProp);
            inverseProp.setInverseOf(property);
         } else {
            messages.add(Message.warning("'%s' is defined as inversedProp of '%s', but is no such property. Skipping the inverseOf statement",
                    inverse.getPredicate(), property.getName()));
         }
      }
   }

   private Set<Resource> findAllPropsInTheModel() {
      return dataAccess.findAllExplicitProperties();
   }

   /**
    * One property of the model. The same class also represents per-domain reference copies, whose
    * primary points at the source property and supplies missing cardinalities and range.
    */
   public class Property implements Comparable<Property> {
      private final Resource iri;
      private Resource shaclIri;
      private String name;
      private final String shortIri;
      private String label;
      private String description;
      private String rdfProp;
      private IRI rdfPropIri;
      private boolean isTypeName;
      private String inverseAlias;
      private boolean complexPath;
      private boolean inversePath;
      /**
       * Every min and max ever set is kept; the effective min is the largest and the effective max
       * the smallest, and validate reports when there are several.
       */
      private TreeSet<Integer> minSet;
      private TreeSet<Integer> maxSet;
      private Boolean symmetric;
      private String range;
      private IRI rangeClass;
      private IRI dataType;
      /**
       * Final and created at construction, so the merge methods copy into these objects instead of
       * replacing them.
       */
      private final MultiTypeDef orDef = new MultiTypeDef();
      private final MultiTypeDef andDef = new MultiTypeDef();
      private Resource nodeRange;
      private Boolean forceRangeCheck;
      private String kind;
      private Property inverseOf;
      private Property primary;
      private Object lang;

      private Integer maxLength;
      private Integer minLength;
      private Object minInclusive;
      private Object maxInclusive;
      private Object minExclusive;
      private Object maxExclusive;
      private List<Object> valuesIn;
      private Boolean valuesListExclusive;
      private String pattern;
      private String flags;
      private String equals;
      private String defaultValue;
      private Boolean shaclProperty;
      /**
       * Shapes attached by addShaclProperty; duplicates are dropped through Property.equals.
       */
      private Set<Property> shaclProperties = new LinkedHashSet<>();
      private Property baseProperty;
      /**
       * Per domain IRI, the properties that stand for this one there: copies from addReference or
       * this instance itself from addDirectReference.
       */
      private final Map<IRI, List<Property>> references = new LinkedHashMap<>();
      private Classes.Class domain;
      private boolean hidden;
      private Double order;
      private boolean restrictive;
      private boolean sparqlTemplate;

      /**
       * Field initializers have already run when readPropertyName receives this, so the
       * collections and MultiTypeDef objects exist at that point.
       */
      Property(Resource iri) {
         this.iri = iri;
         shortIri = namespaces.shortIri(iri.stringValue());
         dataAccess.readPropertyName(this);
      }

      /**
       * Returns this so creation and metadata reading chain in one expression.
       */
      Property readMetadata() {
         dataAccess.readPropertyMetadata(this, ontology);
         return this;
      }

      /**
       * Produces the SOML map for one property with sorted keys, each added through
       * Utils.putIfNotNull. Min and max come through the getters, so a reference copy without its
       * own bounds emits its primary's.
       */
      Map<String, Object> somlObject() {
         var object = new TreeMap<String, Object>();
         Utils.putIfNotNull(object, "label", label);
         Utils.putIfNotNull(object, "descr", description);
         Utils.putIfNotNull(object, "rdfProp", rdfProp);
         Utils.putIfNotNull(object, "inverseAlias", inverseAlias);
         Utils.putIfNotNull(object, "min", getMin());

         Utils.putIfNotNull(object, "max", getMax());
         Utils.putIfNotNull(object, "symmetric", symmetric);
         Utils.putIfNotNull(object, "range", range);
         Utils.putIfNotNull(object, "kind", kind);
         Utils.putIfNotNull(object, "lang", lang);

         Utils.putIfNotNull(object, "minLength", minLength);
         Utils.putIfNotNull(object, "maxLength", maxLength);
         Utils.putIfNotNull(object, "minInclusive", minInclusive);
         Utils.putIfNotNull(object, "maxInclusive", maxInclusive);
         Utils.putIfNotNull(object, "minExclusive", minExclusive);
         Utils.putIfNotNull(object, "maxExclusive", maxExclusive);
         Utils.putIfNotNull(object, "valuesIn", valuesIn);
         Utils.putIfNotNull(object, "valuesListExclusive", valuesListExclusive);
         Utils.putIfNotNull(object, "pattern", pattern);
         Utils.putIfNotNull(object, "flags", flags);
         Utils.putIfNotNull(object, "equals", equals);

         // The default value is written under the key "gen".
         Utils.putIfNotNull(object, "gen", defaultValue);
         // Written as the inverse's name rather than an object, so the target must have its name
         // set when this runs.
         if (inverseOf != null) {
            object.put("inverseOf", inverseOf.getName());
         }
         Utils.putIfNotNull(object, "rangeCheck", forceRangeCheck);
         if (order != null) {
            object.put("meta", Map.of("order", order));
         }
         // Only a true value is written; false leaves the key out.
         if (restrictive) {
            object.put("restrictive", true);
         }
         return object;
      }

      public boolean isShaclProperty() {
         // shaclProperty is a nullable Boolean, and null counts as not SHACL.
         return Boolean.TRUE.equals(shaclProperty);
      }

      public void setShaclProperty(Boolean shaclProperty) {
         this.shaclProperty = shaclProperty;
      }

      /**
       * Shapes declared inline have a blank node as their identifier, not an IRI.
       */
      public boolean isInlineShaclProperty() {
         return iri instanceof BNode;
      }

      public boolean isObjectPropertyKind() {
         return "object".equals(kind);
      }

      /**
       * The messages parameter shadows the field. Ambiguity only warns; a real conflict throws.
       * Example: minSet {1,2} and maxSet {1,5} give min 2 and max 1, so a ConversionException is
       * raised.
       */
      void validate(List<Message> messages) throws ConversionException {
         if (minSet != null && minSet.size() > 1) {
            messages.add(Message.warning("property.cardinality.ambiguous", "min", iri, minSet, getMin()));
         }
         if (maxSet != null && maxSet.size() > 1) {
            // Max values are shown through maxAsString so Integer.MAX_VALUE appears as "inf".
            messages.add(Message.warning("property.cardinality.ambiguous", "max", iri, maxSet.stream().map(this::maxAsString).toList(), getMax()));
         }
         if (minSet != null && maxSet != null) {
            int min = minSet.last();
            int max = maxSet.first();
            if (min > max) {
               throw new ConversionException("property.cardinality.conflict", iri, min, max);
            }
         }
      }

      public Resource getIri() {
         return iri;
      }

      public Resource getShaclIri() {
         return shaclIri;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getLabel() {
         return label;
      }

      public String getShortIri() {
         return shortIri;
      }

      public void setLabel(String label) {
         this.label = label;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public void setRdfProp(String rdfProp) {
         this.rdfProp = rdfProp;
      }

      public String getRdfProp() {
         return rdfProp;
      }

      public boolean isComplexPath() {
         return complexPath;
      }

      public void setComplexPath(boolean complexPath) {
         this.complexPath = complexPath;
      }

      public boolean isInversePath() {
         return inversePath;
      }

      public void setInversePath(boolean inversePath) {
         this.inversePath = inversePath;
      }

      public String getInverseAlias() {
         return inverseAlias;
      }

      /**
       * Setting an alias on an inverse-path property drops any linked inverseOf. The call passes
       * null, so setInverseOf does not come back here.
       */
      public void setInverseAlias(String inverseAlias) {
         this.inverseAlias = inverseAlias;
         if (inverseAlias != null && inversePath) {
            setInverseOf(null);
         }
      }

      /**
       * Discards all accumulated upper bounds so that only this value remains, unlike setMax,
       * which adds to them.
       */
      public void overrideMax(int max) {
         if (maxSet != null) {
            maxSet = null;
         }
         setMax(max);
      }

      public void setMax(int max) {
         if (maxSet == null) {
            maxSet = new TreeSet<>();
         }
         maxSet.add(max);
      }

      /**
       * Falls back to the primary only when no own bound was ever set; an own bound, even "inf",
       * wins over the primary's.
       */
      public Object getMax() {
         if (maxSet == null) {
            return primary != null ? getPrimary().getMax() : null;
         }
         return maxAsString(maxSet.first());
      }

      /**
       * Integer.MAX_VALUE is the stored form of an unbounded max and is shown as "inf".
       */
      private Object maxAsString(int value) {
         return value == Integer.MAX_VALUE ? "inf" : value;
      }

      void setMin(int min) {
         if (minSet == null) {
            minSet = new TreeSet<>();
         }
         minSet.add(min);
      }

      /**
       * Same reset-then-set pattern as overrideMax, for the lower bound.
       */
      public void overrideMin(int min) {
         if (minSet != null) {
            minSet = null;
         }
         setMin(min);
      }

      /**
       * Returns the largest recorded min, the strictest one, or the primary's when none was set
       * here.
       */
      Integer getMin() {
         if (minSet == null) {
            return primary != null ? getPrimary().getMin() : null;
         }
         return minSet.last();
      }

      public void setSymmetric() {
         symmetric = Boolean.TRUE;
      }

      public String getRange() {
         return range;
      }

      /**
       * For a property without primary, getPrimary returns this, so a null range stays null.
       */
      public String getActualRange() {
         if (range == null) {
            return getPrimary().getRange();
         }
         return range;
      }

      public void setRange(String range) {
         this.range = range;
      }

      public void setRange(String range, IRI rangeClass) {
         this.range = range;
         this.rangeClass = rangeClass;
      }

      public boolean isRangeIriOrString() {
         return "iri".equals(getRange()) || "string".equals(getRange());
      }

      public void setRangeClass(IRI rangeClass) {
         this.rangeClass = rangeClass;
      }

      public IRI getRangeClass() {
         return rangeClass;
      }

      public void setKind(String kind) {
         this.kind = kind;
      }

      public String getKind() {
         return kind;
      }

      /**
       * A non-null inverse on a property without an inverse path clears the alias, so the two are
       * not both emitted; the nested call passes null and cannot loop.
       */
      public void setInverseOf(Property inverseOf) {
         this.inverseOf = inverseOf;
         if (inverseOf != null && !inversePath) {
            setInverseAlias(null);
         }
      }

      @Override
      public String toString() {
         return name;
      }

      /**
       * Creates a separate Property for one domain that shares the IRI, re-reads its name, and
       * points back here as primary. It is stored in this property's references, which makes this
       * property count as used.
       */
      Property addReference(IRI domainId) {
         Property reference = new Property(iri).copyFrom(this);
         references.computeIfAbsent(domainId, id -> new LinkedList<>())
                 .add(reference);
         return reference;
      }

      /**
       * Only visibility, order, SHACL flags and links are copied; range, bounds and the rest stay
       * unset, so getters read them from the primary.
       */
      private Property copyFrom(Property property) {
         hidden = property.hidden;
         primary = property;
         order = property.order;
         shaclProperty = property.shaclProperty;
         baseProperty = property.baseProperty;
         shaclProperties = new LinkedHashSet<>(property.shaclProperties);
         return this;
      }

      /**
       * Registers this instance itself for the domain, which alone does not make the property
       * used.
       */
      Property addDirectReference(IRI domainId) {
         references.computeIfAbsent(domainId, id -> new LinkedList<>())
                 .add(this);
         return this;
      }

      /**
       * A property belongs to one class; re-adding the same instance, compared by identity, is
       * accepted.
       */
      public Property addDomain(Classes.Class domain) {
         if (this.domain != null && this.domain != domain) {
            throw new IllegalArgumentException(this + " is already set as property for " + this.domain + ". Not allowed to add it to " + domain + " as well");
         }
         this.domain = domain;
         return this;
      }

      public Classes.Class getDomain() {
         return domain;
      }

      boolean isUsed() {
         // Used only when at least one reference is a copy. Example: references holding only this
         // give isDirectlyReferenced true, so isUsed is false.
         return !references.isEmpty() && !isDirectlyReferenced();
      }

      public boolean isExcluded() {
         return testProperty(dataAccess.getConfig().isExcludedProp());
      }

      public boolean isProtected() {
         return ontology.isProtectedProperty(this);
      }

      public boolean isPrivate() {
         return ontology.isPrivateProperty(this);
      }

      /**
       * The SHACL IRI is tested too when it is a different object from the main IRI.
       */
      private boolean testProperty(Predicate<Resource> test) {
         return test.test(iri) || shaclIri != null && shaclIri != iri && test.test(shaclIri);
      }

      public boolean isDirectlyReferenced() {
         // allMatch is true for an empty stream, so a property with no references also counts as
         // directly referenced.
         return getReferences().values().stream()
                 .flatMap(Collection::stream)
                 .allMatch(prop -> prop == this);
      }

      public void setShaclIri(Resource shaclIri) {
         this.shaclIri = shaclIri;
      }

      public Map<IRI, List<Property>> getReferences() {
         return references;
      }

      public Property readShaclPredicates(Resource shaclId) {
         dataAccess.readShaclPropertyMetadata(this, shaclId, ontology);
         return this;
      }

      /**
       * Example: pathValue "^ex:p" becomes "?_subject ^ex:p ?_value".
       */
      private String toSparqlTemplate(String pathValue) {
         return "?_subject " + pathValue + " ?_value";
      }

      public boolean isSparqlTemplate() {
         // Also true when rdfProp holds a query variable, detected by a question mark.
         return sparqlTemplate || getRdfProp() != null && getRdfProp().contains("?");
      }

      public MultiTypeDef getOrDef() {
         return orDef;
      }

      public MultiTypeDef getAndDef() {
         return andDef;
      }

      public void setNodeRange(Resource nodeRange) {
         this.nodeRange = nodeRange;
      }

      public Resource getNodeRange() {
         return nodeRange;
      }

      public boolean isNodeRange() {
         return nodeRange != null;
      }

      public boolean isHidden() {
         return hidden;
      }

      public void setHidden() {
         hidden = true;
      }

      Property getInverseOf() {
         return inverseOf;
      }

      /**
       * Returns this when there is no primary, so callers can chain without null checks.
       */
      Property getPrimary() {
         return Objects.requireNonNullElse(primary, this);
      }

      /**
       * Reads the alias before clearing it; reordering these steps would build the template from
       * null. The rdfProp IRI is cleared because the property now points at a query, not a
       * predicate.
       */
      void convertInverseAliasToSparqlTemplate() {
         setRdfProp(toSparqlTemplate("^" + getInverseAlias()));
         setSparqlTemplate(true);
         setRdfPropIri(null);
         setInverseAlias(null);
         inversePath = false;
      }

      public double getOrder() {
         // Properties without an explicit order take 10,000,000, so they sort after the usual
         // explicitly ordered ones.
         return Objects.requireNonNullElse(order, 10_000_000.0);
      }

      public void setOrder(Double order) {
         this.order = order;
      }


      public void setMinExclusive(Object minExclusive) {
         this.minExclusive = minExclusive;
      }

      public void setMaxExclusive(Object maxExclusive) {
         this.maxExclusive = maxExclusive;
      }

      public void setMaxInclusive(Object maxInclusive) {
         this.maxInclusive = maxInclusive;
      }

      public void setMinInclusive(Object minInclusive) {
         this.minInclusive = minInclusive;
      }

      public void setMinLength(Integer minLength) {
         this.minLength = minLength;
      }

      public void setMaxLength(Integer maxLength) {
         this.maxLength = maxLength;
      }

      public void setValuesIn(List<Object> valuesIn) {
         this.valuesIn = valuesIn;
      }

      public void addValuesIn(Object value) {
         if (valuesIn == null) {
            valuesIn = new ArrayList<>();
         }
         valuesIn.add(value);
      }

      public void setValuesListExclusive(Boolean valuesListExclusive) {
         this.valuesListExclusive = valuesListExclusive;
      }

      public void setPattern(String pattern) {
         this.pattern = pattern;
      }

      public void setFlags(String flags) {
         this.flags = flags;
      }

      public void setEquals(String equals) {
         this.equals = equals;
      }

      public void setLang(Object lang) {
         this.lang = lang;
      }

      public void setIsTypeName(boolean isTypeName) {
         this.isTypeName = isTypeName;
      }

      public boolean isTypeName() {
         return isTypeName;
      }


      @Override
      public int compareTo(@NotNull Properties.Property other) {
         return new CompareToBuilder()
                 .append(getOrder(), other.getOrder())
                 .append(getName(), other.getName())
                 .build();
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj)
            return true;
         if (obj instanceof Properties.Property) {
            final Properties.Property other = (Properties.Property) obj;
            return iri.equals(other.iri) &&
                    Objects.equals(name, other.name) &&
                    Objects.equals(order, other.order);
         } else {
            return false;
         }
      }


      @Override
      public int hashCode() {
         // Built from the same three fields as equals so hash-based sets stay consistent.
         return Objects.hash(iri, name, order);
      }

      /**
       * Drops the inverse link on both sides, falls back to an "iri" range and repeats this on the
       * primary, so a reference copy and its source stay in step.
       */
      public void setAsProtected() {
         var inverseOfProp = getInverseOf();
         if (inverseOfProp != null) {
            inverseOfProp.setInverseOf(null);
         }
         setInverseOf(null);
         setRange("iri");
         if (primary != null) {
            primary.setAsProtected();
         }
      }

      /**
       * Fills the fresh copy from this property and then from its primary, so gaps in a reference
       * copy are filled with the source's values.
       */
      public Property deepCopy() {
         return this.copy()
                 .mergePropertyFrom(this)
                 .mergePropertyFrom(getPrimary());
      }

      public Property copy() {
         return new Property(getIri())
                 .mergePropertyFrom(this);
      }

      /**
       * The name, range and rdfProp fields are kept when already set here and otherwise taken from
       * the argument; the type-name flag is only ever turned on.
       */
      Property mergePropertyFrom(Property property) {
         this.name = ObjectsUtil.getOrDefault(this.name, property.name);
         this.range = ObjectsUtil.getOrDefault(this.range, property.range);
         this.rangeClass = ObjectsUtil.getOrDefault(this.rangeClass, property.rangeClass);
         this.rdfProp = ObjectsUtil.getOrDefault(this.rdfProp, property.rdfProp);
         this.rdfPropIri = ObjectsUtil.getOrDefault(this.rdfPropIri, property.rdfPropIri);
         if (property.isTypeName) {
            isTypeName = true;
         }

         // TODO min and max
         mergeGenericCharacteristicsFrom(property);
         mergeShaclCharacteristicsFrom(property);
         return this;
      }

      void mergeGenericCharacteristicsFrom(Property property) {
         this.label = ObjectsUtil.getOrDefault(getLabel(), property.getLabel());
         this.description = ObjectsUtil.getOrDefault(this.description, property.description);
         this.inverseAlias = ObjectsUtil.getOrDefault(this.inverseAlias, property.inverseAlias);
         this.symmetric = ObjectsUtil.getOrDefault(this.symmetric, property.symmetric);
         this.orDef.copyFrom(property.orDef);
         this.andDef.copyFrom(property.andDef);
         this.nodeRange = ObjectsUtil.getOrDefault(this.nodeRange, property.nodeRange);
         this.kind = ObjectsUtil.getOrDefault(this.kind, property.kind);
         this.lang = ObjectsUtil.getOrDefault(this.lang, property.lang);
         this.order = ObjectsUtil.getOrDefault(this.order, property.order);
         this.forceRangeCheck = ObjectsUtil.getOrDefault(this.forceRangeCheck, property.forceRangeCheck);
      }

      void mergeShaclCharacteristicsFrom(Property property) {
         this.maxLength = ObjectsUtil.getOrDefault(this.maxLength, property.maxLength);
         this.minLength = ObjectsUtil.getOrDefault(this.minLength, property.minLength);
         this.minInclusive = ObjectsUtil.getOrDefault(this.minInclusive, property.minInclusive);
         this.maxInclusive = ObjectsUtil.getOrDefault(this.maxInclusive, property.maxInclusive);
         this.minExclusive = ObjectsUtil.getOrDefault(this.minExclusive, property.minExclusive);
         this.maxExclusive = ObjectsUtil.getOrDefault(this.maxExclusive, property.maxExclusive);
         // The list is copied so the two properties do not share one mutable valuesIn list.
         this.valuesIn = ObjectsUtil.getOrDefault(this.valuesIn, property.valuesIn == null ? null : new ArrayList<>(property.valuesIn));
         this.valuesListExclusive = ObjectsUtil.getOrDefault(this.valuesListExclusive, property.valuesListExclusive);
         this.pattern = ObjectsUtil.getOrDefault(this.pattern, property.pattern);
         this.flags = ObjectsUtil.getOrDefault(this.flags, property.flags);
         this.equals = ObjectsUtil.getOrDefault(this.equals, property.equals);

         // The path flags are copied outright rather than defaulted, so the last merged source
         // decides them.
         this.complexPath = property.complexPath;
         this.inversePath = property.inversePath;
         this.inverseOf = ObjectsUtil.getOrDefault(this.inverseOf, property.inverseOf);
         this.defaultValue = ObjectsUtil.getOrDefault(this.defaultValue, property.defaultValue);
      }

      public void setForceRangeCheck() {
         forceRangeCheck = Boolean.TRUE;
      }

      /**
       * Sets the back-link as well, so getBaseProperty on the shape returns this property.
       */
      public void addShaclProperty(Property shaclProp) {
         shaclProperties.add(shaclProp);
         shaclProp.setBaseProperty(this);
      }

      private void setBaseProperty(Property baseProperty) {
         this.baseProperty = baseProperty;
      }

      public Property getBaseProperty() {
         // A property that is not a SHACL shape of another one is its own base.
         if (baseProperty == null) {
            return this;
         }
         return baseProperty;
      }

      public Set<Property> getShaclProperties() {
         return shaclProperties;
      }

      public IRI getRdfPropIri() {
         return rdfPropIri;
      }

      public void setRdfPropIri(IRI rdfPropIri) {
         this.rdfPropIri = rdfPropIri;
      }

      public String getDefaultValue() {
         return defaultValue;
      }

      public void setDefaultValue(String defaultValue) {
         this.defaultValue = defaultValue;
      }

      public void setRestrictive(boolean restrictive) {
         this.restrictive = restrictive;
      }

      public boolean isRestrictive() {
         return restrictive;
      }

      public void setSparqlTemplate(boolean template) {
         this.sparqlTemplate = template;
      }

   }
}
