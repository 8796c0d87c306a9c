package com.zenvatra.platform.owl2soml;

import com.zenvatra.models.Prefixes;
import com.zenvatra.models.ScalarType;
import com.zenvatra.models.ScalarTypes;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.SomlSchemaParser;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

/**
 * This class provides methods for handling scalar types used by the process of converting OWL to SOML.
 */
public class Scalars {

  /**
   * The base SOML schema
   */
  private SomlSchema baseSchema;
  /**
   * All union types explicitly defined in the base Soml Schema
   */
  private Map<Set<IRI>, String> defaultUnionTypes;
  /**
   * Combined custom scalar types defined in this OWL file
   */
  private Map<Set<IRI>, ScalarType> customUnionTypes = new LinkedHashMap<>();

  /**
   * Map all known types from the base soml schema from rdf iri to the matching ScalarType
   */
  private Map<IRI, ScalarType> scalarTypeMapping;

  /**
   * Returns the custom unions required for this OWL file
   */
  public Map<Set<IRI>, ScalarType> getCustomUnionTypes() {
    return customUnionTypes;
  }

  /**
   * Checks if the scalar union defining the ranges already exists in the default types or creates it if not.
   */
  public String getOrCreateDataTypeUnion(Set<IRI> ranges) {
    String unionType = getDefaultUnionTypes().get(Set.copyOf(ranges));

    if (unionType != null) {
      return unionType;
    }

    if (ranges.size() == 1) {
      return resolveScalarTypeName(ranges.iterator().next());
    }

    return customUnionTypes.computeIfAbsent(Set.copyOf(ranges), this::createUnionTypeFor).getName();
  }

  private ScalarType createUnionTypeFor(Set<IRI> ranges) {
    ScalarType newUnionType = new ScalarType();
    List<String> union = ranges.stream().map(this::resolveScalarTypeName).sorted().toList();
    newUnionType.setUnion(union);
    String unionName = StringUtils.uncapitalize(union.stream().map(StringUtils::capitalize).collect(Collectors.joining("Or")));
    newUnionType.setName(unionName);
    newUnionType.setGraphql("Literal");
    newUnionType.setDescr(String.join(" or ", union));
    return newUnionType;
  }

  private String resolveScalarTypeName(IRI range) {
    ScalarType scalarType = getScalarTypeMapping().get(range);
    if (scalarType != null) {
      return scalarType.getName();
    }

    String type = Utils.getDataTypeForIri(range);
    if (type != null) {
      // For example: http://www.w3.org/2001/xsd#dateTime -> xsd:dateTime
      //  And "rdf": http://www.w3.org/2001/XMLSchema#dateTime
      //  belongs to the scalar type definition with "name": "dateTime"
      scalarType = getBaseSchema().getTypes().get(type);
      if (scalarType != null) {
        return scalarType.getName();
      }
      throw new IllegalStateException("The type definition " + type + " does not point to a valid scalar type!");
    }

    throw new IllegalArgumentException("Unsupported datatype " + range);
  }

  private SomlSchema getBaseSchema() {
    if (baseSchema == null) {
      baseSchema = SomlSchemaParser.newEmptySchema();
    }
    return baseSchema;
  }

  private Map<IRI, ScalarType> getScalarTypeMapping() {
    if (scalarTypeMapping == null) {
      SomlSchema schema = getBaseSchema();
      ScalarTypes types = schema.getTypes();
      Prefixes prefixes = schema.getPrefixes();
      SimpleValueFactory vf = SimpleValueFactory.getInstance();
      // We may have multiple scalar types having the same rdf type.
      // We prefer to use the first defined one when resolving ranges for properties.
      Set<String> uniqueTypes = new HashSet<>();
      scalarTypeMapping = types.values().stream().filter(type -> !type.isUnionType() && !type.isEnum()).filter(type -> uniqueTypes.add(type.getRdf())).collect(
          Collectors.toMap(type -> vf.createIRI(prefixes.toIri(type.getRdf())), Function.identity()));
    }
    return scalarTypeMapping;
  }

  private Map<Set<IRI>, String> getDefaultUnionTypes() {
    if (defaultUnionTypes == null) {
      SomlSchema schema = getBaseSchema();
      ScalarTypes types = schema.getTypes();
      Prefixes prefixes = schema.getPrefixes();
      SimpleValueFactory vf = SimpleValueFactory.getInstance();
      defaultUnionTypes = types.values().stream().filter(ScalarType::isUnionType).collect(Collectors.toMap(type -> Set.copyOf(type.getUnionTypes().stream().map(ScalarType::getRdf)
                                                                                                                .map(prefixes::toIri).map(vf::createIRI).collect(Collectors.toSet())), 
        ScalarType::getName));
    }
    return defaultUnionTypes;
  }

  /**
   * Search for a base type by its graphql name in the base (default) types
   * @param type The graphql name of the type
   */
  public ScalarType resolveBaseType(String type) {
    return getBaseSchema().getTypes().get(type);
  }

  Optional<Map<String, Object>> toSomlTypes(Set<String> usedRanges) {
    Map<Set<IRI>, ScalarType> customTypes = getCustomUnionTypes();
    if (customTypes.isEmpty()) {
      return Optional.empty();
    }

    Map<String, Object> types = convertScalarTypeToSoml(customTypes.values(), usedRanges);
    if (types.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(types);
  }

  Map<String, Object> convertScalarTypeToSoml(Collection<ScalarType> scalarTypes, Set<String> usedRanges) {
    List<String> referencedTypes = scalarTypes.stream().filter(sct -> usedRanges == null || usedRanges.contains(sct.getName())).flatMap(type -> type.getUnion().stream()).distinct()
                                              .toList();
    Map<String, Map<String, Object>> unionTypes = scalarTypes.stream().filter(sct -> usedRanges == null || usedRanges.contains(sct.getName()))
                                                             .collect(Collectors.toMap(ScalarType::getName, this::scalarTypeToMap));

    Map<String, Map<String, Object>> defaultTypes = referencedTypes.stream().map(this::resolveBaseType).collect(Collectors.toMap(ScalarType::getName, this::scalarTypeToMap));

    Map<String, Object> resultScalarTypes = new LinkedHashMap<>();
    resultScalarTypes.putAll(defaultTypes);
    resultScalarTypes.putAll(unionTypes);
    return resultScalarTypes;
  }

  private Map<String, Object> scalarTypeToMap(ScalarType type) {
    // We resolved the scalar types by their name. We need to remove it because
    // its serialization is different depending on the schema type.
    Map<String, Object> result = new LinkedHashMap<>();
    Utils.putIfNotNull(result, "rdf", type.getRdf());
    Utils.putIfNotNull(result, "union", type.getUnion());
    Utils.putIfNotNull(result, "graphql", type.getGraphql());
    Utils.putIfNotNull(result, "descr", type.getDescr());
    Utils.putIfNotNull(result, "graphqlExtension", type.isGraphqlExtension());
    return result;
  }

  /**
   * Test if the given <code>typeName</code> is resolved to a scalar type upon schema generation
   */
  public boolean isScalarType(String typeName) {
    return getBaseSchema().getTypes().isScalarType(typeName);
  }
}
