/*
 * Runs full conversions of small ontologies held as RDF4J models and checks the SOML output after
 * it is read back as nested maps. It also provides the load, get and parse helpers that the other
 * tests of this package import statically. Each test builds its own converter, so the tests share
 * no state.
 */
package com.zenvatra.platform.owl2soml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.DCTERMS;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/**
 * Converts an OWL ontology held in memory.
 */
class OwlConversionTest {

    /**
     * Reads a classpath resource from the root and passes the resource name to Utils.parseFile
     * along with the stream; try-with-resources closes the stream after parsing.
     */
    static Model load(String resource) throws IOException {
        try (InputStream input = OwlConversionTest.class.getResourceAsStream("/" + resource)) {
            return Utils.parseFile(input, resource);
        }
    }

    /**
     * Walks nested maps one key at a time, so get(soml, "objects", "Person", "type") reads
     * soml.objects.Person.type, and no keys return the map itself. A missing key yields null, and
     * any key after it then throws NullPointerException. The cast to T is unchecked, so a wrong
     * type fails only where the caller uses the value.
     */
    @SuppressWarnings("unchecked")
    static <T> T get(Object map, String... path) {
        Object value = map;
        for (String key : path) {
            value = ((Map<String, Object>) value).get(key);
        }
        return (T) value;
    }

    /**
     * SnakeYAML loads the schema text into nested maps, lists, strings and numbers.
     */
    static Map<String, Object> parse(Owl2SomlConverter.Result result) {
        return new Yaml().load(result.getSchema());
    }

    @Test
    void convertsOntology() throws Exception {
        Map<String, Object> soml = parse(new Owl2SomlConverter.Builder().ontology(load("people.ttl")).build().convert());

        // With no options, the id, label, version and prefixes are expected to come from
        // people.ttl, and its ex prefix becomes the vocabulary.
        assertEquals("/soml/ex", soml.get("id"));
        assertEquals("People", soml.get("label"));
        assertEquals("1.2.0", soml.get("versionInfo"));
        assertEquals(Map.of("ex", "http://example.com/people#"), soml.get("prefixes"));
        assertEquals(Map.of("vocab_prefix", "ex", "vocab_iri", "http://example.com/people#",
                "ontology_iri", "http://example.com/people"), soml.get("specialPrefixes"));

        Map<String, Object> objects = get(soml, "objects");
        // Objects are expected in this order. PersonInterface is the abstract parent of both
        // Person and Employee, and it holds the person properties.
        assertEquals(List.of("Employee", "Organization", "Person", "PersonInterface"), List.copyOf(objects.keySet()));
        assertEquals("ex:Person", get(objects, "Person", "type"));
        assertEquals("Person", get(objects, "Person", "label"));
        assertEquals("A human being", get(objects, "Person", "descr"));
        assertEquals("PersonInterface", get(objects, "Employee", "inherits"));
        assertEquals("PersonInterface", get(objects, "Person", "inherits"));
        assertEquals("abstract", get(objects, "PersonInterface", "kind"));

        Map<String, Object> person = get(objects, "PersonInterface", "props");
        assertEquals("string", get(person, "name", "range"));
        // name has min 1 and no max entry, while birthDate is expected to have max inf.
        assertEquals(1, (Integer) get(person, "name", "min"));
        assertNull(get(person, "name", "max"));
        assertEquals("int", get(person, "age", "range"));
        assertEquals("date", get(person, "birthDate", "range"));
        assertEquals("inf", get(person, "birthDate", "max"));
        assertEquals("stringOrLangString", get(person, "nickname", "range"));

        // worksFor and employs are expected to point at each other's class as range and to name
        // each other in inverseOf.
        assertEquals("Organization", get(objects, "Employee", "props", "worksFor", "range"));
        assertEquals("employs", get(objects, "Employee", "props", "worksFor", "inverseOf"));
        assertEquals("Employee", get(objects, "Organization", "props", "employs", "range"));
        assertEquals("worksFor", get(objects, "Organization", "props", "employs", "inverseOf"));
        assertEquals("ex:worksFor", get(objects, "Employee", "props", "worksFor", "rdfProp"));
    }

    @Test
    void inverseWithoutDomainOrRangeTakesThemFromItsInverseInEitherOrder() throws Exception {
        String prefixes = """
                @prefix org: <http://example.com/org#> .
                @prefix owl: <http://www.w3.org/2002/07/owl#> .
                @prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .
                """;
        String hasMember = "org:hasMember a owl:ObjectProperty ; rdfs:domain org:Team ; rdfs:range org:Member .\n";
        String memberOf = "org:memberOf a owl:ObjectProperty ; owl:inverseOf org:hasMember .\n";
        // memberOf states no domain or range. In both orders of the two declarations it must take
        // hasMember's range as its domain and hasMember's domain as its range; the third argument
        // shows which order failed.
        for (String properties : List.of(memberOf + hasMember, hasMember + memberOf)) {
            Map<String, Object> objects = get(parse(new Owl2SomlConverter.Builder()
                    .ontology(Utils.parseFile(prefixes + properties, "org.ttl")).build().convert()), "objects");
            assertEquals("Team", get(objects, "Member", "props", "memberOf", "range"), properties);
            assertEquals("hasMember", get(objects, "Member", "props", "memberOf", "inverseOf"), properties);
            assertEquals("memberOf", get(objects, "Team", "props", "hasMember", "inverseOf"), properties);
        }
    }

    @Test
    void classesGetTheirParentsButNotThemselvesInASubclassCycleAndUnderAnUndeclaredForcedInterface() throws Exception {
        String prefixes = """
                @prefix ex: <http://example.com/z#> .
                @prefix owl: <http://www.w3.org/2002/07/owl#> .
                @prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .
                @prefix so: <http://www.zenvatra.com/semantic-object/> .
                <http://example.com/z> a owl:Ontology .
                """;
        for (int run = 0; run < 8; run++) { // the same hierarchy in every run, whatever the classes hash to
            Map<String, Object> objects = get(parse(new Owl2SomlConverter.Builder().ontology(Utils.parseFile(prefixes
                    + """
                    ex:A a owl:Class ; rdfs:subClassOf ex:B . ex:B a owl:Class ; rdfs:subClassOf ex:A .
                    ex:p a owl:DatatypeProperty ; rdfs:domain ex:A .""", "z.ttl")).build().convert()), "objects");
            // In the A/B cycle, A is expected to inherit AInterface, and AInterface to inherit
            // BInterface.
            assertEquals("AInterface", get(objects, "A", "inherits"));
            assertEquals("BInterface", get(objects, "AInterface", "inherits"));
        }

        // A blank node sets so:forceInterfaceTypes, and Dog is listed as its own subclass; the
        // self link is expected to be dropped, and the undeclared Animal to become an abstract
        // parent.
        Map<String, Object> objects = get(parse(new Owl2SomlConverter.Builder().ontology(Utils.parseFile(prefixes
                + "[] so:forceInterfaceTypes true . ex:Dog a owl:Class ; rdfs:subClassOf ex:Dog, ex:Animal .", "z.ttl")).build().convert()), "objects");
        assertEquals("Animal", get(objects, "Dog", "inherits"));
        assertEquals("abstract", get(objects, "Animal", "kind"));
    }

    @Test
    void keepsACreationDateThatIsNoXmlDateAsWritten() throws Exception {
        Model model = load("people.ttl");
        SimpleValueFactory vf = SimpleValueFactory.getInstance();
        // dcterms:created gets a value that is not an XML date; the output is expected to keep
        // that text unchanged.
        model.add(vf.createIRI("http://example.com/people"), DCTERMS.CREATED, vf.createLiteral("spring 2020"));

        assertEquals("spring 2020", parse(new Owl2SomlConverter.Builder().ontology(model).build().convert()).get("created"));
    }

    @Test
    void listsOntologiesAndGraphQlModels() throws Exception {
        // Both lookups are called on a built converter without calling convert; people.ttl is
        // expected to hold one ontology IRI and no GraphQL model.
        Owl2SomlConverter converter = new Owl2SomlConverter.Builder().ontology(load("people.ttl")).build();

        assertEquals(List.of("http://example.com/people"), converter.retrieveOntologies());
        assertTrue(converter.retrieveGraphQlModels().isEmpty());
    }
}
