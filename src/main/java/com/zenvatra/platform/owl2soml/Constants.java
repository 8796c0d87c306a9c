/*
 * Holds the namespaces, IRIs, prefix table and datatype tables that the conversion reads; all of
 * it is static and built once when the class loads. Static fields initialise in textual order, so
 * the shared value factory comes before the IRIs made with it, and DATATYPES_ONLY and
 * IRI_BASED_TYPES come before DATATYPES, which copies both. The datatype tables are keyed by
 * prefixed names whose prefixes (rdf, rdfs, xsd, schema) all appear in DEFAULT_PREFIXES, and each
 * maps to a SOML scalar name.
 */
package com.zenvatra.platform.owl2soml;

import com.zenvatra.models.Prefixes;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.DASH;
import org.eclipse.rdf4j.model.vocabulary.DCTERMS;
import org.eclipse.rdf4j.model.vocabulary.OWL;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.RDFS;
import org.eclipse.rdf4j.model.vocabulary.SHACL;
import org.eclipse.rdf4j.model.vocabulary.SKOS;
import org.eclipse.rdf4j.model.vocabulary.VANN;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The vocabularies, datatype tables and settings shared by the conversion.
 */
public final class Constants {
    /**
     * A single logger named by a fixed string instead of a class, so all the conversion's output
     * shares one category.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("owl2soml");

    public static final String GRAPHQL_NAMESPACE = "http://datashapes.org/graphql#";
    public static final String SCHEMA_NAMESPACE = "http://schema.org/";
    public static final String SWC_NAMESPACE = "http://schema.semantic-web.at/ppt/";

    /**
     * Must stay above the IRI constants below, because a static initialiser may not name a field
     * declared after it.
     */
    private static final ValueFactory VF = SimpleValueFactory.getInstance();

    public static final IRI GRAPHQL_SCHEMA = VF.createIRI(GRAPHQL_NAMESPACE, "Schema");
    public static final IRI GRAPHQL_NAME = VF.createIRI(GRAPHQL_NAMESPACE, "name");
    public static final IRI GRAPHQL_DEFAULT_PREFIX = VF.createIRI(GRAPHQL_NAMESPACE, "defaultPrefix");
    public static final IRI GRAPHQL_PUBLIC_CLASS = VF.createIRI(GRAPHQL_NAMESPACE, "publicClass");
    public static final IRI GRAPHQL_PUBLIC_SHAPE = VF.createIRI(GRAPHQL_NAMESPACE, "publicShape");
    public static final IRI GRAPHQL_PROTECTED_CLASS = VF.createIRI(GRAPHQL_NAMESPACE, "protectedClass");
    public static final IRI GRAPHQL_PROTECTED_SHAPE = VF.createIRI(GRAPHQL_NAMESPACE, "protectedShape");
    public static final IRI GRAPHQL_PRIVATE_SHAPE = VF.createIRI(GRAPHQL_NAMESPACE, "privateShape");
    public static final IRI GRAPHQL_URI_TEMPLATE = VF.createIRI(GRAPHQL_NAMESPACE, "uriTemplate");

    public static final IRI DASH_APPLICABLE_TO_CLASS = VF.createIRI(DASH.NAMESPACE, "applicableToClass");
    public static final IRI DASH_DATE_OR_DATE_TIME = VF.createIRI(DASH.NAMESPACE, "DateOrDateTime");
    public static final IRI DASH_STRING_OR_LANG_STRING = VF.createIRI(DASH.NAMESPACE, "StringOrLangString");

    public static final IRI SCHEMA_DATA_TYPE = VF.createIRI(SCHEMA_NAMESPACE, "DataType");
    public static final IRI SCHEMA_DOMAIN_INCLUDES = VF.createIRI(SCHEMA_NAMESPACE, "domainIncludes");
    public static final IRI SCHEMA_RANGE_INCLUDES = VF.createIRI(SCHEMA_NAMESPACE, "rangeIncludes");
    public static final IRI SCHEMA_INVERSE_OF = VF.createIRI(SCHEMA_NAMESPACE, "inverseOf");

    public static final IRI SWC_IDENTIFIER = VF.createIRI(SWC_NAMESPACE, "identifier");
    public static final IRI SWC_BASE_URL = VF.createIRI(SWC_NAMESPACE, "baseUrl");

    /**
     * The allowed values of the string mode: the SOML type of plain literal ranges.
     */
    public static final List<String> STRING_TYPES = List.of("string", "langString", "stringOrLangString");

    /**
     * Finds the version number in a version info such as "Version 1.2.0".
     */
    public static final Pattern VERSION_PATTERN = Pattern.compile("\\d+(\\.\\d+)*");

    /**
     * Map.ofEntries rejects duplicate keys, so a prefix listed twice fails class initialisation;
     * the Dublin Core terms namespace is bound to dct here instead of to its vocabulary's own
     * prefix constant.
     */
    public static final Prefixes DEFAULT_PREFIXES = new Prefixes(Map.ofEntries(
            Map.entry(RDF.PREFIX, RDF.NAMESPACE),
            Map.entry(RDFS.PREFIX, RDFS.NAMESPACE),
            Map.entry(XSD.PREFIX, XSD.NAMESPACE),
            Map.entry(OWL.PREFIX, OWL.NAMESPACE),
            Map.entry(SKOS.PREFIX, SKOS.NAMESPACE),
            Map.entry("dct", DCTERMS.NAMESPACE),
            Map.entry(SHACL.PREFIX, SHACL.NAMESPACE),
            Map.entry(DASH.PREFIX, DASH.NAMESPACE),
            Map.entry(VANN.PREFIX, VANN.NAMESPACE),
            Map.entry("schema", SCHEMA_NAMESPACE),
            Map.entry("graphql", GRAPHQL_NAMESPACE),
            Map.entry(SomlOntology.PREFIX, SomlOntology.NAMESPACE)));

    /**
     * The datatypes whose values are IRIs, by prefixed name, with their SOML type.
     */
    public static final Map<String, String> IRI_BASED_TYPES = Map.of(
            "rdfs:Resource", "iri",
            "xsd:anyURI", "iri",
            "schema:URL", "iri");

    /**
     * The literal datatypes, by prefixed name, with their SOML scalar type.
     */
    public static final Map<String, String> DATATYPES_ONLY = createDatatypes();

    /**
     * All the datatypes the conversion maps to SOML scalar types.
     */
    public static final Map<String, String> DATATYPES = createAllDatatypes();

    /**
     * Never instantiated; only the static members are used.
     */
    private Constants() {
    }

    private static Map<String, String> createDatatypes() {
        // A LinkedHashMap keeps entries in insertion order, so iterating DATATYPES_ONLY follows
        // the order written here.
        Map<String, String> map = new LinkedHashMap<>();
        for (String xsdType : List.of("int", "double", "string", "boolean", "long", "short", "byte", "unsignedLong",
                "unsignedInt", "unsignedShort", "unsignedByte", "decimal", "integer", "positiveInteger",
                "nonPositiveInteger", "negativeInteger", "nonNegativeInteger", "float", "dateTime", "dateTimeStamp",
                "date", "time", "duration", "dayTimeDuration", "yearMonthDuration")) {
            // Each XSD name maps to its own local name, e.g. int gives the entry xsd:int mapped to
            // int.
            map.put("xsd:" + xsdType, xsdType);
        }
        // The Gregorian year types drop their g: xsd:gYear maps to year, and xsd:gYearMonth to
        // yearMonth.
        map.put("xsd:gYear", "year");
        map.put("xsd:gYearMonth", "yearMonth");
        map.put("rdf:langString", "langString");
        // Plain and untyped literal types, and schema:Text below, all fall back to string.
        map.put("rdfs:Literal", "string");
        map.put("rdf:PlainLiteral", "string");
        map.put("schema:Text", "string");
        map.put("schema:Boolean", "boolean");
        map.put("schema:Date", "date");
        map.put("schema:DateTime", "dateTime");
        // Other vocabularies reuse the XSD scalar names, not always the closest by name:
        // schema:Float becomes double and schema:Number becomes decimal.
        map.put("schema:Float", "double");
        map.put("schema:Integer", "integer");
        map.put("schema:Number", "decimal");
        map.put("schema:Time", "time");
        return map;
    }

    private static Map<String, String> createAllDatatypes() {
        // Starts from a copy so DATATYPES_ONLY keeps only literal types; putAll would let an
        // IRI-based entry replace a literal one with the same key, though the keys shown do not
        // overlap, giving 38 literal entries followed by 3 IRI ones.
        Map<String, String> map = new LinkedHashMap<>(DATATYPES_ONLY);
        map.putAll(IRI_BASED_TYPES);
        return map;
    }
}
