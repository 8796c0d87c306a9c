// Stand-in for the SOML models component: only what owl2soml calls.
package com.zenvatra.models;

import java.util.List;

/**
 * Creates SOML schemas; here only the base one.
 */
public final class SomlSchemaParser {

    private SomlSchemaParser() {
    }

    /**
     * The base SOML schema: no objects, the predefined scalar types and the standard prefixes.
     */
    public static SomlSchema newEmptySchema() {
        Prefixes prefixes = new Prefixes();
        prefixes.put("so", "http://www.zenvatra.com/semantic-object/");
        prefixes.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        prefixes.put("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
        prefixes.put("xsd", "http://www.w3.org/2001/XMLSchema#");
        prefixes.put("owl", "http://www.w3.org/2002/07/owl#");
        prefixes.put("dct", "http://purl.org/dc/terms/");
        prefixes.put("skos", "http://www.w3.org/2004/02/skos/core#");

        ScalarTypes types = new ScalarTypes();
        // GraphQL's own scalars
        scalar(types, "int", "xsd:int", "Int", null);
        scalar(types, "double", "xsd:double", "Float", null);
        scalar(types, "string", "xsd:string", "String", null);
        scalar(types, "boolean", "xsd:boolean", "Boolean", null);
        scalar(types, "iri", "rdfs:Resource", "ID", null);
        // GraphQL extension scalars
        scalar(types, "long", "xsd:long", "Long", true);
        scalar(types, "short", "xsd:short", "Short", true);
        scalar(types, "byte", "xsd:byte", "Byte", true);
        scalar(types, "unsignedLong", "xsd:unsignedLong", "UnsignedLong", true);
        scalar(types, "unsignedInt", "xsd:unsignedInt", "UnsignedInteger", true);
        scalar(types, "unsignedShort", "xsd:unsignedShort", "UnsignedShort", true);
        scalar(types, "unsignedByte", "xsd:unsignedByte", "UnsignedByte", true);
        scalar(types, "decimal", "xsd:decimal", "Decimal", true);
        scalar(types, "integer", "xsd:integer", "Integer", true);
        scalar(types, "positiveInteger", "xsd:positiveInteger", null, true);
        scalar(types, "nonPositiveInteger", "xsd:nonPositiveInteger", null, true);
        scalar(types, "negativeInteger", "xsd:negativeInteger", null, true);
        scalar(types, "nonNegativeInteger", "xsd:nonNegativeInteger", null, true);
        scalar(types, "float", "xsd:float", null, true);
        scalar(types, "dateTime", "xsd:dateTime", null, true);
        scalar(types, "dateTimeStamp", "xsd:dateTimeStamp", null, true);
        scalar(types, "date", "xsd:date", null, true);
        scalar(types, "time", "xsd:time", null, true);
        scalar(types, "year", "xsd:gYear", null, true);
        scalar(types, "yearMonth", "xsd:gYearMonth", null, true);
        scalar(types, "duration", "xsd:duration", null, true);
        scalar(types, "dayTimeDuration", "xsd:dayTimeDuration", null, true);
        scalar(types, "yearMonthDuration", "xsd:yearMonthDuration", null, true);
        scalar(types, "langString", "rdf:langString", null, true);
        scalar(types, "literal", "rdfs:Literal", null, true);
        // Unions
        union(types, "stringOrLangString", "string", "langString");
        union(types, "dateOrDateTime", "date", "dateTime");
        union(types, "dateOrYearOrMonth", "date", "year", "yearMonth");

        return new SomlSchema(types, prefixes);
    }

    private static void scalar(ScalarTypes types, String name, String rdf, String graphql, Boolean graphqlExtension) {
        types.put(name, new ScalarType(name, rdf, graphql, graphqlExtension));
    }

    private static void union(ScalarTypes types, String name, String... members) {
        ScalarType union = new ScalarType();
        union.setName(name);
        union.setUnion(List.of(members));
        union.setUnionTypes(union.getUnion().stream().map(types::get).toList());
        union.setGraphql("Literal");
        union.setDescr(String.join(" or ", members));
        types.put(name, union);
    }
}
