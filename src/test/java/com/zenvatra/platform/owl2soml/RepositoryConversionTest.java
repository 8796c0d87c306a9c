/*
 * Checks that conversion through Rdf4jDataAccess over an in-memory RDF4J repository gives the same
 * objects as plain in-memory conversion. It covers three ways of supplying the ontology: a model,
 * a named stream, and the IRI of a graph already stored. After each data access is closed, the
 * repository must again hold only the STORED graph, so any graphs the conversion added are gone.
 * It also checks the SHACL path and range output, and the listing of GraphQL schemas and prefix
 * sources. Its static helpers dataAccess, read and objects are reused by RbacTest.
 */
package com.zenvatra.platform.owl2soml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zenvatra.platform.owl2soml.persistent.Rdf4jDataAccess;
import com.zenvatra.sparql.SparqlConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/**
 * Conversions and listings through {@link Rdf4jDataAccess} over an in-memory RDF4J repository.
 */
class RepositoryConversionTest {
    private static final String PEOPLE = "examples/people.ttl";
    private static final String SHAPES = "src/test/resources/repository/shapes.ttl";
    /**
     * Named graph holding the pre-loaded copy of the ontology; it is the only context allowed to
     * remain after any data access is closed.
     */
    private static final IRI STORED = Values.iri("http://example.com/stored");

    @Test
    void convertsStreamsAndStoredGraphsAsInMemoryAndDropsOnlyTheGraphsItCreated() throws Exception {
        for (String file : List.of(PEOPLE, SHAPES)) {
            Model model = read(file);
            // Baseline produced without a data access, against which every repository-backed input
            // is compared.
            Map<String, Object> expected = objects(new Owl2SomlConverter.Builder().ontology(model).build().convert());
            Repository repository = new SailRepository(new MemoryStore());
            try (RepositoryConnection connection = repository.getConnection()) {
                connection.add(model, STORED);
            }
            // The bytes are read once so each stream input can get a fresh ByteArrayInputStream.
            byte[] content = Files.readAllBytes(Path.of(file));
            String ontologyIri = file.equals(PEOPLE) ? "http://example.com/people" : "http://example.com/shapes";

            // Three ways to supply the same ontology: the parsed model, a stream named after the
            // file, and the IRI of the stored graph.
            List<Function<Owl2SomlConverter.Builder, Owl2SomlConverter.Builder>> inputs = List.of(
                    builder -> builder.ontology(model),
                    builder -> builder.ontology(Path.of(file).getFileName().toString(), new ByteArrayInputStream(content)),
                    builder -> builder.ontology(STORED));
            for (var input : inputs) {
                // A new data access is made for each input because the previous one is closed at
                // the end of its iteration.
                Rdf4jDataAccess dataAccess = dataAccess(repository);
                Owl2SomlConverter converter = input.apply(new Owl2SomlConverter.Builder().withDataAccess(dataAccess)).build();
                assertEquals(List.of(ontologyIri), converter.retrieveOntologies(), file);
                // The message adds the input's index, so a failure shows which of the three inputs
                // produced different objects.
                assertEquals(expected, objects(converter.convert()), file + inputs.indexOf(input));
                dataAccess.close();
                // Checked right after close: exactly STORED is left, so any graph created for the
                // conversion was dropped while the stored one was kept.
                assertEquals(List.of(STORED), contexts(repository), file);
            }
        }
    }

    @Test
    void keepsShaclPathsAndRanges() throws Exception {
        Repository repository = new SailRepository(new MemoryStore());
        Rdf4jDataAccess dataAccess = dataAccess(repository);
        Owl2SomlConverter.Result result = new Owl2SomlConverter.Builder()
                .ontology("shapes.ttl", open(SHAPES)).withDataAccess(dataAccess).build().convert();
        dataAccess.close();
        Map<String, Object> objects = objects(result);

        // A plain sh:path becomes rdfProp "ex:name", and min/max of 1 appear as integers.
        assertEquals(Map.of("kind", "literal", "min", 1, "max", 1, "range", "string", "rdfProp", "ex:name"),
                prop(objects, "Person", "name"));
        // Complex paths become SPARQL templates between ?_subject and ?_value: a sequence uses
        // "/", and an alternative uses "|".
        assertEquals("?_subject ex:worksFor/ex:orgName ?_value", prop(objects, "Person", "employerName").get("rdfProp"));
        assertEquals("?_subject ex:email|ex:phone ?_value", prop(objects, "Person", "contact").get("rdfProp"));
        assertEquals("intOrString", prop(objects, "Person", "age").get("range"));
        assertEquals("Organization", prop(objects, "Person", "employer").get("range"));
        // Staff gets inverseAlias "employer" instead of rdfProp.
        assertEquals(Map.of("kind", "object", "max", "inf", "range", "Person", "inverseAlias", "employer"),
                prop(objects, "Organization", "staff"));
        // An inverse path with no matching alias stays as a template with "^".
        assertEquals("?_subject ^ex:owns ?_value", prop(objects, "Organization", "owners").get("rdfProp"));
        assertEquals("Person", prop(objects, "Organization", "owners").get("range"));
    }

    @Test
    void listsTheRepositorysGraphQlSchemasAndPossiblePrefixes() throws Exception {
        Repository repository = new SailRepository(new MemoryStore());
        try (RepositoryConnection connection = repository.getConnection()) {
            // schemas.ttl goes into the STORED graph, and two namespaces are declared on the
            // repository itself.
            connection.add(read("src/test/resources/repository/schemas.ttl"), STORED);
            connection.setNamespace("ex", "http://example.com/shapes#");
            connection.setNamespace("dct", "http://purl.org/dc/terms/");
        }
        Rdf4jDataAccess dataAccess = dataAccess(repository);

        Map<String, GraphQlSchemaShape> schemas = dataAccess.getGraphQlSchemaShapes().stream()
                .collect(Collectors.toMap(shape -> shape.getId().stringValue(), Function.identity()));
        // Exactly two GraphQL schemas are expected in the stored data.
        assertEquals(2, schemas.size());
        GraphQlSchemaShape staff = schemas.get("http://example.com/shapes#Staff");
        assertEquals(List.of("staff", "Staff", "Who works where"),
                List.of(staff.getName().stringValue(), staff.getLabel().stringValue(), staff.getDescription().stringValue()));
        GraphQlSchemaShape open = schemas.get("http://example.com/shapes#Public");
        assertEquals("public", open.getName().stringValue());
        // A schema without a label or description gives null for them, not an empty value.
        assertNull(open.getLabel());
        assertNull(open.getDescription());

        // The argument "repo" is the source name these expectations show for namespaces declared
        // on the repository.
        Map<String, PrefixNamespaceResponse> prefixes = dataAccess.getPossiblePrefixes("repo").stream()
                .collect(Collectors.toMap(PrefixNamespaceResponse::prefix, Function.identity()));
        // Closed before the assertions, which only read the collected responses.
        dataAccess.close();
        // foaf is sourced from the two schema IRIs.
        assertEquals(new PrefixNamespaceResponse("foaf", "http://xmlns.com/foaf/0.1/",
                List.of("http://example.com/shapes#Staff", "http://example.com/shapes#Public")), prefixes.get("foaf"));
        // ex is sourced from both the ontology IRI and the repository, in this order.
        assertEquals(List.of("http://example.com/shapes", "repo"), prefixes.get("ex").sources());
        assertEquals(new PrefixNamespaceResponse("dct", "http://purl.org/dc/terms/", List.of("repo")), prefixes.get("dct"));
        // Listing must not leave any graph besides STORED behind.
        assertEquals(List.of(STORED), contexts(repository));
    }

    /**
     * Each call opens a new repository connection; callers close the returned access when done.
     */
    static Rdf4jDataAccess dataAccess(Repository repository) {
        return new Rdf4jDataAccess(new SparqlConnection(repository.getConnection()));
    }

    /**
     * Parses the file, passing its path along with the stream.
     */
    static Model read(String file) throws IOException {
        try (InputStream in = open(file)) {
            return Utils.parseFile(in, file);
        }
    }

    private static InputStream open(String file) throws IOException {
        return Files.newInputStream(Path.of(file));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> objects(Owl2SomlConverter.Result result) {
        return (Map<String, Object>) new Yaml().<Map<String, Object>>load(result.getSchema()).get("objects");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> prop(Map<String, Object> objects, String object, String prop) {
        Map<String, Object> props = (Map<String, Object>) ((Map<String, Object>) objects.get(object)).get("props");
        return (Map<String, Object>) props.get(prop);
    }

    /**
     * Lists the named graphs currently in the repository, using a short-lived connection of its
     * own.
     */
    private static List<Resource> contexts(Repository repository) {
        try (RepositoryConnection connection = repository.getConnection()) {
            return connection.getContextIDs().stream().toList();
        }
    }
}
