/*
 * Answers model-building questions over an RDF4J-backed SparqlConnection by issuing SPARQL SELECT
 * and ASK queries and turning result rows into maps, sets and model objects. configure supplies
 * the Config and Namespaces that most queries read, and configureWith loads or registers each
 * ontology's statements in a named graph and records that graph in contexts. Every later query is
 * narrowed to those registered graphs through createFromClause, unless the set is empty or holds
 * one of the EXPLICIT or IMPLICIT markers. Several queries return Consumer<BindingSet> populators
 * that callers apply row by row to Role, GraphQlSchema, Classes.Class or Properties.Property
 * objects. close logs per-method call counts, drops the generated graphs whose IRIs start with
 * SomlOntology.NAMESPACE and then closes the connection.
 */
package com.zenvatra.platform.owl2soml.persistent;

import com.github.jsonldjava.shaded.com.google.common.collect.Sets;
import com.zenvatra.models.ConfigInfo;
import com.zenvatra.platform.owl2soml.BaseDataAccess;
import com.zenvatra.platform.owl2soml.Classes;
import com.zenvatra.platform.owl2soml.Config;
import com.zenvatra.platform.owl2soml.Constants;
import com.zenvatra.platform.owl2soml.GraphQlSchema;
import com.zenvatra.platform.owl2soml.GraphQlSchemaShape;
import com.zenvatra.platform.owl2soml.NamespaceMapping;
import com.zenvatra.platform.owl2soml.Namespaces;
import com.zenvatra.platform.owl2soml.Ontology;
import com.zenvatra.platform.owl2soml.OwlRestrictionsInfo;
import com.zenvatra.platform.owl2soml.PrefixNamespaceResponse;
import com.zenvatra.platform.owl2soml.Properties;
import com.zenvatra.platform.owl2soml.PropertyInverseInfo;
import com.zenvatra.platform.owl2soml.Role;
import com.zenvatra.platform.owl2soml.RoleAction;
import com.zenvatra.platform.owl2soml.SomlOntology;
import com.zenvatra.platform.owl2soml.Utils;
import com.zenvatra.platform.owl2soml.memory.InMemoryOntology;
import com.zenvatra.soaas.common.ErrorCode;
import com.zenvatra.soaas.common.concurrent.Timer;
import com.zenvatra.soaas.common.exceptions.BadRequestException;
import com.zenvatra.sparql.AskRequest;
import com.zenvatra.sparql.ConsumingTupleQueryResultHandler;
import com.zenvatra.sparql.MapPropertyResultHandler;
import com.zenvatra.sparql.OneToManyDistinctPropertyResultHandler;
import com.zenvatra.sparql.OneToManyPropertyResultHandler;
import com.zenvatra.sparql.QueryRequest;
import com.zenvatra.sparql.SinglePropertyResultHandler;
import com.zenvatra.sparql.SparqlConnection;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Triple;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleNamespace;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.util.Statements;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.model.vocabulary.OWL;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.RDFS;
import org.eclipse.rdf4j.model.vocabulary.SHACL;
import org.eclipse.rdf4j.query.AbstractTupleQueryResultHandler;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.Rio;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds state for one session of use: the registered contexts and call statistics grow across
 * calls, and config and namespaces stay null until configure runs, so any query that reads them
 * fails before that call.
 */
class Rdf4jModelQueryDaoImpl implements ModelQueryDao {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Shared factory used to mint the context IRIs for loaded data and to restate copied
     * statements in their new context.
     */
    private static final ValueFactory vf = SimpleValueFactory.getInstance();
    /**
     * Each prefix declaration ends with a newline, so a query can concatenate exactly the
     * declarations it needs in front of its body, in any order, without extra separators.
     */
    public static final String PREFIX_OWL = "PREFIX owl: <http://www.w3.org/2002/07/owl#>\n";
    public static final String PREFIX_SO = "PREFIX so: <http://www.zenvatra.com/semantic-object/>\n";
    public static final String PREFIX_RDF = "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n";
    public static final String PREFIX_SCHEMA_ORG = "PREFIX schema: <http://schema.org/>\n";
    public static final String PREFIX_RDFS = "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n";
    public static final String PREFIX_GRAPHQL = "PREFIX graphql: <http://datashapes.org/graphql#>\n";
    public static final String PREFIX_SHACL = "PREFIX sh: <http://www.w3.org/ns/shacl#>\n";
    public static final String PREFIX_DASH = "PREFIX dash: <http://datashapes.org/dash#>\n";
    public static final String PREFIX_VANN = "PREFIX vann: <http://purl.org/vocab/vann/>\n";
    public static final String PREFIX_SWC = "PREFIX swc: <http://schema.semantic-web.at/ppt/>\n";
    public static final String PREFIX_XSD = "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n";
    public static final String PREFIX_VOID = "PREFIX void: <http://rdfs.org/ns/void#>\n";
    /**
     * Marker contexts: when either of them is among the registered contexts, createFromClause
     * emits no FROM clause, so queries run over the repository's whole default dataset instead of
     * a list of named graphs.
     */
    public static final IRI EXPLICIT = vf.createIRI("http://www.zenvatra.com/explicit");
    public static final IRI IMPLICIT = vf.createIRI("http://www.zenvatra.com/implicit");
    private final SparqlConnection connection;
    /**
     * Assigned only by configure; readPreferredNamespaceAndPrefix, populatePropertyShaclMetadata
     * and readShaclPropertyPath dereference it.
     */
    private Namespaces namespaces;
    /**
     * Assigned only by configure; read while building most query strings, for example the name,
     * label, class and property predicate lists.
     */
    private Config config;
    /**
     * Named graphs this instance has loaded or adopted, in insertion order. They feed the FROM
     * clauses, the context filters of getTypes and getDeactivatedShapes, and the graph drop in
     * close.
     */
    private final Set<IRI> contexts = new LinkedHashSet<>();
    /**
     * Call counter per statistics key, kept in first-call order so the debug output in close lists
     * the keys in the order they were first used.
     */
    private final Map<String, AtomicInteger> statistics = new LinkedHashMap<>();

    public Rdf4jModelQueryDaoImpl(SparqlConnection connection) {
        this.connection = connection;
    }

    @Override
    public void updateStatistics(String key) {
        // The first call for a key creates a counter at zero and then increments it, so three
        // calls with "getLabels" leave the value 3, which close logs and then clears.
        statistics.computeIfAbsent(key, k -> new AtomicInteger()).getAndIncrement();
    }

    @Override
    public void configure(Config config, Namespaces namespaces) {
        this.config = config;
        this.namespaces = namespaces;
    }

    @Override
    public void configureWith(Ontology ontology) {
        // The timer only feeds the debug messages of the two loading branches and adds no
        // behaviour.
        Timer timer = Timer.start();
        // An OntologyReference names existing repository content. It is adopted only when its id
        // is not typed owl:Ontology but does name a graph with statements; otherwise no stored
        // context is set here.
        if (ontology instanceof OntologyReference) {
            if (!isOntology(ontology.getOntologyId()) && isContext(ontology.getOntologyId())) {
                if (isShapesContext(ontology.getOntologyId())) {
                    // The copy goes into a freshly minted context under SomlOntology.NAMESPACE, so
                    // close drops the copy and leaves the source graph untouched.
                    IRI newContext = copyShapesToNewContext(ontology.getOntologyId());
                    ontology.setStoredContext(newContext);
                } else {
                    // The graph is adopted under its own id. Since close drops only contexts that
                    // start with SomlOntology.NAMESPACE, a graph adopted this way normally
                    // survives close.
                    ontology.setStoredContext(ontology.getOntologyId());
                    contexts.add(ontology.getOntologyId());
                }
            }
        } else if (ontology instanceof InMemoryOntology inMemoryOntology) {
            // In-memory statements are written inside one transaction into a new context, which
            // addOntologyWithTransaction also adds to contexts.
            IRI context = addOntologyWithTransaction(() -> addStatementsToContext(inMemoryOntology));
            ontology.setStoredContext(context);
            LOGGER.debug("Data loading of {} statements took: {} ms ", inMemoryOntology.getModel().size(), timer.getDuration());
        } else if (ontology instanceof ResourceOntologyReference ontologyReference) {
            // The resource stream is parsed inside one transaction into a context derived from the
            // resource name.
            IRI context = addOntologyWithTransaction(() -> addResourcesToContext(ontologyReference));
            ontology.setStoredContext(context);
            LOGGER.debug("Data loading of {} took: {} ms ", ontologyReference.getResourceName(), timer.getDuration());
        }
    }

    private IRI copyShapesToNewContext(IRI shaclContext) {
        // Builds NAMESPACE + first 8 characters of a random UUID + "/" + the source's local name;
        // a UUID starting "1f3a9c2e-…" and a source ending in "shapes" give NAMESPACE +
        // "1f3a9c2e/shapes".
        IRI context = Values.iri(SomlOntology.NAMESPACE, UUID.randomUUID().toString().substring(0, 8) + "/" + shaclContext.getLocalName());
        return addOntologyWithTransaction(() -> {
            // The try-with-resources closes the statement stream after copying, and because the
            // copy runs inside addOntologyWithTransaction, a RuntimeException during it rolls back
            // every statement already added.
            try (Stream<Statement> stream = connection.stream(null, null, null, shaclContext)) {
                stream.map(st -> Statements.statement(st.getSubject(), st.getPredicate(), st.getObject(), context))
                        .forEach(connection::addStatement);
            }
            return context;
        });
    }

    private boolean isShapesContext(IRI iri) {
        AskRequest ask = AskRequest.newSimpleQuery(String.format("ASK { GRAPH <%s> { ?s <http://www.w3.org/ns/shacl#property> ?o . } }", iri.stringValue()));
        return connection.hasStatement(null, SHACL.PROPERTY, null, iri) && connection.executeAsk(ask).isNo();
    }

    @NotNull
    static String outputResource(Resource resource) {
        if (resource instanceof IRI iri) {
            return "<" + iri + ">";
        } else if (resource instanceof BNode) {
            return resource.toString();
        } else if (resource instanceof Triple) {
            return resource.stringValue();
        } else {
            // Also reached for a null argument, since null matches no instanceof test, so null
            // produces this IllegalArgumentException rather than a NullPointerException.
            throw new IllegalArgumentException("Unsupported resource format " + resource);
        }
    }

    @Override
    public Map<String, Map<String, Role>> findRbacRoles(IRI ontologyId) {
        updateStatistics("findAllRbacRoles");
        // Without an ontology id only permissions attached to blank-node schemas are returned;
        // with one, that schema's permissions are returned as well.
        String filter = "FILTER (isBLANK(?schema)) .";
        if (ontologyId != null) {
            filter = String.format("FILTER (isBLANK(?schema) || ?schema = %s) .", outputResource(ontologyId));
        }
        // Each permission yields up to three kinds of row from the UNION: one carrying only the
        // optional description, one per allowed action and one per denied action. The role name is
        // read through an alternative path made of the configured name predicates plus
        // SomlOntology.ROLE_NAME.
        String query = String.format("""
                PREFIX so: <http://www.zenvatra.com/semantic-object/>
                PREFIX graphql: <http://datashapes.org/graphql#>
                SELECT ?schema ?roleName ?description ?object ?property ?action ?filter
                ?notObject ?notProperty ?notAction ?notFilter
                %s
                WHERE {
                    ?schema so:permissions ?permission .
                    %s
                    ?permission %s ?roleName .
                    {
                        OPTIONAL {
                            ?permission %s ?description.
                        }
                    } UNION {
                        ?permission so:actions ?actions.
                        ?actions so:object ?object.
                        ?actions so:property ?property .
                        ?actions so:action ?action .
                        OPTIONAL {
                            ?actions so:filter ?filter .
                        }
                    } UNION {
                        ?permission so:notActions ?notActions.
                        ?notActions so:object ?notObject.
                        ?notActions so:property ?notProperty .
                        ?notActions so:action ?notAction .
                        OPTIONAL {
                            ?notActions so:filter ?notFilter .
                        }
                    }
                }
                """,
                createFromClause(), filter,
                outputIriList(Sets.union(config.getNames(), Set.of(SomlOntology.ROLE_NAME)), " | "),
                outputIriList(config.getDescriptionProps(), " | "));
        Map<String, Map<String, Role>> map = new LinkedHashMap<>();
        // Every result row is passed through populatePermissions, which merges rows into the map,
        // so a role spread over many rows ends up as one Role.
        ConsumingTupleQueryResultHandler handler = new ConsumingTupleQueryResultHandler(populatePermissions(map));
        executeQuery(query, handler);
        return map;
    }

    private Consumer<BindingSet> populatePermissions(Map<String, Map<String, Role>> map) {
        return bindingSet -> {
            Value schemaIdValue = bindingSet.getValue("schema");
            // All blank-node schemas collapse into the single key "unbound", so permissions from
            // several anonymous schemas are merged under one entry.
            String schemaId = (schemaIdValue instanceof BNode) ? "unbound" : schemaIdValue.toString();
            // A TreeMap keeps each schema's roles sorted by role name, whatever order the rows
            // arrive in.
            Map<String, Role> roles = map.computeIfAbsent(schemaId, k -> new TreeMap<>());
            String roleName = bindingSet.getValue("roleName").stringValue();
            // The same role name reached from several rows returns the existing Role, so
            // descriptions, actions and not-actions accumulate on one object.
            Role role = roles.computeIfAbsent(roleName, k -> new Role(roleName));
            Utils.readStringValue("description", bindingSet, role::setDescription);
            readActions(role.getActions(), bindingSet);
            readNotActions(role.getNotActions(), bindingSet);
        };
    }

    private void readActions(List<RoleAction> actions, BindingSet bindingSet) {
        RoleAction roleAction = new RoleAction();
        Utils.readIriValue("object", bindingSet, roleAction::setObject);
        Utils.readIriValue("property", bindingSet, roleAction::setProperty);
        Utils.readIriValue("action", bindingSet, roleAction::setAction);
        Utils.readStringValue("filter", bindingSet, roleAction::setFilter);
        // Only rows from the actions branch bind ?object; a description-only row leaves the object
        // null, so it adds no empty RoleAction.
        if (Objects.nonNull(roleAction.getObject())) {
            actions.add(roleAction);
        }
    }

    private void readNotActions(List<RoleAction> notActions, BindingSet bindingSet) {
        RoleAction roleAction = new RoleAction();
        Utils.readIriValue("notObject", bindingSet, roleAction::setObject);
        Utils.readIriValue("notProperty", bindingSet, roleAction::setProperty);
        Utils.readIriValue("notAction", bindingSet, roleAction::setAction);
        Utils.readStringValue("notFilter", bindingSet, roleAction::setFilter);
        // Same guard for the notActions branch: rows from the other two UNION branches leave
        // ?notObject unbound and add nothing.
        if (Objects.nonNull(roleAction.getObject())) {
            notActions.add(roleAction);
        }
    }

    @Override
    public Map<String, Map<IRI, Value>> findGenerationConfigs() {
        updateStatistics("findGenerationConfigs");
        // The VALUES block lists the IRI of every known config option, separated by spaces, so one
        // query fetches every option set on any subject.
        String query = String.format("""
                SELECT * WHERE {
                  ?schema ?config ?value .
                } VALUES ?config { %s }
                """, outputIriList(Config.getConfigInfo().values().stream().map(ConfigInfo::iri).toList(), " "));
        Map<String, Map<IRI, Value>> map = new HashMap<>();
        ConsumingTupleQueryResultHandler handler = new ConsumingTupleQueryResultHandler(populateGenerationConfigs(map));
        executeQuery(query, handler);
        return map;
    }

    private Consumer<BindingSet> populateGenerationConfigs(Map<String, Map<IRI, Value>> map) {
        return bindingSet -> {
            Value schemaIdValue = bindingSet.getValue("schema");
            // Blank-node subjects are merged under "unbound", matching the key convention of
            // populatePermissions.
            String schemaId = (schemaIdValue instanceof BNode) ? "unbound" : schemaIdValue.toString();
            Map<IRI, Value> configs = map.computeIfAbsent(schemaId, k -> new LinkedHashMap<>());
            IRI predicate = (IRI) bindingSet.getValue("config");
            Value value = bindingSet.getValue("value");
            // If a schema has the same option twice, the later row overwrites the earlier value,
            // so only one value per option is kept.
            configs.put(predicate, value);
        };
    }

    /**
     * Stores an ontology in a single transaction with SHACL validation disabled and registers the context it was
     * stored in.
     */
    protected IRI addOntologyWithTransaction(Supplier<IRI> ontologyAdder) {
        // The caller's SHACL validation flag is captured first so the finally block can restore it
        // whatever happens inside.
        boolean shaclEnabled = connection.isShaclEnabled();
        try {
            connection.setShaclEnabled(false);
            connection.begin();
            // The supplier does the writes and returns the context it used. That context joins
            // contexts before commit, so later FROM clauses include it.
            IRI context = ontologyAdder.get();
            contexts.add(context);
            connection.commit();
            return context;
        } catch (RuntimeException re) {
            connection.rollback();
            throw re;
        } finally {
            // Runs on success and on failure, so validation is never left switched off after a
            // load.
            connection.setShaclEnabled(shaclEnabled);
        }
    }

    protected IRI addStatementsToContext(InMemoryOntology ontology) {
        // Namespace declarations of the in-memory model are written to the repository before any
        // statement.
        for (Namespace namespace : ontology.getModel().getNamespaces()) {
            connection.setNamespace(namespace.getPrefix(), namespace.getName());
        }
        // Unlike the other loaders this context uses the full random UUID and no resource name,
        // yet it still starts with SomlOntology.NAMESPACE, so close drops it.
        IRI context = vf.createIRI(SomlOntology.NAMESPACE, UUID.randomUUID().toString());
        Model model = ontology.getModel();
        for (Statement statement : model) {
            // Each statement is restated with the new context, so any context it carried in the
            // in-memory model is replaced.
            connection.addStatement(vf.createStatement(statement.getSubject(),
                    statement.getPredicate(),
                    statement.getObject(),
                    context));
        }
        return context;
    }

    /**
     * For RDF resources, the context is derived from the resourceName
     */
    protected IRI addResourcesToContext(ResourceOntologyReference ontology) {
        // Runs of whitespace in the resource name become single underscores: "my shapes.ttl" gives
        // NAMESPACE + eight UUID characters + "/my_shapes.ttl".
        IRI context = Values.iri(SomlOntology.NAMESPACE, UUID.randomUUID().toString().substring(0, 8) +
                "/" + ontology.getResourceName().replaceAll("\\s+", "_"));
        // The parser format comes from the file name extension; a name whose extension Rio does
        // not recognise, or that has none, is parsed as Turtle.
        RDFFormat format = Rio.getParserFormatForFileName(ontology.getResourceName()).orElse(RDFFormat.TURTLE);
        try {
            // The stream is parsed directly into the new context.
            connection.add(ontology.getInputStream(), "", format, context);
        } catch (IOException | RDFParseException ex) {
            // Read and parse failures are turned into a BadRequestException carrying
            // COULD_NOT_READ_INPUT_FILE and the original message, and this exception leaves
            // through the transaction wrapper.
            throw new BadRequestException("Unable to read " + ontology.getResourceName() + " due to: " + ex.getMessage(),
                    ErrorCode.COULD_NOT_READ_INPUT_FILE);
        }
        return context;
    }

    @Override
    public void close() {
        // Statistics are logged and then cleared before the graphs are dropped, so a repeated
        // close reports zero queries.
        statistics.forEach((key, count) -> LOGGER.debug("{} called {} times\n", key, count.get()));
        LOGGER.debug("Total queries evaluated: {}", statistics.values().stream().mapToInt(AtomicInteger::get).sum());
        statistics.clear();
        try {
            // Only contexts under SomlOntology.NAMESPACE, the ones minted by the loaders in this
            // class, are dropped; adopted graphs under other IRIs stay in the repository.
            List<String> contextsToRemove = contexts.stream()
                    .map(Value::stringValue)
                    .filter(iri -> iri.startsWith(SomlOntology.NAMESPACE))
                    .toList();
            connection.dropGraphs(contextsToRemove);
        } finally {
            // The connection is closed even if dropping the graphs throws.
            connection.close();
        }
    }

    @Override
    public boolean isContext(IRI iri) {
        // A graph counts as a context as soon as it holds at least one statement.
        return connection.hasStatement(null, null, null, iri);
    }

    @Override
    public boolean isOntology(IRI iri) {
        // True when the IRI is typed owl:Ontology in any graph, with no context filter.
        return connection.hasStatement(iri, RDF.TYPE, OWL.ONTOLOGY);
    }

    @Override
    public Optional<Value> getConfiguration(IRI modelId, IRI configPredicate) {
        // With no model, the VALUES clause is omitted and the first UNION branch may match any
        // subject that carries the predicate.
        String values = "";
        if (modelId != null) {
            values = " VALUES ?model {" + outputResource(modelId) + "}";
        }
        // The format reuses the predicate through %1$s, so the following plain %s still takes the
        // second argument, the VALUES clause. The blank-node branch matches any subject holding
        // the predicate, so a value set on another subject can also be returned.
        String query = PREFIX_SO +
                String.format("""
                        SELECT ?config WHERE {
                          {
                            ?model %s ?config .
                          } union {
                            [] %1$s ?config .
                          }
                        } %s
                        """, outputResource(configPredicate), values);
        SinglePropertyResultHandler handler = new SinglePropertyResultHandler("config", 1);
        executeQuery(query, handler);
        // Only the first value the handler collected is returned, and an empty result gives
        // Optional.empty.
        return handler.getResults().stream().findFirst();
    }


    @Override
    public Optional<Value> readOntologyId(IRI modelId) {
        updateStatistics("readOntologyId");
        // The ontology IRI is read through the alternative path ONTOLOGY_IRI | rdfs:isDefinedBy,
        // limited to the registered contexts.
        String query = Rdf4jModelQueryDaoImpl.PREFIX_SWC +
                "SELECT ?ontologyIri " +
                createFromClause() +
                " WHERE { " +
                "  ?model " + outputIriList(List.of(SomlOntology.ONTOLOGY_IRI, RDFS.ISDEFINEDBY), "|") + " ?ontologyIri ." +
                "} VALUES ?model {" + outputResource(modelId) + "}";
        SinglePropertyResultHandler handler = new SinglePropertyResultHandler("ontologyIri");
        executeQuery(query, handler);
        return handler.getResults().stream().findFirst();
    }

    @Override
    public SinglePropertyResultHandler findAlternativeConfigurationsOf(@Nullable IRI modelId, Set<IRI> iris) {
        updateStatistics("findAlternativeConfigurationsOf");

        // sameAs links are followed in both directions for the owl and so variants: for P in iris,
        // either "P owl:sameAs Q" or "Q so:sameAs P" yields Q.
        String sparql;
        if (modelId != null) {
            // Filter by defined by model or where properties are explicitly defined
            sparql = String.format("""
                    %s
                    SELECT distinct ?config %s
                    WHERE {
                       { ?predicate owl:sameAs|so:sameAs|^so:sameAs|^owl:sameAs ?config .
                        ?predicate rdfs:isDefinedBy %s .
                     } UNION {
                     GRAPH %3$s  { ?predicate owl:sameAs|so:sameAs|^so:sameAs|^owl:sameAs ?config .
                     } } } VALUES ?predicate { %s }
                    """, PREFIX_OWL + PREFIX_SO + Rdf4jModelQueryDaoImpl.PREFIX_RDFS, createFromClause(), outputResource(modelId), outputIriList(iris, " "));
        } else {
            // Filter only by properties which are explicitly defined
            sparql = String.format("""
                    %s
                    SELECT distinct ?config %s
                    WHERE {
                        ?predicate owl:sameAs|so:sameAs|^so:sameAs|^owl:sameAs ?config .
                    } VALUES ?predicate { %s }
                    """, PREFIX_OWL + PREFIX_SO, createFromClause(), outputIriList(iris, " "));
        }
        SinglePropertyResultHandler handler = new SinglePropertyResultHandler("config");
        // Sent directly rather than through executeQuery, so the include-inferred setting is not
        // switched off for this query, while request logging is still disabled.
        connection.executeSelect(QueryRequest.newSimpleQuery(sparql).disableRequestLogging(), handler);
        return handler;
    }

    @Override
    public boolean isConfigurationEnabled(@Nullable IRI modelId, IRI configPredicate) {
        updateStatistics("isConfigurationEnabled");
        // Without a model the subject is the variable ?_ limited to blank nodes; with a model the
        // model term replaces it and the filter is dropped, for example "ASK { <m> <p> true . }".
        String subject = "?_";
        String filter = " FILTER(isBLANK(" + subject + ")) .";
        // Filter by the model when given, otherwise by blank node subjects
        if (modelId != null) {
            subject = outputResource(modelId);
            filter = "";
        }
        // The object is the boolean literal true, so a value of false or a string "true" does not
        // enable the option.
        String query = String.format("ASK %s { %s %s true .%s }", createFromClause(), subject, outputResource(configPredicate), filter);
        AskRequest request = AskRequest.newSimpleQuery(query).disableRequestLogging();
        return connection.executeAsk(request).isYes();
    }

    @Override
    public SinglePropertyResultHandler getCustomDataTypes() {
        updateStatistics("getCustomDataTypes");
        // Matches resources typed schema:DataType and, through rdfs:subClassOf*, their subclasses:
        // if X subClassOf Y and Y is a schema:DataType, X is returned too.
        String query = PREFIX_RDF + PREFIX_SCHEMA_ORG + PREFIX_RDFS +
                "SELECT distinct ?type " + createFromClause() + " WHERE {\n" +
                "    ?type rdfs:subClassOf*/rdf:type schema:DataType .\n" +
                "} ";
        SinglePropertyResultHandler handler = new SinglePropertyResultHandler("type");
        executeQuery(query, handler);
        return handler;
    }

    @Override
    public SinglePropertyResultHandler getGraphQlName(IRI graphqlModelId) {
        updateStatistics("getGraphQlName");
        // The VALUES block pairs the model with each configured name predicate, and LIMIT 1 keeps
        // a single name, so when several are set the store's row order decides which one is
        // returned.
        String query = String.format("""
                SELECT distinct ?name %s WHERE { ?iri ?predicate ?name . } LIMIT 1 VALUES (?iri ?predicate) { %s }\s
                """, createFromClause(), outputConfigValuesPair(graphqlModelId, config.getNames()));
        SinglePropertyResultHandler handler = new SinglePropertyResultHandler("name", 1);
        executeQuery(query, handler);
        return handler;
    }

    @NotNull
    private String outputConfigValuesPair(Resource resource, Set<IRI> iris) {
        // For resource <m> and predicates {a, b} this yields "(<m> <a>) (<m> <b>) ", one VALUES
        // row per predicate.
        return iris.stream().map(name -> String.format("(%s %s) ", outputResource(resource), outputResource(name)))
                .collect(Collectors.joining());
    }

    @Override
    public SinglePropertyResultHandler getPublicReferencedOntologies(IRI graphqlModelId) {
        updateStatistics("getPublicReferencedOntologies");
        // Returns the ontologies that define any public class or shape of the model. This query
        // has no FROM clause, so it searches the whole repository.
        String query = PREFIX_GRAPHQL + PREFIX_RDFS +
                "SELECT distinct ?ontology " +
                " WHERE {" +
                "    ?iri (graphql:publicClass|graphql:publicShape)/rdfs:isDefinedBy ?ontology ." +
                "} VALUES ?iri { " + outputResource(graphqlModelId) + " }";
        SinglePropertyResultHandler handler = new SinglePropertyResultHandler("ontology");
        executeQuery(query, handler);
        return handler;
    }

    @Override
    public SinglePropertyResultHandler getImportedOntologies(Set<IRI> primaryOntologies) {
        updateStatistics("getImportedOntologies");
        // Follows owl:imports transitively from the given ontologies and keeps targets typed
        // owl:Ontology, graphql:Schema or sh:Schema; a starting ontology is returned only if
        // another one imports it.
        String query = String.format("""
                %s
                %s
                %s
                select distinct ?ontology %s where {
                    ?iri owl:imports+ ?ontology .
                    ?ontology a ?type .
                    FILTER(?type in (owl:Ontology, graphql:Schema, sh:Schema)) .\s
                } VALUES ?iri {%s}
                """, PREFIX_OWL, PREFIX_GRAPHQL, PREFIX_SHACL, createFromClause(), outputIriList(primaryOntologies, " "));
        SinglePropertyResultHandler handler = new SinglePropertyResultHandler("ontology");
        executeQuery(query, handler);
        return handler;
    }

    /**
     * @return the Namespaces of the repository
     */
    @Override
    public Stream<Namespace> getSystemNamespaces() {
        updateStatistics("getSystemNamespaces");
        return connection.getNamespaces().stream();
    }

    /**
     * @return Namespaces declared with sh:declare by the ontology, its GraphQL model or its imports
     */
    @Override
    public List<Namespace> getNamespaces(Ontology ontology) {
        updateStatistics("getNamespaces");
        // Collects the GraphQL model id, the ontology id and all imports, drops nulls and
        // duplicates, and renders them space-separated for the VALUES block; when all are null the
        // block is empty and no namespace is returned.
        String iris = Stream.concat(Stream.of(ontology.getGraphqlModelId(), ontology.getOntologyId()),
                        ontology.getOntologyImports().stream())
                .filter(Objects::nonNull).distinct()
                .map(ModelQueryDao::outputResource).collect(Collectors.joining(" "));
        String query = PREFIX_SHACL +
                "SELECT DISTINCT ?prefix ?namespace " + createFromClause() +
                "WHERE { ?ontology sh:declare [ sh:prefix ?prefix ; sh:namespace ?namespace ] .\n" +
                "} VALUES ?ontology { " + iris + " }";

        List<Namespace> list = new LinkedList<>();
        // Every declared pair becomes a SimpleNamespace in row order; a prefix declared by several
        // sources appears once per distinct namespace.
        ConsumingTupleQueryResultHandler handler = new ConsumingTupleQueryResultHandler(bindings -> list.add(new SimpleNamespace(
                bindings.getValue("prefix").stringValue(),
                bindings.getValue("namespace").stringValue())));
        executeQuery(query, handler);
        return list;
    }

    @Override
    public GraphQlSchema loadGraphQlModel(IRI modelId) {
        updateStatistics("loadGraphQlModel");

        // Find all related models
        String findRelatedModels = PREFIX_GRAPHQL + Rdf4jModelQueryDaoImpl.PREFIX_RDFS + Rdf4jModelQueryDaoImpl.PREFIX_SHACL +
                String.format("""
                        SELECT DISTINCT ?relatedModel %s WHERE {
                          ?schema graphql:publicNamespace/sh:namespace ?publicNamespace .
                          ?relatedModel graphql:defaultPrefix/sh:namespace ?publicNamespace .
                        } VALUES ?schema { %s }
                        """, createFromClause(), outputResource(modelId));
        SinglePropertyResultHandler resultHandler = new SinglePropertyResultHandler("relatedModel");
        executeQuery(findRelatedModels, resultHandler);
        // The model itself is added after the lookup, so the main query always covers it even when
        // no related model is found.
        Set<IRI> relatedModels = resultHandler.getAsDistinctIri();
        relatedModels.add(modelId);
        // One row per fact: public or protected classes, including subclasses and sh:node
        // children; shapes listed directly, or reached through property sh:class/sh:node and
        // through sh:or members, IRIs only; private shapes; public namespaces; private and
        // protected properties from the configured predicates; and the default prefix in both
        // structured and plain-literal form.
        String query = String.format("""
                        %s
                        %s
                        %s
                        SELECT DISTINCT ?publicClass ?protectedClass ?publicShape ?protectedShape ?privateShape ?publicNamespace ?defaultPrefix ?defaultNamespace ?privateProperty ?protectedProperty\s
                        %s WHERE {
                            {
                                { ?schema graphql:publicClass ?publicClass.
                                } UNION { ?schema graphql:publicClass ?type.
                                    ?publicClass rdfs:subClassOf|sh:node ?type .}
                            } UNION { { ?schema graphql:protectedClass ?protectedClass.
                                } UNION { ?schema graphql:protectedClass ?type.
                                    ?protectedClass rdfs:subClassOf|sh:node ?type . }
                            } UNION {
                                {
                                    ?schema graphql:publicShape ?publicShape .
                                } UNION {
                                    ?schema graphql:publicShape/(rdfs:subClassOf|sh:node)?/(sh:property/(sh:class|sh:node)) ?publicShape .
                                    FILTER(isIRI(?publicShape)) .
                                } UNION {
                                    ?schema graphql:publicShape/(rdfs:subClassOf|sh:node)?/sh:property/sh:or/rdf:rest*/rdf:first/(sh:class|sh:node) ?publicShape .
                                    FILTER(isIRI(?publicShape)) .
                                }
                            } UNION {
                                {
                                    ?schema graphql:protectedShape ?protectedShape .
                                } UNION {
                                    ?schema graphql:protectedShape/(rdfs:subClassOf|sh:node)?/(sh:property/(sh:class|sh:node)) ?protectedShape.
                                    FILTER(isIRI(?protectedShape)) .
                                }  UNION {
                                    ?schema graphql:protectedShape/(rdfs:subClassOf|sh:node)?/sh:property/sh:or/rdf:rest*/rdf:first/(sh:class|sh:node) ?protectedShape .
                                    FILTER(isIRI(?protectedShape)) .
                                }
                            } UNION { ?schema graphql:privateShape ?privateShape .
                            } UNION { ?schema graphql:publicNamespace/sh:namespace ?publicNamespace .
                            } UNION { ?schema %s ?privateProperty .
                            } UNION { ?schema %s ?protectedProperty .
                            } UNION { ?schema graphql:defaultPrefix         [ sh:prefix ?defaultPrefix ; sh:namespace ?defaultNamespace ; ] .
                            } UNION {
                                        ?schema graphql:defaultPrefix ?defaultPrefix .
                                        FILTER(isLiteral(?defaultPrefix)) . }
                        } VALUES ?schema { %s }""",
                PREFIX_GRAPHQL, PREFIX_RDFS, PREFIX_SHACL, createFromClause(),
                toPredicateAlternative(config.getPrivatePropertiesConfig()),
                toPredicateAlternative(config.getProtectedPropertiesConfig()), outputIriList(relatedModels, " "));

        GraphQlSchema schema = new GraphQlSchema();
        ConsumingTupleQueryResultHandler handler = new ConsumingTupleQueryResultHandler(populateGraphqlSchema(schema));
        executeQuery(query, handler);
        // Private shapes are subtracted only after every row has been read, because a private
        // shape can arrive after the public row it cancels.
        schema.subtractPrivateShapes();
        return schema;
    }

    private Consumer<BindingSet> populateGraphqlSchema(GraphQlSchema schema) {
        return binding -> {
            Utils.readIriValue("publicClass", binding, schema.getPublicClasses()::add);
            Utils.readIriValue("protectedClass", binding, schema.getProtectedClasses()::add);
            Utils.readIriValue("publicShape", binding, schema.getPublicShapes()::add);
            Utils.readIriValue("protectedShape", binding, schema.getProtectedShapes()::add);
            Utils.readIriValue("privateShape", binding, schema.getPrivateShapes()::add);
            Utils.readIriValue("publicNamespace", binding, schema.getPublicNamespaces()::add);
            Utils.readIriValue("privateProperty", binding, schema.getPrivateProperties()::add);
            Utils.readIriValue("protectedProperty", binding, schema.getProtectedProperties()::add);
            Utils.readIriValue("defaultNamespace", binding, schema::setDefaultNamespace);
            // If a plain-literal row "ex" comes first, the prefix is set while the namespace is
            // still null; a later structured row sets the namespace first, then finds both fields
            // filled and keeps "ex". With the rows reversed, the structured row's sh:prefix is
            // kept.
            Value value = binding.getValue("defaultPrefix");
            if (value != null && (schema.getDefaultPrefix() == null || schema.getDefaultNamespace() == null)) {
                schema.setDefaultPrefix(value);
            }
        };
    }


    @Override
    public Collection<GraphQlSchemaShape> getGraphQlSchemaShapes() {
        // Every resource typed graphql:Schema is returned, with or without a name, label or
        // description, because the optional UNION adds a row for each configured name, label and
        // description predicate that is set.
        String query = PREFIX_GRAPHQL + String.format("""
                select * %s where {
                    ?model a graphql:Schema .
                    optional {
                      { ?model %s ?name . }
                      union { ?model %s ?label . }
                      union { ?model %s ?description . }
                    }\s
                }""", createFromClause(),
                outputIriList(config.getNames(), "|"),
                outputIriList(config.getLabelProps(), "|"),
                outputIriList(config.getDescriptionProps(), "|"));
        Map<IRI, GraphQlSchemaShape> shapes = new LinkedHashMap<>();
        ConsumingTupleQueryResultHandler handler = new ConsumingTupleQueryResultHandler(populateGraphqlSchemaShapes(shapes));
        executeQuery(query, handler);
        return shapes.values();
    }

    private Consumer<BindingSet> populateGraphqlSchemaShapes(Map<IRI, GraphQlSchemaShape> shapes) {
        return binding -> {
            IRI model = Utils.readIriValue("model", binding);
            // One shape per model IRI in first-seen order; for each field the first non-null value
            // read wins, so later rows cannot replace it.
            GraphQlSchemaShape graphqlSchemaShape = shapes.computeIfAbsent(model, k -> new GraphQlSchemaShape());
            Utils.readIriValue("model", binding, graphqlSchemaShape::setId);
            if (graphqlSchemaShape.getName() == null) {
                Utils.readLiteralValue("name", binding, graphqlSchemaShape::setName);
            }
            if (graphqlSchemaShape.getLabel() == null) {
                Utils.readLiteralValue("label", binding, graphqlSchemaShape::setLabel);
            }
            if (graphqlSchemaShape.getDescription() == null) {
                Utils.readLiteralValue("description", binding, graphqlSchemaShape::setDescription);
            }
        };
    }


    /**
     * @return ?instance are all the types within the schema, and the abstract types such as types used in sh:targetClass etc.
     */
    @Override
    public SinglePropertyResultHandler findAllExplicitClasses() {
        updateStatistics("findAllExplicitClasses");
        // ?type iterates over the configured class types and matches their instances through
        // rdf:type followed by any rdfs:subClassOf chain; the second branch adds every class named
        // by sh:class, sh:targetClass or dash:applicableToClass on any subject.
        String query = String.format("""
                        %s
                        %s
                        %s
                        %s
                        SELECT ?instance %s\s
                         WHERE {
                           { ?instance rdf:type/rdfs:subClassOf* ?type . } \s
                             UNION
                           { ?_ sh:class|sh:targetClass|dash:applicableToClass ?instance . }
                         } VALUES ?type { %s }""",
                PREFIX_RDF, PREFIX_RDFS, PREFIX_SHACL, PREFIX_DASH,
                createFromClause(),
                outputIriList(config.getClasses(), " "));
        SinglePropertyResultHandler handler = new SinglePropertyResultHandler("instance");
        executeQuery(query, handler);
        return handler;
    }

    @Override
    public Set<Resource> getDeactivatedShapes() {
        // Only shapes marked with the boolean true in the registered contexts are returned; a
        // duplicate subject collapses in the set.
        return connection.stream(null, SHACL.DEACTIVATED, BaseDataAccess.TRUE, this.contexts.toArray(Resource[]::new))
                .map(Statement::getSubject)
                .collect(Collectors.toSet());
    }

    @Override
    public SinglePropertyResultHandler findReferencedShaclNodes(Set<IRI> iris) {
        updateStatistics("findReferencedShaclNodes");
        // For shape S the result holds nodes reachable by one or more sh:node steps (S sh:node N
        // gives N) and resources pointing at S by sh:node chains, sh:targetClass or
        // dash:applicableToClass (N2 sh:targetClass S gives N2).
        String query = PREFIX_SHACL + PREFIX_DASH +
                "SELECT DISTINCT ?node " +
                createFromClause() + " WHERE {\n" +
                "   { ?shape sh:node+ ?node .\n" +
                " }    UNION { ?node (sh:node+|sh:targetClass|dash:applicableToClass) ?shape .\n" +
                " }} VALUES ?shape {" + outputIriList(iris, " ") + "}";
        SinglePropertyResultHandler handler = new SinglePropertyResultHandler("node");
        executeQuery(query, handler);
        return handler;
    }

    @Override
    public SinglePropertyResultHandler findReferencedShaclTypes(Set<IRI> iris) {
        updateStatistics("findReferencedShaclTypes");
        // Follows zero or more sh:node steps and then a target-class link: S sh:targetClass C
        // gives C directly, and S sh:node P with P sh:targetClass D gives D.
        String query = PREFIX_SHACL + PREFIX_DASH +
                "SELECT DISTINCT ?node " +
                createFromClause() + " WHERE {\n" +
                "    ?shape sh:node*/(sh:targetClass|dash:applicableToClass) ?node .\n" +
                " } VALUES ?shape {" + outputIriList(iris, " ") + "}";
        SinglePropertyResultHandler handler = new SinglePropertyResultHandler("node");
        executeQuery(query, handler);
        return handler;
    }

    /**
     * ?type, ?uriTemplate, ?preferredNamespacePrefix, ?preferredNamespaceUri, ?isShacl, ?target, ?parents, ?union, ?typeName, ?federatedService, ?serviceName
     * map contains for all classes from ?typeOf, classes that are in union with this class, or are SHACL target
     *
     * @return a map where the class IRI paired with its metadata binding
     */
    @Override
    public Map<Value, List<BindingSet>> getClassMetadata() {
        updateStatistics("getClassMetadata");
        // The first block picks candidate types: instances of the configured class types through
        // subclass chains, and anything used as a SHACL class or target. The second block adds
        // separate UNION rows for service, naming, pattern, namespace and shape flags, for
        // targets, for ancestors of targets or classes, and for sh:or members.
        String query = String.format("""
                        %s
                        %s
                        %s
                        %s
                        %s
                        %s
                        %s
                        %s
                        %s
                        select ?type ?uriTemplate ?preferredNamespacePrefix ?preferredNamespaceUri ?isShacl ?target ?parents ?union ?typeName ?federatedService ?serviceName %s where {
                           {
                              VALUES ?typeOf { %s } \s
                              ?type rdf:type/rdfs:subClassOf* ?typeOf .
                            } UNION {
                              ?_ sh:class|sh:targetClass|dash:applicableToClass ?type .
                            }
                            {
                              {        OPTIONAL { ?type so:sparqlFederatedService ?federatedService . }.
                              } UNION {        OPTIONAL { ?type so:sparqlFederatedService [\s
                                                      void:sparqlEndpoint|so:sparqlEndpoint ?federatedService ;\s
                                                      graphql:name|so:name|so:endpointName ?serviceName ; ] .          }.
                              }      OPTIONAL { ?type so:name ?typeName}.
                              OPTIONAL { ?type graphql:uriTemplate|so:pattern ?uriTemplate . }
                             OPTIONAL { ?type vann:preferredNamespacePrefix ?preferredNamespacePrefix .}      OPTIONAL { ?type vann:preferredNamespaceUri ?preferredNamespaceUri . }
                              OPTIONAL { ?type a sh:NodeShape . BIND(true as ?isShacl). }\s
                            } UNION {
                              ?type sh:targetClass|dash:applicableToClass ?target .
                            } UNION {
                              ?type a sh:NodeShape .
                              ?type sh:targetClass|dash:applicableToClass|(sh:node/(sh:targetClass|dash:applicableToClass))+ ?target .
                               ?target rdfs:subClassOf+ ?parents .
                             } UNION {
                              ?type a ?typeValue .
                              FILTER(?typeValue = owl:Class || ?typeValue = rdfs:Class) .
                                ?type (rdfs:subClassOf|sh:node)+ ?parents .\s
                            } UNION {         ?type a sh:NodeShape .
                                ?type sh:or/rdf:rest*/rdf:first ?union. \s
                            }
                        }""", PREFIX_GRAPHQL,
                PREFIX_RDFS,
                PREFIX_SHACL,
                PREFIX_VANN,
                PREFIX_DASH,
                PREFIX_RDF,
                PREFIX_OWL,
                PREFIX_SO,
                PREFIX_VOID,
                createFromClause(),
                outputIriList(config.getClasses(), " ")
        );

        Map<Value, List<BindingSet>> map = new LinkedHashMap<>();
        // Rows are grouped per ?type in first-seen order, so a class whose metadata spans several
        // UNION rows maps to a list of rows, meant to be fed one by one to populateTypeMetadata.
        ConsumingTupleQueryResultHandler handler = new ConsumingTupleQueryResultHandler(bindings -> {
            Value type = bindings.getValue("type");
            map.computeIfAbsent(type, key -> new LinkedList<>()).add(bindings);
        });
        executeQuery(query, handler);
        return map;
    }

    @Override
    public List<BindingSet> getClassMetadata(Resource id) {
        updateStatistics("getClassMetadataById");
        // Same metadata for one given resource, without the candidate-type search; here ?union
        // follows each sh:or member through sh:class, so it binds the member's class rather than
        // the member node.
        String query = String.format("""
                        %s
                        %s
                        %s
                        %s
                        %s
                        %s
                        %s
                        %s
                        %s
                        select ?type ?uriTemplate ?preferredNamespacePrefix ?preferredNamespaceUri ?isShacl ?target ?parents ?union ?federatedService ?serviceName %s where {
                            VALUES ?type { %s }
                            {
                              {        OPTIONAL { ?type so:sparqlFederatedService ?federatedService . }.
                              } UNION {        OPTIONAL { ?type so:sparqlFederatedService [\s
                                                      void:sparqlEndpoint|so:sparqlEndpoint ?federatedService ;\s
                                                      graphql:name|so:name|so:endpointName ?serviceName ; ] .          }.
                              }      OPTIONAL { ?type so:name ?typeName}.
                              OPTIONAL { ?type graphql:uriTemplate|so:pattern ?uriTemplate . }
                             OPTIONAL { ?type vann:preferredNamespacePrefix ?preferredNamespacePrefix .}      OPTIONAL { ?type vann:preferredNamespaceUri ?preferredNamespaceUri . }
                              OPTIONAL { ?type a sh:NodeShape . BIND(true as ?isShacl). }\s
                            } UNION {
                              ?type sh:targetClass|dash:applicableToClass ?target .
                            } UNION {
                              ?type a sh:NodeShape .
                              ?type sh:targetClass|dash:applicableToClass|(sh:node/(sh:targetClass|dash:applicableToClass))+ ?target .
                               ?target rdfs:subClassOf+ ?parents .
                             } UNION {
                              ?type a ?typeValue .
                              FILTER(?typeValue = owl:Class || ?typeValue = rdfs:Class) .
                                ?type (rdfs:subClassOf|sh:node)+ ?parents .\s
                            } UNION {         ?type a sh:NodeShape .
                                ?type sh:or/rdf:rest*/rdf:first/sh:class ?union. }
                        }""", PREFIX_GRAPHQL,
                PREFIX_RDFS,
                PREFIX_SHACL,
                PREFIX_VANN,
                PREFIX_DASH,
                PREFIX_RDF,
                PREFIX_OWL,
                PREFIX_SO,
                PREFIX_VOID,
                createFromClause(),
                outputResource(id));

        // Rows are returned in result order and ungrouped, since all of them concern the same
        // resource.
        List<BindingSet> list = new LinkedList<>();
        ConsumingTupleQueryResultHandler handler = new ConsumingTupleQueryResultHandler(list::add);
        executeQuery(query, handler);
        return list;
    }

    @Override
    public Consumer<BindingSet> populateTypeMetadata(Classes.Class clazz, Ontology ontology) {
        // Each call of the returned consumer handles one metadata row; since different UNION
        // branches bind different variables, the class is filled in across several calls.
        return bindings -> {
            Utils.readStringValue("uriTemplate", bindings, clazz::setPattern);
            Utils.readValue("federatedService", bindings, clazz::setSparqlFederatedService);
            Utils.readStringValue("serviceName", bindings, clazz::setServiceName);
            readPreferredNamespaceAndPrefix(clazz, bindings);
            Utils.readBooleanValue("isShacl", bindings, clazz::setShaclShape);
            Utils.readIriValue("target", bindings, clazz::setShaclTarget);

            // A parent is accepted only when it is an IRI, the config treats it as a valid class
            // and the ontology allows the type; blank-node parents, such as anonymous
            // restrictions, are skipped.
            Value parent = bindings.getValue("parents");
            if (parent instanceof IRI parentIri) {
                if (config.isValidClass(parent) && ontology.isTypeAllowed(parent)) {
                    clazz.addParentIri(parentIri);
                }
            }
            Utils.readIriValue("union", bindings, clazz::addUnionMember);
            Utils.readValue("typeName", bindings, clazz::setTypeName);
        };
    }

    private void readPreferredNamespaceAndPrefix(Classes.Class target, BindingSet bindings) {
        // An explicit preferred prefix always replaces the current one.
        Value namespacePrefix = bindings.getValue("preferredNamespacePrefix");
        if (namespacePrefix != null) {
            target.setPrefix(namespacePrefix.stringValue());
        }
        if (target.getPrefix() == null) {
            Value namespaceUri = bindings.getValue("preferredNamespaceUri");
            if (namespaceUri != null) {
                namespaces.getNamespace(namespaceUri.stringValue()).ifPresent(target::setPrefix);
            }
        }
        // The preferred namespace is recorded whenever it is bound, independent of how the prefix
        // was resolved.
        Value namespaceUri = bindings.getValue("preferredNamespaceUri");
        if (namespaceUri != null) {
            target.setPreferredNamespace(namespaceUri.stringValue());
        }
    }

    @Override
    public Map<Value, Boolean> getInterfaceTypes() {
        updateStatistics("getInterfaceTypes");
        // The interface flag is read from the class itself or from any shape targeting it, through
        // the alternative path of the configured is-interface predicates.
        String query = PREFIX_SHACL + String.format("""
                        SELECT ?modelId ?value %s WHERE {
                          { ?modelId %s ?value . }
                         UNION { ?shape sh:targetClass ?modelId . ?shape (%2$s) ?value . } . }""",
                createFromClause(), outputIriList(config.getIsInterface(), "|"));

        MapPropertyResultHandler handler = new MapPropertyResultHandler("modelId", "value");
        executeQuery(query, handler);
        // Each collected value is cast to a Literal and read as a boolean, so the result maps each
        // class or shape to true or false.
        return handler.getResults().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                entry -> ((Literal) entry.getValue()).booleanValue()));
    }

    /**
     * @return the English or untagged labels of each resource
     */
    @Override
    public Map<Value, List<Value>> getLabels() {
        updateStatistics("getLabels");
        // LANGMATCHES with "*" is true for any non-empty language tag, so its negation keeps
        // untagged labels; the second test keeps English, including regional tags such as "en-GB".
        String query = String.format("""
                        SELECT ?type ?label %s WHERE {
                            ?type %s ?label .
                            FILTER(!LANGMATCHES(LANG(?label), \"*\") || LANGMATCHES(LANG(?label), \"en\")) .
                        }""",
                createFromClause(),
                outputIriList(config.getLabelProps(), "|"));
        // The one-to-many handler collects every label per resource in a list, so a label found
        // through two label predicates appears twice.
        OneToManyPropertyResultHandler handler = new OneToManyPropertyResultHandler("type", "label");
        executeQuery(query, handler);
        return handler.getResults();
    }


    /**
     * @return the distinct English or untagged descriptions of each resource
     */
    @Override
    public Map<Value, Set<Value>> getDescriptions() {
        updateStatistics("getDescriptions");
        String query = String.format("""
                        SELECT ?type ?label %s WHERE {
                            ?type %s ?label .
                            filter(!LANGMATCHES(LANG(?label), \"*\") || LANGMATCHES(LANG(?label), \"en\")) .
                        }""",
                createFromClause(),
                outputIriList(config.getDescriptionProps(), "|"));
        // Same language filter as getLabels, but this handler keeps a set per resource, so
        // repeated descriptions collapse.
        OneToManyDistinctPropertyResultHandler handler = new OneToManyDistinctPropertyResultHandler("type", "label");
        executeQuery(query, handler);
        return handler.getResults();
    }

    /**
     * @return <class, names> for the classes of the types in the model's config
     */
    @Override
    public Map<Value, List<Value>> gqlTypeNames() {
        updateStatistics("gqlTypeName");
        // Instances of the configured class types get names from three places: a shape targeting
        // the class, the class itself, or, when the class is a shape, its own target. %3$s repeats
        // the name-predicate alternative in each branch.
        String query = PREFIX_SHACL + PREFIX_DASH + String.format("""
                        SELECT ?class ?name %s WHERE {
                            VALUES ?type { %s }
                            ?class rdf:type/rdfs:subClassOf* ?type.
                            {
                                ?shape sh:targetClass|dash:applicableToClass ?class .
                                ?shape %3$s ?name .
                            } UNION {
                                ?class %3$s ?name .
                            } UNION {
                                ?class (sh:targetClass|dash:applicableToClass)/(%3$s) ?name .
                            }
                        }""",
                createFromClause(), outputIriList(config.getClasses(), " "), toPredicateAlternative(config.getNames()));
        OneToManyPropertyResultHandler handler = new OneToManyPropertyResultHandler("class", "name");
        executeQuery(query, handler);
        return handler.getResults();
    }

    @Override
    public Map<Value, Set<Value>> gqlPropertyNames() {
        updateStatistics("gqlPropertyNames");
        // Properties typed with a configured property class are returned with an optional name;
        // property shapes give a name either directly or through their sh:path predicate.
        String query = PREFIX_SHACL + PREFIX_OWL + String.format("""
                        SELECT ?property ?name %s WHERE {
                            {
                                VALUES ?propType { %s } \s
                                ?property a ?propType .
                                OPTIONAL {
                                    ?property %3$s ?name .
                                }
                            } UNION {
                                ?_ sh:property ?property .
                                {
                                    ?property %3$s ?name .
                                } UNION {
                                    ?property sh:path/(%3$s) ?name .
                                }
                            }
                        }""",
                createFromClause(),
                outputIriList(config.getPropertyClasses(), " "),
                toPredicateAlternative(config.getNames()));
        OneToManyDistinctPropertyResultHandler handler = new OneToManyDistinctPropertyResultHandler("property", "name");
        executeQuery(query, handler);
        return handler.getResults();
    }


    @Override
    public Map<Value, Set<Value>> getInverseOf() {
        updateStatistics("getInverseOf");
        // Six forward and reverse inverse links are matched both on the property and through a
        // shape's sh:path, so "P owl:inverseOf Q" yields P→Q and also Q→P.
        String query = PREFIX_OWL + PREFIX_SCHEMA_ORG + PREFIX_SO + PREFIX_SHACL +
                "SELECT ?property ?inverse " + createFromClause() +
                " WHERE {\n" +
                "    { ?property owl:inverseOf|schema:inverseOf|so:inverseOf|^owl:inverseOf|^schema:inverseOf|^so:inverseOf ?inverse .\n " +
                "    }     UNION \n" +
                "    { ?property sh:path/(owl:inverseOf|schema:inverseOf|so:inverseOf|^owl:inverseOf|^schema:inverseOf|^so:inverseOf) ?inverse .\n" +
                " } }";
        OneToManyDistinctPropertyResultHandler handler = new OneToManyDistinctPropertyResultHandler("property", "inverse");
        executeQuery(query, handler);
        return handler.getResults();
    }

    /**
     * @return a handler with all properties declared by a property type or as SHACL property shapes, excluding
     * deactivated and ignored ones
     */
    @Override
    public SinglePropertyResultHandler getExplicitProperties() {
        updateStatistics("findAllExplicitProperties");
        // The OPTIONAL binds ?deactivated only for properties with sh:deactivated true, and the
        // filter then drops them; an empty ignored list renders "not in ()", which excludes
        // nothing.
        String query = String.format("""
                        %s
                        %s
                        SELECT DISTINCT ?property %sWHERE {
                            {
                                VALUES ?propType { %s } \s
                                ?property a ?propType .
                            } UNION {
                                ?_ sh:property ?property .
                            }
                            OPTIONAL {
                                ?property sh:deactivated true.
                                BIND(true as ?deactivated).
                            }
                            FILTER (!BOUND(?deactivated) && ?property not in (%s)).
                        }""",
                PREFIX_SHACL, PREFIX_OWL, createFromClause(),
                outputIriList(config.getPropertyClasses(), " "),
                outputIriList(config.getIgnoredProperties(), ", "));
        SinglePropertyResultHandler handler = new SinglePropertyResultHandler("property");
        executeQuery(query, handler);
        return handler;
    }

    @Override
    public Set<Resource> getShaclProperties() {
        // Property shapes are found both through a sh:property link and through an explicit
        // sh:PropertyShape type, and the results come back as Resources in first-seen order.
        String query = PREFIX_SHACL + "SELECT ?property " + createFromClause() + " WHERE { " +
                "  { ?_ sh:property ?property . } " +
                "  UNION { ?property a sh:PropertyShape . } }";
        SinglePropertyResultHandler handler = new SinglePropertyResultHandler("property");
        executeQuery(query, handler);
        return handler.getResultsAs(Resource.class, LinkedHashSet::new);
    }


    @Override
    public Set<Value> getTypes(Resource resource) {
        updateStatistics("getTypes");
        // Only direct rdf:type statements in the registered contexts are read; no subclass
        // reasoning is applied.
        return connection.stream(resource, RDF.TYPE, null, this.contexts.toArray(Resource[]::new))
                .map(Statement::getObject)
                .collect(Collectors.toSet());
    }


    @Override
    public Map<Value, Set<Value>> getPropertyTypes() {
        updateStatistics("getPropertyTypes");
        // For property shapes the type may come from the shape itself or from its sh:path
        // predicate, so a shape inherits its path's types.
        String query = String.format("""
                        %s
                        %s
                        SELECT ?property ?type %s WHERE {
                            {
                                VALUES ?propType { %s } \s
                                ?property a ?propType .
                                ?property a ?type . \s
                            } UNION {
                                ?_ sh:property ?property .
                                 { ?property a ?type . }
                                 UNION { ?property sh:path/rdf:type ?type . }
                            }
                            FILTER (?property not in (%s)).
                        }""",
                PREFIX_SHACL, PREFIX_OWL, createFromClause(),
                outputIriList(config.getPropertyClasses(), " "),
                outputIriList(config.getIgnoredProperties(), ", "));
        OneToManyDistinctPropertyResultHandler handler = new OneToManyDistinctPropertyResultHandler("property", "type");
        executeQuery(query, handler);
        return handler.getResults();
    }

    @Override
    public Map<Value, List<BindingSet>> readShaclPropertiesMetadata() {
        updateStatistics("readShaclPropertiesMetadata");
        // The subselect first fixes the distinct candidate properties, which are then filtered for
        // deactivation and ignored IRIs. Each UNION branch emits its own rows: scalar constraints;
        // one row per sh:in or dash:hasValueIn list member; language settings; and one row per
        // sh:or or sh:and member carrying that member's datatype, class or node.
        String query = """
                SELECT DISTINCT ?property ?label ?description ?maxCount ?minCount ?minLength ?maxLength ?minExclusive ?minInclusive ?maxExclusive ?maxInclusive ?pattern ?flags ?equals ?nodeKind ?order ?datatype ?class ?node ?in ?hasValueIn ?isTypeName ?defaultValue ?languageIn ?uniqueLang ?fetch ?dateOrDateTime ?stringOrLangString ?or ?and
                %s
                WHERE {
                    {
                        SELECT DISTINCT ?property {
                            {
                                VALUES ?propType { %s }
                                ?property a ?propType .
                            } UNION {
                                ?_ sh:property ?property .
                            }
                        }
                    }
                    OPTIONAL {
                        ?property sh:deactivated true.
                        BIND(true as ?deactivated).
                    }
                    FILTER (!BOUND(?deactivated) && ?property not in (%s)).
                    {
                        ?property ?_anyPredicate ?_anyValue .
                        OPTIONAL { ?property sh:name ?label .
                            filter(!LANGMATCHES(LANG(?label), "*") || LANGMATCHES(LANG(?label), "en")) . }
                        OPTIONAL { ?property sh:description ?description .
                            filter(!LANGMATCHES(LANG(?description), "*") || LANGMATCHES(LANG(?description), "en")) . }
                        OPTIONAL { ?property sh:maxCount ?maxCount . }
                        OPTIONAL { ?property sh:minCount ?minCount . }
                        OPTIONAL { ?property sh:minLength ?minLength . }
                        OPTIONAL { ?property sh:maxLength ?maxLength . }
                        OPTIONAL { ?property sh:minExclusive ?minExclusive . }
                        OPTIONAL { ?property sh:minInclusive ?minInclusive . }
                        OPTIONAL { ?property sh:maxExclusive ?maxExclusive . }
                        OPTIONAL { ?property sh:maxInclusive ?maxInclusive . }
                        OPTIONAL { ?property sh:pattern ?pattern . }
                        OPTIONAL { ?property sh:flags ?flags . }
                        OPTIONAL { ?property sh:equals ?equals . }
                        OPTIONAL { ?property sh:order ?order . }
                        OPTIONAL { ?property sh:nodeKind ?nodeKind . }
                        OPTIONAL { ?property sh:datatype ?datatype . }
                        OPTIONAL { ?property sh:class ?class . }
                        OPTIONAL { ?property sh:node ?node . }
                        OPTIONAL { ?property so:isTypeName ?isTypeName . }
                        OPTIONAL { ?property sh:defaultValue|so:gen ?defaultValue . }
                    }
                    UNION {
                        ?property sh:in/rdf:rest*/rdf:first ?in .
                    } UNION {
                        ?property dash:hasValueIn/rdf:rest*/rdf:first ?hasValueIn .
                    } UNION {
                        OPTIONAL { ?property sh:languageIn/rdf:rest*/rdf:first ?languageIn . }
                        OPTIONAL { ?property sh:uniqueLang ?uniqueLang . }
                        OPTIONAL { ?property %s ?fetch . }
                    } UNION {
                        {
                            OPTIONAL {
                                ?property sh:or dash:DateOrDateTime .
                                bind(true as ?dateOrDateTime) .
                            }
                            OPTIONAL {
                                ?property sh:or dash:StringOrLangString .
                                bind(true as ?stringOrLangString) .
                            }
                        } UNION {
                            ?property sh:or/rdf:rest*/rdf:first ?or.
                            { ?or sh:datatype ?datatype . }
                            UNION { ?or sh:class ?class . }
                            UNION { ?or sh:node ?node . }
                        } UNION {
                            ?property sh:and/rdf:rest*/rdf:first ?and.
                            { ?and sh:datatype ?datatype . }
                            UNION { ?and sh:class ?class . }
                            UNION { ?and sh:node ?node . }
                        }
                    }
                }
                """.formatted(
                createFromClause(),
                outputIriList(config.getPropertyClasses(), " "),
                outputIriList(config.getIgnoredProperties(), ", "),
                toPredicateAlternative(config.getLanguage()));

        // The prefix declarations are prepended after formatting and are simply concatenated in
        // front of the query text.
        query = PREFIX_RDFS + PREFIX_SHACL + PREFIX_DASH + PREFIX_RDF + PREFIX_SO + query;
        Map<Value, List<BindingSet>> map = new LinkedHashMap<>();
        // Rows are grouped per property in first-seen order, so callers can apply
        // populatePropertyShaclMetadata to every row of one property.
        ConsumingTupleQueryResultHandler handler = new ConsumingTupleQueryResultHandler(bindings -> {
            Value property = bindings.getValue("property");
            map.computeIfAbsent(property, key -> new LinkedList<>()).add(bindings);
        });
        executeQuery(query, handler);
        return map;
    }

    @Override
    public void readShaclPropertyPath(Properties.Property property, Resource shaclId, Value path) {
        // A new resolver is built on every call with a snapshot of the current contexts and
        // namespaces, so contexts registered later are not seen by an earlier resolver.
        new QueryShaclPathResolver(connection, contexts.toArray(Resource[]::new), namespaces)
                .resolve(property, shaclId, path);
    }

    @Override
    public List<PropertyInverseInfo> readShaclInverseRelations() {
        updateStatistics("readShaclInverseRelations");
        // Pairs a property shape with the shape of its inverse property along five shapes of
        // declaration (shape-to-shape, class targets, node references), and the final filter keeps
        // only rows where the inverse property shape was found, so one-sided declarations are
        // dropped.
        String query = PREFIX_SHACL +
                """
                 select distinct ?property ?propShape ?domainClass ?domainShape
                                 ?inverseProperty ?inversePropShape ?rangeClass ?rangeShape
                                 where {
                     ?property owl:inverseOf|^owl:inverseOf ?inverseProperty .
                     ?propShape sh:path ?property .
                     {
                         # ?domainShape === ?domainClass
                         # ?domainShape a ?domainType .
                         # FILTER(?domainType in (sh:NodeShape, owl:Class, rdfs:Class)).
                         ?domainShape sh:property ?propShape .
                         ?propShape sh:class|sh:node ?rangeShape .
                         optional {
                             ?rangeShape sh:property ?inversePropShape .
                             ?inversePropShape sh:path ?inverseProperty .
                             ?inversePropShape sh:class|sh:node ?domainShape .
                         }
                     } union {
                         ?domainShape sh:property ?propShape .
                         ?propShape sh:class ?rangeClass .
                         ?domainShape sh:targetClass ?domainClass .
                         optional {
                             ?rangeShape sh:targetClass ?rangeClass .
                             ?rangeShape sh:property ?inversePropShape .
                             ?inversePropShape sh:path ?inverseProperty .
                             ?inversePropShape sh:class ?domainClass .
                         }
                     } union {
                         ?propShape sh:node ?rangeShape .
                         ?domainShape sh:targetClass ?domainClass .
                         optional {
                             optional { ?rangeShape sh:targetClass ?rangeClass } .
                             ?rangeShape sh:property ?inversePropShape .
                             ?inversePropShape sh:path ?inverseProperty .
                             ?inversePropShape sh:class ?domainClass .
                         }
                     } union {
                         ?propShape sh:node ?rangeShape .
                         ?domainShape sh:targetClass ?domainClass .
                         optional {
                             ?rangeShape sh:targetClass ?rangeClass .
                             ?rangeShape sh:property ?inversePropShape .
                             ?inversePropShape sh:path ?inverseProperty .
                             ?inversePropShape sh:node ?domainShape .
                         }
                     } union {
                         ?propShape sh:class ?rangeClass .
                         ?domainShape sh:targetClass ?domainClass .
                         optional {
                             ?rangeShape sh:targetClass ?rangeClass .
                             ?rangeShape sh:property ?inversePropShape .
                             ?inversePropShape sh:path ?inverseProperty .
                             ?inversePropShape sh:node ?domainShape .
                         }
                     }
                     FILTER(BOUND(?inversePropShape)).
                 }
                """;
        // Each row adds two entries to this list, one per direction.
        List<PropertyInverseInfo> inverseInfos = new ArrayList<>();
        ConsumingTupleQueryResultHandler handler = new ConsumingTupleQueryResultHandler(readPropertyInverseInfo(inverseInfos));
        executeQuery(query, handler);
        return inverseInfos;
    }

    private Consumer<BindingSet> readPropertyInverseInfo(List<PropertyInverseInfo> infoList) {
        return bindings -> {
            // A row with property P and inverse Q becomes two linked infos, P's pointing to Q's
            // and Q's back to P's. Because the query matches inverseOf in both directions, a pair
            // with shapes on both sides can also arrive as a row with property Q, adding another
            // two entries.
            PropertyInverseInfo propInfo = new PropertyInverseInfo();
            Utils.readIriValue("property", bindings, propInfo::setPredicate);
            Utils.readResourceValue("propShape", bindings, propInfo::setPropertyShape);
            Utils.readResourceValue("domainShape", bindings, propInfo::setNodeShape);
            Utils.readIriValue("domainClass", bindings, propInfo::setNodeTargetClass);

            PropertyInverseInfo inverseInfo = new PropertyInverseInfo();
            Utils.readIriValue("inverseProperty", bindings, inverseInfo::setPredicate);
            Utils.readResourceValue("inversePropShape", bindings, inverseInfo::setPropertyShape);
            Utils.readResourceValue("rangeShape", bindings, inverseInfo::setNodeShape);
            Utils.readIriValue("rangeClass", bindings, inverseInfo::setNodeTargetClass);

            propInfo.setInverse(inverseInfo);
            inverseInfo.setInverse(propInfo);
            infoList.add(propInfo);
            infoList.add(inverseInfo);
        };
    }

    /**
     * @return the path or SPARQL template of each SHACL property shape
     */
    @Override
    public Map<Value, Value> getShaclPropertyPaths() {
        updateStatistics("getShaclPropertyPaths");
        // Maps each property shape to its sh:path or so:sparqlTemplate; the map holds one value
        // per property shape.
        String query = PREFIX_SHACL + PREFIX_SO +
                "SELECT ?property ?path " + createFromClause() + " WHERE {\n" +
                "    ?shape sh:property ?property .\n" +
                "    ?property sh:path|so:sparqlTemplate ?path\n" +
                "}";
        MapPropertyResultHandler handler = new MapPropertyResultHandler("property", "path");
        executeQuery(query, handler);
        return handler.getResults();
    }

    @Override
    public Consumer<BindingSet> populatePropertyShaclMetadata(Properties.Property property,
                                                              Ontology ontology,
                                                              LangConfig langConfig,
                                                              PropTypeConfig typeConfig) {
        Consumer<BindingSet> rangeResolver;
        // A protected property is fixed as an object with IRI range when the consumer is built,
        // and its range resolver ignores every row, so SHACL rows cannot change that range.
        if (ontology.isProtectedProperty(property)) {
            property.setKind("object");
            property.setRange("iri");
            rangeResolver = bindings -> {
            };
        } else {
            rangeResolver = readPropertyRange(property, typeConfig);
        }
        return bindings -> {
            Utils.readStringValue("label", bindings, property::setLabel);
            Utils.readStringValue("description", bindings, property::setDescription);
            // Cardinalities go through the override setters, while the other constraints are plain
            // setters that the last row carrying the value decides.
            Utils.readIntegerValue("maxCount", bindings, property::overrideMax);
            Utils.readIntegerValue("minCount", bindings, property::overrideMin);
            Utils.readIntegerValue("minLength", bindings, property::setMinLength);
            Utils.readIntegerValue("maxLength", bindings, property::setMaxLength);
            Utils.readStringValue("minExclusive", bindings, property::setMinExclusive);
            Utils.readStringValue("maxExclusive", bindings, property::setMaxExclusive);
            Utils.readStringValue("minInclusive", bindings, property::setMinInclusive);
            Utils.readStringValue("maxInclusive", bindings, property::setMaxInclusive);
            Utils.readStringValue("defaultValue", bindings, property::setDefaultValue);
            Utils.readStringValue("in", bindings, property::addValuesIn);
            // A dash:hasValueIn member is added like an sh:in value and also marks the value list
            // as exclusive.
            Utils.readStringValue("hasValueIn", bindings, value -> {
                property.addValuesIn(value);
                property.setValuesListExclusive(Boolean.TRUE);
            });
            Utils.readStringValue("pattern", bindings, property::setPattern);
            Utils.readStringValue("flags", bindings, property::setFlags);
            // The equals target is stored in its shortened form using the configured namespaces.
            Utils.readStringValue("equals", bindings, equals -> property.setEquals(namespaces.shortIri(equals)));
            Utils.readStringValue("languageIn", bindings, langConfig::addLanguage);
            Utils.readBooleanValue("uniqueLang", bindings, langConfig::setUnique);
            Utils.readStringValue("fetch", bindings, langConfig::setFetch);
            Utils.readDoubleValue("order", bindings, property::setOrder);
            Utils.readBooleanValue("isTypeName", bindings, property::setIsTypeName);
            // Range handling runs last on each row, after the scalar constraints have been read.
            rangeResolver.accept(bindings);
        };
    }

    @NotNull
    private Consumer<BindingSet> readPropertyRange(Properties.Property property, PropTypeConfig typeConfig) {
        return bindings -> {
            Value kindValue = bindings.getValue("nodeKind");
            // The node kind is applied first so that the date and string markers below, when bound
            // in the same row, replace the kind and range it set.
            setNodeKindValue(property, kindValue);
            Value dateOrDateTime = bindings.getValue("dateOrDateTime");
            if (dateOrDateTime != null) {
                property.setKind("literal");
                property.setRange("dateOrDateTime");
            }
            Value stringOrLangString = bindings.getValue("stringOrLangString");
            if (stringOrLangString != null) {
                property.setKind("literal");
                property.setRange("stringOrLangString");
            }
            Value or = bindings.getValue("or");
            // Rows from the sh:or and sh:and branches also bind ?datatype, ?class or ?node for one
            // list member; checking ?or and ?and first sends those values to the union or
            // intersection definition instead of the property's own range.
            if (or != null) {
                Utils.readIriValue("datatype", bindings, typeConfig.orDef::addDataType);
                Utils.readIriValue("class", bindings, typeConfig.orDef::addClass);
                Utils.readResourceValue("node", bindings, typeConfig.orDef::addNode);
            } else {
                Value and = bindings.getValue("and");
                if (and != null) {
                    Utils.readIriValue("datatype", bindings, typeConfig.andDef::addDataType);
                    Utils.readIriValue("class", bindings, typeConfig.andDef::addClass);
                    Utils.readResourceValue("node", bindings, typeConfig.andDef::addNode);
                } else {
                    Utils.readIriValue("datatype", bindings, typeConfig::setDatatype);
                    Utils.readIriValue("class", bindings, typeConfig::setClazz);
                    Utils.readResourceValue("node", bindings, typeConfig::setNode);
                }
            }
        };
    }

    private static void setNodeKindValue(Properties.Property property, Value kindValue) {
        if (kindValue != null) {
            // sh:IRI, sh:BlankNodeOrIRI and sh:BlankNode make an object with IRI range; sh:Literal
            // and sh:BlankNodeOrLiteral make a literal and leave the range unchanged; any other
            // kind, such as sh:IRIOrLiteral, changes nothing.
            if (SHACL.IRI.equals(kindValue) || SHACL.BLANK_NODE_OR_IRI.equals(kindValue) || SHACL.BLANK_NODE.equals(kindValue)) {
                property.setKind("object");
                property.setRange("iri");
            } else if (SHACL.LITERAL.equals(kindValue) || SHACL.BLANK_NODE_OR_LITERAL.equals(kindValue)) {
                property.setKind("literal");
            }
        }
    }

    /**
     * @return the formatted metadata of the given ontology
     */
    @Override
    public Map<String, Object> readOntologyMetadata(IRI ontologyIri) {
        updateStatistics("readOntologyMetadata");
        // Each UNION branch reads one kind of metadata through its alternative path of configured
        // predicates, and OntologyMetadata's handler collects the rows before formatMetadata
        // builds the returned map.
        String query = String.format("SELECT ?ontology ?label ?creator ?version ?created\n" +
                        "?updated ?parents ?union %s WHERE {" +
                        "    { ?ontology %s ?label . }\n" +
                        "     UNION { ?ontology %s ?creator . }\n" +
                        "     UNION { ?ontology %s ?version . }\n" +
                        "     UNION { ?ontology %s ?created . }\n" +
                        "     UNION { ?ontology %s ?updated . }" +
                        "} VALUES ?ontology { %s }",
                createFromClause(),
                toPredicateAlternative(config.getLabelProps()),
                toPredicateAlternative(config.getCreator()),
                toPredicateAlternative(config.getVersion()),
                toPredicateAlternative(config.getCreated()),
                toPredicateAlternative(config.getModified()),
                outputResource(ontologyIri));
        OntologyMetadata metadata = new OntologyMetadata();
        ConsumingTupleQueryResultHandler handler = new ConsumingTupleQueryResultHandler(metadata.createHandler());
        executeQuery(query, handler);
        return metadata.formatMetadata();
    }

    /**
     * Joins the predicates with "|" into a SPARQL alternative path: {a, b} gives "<a>|<b>".
     */
    private static String toPredicateAlternative(Collection<IRI> iris) {
        return outputIriList(iris, "|");
    }

    @Override
    public Set<Resource> getDataProperties() {
        updateStatistics("getDataProperties");
        // The built-in datatype IRIs are rendered as a comma-separated IRI list: {x, y} gives
        // "<x>, <y>" for the FILTER IN test.
        String dataRangeTypes = String.format("} UNION {?_ sh:property ?prop. ?prop sh:nodeKind ?kind .   FILTER(?kind in (sh:Literal, sh:BlankNodeOrLiteral)) . }" +
                        "  UNION {?_ sh:property ?prop. ?prop sh:datatype ?_ . }" +
                        "  UNION {?_ sh:property ?prop. ?prop sh:class ?type.    FILTER(?type in (%s)) . }",
                Utils.createTypeMapping(Constants.DATATYPES_ONLY).keySet().stream().map(IRI::toString).collect(Collectors.joining(">, <", "<", ">")));
        // Each configured data property class and custom datatype becomes one UNION branch, and
        // the joining suffix begins with "}" to close the last branch: types [A, B] give "{ … <A>
        // .} UNION { … <B> .} UNION { …shape-based branches… }".
        String query = PREFIX_SHACL + PREFIX_RDF +
                "SELECT ?prop " + createFromClause() + " WHERE { " +
                Stream.concat(config.getDataPropertyClasses().stream(), config.getCustomDataTypes().stream())
                        .map(type -> String.format(" ?prop rdf:type|sh:path/rdf:type %s .", outputResource(type)))
                        .collect(Collectors.joining("} UNION {", "{", dataRangeTypes))
                + " }";
        SinglePropertyResultHandler handler = new SinglePropertyResultHandler("prop");
        executeQuery(query, handler);
        return handler.getResultsAs(Resource.class, LinkedHashSet::new);
    }

    @Override
    public Set<Resource> getObjectProperties() {
        updateStatistics("getObjectProperties");
        // The IRI-based type keys are inserted verbatim into both FILTER IN lists (%1$s reuses the
        // same list), so they must be valid SPARQL terms under the prefixes prepended to the
        // query.
        String iriRangeTypes = String.format(
                "} UNION { ?prop rdfs:range ?range. FILTER(?range in (%s)) . }" +
                        "  UNION {?_ sh:property ?prop. ?prop sh:nodeKind ?kind .   FILTER(?kind in (sh:IRI, sh:BlankNodeOrIRI, sh:BlankNode)) . }" +
                        "  UNION {?_ sh:property ?prop. ?prop sh:class ?_ . }" +
                        "  UNION {?_ sh:property ?prop. ?prop sh:datatype ?type.    FILTER(?type in (%1$s)) . }",
                String.join(", ", Constants.IRI_BASED_TYPES.keySet()));
        // Same branch-joining scheme as getDataProperties: one branch per configured object
        // property class, followed by the rdfs:range and shape-based branches.
        String query = PREFIX_SHACL + PREFIX_RDF + Rdf4jModelQueryDaoImpl.PREFIX_RDFS + Rdf4jModelQueryDaoImpl.PREFIX_SCHEMA_ORG + PREFIX_XSD +
                "SELECT ?prop " + createFromClause() + " WHERE { " +
                config.getObjectPropertyClasses().stream()
                        .map(type -> String.format(" ?prop rdf:type|sh:path/rdf:type %s .", outputResource(type)))
                        .collect(Collectors.joining("} UNION {", "{", iriRangeTypes))
                + " }";
        SinglePropertyResultHandler handler = new SinglePropertyResultHandler("prop");
        executeQuery(query, handler);
        return handler.getResultsAs(Resource.class, LinkedHashSet::new);
    }

    @Override
    public Map<Value, List<Value>> findRangeClasses() {
        updateStatistics("findRangeClasses");
        // The optional unionOf step expands union ranges, and FILTER(isIRI) drops the blank union
        // node itself: P rdfs:range _:u with _:u owl:unionOf (A B) yields P→A and P→B.
        String query = Rdf4jModelQueryDaoImpl.PREFIX_RDFS + Rdf4jModelQueryDaoImpl.PREFIX_SCHEMA_ORG + PREFIX_SO + PREFIX_OWL + PREFIX_RDF +
                "SELECT ?prop ?range " + createFromClause() + " WHERE {\n" +
                "    ?prop (rdfs:range|schema:rangeIncludes|so:range)/(owl:unionOf/rdf:rest*/rdf:first)? ?range .\n" +
                "    FILTER(isIRI(?range)) .\n" +
                "}";
        OneToManyPropertyResultHandler handler = new OneToManyPropertyResultHandler("prop", "range");
        executeQuery(query, handler);
        return handler.getResults();
    }

    @Override
    public Map<Value, List<Value>> findDomainClasses() {
        updateStatistics("findDomainClasses");
        // Domains are taken directly or as members of an owl:unionOf list, and only IRI domains
        // are kept.
        String query = Rdf4jModelQueryDaoImpl.PREFIX_SHACL + Rdf4jModelQueryDaoImpl.PREFIX_RDFS + Rdf4jModelQueryDaoImpl.PREFIX_SCHEMA_ORG + PREFIX_OWL +
                "SELECT ?prop ?domain " + createFromClause() + " WHERE {\n" +
                "    { ?prop (rdfs:domain|schema:domainIncludes)/(rdf:subClassOf*|(owl:unionOf/rdf:rest*/rdf:first)) ?domain . } \n" +
                "    FILTER(isIRI(?domain)).\n" +
                "}";
        OneToManyPropertyResultHandler handler = new OneToManyPropertyResultHandler("prop", "domain");
        executeQuery(query, handler);
        return handler.getResults();
    }

    @Override
    public Map<Value, List<Value>> resolveShaclPropertyDomains() {
        updateStatistics("resolveShaclPropertyDomain");
        // Maps each property shape to every node shape that lists it through sh:property.
        String query = PREFIX_SHACL + "SELECT ?prop ?shape " +
                createFromClause() + " WHERE {\n" +
                "    ?shape sh:property ?prop .\n" +
                "}";
        OneToManyPropertyResultHandler handler = new OneToManyPropertyResultHandler("prop", "shape");
        executeQuery(query, handler);
        return handler.getResults();
    }

    @Override
    public Map<Value, List<Value>> getSubClasses() {
        updateStatistics("getSubClasses");
        // Parent maps to children; rdfs:subClassOf+ is transitive, while sh:node counts only one
        // step. C subClassOf B subClassOf A gives A→[B, C] and B→[C]. Blank nodes and self-links
        // are excluded.
        String query = Rdf4jModelQueryDaoImpl.PREFIX_RDFS + Rdf4jModelQueryDaoImpl.PREFIX_SHACL +
                "SELECT ?parent ?child " + createFromClause() + " WHERE {\n" +
                "    ?child rdfs:subClassOf+|sh:node ?parent .\n" +
                "    FILTER(isIRI(?child) && isIRI(?parent) && ?child != ?parent) .\n" +
                "}";
        OneToManyPropertyResultHandler handler = new OneToManyPropertyResultHandler("parent", "child");
        executeQuery(query, handler);
        return handler.getResults();
    }

    @NotNull
    private static String outputIriList(Collection<IRI> collection, String separator) {
        // An empty collection renders as an empty string, which in a VALUES block yields no
        // solutions.
        return collection.stream().map(ModelQueryDao::outputResource).collect(Collectors.joining(separator));
    }

    @Override
    @NotNull
    public Map<IRI, Map<IRI, OwlRestrictionsInfo>> getOwlRestrictions() {
        updateStatistics("getOwlRestrictions");
        // Restrictions are reached through rdfs:subClassOf, directly or as members of an
        // owl:unionOf list. someValuesFrom binds ?required, and the three UNION branches read
        // qualified cardinalities, value ranges and unqualified cardinalities in separate rows.
        String query = PREFIX_OWL + PREFIX_RDFS + Rdf4jModelQueryDaoImpl.PREFIX_RDF +
                "SELECT ?class ?property ?onClass ?onDataRange ?required ?minQualifiedCardinality ?maxQualifiedCardinality ?qualifiedCardinality ?range ?cardinality ?minCardinality ?maxCardinality " +
                createFromClause() + " WHERE {\n" +
                "    ?class rdfs:subClassOf/(owl:unionOf/rdf:rest*/rdf:first)? ?restr .\n" +
                "    ?restr a owl:Restriction .\n" +
                "    ?restr owl:onProperty ?property .\n" +
                "    OPTIONAL {\n" +
                "        ?restr owl:someValuesFrom ?someValuesFrom .\n" +
                "        BIND(true as ?required).\n" +
                "    }\n" +
                "    OPTIONAL { ?restr owl:onClass ?onClass . }\n" +
                "    OPTIONAL { ?restr owl:onDataRange ?onDataRange . }\n" +
                "    {\n" +
                "        ?restr owl:onClass|owl:onDataRange ?_ .\n" +
                "        OPTIONAL { ?restr owl:minQualifiedCardinality ?minQualifiedCardinality . }\n" +
                "        OPTIONAL { ?restr owl:maxQualifiedCardinality ?maxQualifiedCardinality . }\n" +
                "        OPTIONAL { ?restr owl:qualifiedCardinality ?qualifiedCardinality . }\n" +
                "    } UNION {\n" +
                "        ?restr owl:someValuesFrom|owl:allValuesFrom ?range .\n" +
                "    } UNION {\n" +
                "        OPTIONAL { ?restr owl:cardinality ?cardinality . }\n" +
                "        OPTIONAL { ?restr owl:minCardinality ?minCardinality . }\n" +
                "        OPTIONAL { ?restr owl:maxCardinality ?maxCardinality . }\n" +
                "    }\n" +
                "}";

        Map<IRI, Map<IRI, OwlRestrictionsInfo>> classToPropertyRestrictions = new LinkedHashMap<>();
        ConsumingTupleQueryResultHandler handler = new ConsumingTupleQueryResultHandler(readOwlRestrictions(classToPropertyRestrictions));
        executeQuery(query, handler);
        return classToPropertyRestrictions;
    }

    private Consumer<BindingSet> readOwlRestrictions(Map<IRI, Map<IRI, OwlRestrictionsInfo>> classToProperty) {
        return bindings -> {
            // Results are grouped class first, then property, and a single OwlRestrictionsInfo
            // collects every row for one class-property pair.
            IRI property = (IRI) bindings.getValue("property");
            IRI clazz = (IRI) bindings.getValue("class");
            OwlRestrictionsInfo info = classToProperty.computeIfAbsent(clazz, type -> new LinkedHashMap<>())
                    .computeIfAbsent(property, prop -> new OwlRestrictionsInfo(clazz, prop));

            Utils.readBooleanValue("required", bindings, info::setAtLeastOneValueRequired);
            Utils.readIriValue("onClass", bindings, info::addPossibleClassRange);
            Utils.readIriValue("onDataRange", bindings, info::addPossibleDatatypeRange);
            Utils.readIriValue("range", bindings, info::addPossibleRange);
            Utils.readIntegerValue("minQualifiedCardinality", bindings, info::setMinCardinality);
            Utils.readIntegerValue("maxQualifiedCardinality", bindings, info::setMaxCardinality);
            // An exact qualified cardinality sets both bounds, so owl:qualifiedCardinality 2 gives
            // min=max=2; since it is read after the min and max reads, it wins when a row carries
            // both.
            Utils.readIntegerValue("qualifiedCardinality", bindings, cardinality -> {
                        info.setMinCardinality(cardinality);
                        info.setMaxCardinality(cardinality);
                    }
            );
            Utils.readIntegerValue("minCardinality", bindings, info::setMinCardinality);
            Utils.readIntegerValue("maxCardinality", bindings, info::setMaxCardinality);
            // The unqualified exact cardinality likewise sets both bounds and is read last in the
            // row.
            Utils.readIntegerValue("cardinality", bindings, cardinality -> {
                        info.setMinCardinality(cardinality);
                        info.setMaxCardinality(cardinality);
                    }
            );
        };
    }

    @Override
    public Map<IRI, Set<IRI>> getTargetClassToShapes(Collection<IRI> shapeIris) {
        updateStatistics("getTargetClassToShapes");
        String query = PREFIX_SHACL + PREFIX_DASH +
                "SELECT ?shape ?type " +
                createFromClause() + " WHERE { " +
                "    ?shape sh:targetClass|dash:applicableToClass ?type .\n" +
                "    FILTER(isIRI(?type)).\n" +
                "}";
        // With no shape IRIs the VALUES block is omitted, so every targeting shape in the contexts
        // is returned rather than none.
        if (!shapeIris.isEmpty()) {
            query += " VALUES ?shape { " + outputIriList(shapeIris, " ") + " }";
        }

        Map<IRI, Set<IRI>> mapping = new LinkedHashMap<>();
        ConsumingTupleQueryResultHandler handler = new ConsumingTupleQueryResultHandler(readTargetShapeInfo(mapping));
        executeQuery(query, handler);
        return mapping;
    }

    private Consumer<BindingSet> readTargetShapeInfo(Map<IRI, Set<IRI>> map) {
        return bindings -> {
            Value shape = bindings.getValue("shape");
            Value type = bindings.getValue("type");
            // Non-IRI shapes or types are skipped, and the mapping is inverted: "S1 sh:targetClass
            // C" and "S2 dash:applicableToClass C" give C→{S1, S2}.
            if (shape instanceof IRI shapeIri && type instanceof IRI typeIri) {
                map.computeIfAbsent(typeIri, id -> new LinkedHashSet<>()).add(shapeIri);
            }
        };
    }

    private String createFromClause() {
        // No FROM clause is emitted when nothing is registered or a marker context is present, so
        // the query runs over the repository's default dataset.
        if (contexts.isEmpty() || contexts.contains(EXPLICIT) || contexts.contains(IMPLICIT)) {
            return "";
        } else {
            // Contexts {A, B} give "FROM <A> \nFROM <B> \n", which limits the dataset to exactly
            // those graphs.
            return contexts.stream().map(iri -> "FROM " + outputResource(iri))
                    .collect(Collectors.joining(" \n", "", " \n"));
        }
    }

    /**
     * Finds the ontology nodes of a given context
     *
     * @param context the graph containing the ontology statements, or null for the whole repository
     * @return the ontologies declared in the given context
     */
    @Override
    public List<IRI> getOntologies(IRI context) {
        updateStatistics("getOntologies");
        // This method ignores the registered contexts: a null context searches the whole dataset,
        // and a given one narrows it to that single graph.
        String localContext = "";
        if (context != null) {
            localContext = " FROM " + outputResource(context);
        }

        String query = PREFIX_OWL + "SELECT ?ontology " + localContext +
                " WHERE { ?ontology a owl:Ontology . }";
        SinglePropertyResultHandler handler = new SinglePropertyResultHandler("ontology");
        executeQuery(query, handler);
        return handler.getAsIri();
    }

    /**
     * Finds the graphql nodes of a given context
     *
     * @param context the graph containing the model statements, or null for the whole repository
     * @return the GraphQL models declared in the given context
     */
    @Override
    public List<IRI> getGraphQlModels(IRI context) {
        updateStatistics("getGraphQlModels");
        // Same context rule as getOntologies, applied to resources typed graphql:Schema.
        String localContext = "";
        if (context != null) {
            localContext = " FROM " + outputResource(context);
        }

        String query = Rdf4jModelQueryDaoImpl.PREFIX_GRAPHQL +
                "SELECT ?model " + localContext + " WHERE { ?model a graphql:Schema . }";
        SinglePropertyResultHandler handler = new SinglePropertyResultHandler("model");
        executeQuery(query, handler);
        return handler.getAsIri();
    }

    @Override
    public Optional<Pair<Value, Value>> extractIriAndPrefixFromVann(IRI ontology, IRI storeContext) {
        updateStatistics("extractIriAndPrefixFromVann");
        String context = "";
        // The stored context takes priority over the ontology IRI as the FROM graph; with both
        // null there is neither a FROM nor a VALUES clause, so any model's vann prefix may be
        // returned.
        if (storeContext != null || ontology != null) {
            context = " FROM " + outputResource(Objects.requireNonNullElse(storeContext, ontology));
        }
        String values = "";
        if (ontology != null) {
            values = " VALUES ?model {" + outputResource(ontology) + "}";
        }

        String query = PREFIX_VANN +
                "SELECT ?prefix ?namespace " + context +
                " WHERE {   ?model vann:preferredNamespaceUri ?namespace .   ?model vann:preferredNamespacePrefix ?prefix .} " +
                values;
        MapPropertyResultHandler handler = new MapPropertyResultHandler("prefix", "namespace");
        executeQuery(query, handler);
        // Results are keyed by prefix, and the first entry of the handler's map is returned as a
        // prefix-namespace pair.
        return handler.getResults().entrySet().stream().map(Pair::of).findFirst();
    }

    @Override
    public Optional<Value> extractIriAndPrefixFromSwc(IRI ontologyIri, IRI storedContext) {
        updateStatistics("extractIriAndPrefixFromSwc");
        String context = "";
        // Same FROM rule as extractIriAndPrefixFromVann: stored context first, then the ontology
        // IRI.
        if (storedContext != null || ontologyIri != null) {
            context = " FROM " + outputResource(Objects.requireNonNullElse(storedContext, ontologyIri));
        }
        String values = "";
        if (ontologyIri != null) {
            values = " VALUES ?model {" + outputResource(ontologyIri) + "}";
        }

        String query = PREFIX_SWC + String.format(
                "SELECT ?identifier %s\n WHERE { ?model %s ?identifier . } %s\n",
                context, outputResource(Constants.SWC_IDENTIFIER), values);
        SinglePropertyResultHandler handler = new SinglePropertyResultHandler("identifier");
        executeQuery(query, handler);
        return handler.getResults().stream().findFirst();
    }

    @Override
    public Optional<String> extractBaseIri(IRI ontologyIri, IRI graphqlModelId, IRI storedContext) {
        updateStatistics("extractBaseIri");
        String context = "";
        if (storedContext != null || ontologyIri != null) {
            context = " FROM " + outputResource(Objects.requireNonNullElse(storedContext, ontologyIri));
        }
        // The base IRI is read through SWC_BASE_URL or SomlOntology.BASE_IRI on whichever of the
        // ontology and GraphQL model ids are non-null; with both null the VALUES block is empty
        // and the query yields nothing.
        String query = PREFIX_SWC + String.format(
                "SELECT ?baseIri %s WHERE { ?model %s ?baseIri .} VALUES ?model {%s}",
                context, outputIriList(List.of(Constants.SWC_BASE_URL, SomlOntology.BASE_IRI), "|"),
                Stream.of(ontologyIri, graphqlModelId).filter(Objects::nonNull)
                        .map(Rdf4jModelQueryDaoImpl::outputResource).collect(Collectors.joining(" ")));
        SinglePropertyResultHandler handler = new SinglePropertyResultHandler("baseIri");
        executeQuery(query, handler);
        // When the query finds nothing, the repository namespace whose prefix is empty is used as
        // the fallback base IRI.
        return handler.getResults().stream()
                .map(Value::stringValue).findFirst()
                .or(() -> connection.getNamespaces().stream()
                        .filter(namespace -> "".equals(namespace.getPrefix()))
                        .map(Namespace::getName).findFirst());
    }

    @Override
    public Optional<Pair<String, String>> getDefaultPrefix(IRI graphqlModelId, IRI ontologyId, IRI storedContext) {
        updateStatistics("getDefaultPrefix");
        // Nulls are removed and duplicates collapsed, so the same id passed twice is queried once;
        // with no id at all the method returns empty without querying.
        List<IRI> source = Stream.of(graphqlModelId, ontologyId).filter(Objects::nonNull).distinct().toList();
        if (source.isEmpty()) {
            return Optional.empty();
        }
        String context = "";
        // The FROM graph falls back to the ontology id, never to the GraphQL model id.
        if (storedContext != null || ontologyId != null) {
            context = " FROM " + outputResource(Objects.requireNonNullElse(storedContext, ontologyId));
        }
        String query = Rdf4jModelQueryDaoImpl.PREFIX_GRAPHQL + Rdf4jModelQueryDaoImpl.PREFIX_SHACL +
                "SELECT ?prefix ?namespace" + context +
                " WHERE {   ?model graphql:defaultPrefix [ sh:prefix ?prefix; sh:namespace ?namespace] .}" +
                " VALUES ?model {" + outputIriList(source, " ") + "}";
        MapPropertyResultHandler handler = new MapPropertyResultHandler("prefix", "namespace");
        executeQuery(query, handler);
        Map<Value, Value> results = handler.getResults();
        if (results.isEmpty()) {
            return Optional.empty();
        }
        return results.entrySet().stream()
                .map(entry -> Pair.of(entry.getKey().stringValue(), entry.getValue().stringValue()))
                .findFirst();
    }

    @Override
    public List<Pair<String, String>> getDeclaredPrefixes(List<IRI> models, IRI storedContext) {
        updateStatistics("getDeclaredPrefixes");
        String context = "";
        // Without a stored context the whole dataset is searched; an empty model list renders an
        // empty VALUES block, which yields no rows and so List.of().
        if (storedContext != null) {
            context = " FROM " + outputResource(storedContext);
        }
        String query = Rdf4jModelQueryDaoImpl.PREFIX_GRAPHQL + Rdf4jModelQueryDaoImpl.PREFIX_SHACL +
                "SELECT ?prefix ?namespace" + context +
                " WHERE {   ?model sh:declare [ sh:prefix ?prefix; sh:namespace ?namespace] .}" +
                " VALUES ?model {" + outputIriList(models, " ") + "}";
        MapPropertyResultHandler handler = new MapPropertyResultHandler("prefix", "namespace");
        executeQuery(query, handler);
        Map<Value, Value> results = handler.getResults();
        if (results.isEmpty()) {
            return List.of();
        }
        return results.entrySet().stream()
                .map(entry -> Pair.of(entry.getKey().stringValue(), entry.getValue().stringValue()))
                .toList();
    }

    @Override
    public Optional<IRI> getDefinedBy(IRI graphqlModelId, IRI storedContext) {
        updateStatistics("getDefinedBy");
        // Only the first IRI value is returned; literal values are not counted.
        String context = "";
        if (storedContext != null) {
            context = " FROM " + outputResource(storedContext);
        }
        String query = Rdf4jModelQueryDaoImpl.PREFIX_RDFS +
                "SELECT ?definedBy" + context +
                " WHERE {   ?model rdfs:isDefinedBy ?definedBy .}" +
                " VALUES ?model {" + outputResource(graphqlModelId) + "}";
        SinglePropertyResultHandler handler = new SinglePropertyResultHandler("definedBy");
        executeQuery(query, handler);
        return handler.getAsIri().stream().findFirst();
    }


    @Override
    public List<PrefixNamespaceResponse> getPossiblePrefixes(String repositoryId) {
        // No FROM clause is used, so declarations from every graph in the repository are gathered:
        // sh:declare pairs and vann preferred prefix and URI pairs.
        String query = PREFIX_SHACL + PREFIX_VANN +
                """
                SELECT *
                WHERE {
                    {
                        ?model sh:declare [ sh:prefix ?prefix;
                            sh:namespace ?namespace] .
                    } UNION {
                        ?model vann:preferredNamespacePrefix ?prefix .
                        ?model vann:preferredNamespaceUri ?namespace .
                    }
                }""";
        Map<NamespaceMapping, List<String>> namespaceMappingsSourcesMap = new LinkedHashMap<>();
        ConsumingTupleQueryResultHandler handler = new ConsumingTupleQueryResultHandler(populateNamespaceMappingSources(namespaceMappingsSourcesMap));
        executeQuery(query, handler);
        // Add the repository namespaces
        connection.getNamespaces().forEach(namespace -> {
            // Repository namespaces are merged into the same map with the repository id as source,
            // so a pair declared both by model m and by the repository lists both sources.
            NamespaceMapping mapping = new NamespaceMapping(namespace.getPrefix(), namespace.getName());
            namespaceMappingsSourcesMap.computeIfAbsent(mapping, key -> new ArrayList<>())
                    .add(repositoryId);
        });
        return convertNamespaceMappingsSourcesMap(namespaceMappingsSourcesMap);
    }

    /**
     * Every query sent through this method excludes inferred statements and skips request logging.
     */
    protected void executeQuery(String query, AbstractTupleQueryResultHandler handler) {
        QueryRequest request = QueryRequest.newSimpleQuery(query);
        request.setIncludeInferred(Boolean.FALSE);
        request.disableRequestLogging();
        connection.executeSelect(request, handler);
    }

    private Consumer<BindingSet> populateNamespaceMappingSources(Map<NamespaceMapping, List<String>> namespaceMappingsSourcesMap) {
        return bindings -> {
            String prefix = bindings.getValue("prefix").stringValue();
            String namespace = bindings.getValue("namespace").stringValue();
            // SELECT * also projects ?model, which is recorded as the source of the mapping; equal
            // prefix-namespace pairs from several models share one source list.
            String model = bindings.getValue("model").stringValue();
            namespaceMappingsSourcesMap.computeIfAbsent(new NamespaceMapping(prefix, namespace), k -> new ArrayList<>())
                    .add(model);
        };
    }

    private List<PrefixNamespaceResponse> convertNamespaceMappingsSourcesMap(Map<NamespaceMapping, List<String>> namespaceMappingsSourcesMap) {
        // The map's insertion order carries over: mappings found by the query come first, then
        // mappings contributed only by the repository.
        List<PrefixNamespaceResponse> responseList = new ArrayList<>(namespaceMappingsSourcesMap.size() + 1);
        for (Map.Entry<NamespaceMapping, List<String>> entry : namespaceMappingsSourcesMap.entrySet()) {
            NamespaceMapping mapping = entry.getKey();
            List<String> sources = entry.getValue();
            responseList.add(new PrefixNamespaceResponse(mapping.prefix(), mapping.namespace(), sources));
        }
        return responseList;
    }
}
