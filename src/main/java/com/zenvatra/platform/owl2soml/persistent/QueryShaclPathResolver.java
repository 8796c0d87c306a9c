package com.zenvatra.platform.owl2soml.persistent;

import com.zenvatra.platform.owl2soml.Namespaces;
import com.zenvatra.platform.owl2soml.Properties;
import com.zenvatra.platform.owl2soml.ShaclPathResolver;
import com.zenvatra.sparql.SparqlConnection;

import java.util.Optional;
import java.util.stream.Stream;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;

/**
 * Resolves the path of a SHACL property shape stored in the repository. The path value itself is given (it comes
 * from the bulk path query), while the nodes of a complex path are read from the conversion's graphs.
 */
class QueryShaclPathResolver extends ShaclPathResolver {

  private final SparqlConnection connection;
  private final Resource[] contexts;
  private Value path;

  QueryShaclPathResolver(SparqlConnection connection, Resource[] contexts, Namespaces namespaces) {
    super(namespaces);
    this.connection = connection;
    this.contexts = contexts;
  }

  /**
   * Resolves the given {@code path} of the property shape {@code shaclId} into the {@code property}.
   */
  void resolve(Properties.Property property, Resource shaclId, Value path) {
    this.path = path;
    resolve(property, shaclId);
  }

  @Override
  protected Value getPath(Resource shaclId) {
    return path;
  }

  @Override
  protected Optional<Value> getFirstObject(Resource subject, IRI predicate) {
    try (Stream<Statement> statements = connection.stream(subject, predicate, null, contexts)) {
      return statements.map(Statement::getObject).findFirst();
    }
  }
}
