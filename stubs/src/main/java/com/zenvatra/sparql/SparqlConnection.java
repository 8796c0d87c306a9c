// Stand-in for the SPARQL component: only what owl2soml calls.
package com.zenvatra.sparql;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BooleanQuery;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResultHandler;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection to a repository: hands everything on to the RDF4J {@link RepositoryConnection} it wraps.
 */
public class SparqlConnection implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(SparqlConnection.class);
    private final RepositoryConnection connection;
    private boolean shaclEnabled;

    public SparqlConnection(RepositoryConnection connection) {
        this.connection = connection;
    }

    /** Runs a SELECT query and hands its solutions to the handler. */
    public void executeSelect(QueryRequest request, TupleQueryResultHandler handler) {
        if (request.isRequestLogging()) {
            LOGGER.debug("Executing query:\n{}", request.getQuery());
        }
        TupleQuery query = connection.prepareTupleQuery(QueryLanguage.SPARQL, request.getQuery());
        if (request.getIncludeInferred() != null) {
            query.setIncludeInferred(request.getIncludeInferred());
        }
        query.evaluate(handler);
    }

    public AskResult executeAsk(AskRequest request) {
        if (request.isRequestLogging()) {
            LOGGER.debug("Executing query:\n{}", request.getQuery());
        }
        BooleanQuery query = connection.prepareBooleanQuery(QueryLanguage.SPARQL, request.getQuery());
        return AskResult.of(query.evaluate());
    }

    /** The matching statements, explicit and inferred; close the stream when done. */
    public Stream<Statement> stream(Resource subject, IRI predicate, Value object, Resource... contexts) {
        CloseableIteration<Statement> statements = connection.getStatements(subject, predicate, object, true, contexts);
        return statements.stream();
    }

    public boolean hasStatement(Resource subject, IRI predicate, Value object, Resource... contexts) {
        return connection.hasStatement(subject, predicate, object, true, contexts);
    }

    public void addStatement(Statement statement) {
        connection.add(statement);
    }

    /** Parses the RDF of the stream into the given contexts. */
    public void add(InputStream in, String baseUri, RDFFormat format, Resource... contexts) throws IOException, RDFParseException {
        connection.add(in, baseUri, format, contexts);
    }

    public List<Namespace> getNamespaces() {
        try (var namespaces = connection.getNamespaces()) {
            return namespaces.stream().toList();
        }
    }

    public void setNamespace(String prefix, String name) {
        connection.setNamespace(prefix, name);
    }

    /** Removes the named graphs with all their statements. */
    public void dropGraphs(List<String> graphs) {
        if (graphs.isEmpty()) {
            // clear() with no context would empty the whole repository
            return;
        }
        connection.clear(graphs.stream().map(SimpleValueFactory.getInstance()::createIRI).toArray(Resource[]::new));
    }

    public boolean isShaclEnabled() {
        return shaclEnabled;
    }

    public void setShaclEnabled(boolean shaclEnabled) {
        this.shaclEnabled = shaclEnabled;
    }

    public void begin() {
        connection.begin();
    }

    public void commit() {
        connection.commit();
    }

    public void rollback() {
        connection.rollback();
    }

    @Override
    public void close() {
        connection.close();
    }
}
