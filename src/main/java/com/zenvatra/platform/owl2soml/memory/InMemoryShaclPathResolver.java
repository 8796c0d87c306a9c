/*
 * Feeds in-memory data to the shared SHACL path resolution; both hooks read the first object for a
 * subject and predicate from that data.
 */
package com.zenvatra.platform.owl2soml.memory;

import com.zenvatra.platform.owl2soml.Namespaces;
import com.zenvatra.platform.owl2soml.ShaclPathResolver;

import java.util.Optional;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.vocabulary.SHACL;

/**
 * Resolves the sh:path of a SHACL property shape held in memory.
 */
class InMemoryShaclPathResolver extends ShaclPathResolver {

  private final Data data;

  InMemoryShaclPathResolver(Data data, Namespaces namespaces) {
    super(namespaces);
    this.data = data;
  }

  @Override
  protected Value getPath(Resource shaclId) {
    // A shape without sh:path yields null here, not an empty Optional.
    return data.getFirstObject(shaclId, SHACL.PATH).orElse(null);
  }

  @Override
  protected Optional<Value> getFirstObject(Resource subject, IRI predicate) {
    return data.getFirstObject(subject, predicate);
  }
}
