package com.zenvatra.platform.owl2soml;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.jetbrains.annotations.Nullable;

/**
 * What the data accesses share: the namespaces, the messages and the {@link Config} built from the models.
 */
public abstract class BaseDataAccess implements DataAccess {
    protected static final ValueFactory vf = SimpleValueFactory.getInstance();
    public static final Literal TRUE = vf.createLiteral(true);
    /**
     * Finds a SPARQL path operator or a space in a short path: such a path is not a single predicate.
     */
    public static final Pattern IRI_PATH_SEPARATOR_PATTERN = Pattern.compile("[/|^*+?()\\s]");

    protected Namespaces namespaces;
    protected List<Message> messages;
    protected Config config;

    @Override
    public DataAccess initialize(Namespaces namespaces, List<Message> messages) {
        this.namespaces = namespaces;
        this.messages = messages;
        return this;
    }

    @Override
    public Config getConfig() {
        return config;
    }

    /**
     * Builds the settings from the defaults, what is given on blank nodes and the custom datatypes of all the models.
     */
    @Override
    public void loadConfigurations() {
        config = new Config();
        readConfigurations(null);
        config.getCustomDataTypes().addAll(getCustomDataTypes());
    }

    /**
     * Adds what the ontology's GraphQL model and ontology give to the settings, keeping the same {@link Config}.
     */
    @Override
    public void loadModelConfigurations(Ontology ontology) {
        Stream.of(ontology.getGraphqlModelId(), ontology.getOntologyId())
                .filter(Objects::nonNull)
                .distinct()
                .forEach(this::readConfigurations);
    }

    /**
     * States that {@code inverse} is the inverse of {@code property}, where the data access needs it stated.
     */
    public void materializeInverseRelations(Resource property, Resource inverse) {
    }

    private void readConfigurations(@Nullable IRI modelId) {
        for (IRI flag : Config.FLAGS) {
            if (isConfigurationEnabled(modelId, flag)) {
                config.enable(flag);
            }
        }
        getConfiguration(modelId, Config.DEFAULT_MAX_CARDINALITY)
                .filter(Literal.class::isInstance)
                .map(value -> ((Literal) value).intValue())
                .ifPresent(config::setDefaultMaxCardinality);
        for (Set<IRI> predicates : config.getExtensibleSets()) {
            predicates.addAll(findAlternativeConfigurationsOf(modelId, predicates));
        }
    }
}
