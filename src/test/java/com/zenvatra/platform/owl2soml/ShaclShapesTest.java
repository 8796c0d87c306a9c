/*
 * Checks how SHACL shapes held in memory become objects: their names, types, props, path
 * templates, constraint keys and union types. It also checks how a graphql:Schema model chooses
 * which shapes to publish. shapes.ttl is converted once in convertShapes and shared through the
 * static shapes map, which the tests only read. Tests that need other options reload the file and
 * add a Config triple on a fresh blank node instead of changing the shared result. The helpers map
 * and prop walk the parsed YAML, and a missing key fails with the keys that are present.
 */
package com.zenvatra.platform.owl2soml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/**
 * Converting SHACL shapes held in memory, and picking the shapes a graphql:Schema model publishes.
 */
class ShaclShapesTest {

    private static final String EX = "http://example.com/people#";

    /**
     * Parsed YAML of shapes.ttl converted with default options; set once before all tests and
     * never modified.
     */
    private static Map<String, Object> shapes;

    @BeforeAll
    static void convertShapes() throws Exception {
        shapes = convert(new Owl2SomlConverter.Builder().ontology(load("shapes.ttl")));
    }

    @Test
    void convertsNodeShapesToTheObjectsOfTheirTargets() {
        Map<String, Object> objects = map(shapes, "objects");
        // Former is not among the keys because deactivated shapes are skipped by default.
        assertEquals(Set.of("Address", "Company", "ExAddressAndExCompany", "Human"), objects.keySet());
        // The object is named Human, but its type keeps the target class ex:Person.
        assertEquals("ex:Person", map(objects, "Human").get("type"));
        assertEquals(Map.of("kind", "object", "max", "inf", "range", "Company", "rdfProp", "ex:worksFor"),
                prop(objects, "Human", "worksFor"));
    }

    @Test
    void pathsGiveRdfPropsInverseAliasesOrSparqlTemplates() {
        Map<String, Object> objects = map(shapes, "objects");
        // Staff gets inverseAlias "worksFor" and no rdfProp.
        Map<String, Object> staff = prop(objects, "Company", "staff");
        assertEquals("worksFor", staff.get("inverseAlias"));
        assertEquals("Human", staff.get("range"));
        assertFalse(staff.containsKey("rdfProp"));

        Map<String, Object> owners = prop(objects, "Company", "owners");
        // An inverse path with no matching prop falls back to a SPARQL template with "^" and gets
        // no inverseAlias.
        assertEquals("?_subject ^ex:owns ?_value", owners.get("rdfProp"));
        assertNull(owners.get("inverseAlias"));

        assertEquals("?_subject ex:address/ex:city ?_value", prop(objects, "Company", "city").get("rdfProp"));
        assertEquals("?_subject ex:phone|ex:mobile ?_value", prop(objects, "Company", "phone").get("rdfProp"));
        // Compound parts are parenthesised: an inverse sequence gives "^(a/b)", an alternative
        // inside a sequence gives "a/(b|c)", and a zero-or-more sequence gives "(a/b)*".
        assertEquals("?_subject ^(ex:address/ex:owner) ?_value", prop(objects, "Company", "tenants").get("rdfProp"));
        assertEquals("?_subject ex:site/(ex:phone|ex:mobile) ?_value", prop(objects, "Company", "sitePhone").get("rdfProp"));
        assertEquals("?_subject (ex:parent/ex:branch)* ?_value", prop(objects, "Company", "branches").get("rdfProp"));
    }

    @Test
    void rangesAndConstraintsBecomePropKeys() {
        Map<String, Object> objects = map(shapes, "objects");
        Map<String, Object> name = prop(objects, "Human", "name");
        assertEquals("string", name.get("range"));
        assertEquals(1, name.get("min"));
        assertEquals(1, name.get("max"));
        assertEquals("^[A-Z]", name.get("pattern"));
        assertEquals(2, name.get("minLength"));
        assertEquals(50, name.get("maxLength"));

        Map<String, Object> age = prop(objects, "Human", "age");
        assertEquals("int", age.get("range"));
        // Inclusive bounds come back as strings, while min, max, minLength and maxLength are
        // integers.
        assertEquals("0", age.get("minInclusive"));
        assertEquals("150", age.get("maxInclusive"));

        Map<String, Object> address = prop(objects, "Human", "address");
        assertEquals("object", address.get("kind"));
        assertEquals("Address", address.get("range"));
        // seat ranges over a generated object whose inherits lists both Address and Company.
        assertEquals(List.of("Address", "Company"), map(objects, (String) prop(objects, "Company", "seat").get("range")).get("inherits"));
        assertEquals(List.of("male", "female"), prop(objects, "Human", "gender").get("valuesIn"));
        // Language constraints appear as lang.validate with the languages joined by commas plus
        // UNIQ.
        assertEquals(Map.of("validate", "en,de,UNIQ"), prop(objects, "Human", "nick").get("lang"));
        // SnakeYAML loads mappings in file order, so this checks that age and name are the first
        // two props written for Human.
        assertEquals(List.of("age", "name"), List.copyOf(map(map(objects, "Human"), "props").keySet()).subList(0, 2));
    }

    @Test
    void shapesWhosePathsAreInverseAndPointToEachOtherGetInverseOf() throws Exception {
        // Inline library where wrote and writtenBy are declared inverse; Book and Author point at
        // each other, while Editor's wrote ranges over lib:Note.
        Map<String, Object> objects = map(convert(new Owl2SomlConverter.Builder().ontology(Utils.parseFile("""
                @prefix lib: <http://example.com/lib#> .
                @prefix owl: <http://www.w3.org/2002/07/owl#> .
                @prefix sh: <http://www.w3.org/ns/shacl#> .
                lib:wrote owl:inverseOf lib:writtenBy .
                lib:BookShape a sh:NodeShape ; sh:targetClass lib:Book ;
                    sh:property [ sh:path lib:writtenBy ; sh:class lib:Author ] .
                lib:AuthorShape a sh:NodeShape ; sh:targetClass lib:Author ;
                    sh:property [ sh:path lib:wrote ; sh:class lib:Book ] .
                lib:EditorShape a sh:NodeShape ; sh:targetClass lib:Editor ;
                    sh:property [ sh:path lib:wrote ; sh:class lib:Note ] .
                """, "library.ttl"))), "objects");
        assertEquals("wrote", prop(objects, "Book", "writtenBy").get("inverseOf"));
        assertEquals("writtenBy", prop(objects, "Author", "wrote").get("inverseOf"));
        // Editor's wrote gets no inverseOf because it ranges over lib:Note, and no shape for
        // lib:Note points back with writtenBy.
        assertNull(prop(objects, "Editor", "wrote").get("inverseOf"));
    }

    @Test
    void orOfDatatypesGivesUnionScalarsAndOrOfClassesAUnionObjectWhenSwitchedOn() throws Exception {
        Map<String, Object> types = map(shapes, "types");
        // An sh:or of datatypes gives a union scalar type listing its members.
        assertEquals(List.of("int", "string"), map(types, "intOrString").get("union"));
        assertEquals("intOrString", prop(map(shapes, "objects"), "Company", "code").get("range"));
        assertEquals("dateOrDateTime", prop(map(shapes, "objects"), "Company", "founded").get("range"));
        // dateOrDateTime is used as a range but is not defined under types in this output.
        assertFalse(types.containsKey("dateOrDateTime"));
        // With the default options, no object is written as a unionOf object.
        assertTrue(map(shapes, "objects").values().stream().noneMatch(object -> ((Map<?, ?>) object).containsKey("unionOf")));

        Model model = load("shapes.ttl");
        SimpleValueFactory vf = SimpleValueFactory.getInstance();
        // A true Config.USE_UNIONS literal on a fresh blank node switches unions on for this
        // conversion only.
        model.add(vf.createBNode(), Config.USE_UNIONS, vf.createLiteral(true));
        Map<String, Object> objects = map(convert(new Owl2SomlConverter.Builder().ontology(model)), "objects");
        Map<String, Object> partner = prop(objects, "Company", "partner");
        assertEquals("object", partner.get("kind"));
        // The range of partner names a generated object of kind union over Company and Human.
        Map<String, Object> union = map(objects, (String) partner.get("range"));
        assertEquals("union", union.get("kind"));
        assertEquals(Set.of("Company", "Human"), Set.copyOf((List<?>) union.get("unionOf")));
    }

    @Test
    void deactivatedShapesAreLeftOutUnlessIncluded() throws Exception {
        assertFalse(map(shapes, "objects").containsKey("Former"));

        Model model = load("shapes.ttl");
        SimpleValueFactory vf = SimpleValueFactory.getInstance();
        // The Config.INCLUDE_DEACTIVATED_SHAPES triple brings Former back with its props.
        model.add(vf.createBNode(), Config.INCLUDE_DEACTIVATED_SHAPES, vf.createLiteral(true));
        Map<String, Object> objects = map(convert(new Owl2SomlConverter.Builder().ontology(model)), "objects");
        assertEquals("ex:street", prop(objects, "Former", "street").get("rdfProp"));
    }

    @Test
    void schemaModelPublishesItsShapesOnly() throws Exception {
        Owl2SomlConverter converter = new Owl2SomlConverter.Builder().ontology(load("schema.ttl")).build();
        // schema.ttl holds a single GraphQL model, ex:peopleSchema.
        assertEquals(List.of(EX + "peopleSchema"), converter.retrieveGraphQlModels());

        Map<String, Object> objects = map(yaml(converter.convert()), "objects");
        // Only the shapes the model publishes, and the objects generated from them, appear here.
        assertEquals(Set.of("AgentShape", "AgentShapeInterface", "Car", "Company", "Person", "Vehicle", "VehicleInterface"),
                objects.keySet());
        // Person has no access key, while Company is published with access "none".
        assertNull(map(objects, "Person").get("access"));
        assertEquals("none", map(objects, "Company").get("access"));
        // Person's props are limited to name and worksFor.
        assertEquals(Set.of("name", "worksFor"), map(map(objects, "Person"), "props").keySet());

        // Car and Vehicle both inherit the generated VehicleInterface, which carries the wheels
        // prop.
        assertEquals("VehicleInterface", map(objects, "Car").get("inherits"));
        assertEquals("VehicleInterface", map(objects, "Vehicle").get("inherits"));
        assertEquals("ex:wheels", prop(objects, "VehicleInterface", "wheels").get("rdfProp"));
    }

    @Test
    void severalSchemaModelsNeedAnIdNamingOne() throws Exception {
        // The appended Turtle reuses the ex and graphql prefixes declared in schema.ttl, adding a
        // second model named "companies".
        Model model = Utils.parseFile(read("schema.ttl") + """
                ex:companySchema a graphql:Schema ; graphql:name "companies" ; graphql:publicShape ex:CompanyShape .
                """, "schema.ttl");

        // With two models and no id, conversion fails, and the message names both model IRIs in
        // angle brackets.
        AmbiguousGraphQlSchemaException ambiguous = assertThrows(AmbiguousGraphQlSchemaException.class,
                () -> new Owl2SomlConverter.Builder().ontology(model).build().convert());
        assertTrue(ambiguous.getMessage().contains("<" + EX + "peopleSchema>"), ambiguous.getMessage());
        assertTrue(ambiguous.getMessage().contains("<" + EX + "companySchema>"), ambiguous.getMessage());

        // The id "companies" matches the graphql:name of ex:companySchema, so that model is
        // chosen.
        Owl2SomlConverter converter = new Owl2SomlConverter.Builder().ontology(model).id("companies").build();
        // Listing still returns both models, in this order.
        assertEquals(List.of(EX + "companySchema", EX + "peopleSchema"), converter.retrieveGraphQlModels());
        Map<String, Object> soml = yaml(converter.convert());
        // The chosen model's name becomes the schema id "/soml/companies".
        assertEquals("/soml/companies", soml.get("id"));
        assertEquals(Set.of("Company"), map(soml, "objects").keySet());
        // Company has no access key when its own model publishes it, unlike the "none" it gets
        // under ex:peopleSchema.
        assertNull(map(map(soml, "objects"), "Company").get("access"));
    }

    private static Map<String, Object> convert(Owl2SomlConverter.Builder builder) throws ConversionException {
        return yaml(builder.build().convert());
    }

    private static Map<String, Object> yaml(Owl2SomlConverter.Result result) {
        return new Yaml().load(result.getSchema());
    }

    private static Map<String, Object> prop(Map<String, Object> objects, String object, String prop) {
        return map(map(map(objects, object), "props"), prop);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> map, String key) {
        Object value = map.get(key);
        assertTrue(value instanceof Map, () -> key + " missing in " + map.keySet());
        return (Map<String, Object>) value;
    }

    /**
     * Parses the text of the shacl resource, passing the resource name along with it.
     */
    private static Model load(String name) throws IOException {
        return Utils.parseFile(read(name), name);
    }

    private static String read(String name) throws IOException {
        // Resources are read from /shacl/ on the test classpath as UTF-8 text.
        try (InputStream in = ShaclShapesTest.class.getResourceAsStream("/shacl/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
