package com.zenvatra.platform.owl2soml.persistent;

import com.zenvatra.platform.owl2soml.DataAccess;
import com.zenvatra.platform.owl2soml.Message;
import com.zenvatra.platform.owl2soml.Ontology;
import com.zenvatra.platform.owl2soml.OntologyMetadata;

import java.util.List;

import org.eclipse.rdf4j.model.IRI;

/**
 * An ontology already stored in the repository, given by its ontology IRI or by the IRI of the named graph holding it.
 */
public class OntologyReference extends Ontology {

  public OntologyReference(IRI ontologyId, DataAccess dataAccess, List<Message> messages) {
    super(dataAccess, messages);
    this.ontologyId = ontologyId;
  }

  @Override
  public OntologyMetadata readMetadata() {
    return new PersistentOntologyMetadata(this);
  }

  @Override
  public Ontology createAllowAllOntology() {
    OntologyReference ontology = new OntologyReference(ontologyId, dataAccess, messages);
    ontology.storedContext = storedContext;
    return ontology;
  }
}
