/*
 * Tests Namespaces directly for how IRIs turn into GraphQL names and short IRIs and back again.
 * Through full conversions of inline Turtle, it also tests where the vocabulary prefix and the
 * shape IRI come from. The first test loads the prefixes and chooses ex as the vocabulary before
 * naming anything, because the expected names depend on that choice.
 */
package com.zenvatra.platform.owl2soml;

import static com.zenvatra.platform.owl2soml.OwlConversionTest.get;
import static com.zenvatra.platform.owl2soml.OwlConversionTest.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.junit.jupiter.api.Test;

/**
 * The naming rules and the sources of the vocabulary prefix.
 */
class NamespacesTest {
    private static final SimpleValueFactory VF = SimpleValueFactory.getInstance();

    @Test
    void namesFollowTheVocabulary() {
        Namespaces namespaces = new Namespaces(new Scalars());
        // ex will become the vocabulary, and org stays an ordinary prefix.
        namespaces.loadNamespaces(Map.of("ex", "http://example.com/people#", "org", "http://example.com/org/"));
        namespaces.setVocabularyPrefix("ex");

        // A vocabulary IRI loses its prefix, an IRI of another known namespace keeps prefix:local,
        // and an IRI of no known namespace is expected to give only its local name.
        assertEquals("Person", namespaces.gqlName("http://example.com/people#Person"));
        assertEquals("org:Unit", namespaces.gqlName("http://example.com/org/Unit"));
        assertEquals("Thing", namespaces.gqlName("http://other.org/ns#Thing"));
        assertEquals("Person", namespaces.gqlName("ex:Person"));
        assertEquals("ex:Person", namespaces.shortIri("http://example.com/people#Person"));
        // The part after the org namespace contains a slash, and the expected result is the full
        // IRI in angle brackets.
        assertEquals("<http://example.com/org/a/b>", namespaces.shortIri("http://example.com/org/a/b"));

        // iri is expected to resolve all four spellings to the same IRI: bare vocabulary name,
        // prefixed name, bracketed IRI and plain IRI.
        IRI person = VF.createIRI("http://example.com/people#Person");
        assertEquals(person, namespaces.iri("Person"));
        assertEquals(person, namespaces.iri("ex:Person"));
        assertEquals(person, namespaces.iri("<http://example.com/people#Person>"));
        assertEquals(person, namespaces.iri("http://example.com/people#Person"));

        // 1st-unit starts with a digit and contains a dash; the expected result has an underscore
        // in front and an underscore in place of the dash.
        assertEquals("org:_1st_unit", namespaces.modelSafeProperty("org:1st-unit"));
        // The type string keeps its ex prefix, although ex is the vocabulary and Person above lost
        // it.
        assertEquals("ex:string", namespaces.modelSafeType("string", VF.createIRI("http://example.com/people#string")));
        // The words of the label are joined in camel case, and the dash counts as a word break.
        assertEquals("hasFirstName", namespaces.propertyLabelToName("has first-name"));
        // A property IRI of the form Person_name gives name for the class Person; an IRI without
        // that class part gives null.
        assertEquals("name", namespaces.convertShaclPropertyName(VF.createIRI("http://example.com/people#Person_name"), person));
        assertNull(namespaces.convertShaclPropertyName(VF.createIRI("http://example.com/people#name"), person));
    }

    @Test
    void specialPrefixesFromTheOntologyIriOrTheMostUsedPrefix() throws Exception {
        String prefixes = """
                @prefix zoo: <http://example.com/zoo#> .
                @prefix vocsh: <http://example.com/zoo/shapes#> .
                @prefix owl: <http://www.w3.org/2002/07/owl#> .
                @prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .
                """;
        String classes = "zoo:Animal a owl:Class . zoo:legs a owl:DatatypeProperty ; rdfs:domain zoo:Animal .";
        // The same classes are converted with and without an owl:Ontology statement; both runs
        // expect zoo as the vocabulary and the vocsh namespace as the shape IRI.
        for (String ontology : List.of("<http://example.com/zoo> a owl:Ontology .", "")) {
            Owl2SomlConverter.Result result = new Owl2SomlConverter.Builder()
                    .ontology(Rio.parse(new StringReader(prefixes + ontology + classes), "", RDFFormat.TURTLE))
                    .build().convert();
            Map<String, Object> soml = parse(result);

            assertEquals("zoo", get(soml, "specialPrefixes", "vocab_prefix"));
            assertEquals("http://example.com/zoo/shapes#", get(soml, "specialPrefixes", "shape_iri"));
            assertEquals("zoo:legs", get(soml, "objects", "Animal", "props", "legs", "rdfProp"));
            // Only the run without an ontology IRI is expected to report a message.
            assertEquals(ontology.isEmpty() ? 1 : 0, result.getMessages().size());
        }
    }
}
