package com.zenvatra.platform.owl2soml;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.model.Model;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Converts an OWL ontology held in memory.
 */
class OwlConversionTest {

    static Model load(String resource) throws IOException {
        try (InputStream input = OwlConversionTest.class.getResourceAsStream("/" + resource)) {
            return Utils.parseFile(input, resource);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object map, String... path) {
        Object value = map;
        for (String key : path) {
            value = ((Map<String, Object>) value).get(key);
        }
        return (T) value;
    }

    static Map<String, Object> parse(Owl2SomlConverter.Result result) {
        return new Yaml().load(result.getSchema());
    }

    @Test
    void convertsOntology() throws Exception {
        Map<String, Object> soml = parse(new Owl2SomlConverter.Builder().ontology(load("people.ttl")).build().convert());

        assertEquals("/soml/ex", soml.get("id"));
        assertEquals("People", soml.get("label"));
        assertEquals("1.2.0", soml.get("versionInfo"));
        assertEquals(Map.of("ex", "http://example.com/people#"), soml.get("prefixes"));
        assertEquals(Map.of("vocab_prefix", "ex", "vocab_iri", "http://example.com/people#",
                "ontology_iri", "http://example.com/people"), soml.get("specialPrefixes"));

        Map<String, Object> objects = get(soml, "objects");
        assertEquals(List.of("Employee", "Organization", "Person", "PersonInterface"), List.copyOf(objects.keySet()));
        assertEquals("ex:Person", get(objects, "Person", "type"));
        assertEquals("Person", get(objects, "Person", "label"));
        assertEquals("A human being", get(objects, "Person", "descr"));
        assertEquals("PersonInterface", get(objects, "Employee", "inherits"));
        assertEquals("PersonInterface", get(objects, "Person", "inherits"));
        assertEquals("abstract", get(objects, "PersonInterface", "kind"));

        Map<String, Object> person = get(objects, "PersonInterface", "props");
        assertEquals("string", get(person, "name", "range"));
        assertEquals(1, (Integer) get(person, "name", "min"));
        assertNull(get(person, "name", "max"));
        assertEquals("int", get(person, "age", "range"));
        assertEquals("date", get(person, "birthDate", "range"));
        assertEquals("inf", get(person, "birthDate", "max"));
        assertEquals("stringOrLangString", get(person, "nickname", "range"));

        assertEquals("Organization", get(objects, "Employee", "props", "worksFor", "range"));
        assertEquals("employs", get(objects, "Employee", "props", "worksFor", "inverseOf"));
        assertEquals("Employee", get(objects, "Organization", "props", "employs", "range"));
        assertEquals("worksFor", get(objects, "Organization", "props", "employs", "inverseOf"));
        assertEquals("ex:worksFor", get(objects, "Employee", "props", "worksFor", "rdfProp"));
    }

    @Test
    void listsOntologiesAndGraphQlModels() throws Exception {
        Owl2SomlConverter converter = new Owl2SomlConverter.Builder().ontology(load("people.ttl")).build();

        assertEquals(List.of("http://example.com/people"), converter.retrieveOntologies());
        assertTrue(converter.retrieveGraphQlModels().isEmpty());
    }
}
