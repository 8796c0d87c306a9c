/*
 * Prepares metadata extraction when the given ontology identifier names a stored named graph: that
 * graph is kept as the stored context, and the identifier is replaced by the first ontology
 * identifier reported before the inherited extraction runs.
 */
package com.zenvatra.platform.owl2soml.persistent;

import com.zenvatra.platform.owl2soml.ConversionException;
import com.zenvatra.platform.owl2soml.Namespaces;
import com.zenvatra.platform.owl2soml.OntologyMetadata;
import com.zenvatra.platform.owl2soml.OntologyMetadataExtractor;

import java.util.List;

import org.eclipse.rdf4j.model.IRI;

public class PersistentOntologyMetadata extends OntologyMetadataExtractor implements OntologyMetadata {

  public PersistentOntologyMetadata(OntologyReference ontology) {
    super(ontology);
  }

  @Override
  public void extract(Namespaces namespaces) throws ConversionException {
    IRI namedGraph = ontology.getOntologyId(); // the named graph that is going to be processed
    if (dataAccess.isContext(ontology.getOntologyId())) {
      ontology.setStoredContext(namedGraph);
      // Cleared first, so the identifier stays null when the list of ontology identifiers is
      // empty.
      ontology.setOntologyId(null);
      List<IRI> ontologyIds = ontology.getOntologyIds();
      if (!ontologyIds.isEmpty()) {
        ontology.setOntologyId(ontologyIds.getFirst());
      }
    }
    super.extract(namespaces);
  }
}
