package com.zenvatra.platform.owl2soml.persistent;

import com.zenvatra.platform.owl2soml.DataAccess;
import com.zenvatra.platform.owl2soml.Message;
import com.zenvatra.platform.owl2soml.Ontology;
import com.zenvatra.platform.owl2soml.OntologyMetadata;
import com.zenvatra.platform.owl2soml.OntologyMetadataExtractor;

import java.io.InputStream;
import java.util.List;

/**
 * An RDF file, given by its resource name and content, that is loaded into a new graph of the repository.
 * The RDF format is guessed from the resource name.
 */
public class ResourceOntologyReference extends Ontology {

  private final String resourceName;
  private final InputStream inputStream;

  public ResourceOntologyReference(String resourceName, InputStream inputStream, DataAccess dataAccess,
                                   List<Message> messages) {
    super(dataAccess, messages);
    this.resourceName = resourceName;
    this.inputStream = inputStream;
  }

  public String getResourceName() {
    return resourceName;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  @Override
  public OntologyMetadata readMetadata() {
    return new OntologyMetadataExtractor(this);
  }

  @Override
  public Ontology createAllowAllOntology() {
    ResourceOntologyReference ontology = new ResourceOntologyReference(resourceName, inputStream, dataAccess, messages);
    ontology.storedContext = storedContext;
    return ontology;
  }
}
