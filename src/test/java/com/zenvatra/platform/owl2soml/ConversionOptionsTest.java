/*
 * Checks the options of Owl2SomlConverter.Builder by building a converter over a test resource,
 * converting it and reading the schema back as YAML maps. It also checks that invalid options and
 * option combinations are refused with fixed messages. The load, parse and get helpers come from
 * OwlConversionTest, so these tests share its resource loading and its map walk. Most cases start
 * from a fresh builder that already holds an ontology, so each case adds only the options it
 * exercises.
 */
package com.zenvatra.platform.owl2soml;

import static com.zenvatra.platform.owl2soml.OwlConversionTest.get;
import static com.zenvatra.platform.owl2soml.OwlConversionTest.load;
import static com.zenvatra.platform.owl2soml.OwlConversionTest.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.junit.jupiter.api.Test;

/**
 * The conversion options of the builder and their argument checks.
 */
class ConversionOptionsTest {

    /**
     * Applies the options to a fresh builder that already holds the resource's ontology, then
     * builds, converts and parses the YAML schema. An error from build or convert is not caught
     * here, so the callers can catch it with assertThrows.
     */
    private static Map<String, Object> convert(String resource, UnaryOperator<Owl2SomlConverter.Builder> options) throws Exception {
        return parse(options.apply(new Owl2SomlConverter.Builder().ontology(load(resource))).build().convert());
    }

    @Test
    void appliesOptions() throws Exception {
        // All options go into one builder. The id is expected back under /soml/, and the foaf
        // mapping given by addPrefixes is expected under prefixes.
        Map<String, Object> soml = convert("zoo.ttl", builder -> builder
                .vocPfx("ext")
                .id("zoo-schema")
                .label("Zoo")
                .description("Animals and their tags")
                .lang("en")
                .addPrefixes(List.of(new NamespaceMapping("foaf", "http://xmlns.com/foaf/0.1/"))));

        assertEquals("/soml/zoo-schema", soml.get("id"));
        assertEquals("Zoo", soml.get("label"));
        assertEquals("Animals and their tags", soml.get("description"));
        assertEquals(Map.of("lang", "en"), soml.get("config"));
        assertEquals("ext", get(soml, "specialPrefixes", "vocab_prefix"));
        assertEquals("http://example.com/ext#", get(soml, "specialPrefixes", "vocab_iri"));
        assertEquals("http://xmlns.com/foaf/0.1/", get(soml, "prefixes", "foaf"));
        Map<String, Object> objects = get(soml, "objects");
        // With ext as the vocabulary prefix, Tag keeps a bare name while classes of other
        // namespaces keep their prefix; the object keys are expected in exactly this order.
        assertEquals(List.of("Tag", "foaf:Agent", "zoo:Animal"), List.copyOf(objects.keySet()));
        assertEquals("Tag", get(objects, "zoo:Animal", "props", "zoo:tag", "range"));
    }

    @Test
    void findsOrGeneratesTheVocabulary() throws Exception {
        // Without vocPfx the vocabulary is found in the ontology, here zoo. Animal therefore loses
        // its prefix, while Tag, which is outside that vocabulary, keeps ext.
        Map<String, Object> found = convert("zoo.ttl", UnaryOperator.identity());
        assertEquals("zoo", get(found, "specialPrefixes", "vocab_prefix"));
        assertEquals("ext:Tag", get(found, "objects", "Animal", "props", "tag", "range"));

        Map<String, Object> none = convert("zoo.ttl", builder -> builder.vocPfx("NONE").id("people"));
        assertEquals("/soml/people", none.get("id"));
        // Map.of rejects null values, so a missing special prefix makes this line throw instead of
        // failing as a mismatch.
        assertEquals(Map.of("vocab_prefix", "people", "vocab_iri", "http://example.com/"),
                Map.of("vocab_prefix", get(none, "specialPrefixes", "vocab_prefix"), "vocab_iri", get(none, "specialPrefixes", "vocab_iri")));
        assertTrue(((Map<?, ?>) get(none, "objects")).containsKey("zoo:Animal"));
    }

    @Test
    void stringModeSetsTheRangeOfPlainLiterals() throws Exception {
        // nickname is stringOrLangString by default (see OwlConversionTest) and is expected to
        // take the mode, while name stays string in both runs.
        for (String mode : List.of("string", "langString")) {
            Map<String, Object> soml = convert("people.ttl", builder -> builder.stringMode(mode));
            assertEquals(mode, get(soml, "objects", "PersonInterface", "props", "nickname", "range"));
            assertEquals("string", get(soml, "objects", "PersonInterface", "props", "name", "range"));
        }
    }

    @Test
    void langWithSeveralKeys() throws Exception {
        // A lang made of key: value pairs becomes a map under config.lang, unlike the single value
        // of appliesOptions, which gave config = {lang: en}.
        Map<String, Object> soml = convert("people.ttl", builder -> builder.lang("fetch: en, validate: en"));
        assertEquals(Map.of("fetch", "en", "validate", "en"), get(soml, "config", "lang"));

        // A pair without a colon, and a key outside the known set, are expected to surface as
        // ConversionException from build or convert.
        ConversionException malformed = assertThrows(ConversionException.class,
                () -> convert("people.ttl", builder -> builder.lang("fetch en, validate: en")));
        assertEquals("Invalid lang argument 'fetch en, validate: en': expected 'key: value' pairs separated by commas",
                malformed.getMessage());
        ConversionException unknown = assertThrows(ConversionException.class,
                () -> convert("people.ttl", builder -> builder.lang("fetch: en, store: en")));
        assertTrue(unknown.getMessage().startsWith("Unknown key in the lang argument"), unknown.getMessage());
    }

    @Test
    void rejectsInvalidArguments() throws Exception {
        // Each key is the exact message expected of InvalidArgumentException for the builder
        // change mapped to it. Map.of keeps no order, so the cases may run in any order, and each
        // one starts from its own fresh builder with people.ttl loaded.
        Map<String, UnaryOperator<Owl2SomlConverter.Builder>> cases = Map.of(
                "The string mode must be one of 'string', 'langString', 'stringOrLangString', but was 'text'",
                builder -> builder.stringMode("text"),
                "The lang argument cannot be used with the string mode 'string'",
                builder -> builder.stringMode("string").lang("en"),
                "An id is required when the vocabulary prefix is NONE",
                builder -> builder.vocPfx("NONE"),
                "Ontologies given by IRI are read from a repository: a data access is required (withDataAccess)",
                builder -> builder.ontology(SimpleValueFactory.getInstance().createIRI("http://example.com/people")));
        for (var entry : cases.entrySet()) {
            // Only build is called here, so these errors are raised before any conversion runs.
            InvalidArgumentException error = assertThrows(InvalidArgumentException.class,
                    () -> entry.getValue().apply(new Owl2SomlConverter.Builder().ontology(load("people.ttl"))).build());
            assertEquals(entry.getKey(), error.getMessage());
        }
        // A builder that was never given an ontology fails on build.
        assertEquals("At least one ontology is required",
                assertThrows(InvalidArgumentException.class, () -> new Owl2SomlConverter.Builder().build()).getMessage());
    }
}
