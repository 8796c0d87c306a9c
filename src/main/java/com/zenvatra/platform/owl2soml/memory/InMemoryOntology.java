/*
 * Wraps an in-memory RDF4J Model and reads ontology and GraphQL model identifiers from its
 * rdf:type statements. detectOntologyDefinition fills the inherited id fields, readMetadata passes
 * this object to an OntologyMetadataExtractor, and createAllowAllOntology builds a second instance
 * over the same model with no GraphQL model id.
 */
package com.zenvatra.platform.owl2soml.memory;

import com.zenvatra.platform.owl2soml.Constants;
import com.zenvatra.platform.owl2soml.DataAccess;
import com.zenvatra.platform.owl2soml.GraphQlSchema;
import com.zenvatra.platform.owl2soml.Message;
import com.zenvatra.platform.owl2soml.Namespaces;
import com.zenvatra.platform.owl2soml.Ontology;
import com.zenvatra.platform.owl2soml.OntologyMetadata;
import com.zenvatra.platform.owl2soml.OntologyMetadataExtractor;
import com.zenvatra.platform.owl2soml.Utils;

import java.util.Comparator;
import java.util.List;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.vocabulary.OWL;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.jetbrains.annotations.NotNull;

public class InMemoryOntology extends Ontology {

  private final Model ontologyModel;

  public InMemoryOntology(Model ontologyModel, DataAccess dataAccess, List<Message> messages) {
    super(dataAccess, messages);
    this.ontologyModel = ontologyModel;
  }

  public Model getModel() {
    return ontologyModel;
  }

  /**
   * Only IRI subjects are kept, and they are sorted by string form, so subjects <b> and <a> give
   * [<a>, <b>] whatever order the model yields them in.
   */
  void detectOntologyDefinition() {
    setOntologyIds(ontologyModel
        .filter(null, RDF.TYPE, OWL.ONTOLOGY)
        .stream()
        .filter(Utils.subjectsAreIris())
        .map(Statement::getSubject)
        .map(IRI.class::cast)
        .sorted(Comparator.comparing(IRI::toString))
        .toList());
    setGraphqlModelIds(ontologyModel
        .filter(null, RDF.TYPE, Constants.GRAPHQL_SCHEMA)
        .stream()
        .filter(Utils.subjectsAreIris())
        .map(Statement::getSubject)
        .map(IRI.class::cast)
        .sorted(Comparator.comparing(IRI::toString))
        .toList());
    // Exactly one candidate is needed; with zero or several, the field keeps its previous value.
    if (ontologyIds.size() == 1) {
      ontologyId = ontologyIds.getFirst();
    }
    if (graphqlModelIds.size() == 1) {
      graphqlModelId = graphqlModelIds.getFirst();
    }
    // A GraphQL model that is also typed as an ontology wins: ontology ids [<a>, <m>] with GraphQL
    // model <m> give ontologyId <m>, even though the two ontology ids skipped the single-id step
    // above.
    if (graphqlModelId != null && ontologyIds.contains(graphqlModelId)) {
      ontologyId = graphqlModelId;
    }
  }

  @Override
  public OntologyMetadata readMetadata() {
    return new OntologyMetadataExtractor(this) {
      @NotNull
      @Override
      protected GraphQlSchema getGraphQlSchema(Namespaces namespaces) {
        // Without a vocabulary the inherited lookup is skipped and an empty schema is returned.
        if (namespaces.isVocabularySet()) {
          return super.getGraphQlSchema(namespaces);
        }
        return new GraphQlSchema();
      }
    };
  }

  @Override
  public Ontology createAllowAllOntology() {
    // The copy shares this Model object, so changes made through either instance's getModel are
    // seen by both.
    InMemoryOntology ontology = new InMemoryOntology(ontologyModel, dataAccess, messages);
    ontology.graphqlModelId = null;
    return ontology;
  }
}
