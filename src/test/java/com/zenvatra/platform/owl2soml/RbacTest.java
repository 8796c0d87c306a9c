/*
 * Checks the rbac section the converter writes from so:permissions roles, running each scenario
 * twice: once on the in-memory model alone and once with an Rdf4jDataAccess over an empty
 * MemoryStore repository, so both paths must meet the same expectations. Each test first calls
 * convert, which builds the model from the people example plus the test's Turtle, runs the
 * converter and stores the parsed roles and "Roles" warnings in the instance fields. The helpers
 * role and actions then read those fields, so they are only meaningful after convert has run in
 * the same test.
 */
package com.zenvatra.platform.owl2soml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zenvatra.platform.owl2soml.persistent.Rdf4jDataAccess;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.yaml.snakeyaml.Yaml;

/**
 * RBAC roles stored with so:permissions, converted in memory and through the repository data access into the rbac
 * section.
 */
class RbacTest {
    /**
     * Prepended to every scenario so its Turtle can use these prefixes; the graphql and sh
     * prefixes are only needed by the GraphQL model scenario.
     */
    private static final String PREFIXES = """
            @prefix ex: <http://example.com/people#> .
            @prefix so: <http://www.zenvatra.com/semantic-object/> .
            @prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .
            @prefix graphql: <http://datashapes.org/graphql#> .
            @prefix sh: <http://www.w3.org/ns/shacl#> .
            """;

    /**
     * Role name to role map, replaced by each convert call; an empty map when the schema has no
     * rbac section.
     */
    private Map<String, Object> roles;
    /**
     * Only the converter messages whose text starts with "Roles"; other messages are left out so
     * unrelated output cannot break these checks.
     */
    private List<String> warnings;

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void writesTheValidRoleAndDropsTheOneLeftEmpty(boolean throughRepository) throws Exception {
        // Intruder's only action names ex:Alien, which the expectations below treat as unknown, so
        // Intruder ends with no valid action.
        convert(throughRepository, """
                <http://example.com/people> so:permissions ex:Reader, ex:Intruder .
                ex:Reader so:roleName "Reader" ; rdfs:comment "Reads everything" ;
                    so:actions [ so:object ex:Employee ; so:property ex:worksFor ; so:action so:write ] ,
                               [ so:object so:all ; so:property so:all ; so:action so:read ] ;
                    so:notActions [ so:object ex:Organization ; so:property so:all ; so:action so:delete ] .
                ex:Intruder so:roleName "Intruder" ;
                    so:actions [ so:object ex:Alien ; so:property so:all ; so:action so:read ] .
                """);

        assertEquals(Set.of("Reader"), roles.keySet());
        assertEquals("Reads everything", role("Reader").get("description"));
        assertEquals(Set.of("Employee/worksFor/write", "*/*/read"), actions("Reader", "actions"));
        assertEquals(Set.of("Organization/*/delete"), actions("Reader", "notActions"));
        // The removed role is reported by name rather than silently dropped.
        assertEquals(List.of("Roles without any valid action are removed: Intruder"), warnings);
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void rendersActionStrings(boolean throughRepository) throws Exception {
        // The [] subject shows that roles attached to a blank node are read as well.
        convert(throughRepository, """
                [] so:permissions [ so:roleName "Clerk" ;
                    so:actions [ so:object ex:Organization ; so:property so:id ; so:action so:all ; so:filter "{name: ACME}" ] ,
                               [ so:object so:Nameable ; so:property so:name ; so:action so:read ] ,
                               [ so:object so:Nameable ; so:property ex:worksFor ; so:action so:write ] ,
                               [ so:object ex:Employee ; so:property so:type ; so:action so:delete ] ,
                               [ so:object so:all ; so:property ex:employs ; so:action so:read ] ] .
                """);

        // Traced from the input: so:action so:all gives "*", and so:filter is appended as a fourth
        // segment. so:Nameable stays with so:name but becomes Employee with ex:worksFor, and
        // so:all as object becomes Organization with ex:employs.
        assertEquals(Set.of("Organization/id/*/{name: ACME}", "Nameable/name/read", "Employee/worksFor/write",
                "Employee/type/delete", "Organization/employs/read"), actions("Clerk", "actions"));
        // A role without so:notActions gets no notActions key at all, rather than an empty list.
        assertNull(role("Clerk").get("notActions"));
        assertEquals(List.of(), warnings);
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void dropsActionsNamingUnknownObjectsPropertiesOrActions(boolean throughRepository) throws Exception {
        // Mixed has one action that survives and three that are expected to drop: worksFor on
        // Organization, the unknown property ex:salary, and the unknown action ex:fly.
        convert(throughRepository, """
                [] so:permissions ex:Mixed, ex:Denier .
                ex:Mixed so:roleName "Mixed" ;
                    so:actions [ so:object ex:Organization ; so:property ex:employs ; so:action so:read ] ,
                               [ so:object ex:Organization ; so:property ex:worksFor ; so:action so:read ] ,
                               [ so:object so:all ; so:property ex:salary ; so:action so:read ] ,
                               [ so:object ex:Organization ; so:property so:all ; so:action ex:fly ] .
                ex:Denier so:roleName "Denier" ;
                    so:actions [ so:object ex:Alien ; so:property so:all ; so:action so:all ] ;
                    so:notActions [ so:object so:all ; so:property so:all ; so:action so:write ] .
                """);

        assertEquals(Set.of("Mixed", "Denier"), roles.keySet());
        assertEquals(Set.of("Organization/employs/read"), actions("Mixed", "actions"));
        // Denier keeps its place because its notActions entry is valid, even though its only
        // action is dropped and the actions key is left out.
        assertNull(role("Denier").get("actions"));
        assertEquals(Set.of("*/*/write"), actions("Denier", "notActions"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void readsRolesOfTheOntologyAndOfItsGraphQlModel(boolean throughRepository) throws Exception {
        // Roles sit on four subjects: the graphql:Schema model, the ontology IRI, a blank node,
        // and ex:Other.
        convert(throughRepository, """
                ex:Model a graphql:Schema ; graphql:name "people" ;
                    graphql:publicClass ex:Person, ex:Employee, ex:Organization ;
                    graphql:defaultPrefix [ sh:prefix "ex" ; sh:namespace "http://example.com/people#" ] ;
                    so:permissions [ so:roleName "Writer" ; so:actions [ so:object so:all ; so:property so:all ; so:action so:write ] ] ,
                                   [ so:roleName "Reader" ; so:actions [ so:object so:all ; so:property so:all ; so:action so:read ] ] .
                <http://example.com/people> so:permissions
                    [ so:roleName "Reader" ; so:actions [ so:object so:all ; so:property so:all ; so:action so:delete ] ] ,
                    [ so:roleName "Auditor" ; so:actions [ so:object so:all ; so:property so:id ; so:action so:read ] ] .
                [] so:permissions [ so:roleName "Auditor" ; so:actions [ so:object so:all ; so:property so:type ; so:action so:read ] ] ,
                                  [ so:roleName "Guest" ; so:actions [ so:object so:Nameable ; so:property so:name ; so:action so:read ] ] .
                ex:Other so:permissions [ so:roleName "Stranger" ; so:actions [ so:object so:all ; so:property so:all ; so:action so:all ] ] .
                """);

        // Stranger, attached to ex:Other, is expected to be ignored.
        assertEquals(Set.of("Writer", "Reader", "Auditor", "Guest"), roles.keySet());
        // On a name clash, the model's Reader (read) wins over the ontology's Reader (delete).
        assertEquals(Set.of("*/*/read"), actions("Reader", "actions"));
        // On a name clash, the ontology's Auditor (id) wins over the blank node's Auditor (type).
        assertEquals(Set.of("*/id/read"), actions("Auditor", "actions"));
        assertEquals(Set.of("Nameable/name/read"), actions("Guest", "actions"));
    }

    @SuppressWarnings("unchecked")
    private void convert(boolean throughRepository, String roleTurtle) throws Exception {
        Model model = RepositoryConversionTest.read("examples/people.ttl");
        model.addAll(Utils.parseFile(PREFIXES + roleTurtle, "roles.ttl"));
        // A null data access keeps the run in memory; otherwise each call gets a fresh, empty
        // repository.
        Rdf4jDataAccess dataAccess = throughRepository
                ? RepositoryConversionTest.dataAccess(new SailRepository(new MemoryStore())) : null;
        Owl2SomlConverter.Result result = new Owl2SomlConverter.Builder()
                .ontology(model).withDataAccess(dataAccess).build().convert();
        // Closed only after convert has returned, since the converter uses it during conversion.
        if (dataAccess != null) {
            dataAccess.close();
        }
        Map<String, Object> rbac = (Map<String, Object>) new Yaml().<Map<String, Object>>load(result.getSchema()).get("rbac");
        // Absent rbac becomes an empty map, so keySet assertions still work when every role was
        // removed.
        roles = rbac == null ? Map.of() : (Map<String, Object>) rbac.get("roles");
        warnings = result.getMessages().stream().map(Message::toString).filter(text -> text.startsWith("Roles")).toList();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> role(String name) {
        return (Map<String, Object>) roles.get(name);
    }

    @SuppressWarnings("unchecked")
    private Set<String> actions(String role, String key) {
        return ((List<String>) role(role).get(key)).stream().collect(Collectors.toSet());
    }
}
