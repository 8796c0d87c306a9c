/*
 * Static helpers for the OWL-to-SOML conversion. They parse RDF text into a Model, walk RDF lists,
 * and filter or map statements by the kind of their subject or object. They also classify datatype
 * IRIs, read typed values out of SPARQL result bindings, and tidy strings and maps. The datatype
 * lookups rest on two tables built once at class load from Constants, where prefixed names are
 * expanded to full IRIs with the default prefixes. Scalars relies on getDataTypeForIri, and
 * ShaclPathResolver relies on expandList.
 */
package com.zenvatra.platform.owl2soml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.Rio;
import org.jetbrains.annotations.NotNull;

//
// This class holds a collection of utility methods
//
public class Utils {
  /**
   * Declared before the datatype tables because their static initializers call it. Static fields
   * initialize in textual order, so moving it below them would leave it null during class loading.
   */
  private static final ValueFactory vf = SimpleValueFactory.getInstance();
  private static final Pattern TRAILING_DOT = Pattern.compile("\\.$");

  /**
   * Maps full datatype IRIs to the string listed for them in Constants. IRI-based entries are
   * added after the plain datatypes and replace them when both share an IRI.
   */
  private static final Map<IRI, String> DATATYPE_IRIS = createDatatypeIriMap();

  private static final Set<IRI> IRI_IRIS = createDatatypeIriSet();
  /**
   * Matches '{' and '}' with only whitespace, newlines included, between them.
   */
  private static final Pattern MULTILINE_EMPTY_BLOCK = Pattern.compile("\\{\\s*}");

  /**
   * The format comes from the file name's extension and defaults to Turtle. Relative IRIs resolve
   * against a fixed example base. Parse errors are rethrown with the file name in the message.
   */
  public static Model parseFile(String content, String fileName) throws IOException {
    RDFFormat rdfFormat = Rio.getParserFormatForFileName(fileName).orElse(RDFFormat.TURTLE);
    try {
      return Rio.parse(new StringReader(content), "http://example.com", rdfFormat);
    } catch (RDFParseException ex) {
      throw new RDFParseException("Failed to parse " + fileName, ex);
    }
  }

  /**
   * Uses the same format rule as the String overload, but parse errors propagate without the file
   * name.
   */
  public static Model parseFile(InputStream content, String fileName) throws IOException {
    RDFFormat rdfFormat = Rio.getParserFormatForFileName(fileName).orElse(RDFFormat.TURTLE);
    return Rio.parse(content, "http://example.com", rdfFormat);
  }

  /**
   * Construct a list of the resources constructing a linked list.
   * This list starts with <code>value</code> and can only contain
   * intermediate resources having properties or a single literal value.
   *
   * @param expandFunc A function that can get the object of one of the list predicates. Typically <code>RDF.FIRST</code> or
   *  <code>RDF.REST</code>. The result is represented by {@link Optional} because a list is terminated by the absence of the predicate. 
   */
  public static List<Value> expandList(Value value, BiFunction<Resource, IRI, Optional<Value>> expandFunc) {
    // A literal comes back as a one-element list, so callers can treat a single value and a list
    // alike.
    if (!(value instanceof Resource)) {
      return List.of(value);
    } 
    List<Value> result = new LinkedList<>();

    // rdf:nil is the empty list.
    if (value.equals(RDF.NIL)) {
      return List.of();
    }
    
    do {
      Resource listNode = (Resource) value;
      var first = expandFunc.apply(listNode, RDF.FIRST);
      if (first.isEmpty()) {
        // The list is terminated by this resource not having an rdf:first predicate.
        result.add(listNode);
        break;
      }
      result.add(first.get());
      // A missing rdf:rest counts as the end of the list. Example: (ex:a ex:b) gives [ex:a, ex:b],
      // while a blank node carrying only sh:inversePath gives [that node].
      value = expandFunc.apply(listNode, RDF.REST).orElse(RDF.NIL);
    } while (!value.equals(RDF.NIL));

    return result;
  }


  public static Predicate<Statement> objectsAreLiterals() {
    return statement -> statement.getObject() instanceof Literal;
  }

  /**
   * decimalValue throws NumberFormatException for a non-numeric lexical form. So '12.5' passes,
   * while 'abc' and any IRI or blank node fail.
   */
  public static Predicate<Statement> objectsAreNumbers() {
    return statement -> {
      Value object = statement.getObject();
      if (object instanceof Literal objLiteral) {
        try {
          objLiteral.decimalValue();
          return true;
        } catch (NumberFormatException nfe) {
          return false;
        }
      }
      return false;
    };
  }

  public static Function<Statement, Stream<Resource>> objectAsResource() {
    return statement -> {
      Value object = statement.getObject();
      if (object instanceof Resource objResource) {
        return Stream.of(objResource);
      }
      return Stream.empty();
    };
  }

  public static Function<Statement, Stream<IRI>> objectAsIri() {
    return statement -> {
      Value object = statement.getObject();
      if (object instanceof IRI objIri) {
        return Stream.of(objIri);
      }
      return Stream.empty();
    };
  }

  public static Function<Statement, Stream<Literal>> objectAsLiteral() {
    return statement -> {
      Value object = statement.getObject();
      if (object instanceof Literal objLiteral) {
        return Stream.of(objLiteral);
      }
      return Stream.empty();
    };
  }

  public static Predicate<Statement> objectsAreEnStrings() {
    return statement -> statement.getObject() instanceof Literal && isEnLiteral(statement);
  }


  /**
   * Checks that the specified literal statements have a language attribute starting with 'en' or no language
   */
  private static boolean isEnLiteral(Statement statement) {
    // Example: 'en-GB' and 'EN' pass and 'de' fails. An untagged literal defaults to 'en' and
    // passes.
    return ((Literal) statement.getObject()).getLanguage().orElse("en").toLowerCase().startsWith("en");
  }

  public static Predicate<Statement> subjectsAreIris() {
    return statement -> statement.getSubject() instanceof IRI;
  }

  public static Predicate<Statement> objectsAreIris() {
    return statement -> statement.getObject() instanceof IRI;
  }


  /**
   * Checks if the provided <code>iri</code> is not a datatype or union type
   */
  public static boolean iriIsNotDatatype(Resource iri) {
    return iri instanceof IRI && !isDatatype(iri);
  }

  /**
   * Checks if the provided <code>iri</code> is a datatype or union type
   */
  public static boolean isDatatype(Resource iri) {
    // Any IRI under the scalars namespace counts as a datatype even when the table does not list
    // it.
    return iri instanceof IRI && (DATATYPE_IRIS.containsKey(iri) || iri.stringValue().startsWith("http://www.zenvatra.com/semantic-object/scalars/"));
  }

  public static String getDataTypeForIri(IRI iri) {
    // An IRI ending in 'scalars/dateOrString' gives 'dateOrString'. Other IRIs fall back to the
    // table and give null when absent.
    if (iri.stringValue().startsWith("http://www.zenvatra.com/semantic-object/scalars/")) {
      return iri.stringValue().substring("http://www.zenvatra.com/semantic-object/scalars/".length());
    }

    return DATATYPE_IRIS.get(iri);
  }

  public static boolean isIriBasedType(IRI iri) {
    return IRI_IRIS.contains(iri);
  }

  public static Function<String, String> removeTrailingDots() {
    // Only one final dot is removed: 'Done..' becomes 'Done.'.
    return str -> TRAILING_DOT.matcher(str).replaceAll("");
  }

  public static void putIfNotNull(Map<String, Object> map, String key, Object value) {
    if (value != null) {
      map.put(key, value);
    }
  }

  public static <E> void addIfNotNull(Collection<E> collection, E value) {
    if (value != null) {
      collection.add(value);
    }
  }

  public static String singleLinedEmptyBlocks(String yaml) {
    // Example: 'key: {\n  }' becomes 'key: {}'.
    return MULTILINE_EMPTY_BLOCK.matcher(yaml).replaceAll("{}");
  }

  private static Set<IRI> createDatatypeIriSet() {
    // Keys are prefixed names. The part before the first ':' must be a default prefix, otherwise
    // the entry is dropped. Kept names are expanded to full IRIs.
    return Constants.IRI_BASED_TYPES.keySet().stream().filter(str -> Constants.DEFAULT_PREFIXES.containsKey(str.split(":")[0])).map(Constants.DEFAULT_PREFIXES::toIri).map(vf::createIRI)
                                    .collect(Collectors.toSet());
  }

  private static Map<IRI, String> createDatatypeIriMap() {
    Map<IRI, String> typeMapping = createTypeMapping(Constants.DATATYPES_ONLY);
    Map<IRI, String> iriMapping = createTypeMapping(Constants.IRI_BASED_TYPES);
    typeMapping.putAll(iriMapping);
    return typeMapping;
  }

  @NotNull
  public static <V> Map<IRI, V> createTypeMapping(Map<String, V> map) {
    // Collectors.toMap throws IllegalStateException if two prefixed names expand to the same IRI.
    return map.entrySet().stream().filter(entry -> Constants.DEFAULT_PREFIXES.containsKey(entry.getKey().split(":")[0]))
              .collect(Collectors.toMap(entry -> vf.createIRI(Constants.DEFAULT_PREFIXES.toIri(entry.getKey())), Map.Entry::getValue));
  }

  
  public static String formatVersion(Value object) {
    String version = object.stringValue();
    Matcher matcher = Constants.VERSION_PATTERN.matcher(version);
    // Returns the first span the version pattern matches, or the whole string when nothing
    // matches.
    if (matcher.find()) {
      return version.substring(matcher.start(), matcher.end());
    }
    return version;
  }

  public static String toLocalDateString(Value value) {
    String stringValue = value.stringValue();
    // Accepts XML Schema date or dateTime lexical forms. The instant is formatted in the JVM's
    // default time zone, so a value with another offset can show the neighbouring day. Unparseable
    // input is returned unchanged.
    try {
      XMLGregorianCalendar cal = DatatypeFactory.newInstance().newXMLGregorianCalendar(stringValue);
      return new SimpleDateFormat("yyyy-MM-dd").format(cal.toGregorianCalendar().getTime());
    } catch (DatatypeConfigurationException | IllegalArgumentException ex) {
      return stringValue;
    }
  }

  private Utils() {
    
  }

  public static Comparator<Value> iriComparator() {
    // Orders values by their string form, so an IRI and a literal with the same text compare
    // equal.
    return Comparator.comparing(Value::stringValue);
  }

  /**
   * An absent binding leaves the setter uncalled, so whatever the target already held stays in
   * place. The same holds for the other read methods.
   */
  public static void readStringValue(String key, BindingSet bindings, Consumer<String> setter) {
    Value value = bindings.getValue(key);
    if (value != null) {
      setter.accept(value.stringValue());
    }
  }

  /**
   * IRIs and blank nodes are ignored just like absent bindings.
   */
  public static void readBooleanValue(String key, BindingSet bindings, Consumer<Boolean> setter) {
    Value value = bindings.getValue(key);
    if (value instanceof Literal literal) {
      setter.accept(literal.booleanValue());
    }
  }

  public static void readIntegerValue(String key, BindingSet bindings, IntConsumer setter) {
    Value value = bindings.getValue(key);
    if (value instanceof Literal literal) {
      try {
        // Fractions are truncated, so '3.9' gives 3. For out-of-range numbers, BigInteger.intValue
        // keeps only the low 32 bits.
        setter.accept(literal.decimalValue().toBigInteger().intValue());
      } catch (NumberFormatException nfe) {
        // 'unbounded' or the infinity sign map to Integer.MAX_VALUE. Any other non-numeric text is
        // rethrown.
        if (value.stringValue().equals("unbounded") || value.stringValue().equals("\u221E")) {
          setter.accept(Integer.MAX_VALUE);
        } else {
          throw nfe;
        }
      }
    }
  }

  public static void readDoubleValue(String key, BindingSet bindings, DoubleConsumer setter) {
    Value value = bindings.getValue(key);
    if (value instanceof Literal literal) {
      // A non-numeric literal throws NumberFormatException here, and unlike readIntegerValue there
      // is no fallback.
      setter.accept(literal.decimalValue().doubleValue());
    }
  }
  
  /**
   * Returns null when the binding is absent or holds a blank node or a literal.
   */
  public static IRI readIriValue(String key, BindingSet bindings) {
    Value value = bindings.getValue(key);
    if (value instanceof IRI iri) {
      return iri;
    }
    return null;
  }

  public static void readIriValue(String key, BindingSet bindings, Consumer<IRI> setter) {
    Value value = bindings.getValue(key);
    if (value instanceof IRI iri) {
      setter.accept(iri);
    }
  }

  public static void readResourceValue(String key, BindingSet bindings, Consumer<Resource> setter) {
    Value value = bindings.getValue(key);
    if (value instanceof Resource resource) {
      setter.accept(resource);
    }
  }

  public static void readLiteralValue(String key, BindingSet bindings, Consumer<Literal> setter) {
    Value value = bindings.getValue(key);
    if (value instanceof Literal literal) {
      setter.accept(literal);
    }
  }

  public static void readValue(String key, BindingSet bindings, Consumer<Value> setter) {
    Value value = bindings.getValue(key);
    if (Objects.nonNull(value)) {
      setter.accept(value);
    }
  }

  public static String extractPrefix(String shortIri) {
    if (shortIri == null) {
      return null;
    }

    // Splits at the first ':'. 'xsd:string' gives 'xsd', a name without a colon gives null, and a
    // full IRI gives its scheme.
    int index = shortIri.indexOf(':');
    return index == -1 ? null : shortIri.substring(0, index);
  }
}
