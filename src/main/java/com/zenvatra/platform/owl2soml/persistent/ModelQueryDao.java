/*
 * Declares the query operations that read ontology, SHACL, GraphQL model and configuration data
 * from a stored model, plus a static helper that writes a resource in query syntax. Three nested
 * holders gather values before conversion: LangConfig turns collected language settings into a
 * plain string, a map or null, PropTypeConfig records the type choices for a property, and
 * OntologyMetadata collects literals from BindingSets through createHandler and renders them with
 * formatMetadata. Implementations are Closeable, and close is redeclared without a checked
 * exception.
 */
package com.zenvatra.platform.owl2soml.persistent;

import com.zenvatra.platform.owl2soml.Classes;
import com.zenvatra.platform.owl2soml.Config;
import com.zenvatra.platform.owl2soml.GraphQlSchema;
import com.zenvatra.platform.owl2soml.GraphQlSchemaShape;
import com.zenvatra.platform.owl2soml.MultiTypeDef;
import com.zenvatra.platform.owl2soml.Namespaces;
import com.zenvatra.platform.owl2soml.Ontology;
import com.zenvatra.platform.owl2soml.OwlRestrictionsInfo;
import com.zenvatra.platform.owl2soml.PrefixNamespaceResponse;
import com.zenvatra.platform.owl2soml.Properties;
import com.zenvatra.platform.owl2soml.PropertyInverseInfo;
import com.zenvatra.platform.owl2soml.Role;
import com.zenvatra.platform.owl2soml.Utils;
import com.zenvatra.sparql.SinglePropertyResultHandler;

import java.io.Closeable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Triple;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ModelQueryDao extends Closeable {
  static @NotNull String outputResource(Resource r) {
    if (r instanceof IRI) {
      return "<" + r + ">";
    } else if (r instanceof BNode) {
      return r.toString();
    } else if (r instanceof Triple) {
      return r.stringValue();
    } else {
      throw new IllegalArgumentException("Unsupported resource format " + r);
    }
  }

  Map<String, Map<String, Role>> findRbacRoles(IRI ontologyId);

  Map<String, Map<IRI, Value>> findGenerationConfigs();

  void updateStatistics(String key);

  void configure(Config config, Namespaces namespaces);

  void configureWith(Ontology ontology);

  SinglePropertyResultHandler findAlternativeConfigurationsOf(@Nullable IRI modelId, Set<IRI> iris);

  boolean isConfigurationEnabled(@Nullable IRI modelId, IRI configPredicate);

  SinglePropertyResultHandler getCustomDataTypes();

  SinglePropertyResultHandler getGraphQlName(IRI resource);

  SinglePropertyResultHandler getPublicReferencedOntologies(IRI graphQlModelId);

  SinglePropertyResultHandler getImportedOntologies(Set<IRI> ontologyIds);

  Stream<Namespace> getSystemNamespaces();

  List<Namespace> getNamespaces(Ontology ontology);

  GraphQlSchema loadGraphQlModel(IRI graphqlModelId);

  SinglePropertyResultHandler findAllExplicitClasses();

  Set<Resource> getDeactivatedShapes();

  SinglePropertyResultHandler findReferencedShaclNodes(Set<IRI> iris);

  SinglePropertyResultHandler findReferencedShaclTypes(Set<IRI> iris);

  Map<Value, List<BindingSet>> getClassMetadata();

  List<BindingSet> getClassMetadata(Resource shapeId);

  Consumer<BindingSet> populateTypeMetadata(Classes.Class clazz, Ontology ontology);

  Map<Value, Boolean> getInterfaceTypes();

  Map<Value, List<Value>> getLabels();

  Map<Value, Set<Value>> getDescriptions();

  Map<Value, List<Value>> gqlTypeNames();

  Map<Value, Set<Value>> gqlPropertyNames();

  Map<Value, Set<Value>> getInverseOf();

  SinglePropertyResultHandler getExplicitProperties();

  Set<Resource> getShaclProperties();

  Set<Value> getTypes(Resource resource);

  Map<Value, Set<Value>> getPropertyTypes();

  Map<Value, List<BindingSet>> readShaclPropertiesMetadata();

  void readShaclPropertyPath(Properties.Property property, Resource shapeId, Value predicate);

  List<PropertyInverseInfo> readShaclInverseRelations();

  Map<Value, Value> getShaclPropertyPaths();

  Consumer<BindingSet> populatePropertyShaclMetadata(Properties.Property property, Ontology ontology, LangConfig shaclLangConfig, PropTypeConfig shaclTypeConfig);

  Map<String, Object> readOntologyMetadata(IRI ontologyIri);

  Set<Resource> getDataProperties();

  Set<Resource> getObjectProperties();

  Map<Value, List<Value>> findRangeClasses();

  Map<Value, List<Value>> findDomainClasses();

  Map<Value, List<Value>> resolveShaclPropertyDomains();

  Map<Value, List<Value>> getSubClasses();

  @NotNull
  Map<IRI, Map<IRI, OwlRestrictionsInfo>> getOwlRestrictions();

  Map<IRI, Set<IRI>> getTargetClassToShapes(Collection<IRI> supportedClasses);

  List<IRI> getOntologies(IRI context);

  List<IRI> getGraphQlModels(IRI context);

  Optional<Pair<Value, Value>> extractIriAndPrefixFromVann(IRI ontologyIri, IRI storedContext);

  Optional<Value> extractIriAndPrefixFromSwc(IRI ontologyIri, IRI storedContext);

  Optional<String> extractBaseIri(IRI ontologyIri, IRI graphqlModelId, IRI storedContext);

  Optional<Pair<String, String>> getDefaultPrefix(IRI graphqlModelId, IRI ontologyId, IRI storedContext);

  List<Pair<String, String>> getDeclaredPrefixes(List<IRI> models, IRI storedContext);

  Optional<IRI> getDefinedBy(IRI graphqlModelId, IRI storedContext);

  Collection<GraphQlSchemaShape> getGraphQlSchemaShapes();

  List<PrefixNamespaceResponse> getPossiblePrefixes(String repositoryId);

  class LangConfig {

    /**
     * Language codes in the order added; asSomlLangConfig may append the UNIQ marker to this same
     * list.
     */
    List<String> languages = new LinkedList<>();
    boolean unique;
    String fetch;

    public void addLanguage(String value) {
      languages.add(value);
    }

    public void setUnique(boolean value) {
      unique = value;
    }

    public void setFetch(String value) {
      this.fetch = value;
    }

    /**
     * Returns null when nothing is set, the bare fetch string when fetch is the only entry, and
     * otherwise a map with fetch before validate. Example: fetch "en", languages [de], unique true
     * gives {fetch=en, validate=de,UNIQ}; fetch "en" alone gives "en".
     */
    Object asSomlLangConfig() {
      Map<String, String> langConfig = new LinkedHashMap<>();
      if (fetch != null) {
        langConfig.put("fetch", fetch);
      }
      // The marker goes into the field list itself rather than a copy, so it stays in languages
      // after the call and each later call with unique set adds one more entry.
      if (unique) {
        languages.add("UNIQ");
      }
      // Unique with no languages still yields validate=UNIQ, because the marker is added before
      // this emptiness check.
      if (!languages.isEmpty()) {
        langConfig.put("validate", String.join(",", languages));
      }
      if (langConfig.isEmpty()) {
        return null;
      } else if (langConfig.size() == 1 && langConfig.containsKey("fetch")) {
        return fetch;
      } else {
        return langConfig;
      }
    }
  }

  /**
   * Holds the type choices read for one property: union and intersection definitions plus an
   * optional datatype, class and node, each exposed through Optional getters that return empty
   * while unset.
   */
  class PropTypeConfig {

    MultiTypeDef orDef = new MultiTypeDef();
    MultiTypeDef andDef = new MultiTypeDef();
    IRI datatype;
    IRI clazz;
    Resource node;

    boolean isUnionDefinition() {
      return orDef.isValid();
    }

    /**
     * Counts as multiple inheritance only when the intersection is valid and names no datatypes,
     * so an intersection that includes a datatype does not qualify.
     */
    boolean isMultiInheritanceDef() {
      return andDef.isValid() && andDef.getDataTypes().isEmpty();
    }

    public Optional<IRI> getDatatype() {
      return Optional.ofNullable(datatype);
    }

    public Optional<IRI> getClazz() {
      return Optional.ofNullable(clazz);
    }

    public Optional<Resource> getNode() {
      return Optional.ofNullable(node);
    }

    public void setDatatype(IRI datatype) {
      this.datatype = datatype;
    }

    public void setClazz(IRI clazz) {
      this.clazz = clazz;
    }

    public void setNode(Resource node) {
      this.node = node;
    }
  }

  Optional<Value> getConfiguration(IRI subj, IRI conf);

  boolean isContext(IRI ontologyId);

  boolean isOntology(IRI ontologyId);

  Optional<Value> readOntologyId(IRI modelIri);

  /**
   * Redeclared without throws IOException, so callers, including try-with-resources blocks, need
   * not handle a checked exception.
   */
  @Override
  void close();

  /**
   * Gathers ontology metadata literals from query results; the lists keep arrival order, which
   * decides which version and dates formatMetadata picks.
   */
  class OntologyMetadata {

    List<Literal> labels = new LinkedList<>();
    List<Literal> creators = new LinkedList<>();
    List<Literal> versions = new LinkedList<>();
    List<Literal> created = new LinkedList<>();
    List<Literal> updated = new LinkedList<>();

    public void addLabel(Literal value) {
      labels.add(value);
    }

    public void addCreator(Literal value) {
      creators.add(value);
    }

    public void addVersion(Literal literal) {
      versions.add(literal);
    }

    public void addCreated(Literal literal) {
      created.add(literal);
    }

    public void addUpdated(Literal literal) {
      updated.add(literal);
    }

    /**
     * Labels and creators pass through Utils.removeTrailingDots, drop blanks and duplicates, are
     * sorted, and are joined: labels "Foo", "Bar", "Foo" give "Bar. Foo". Version, created and
     * updated use only the first collected literal. Keys with no value are left out, so an empty
     * holder gives an empty map, and key order is label, creator, versionInfo, created, updated.
     */
    Map<String, Object> formatMetadata() {
      Map<String, Object> result = new LinkedHashMap<>();
      String label = labels.stream()
          .map(Value::stringValue)
          .map(Utils.removeTrailingDots())
          .filter(StringUtils::isNotBlank)
          .distinct()
          .sorted()
          .collect(Collectors.joining(". "));
      if (!label.isEmpty()) {
        result.put("label", label);
      }
      String creator = creators.stream()
          .map(Value::stringValue)
          .map(Utils.removeTrailingDots())
          .filter(StringUtils::isNotBlank)
          .distinct()
          .sorted()
          .collect(Collectors.joining(", "));
      if (!creator.isEmpty()) {
        result.put("creator", creator);
      }
      versions.stream().map(Utils::formatVersion).findFirst().ifPresent(version -> result.put("versionInfo", version));
      created.stream().map(Utils::toLocalDateString).findFirst().ifPresent(value -> result.put("created", value));
      updated.stream().map(Utils::toLocalDateString).findFirst().ifPresent(value -> result.put("updated", value));
      return result;
    }

    /**
     * The returned consumer reads the bindings named label, creator, version, created and updated
     * from each result row through Utils.readLiteralValue and adds them to this holder, so a query
     * feeding it must use those variable names.
     */
    public Consumer<BindingSet> createHandler() {
      return bs -> {
        Utils.readLiteralValue("label", bs, this::addLabel);
        Utils.readLiteralValue("creator", bs, this::addCreator);
        Utils.readLiteralValue("version", bs, this::addVersion);
        Utils.readLiteralValue("created", bs, this::addCreated);
        Utils.readLiteralValue("updated", bs, this::addUpdated);
      };
    }
  }
}
