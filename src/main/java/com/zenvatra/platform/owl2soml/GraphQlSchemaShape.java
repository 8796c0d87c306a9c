/*
 * A plain mutable holder for one stored GraphQL model: its IRI plus its name, label and
 * description literals, each set separately through setters that do no checks, so any field never
 * set stays null.
 */
package com.zenvatra.platform.owl2soml;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;

/**
 * A stored GraphQL model ({@code graphql:Schema}) with its name, label and description.
 */
public class GraphQlSchemaShape {

    private IRI id;
    /**
     * Kept as literals, so a language tag or datatype stays with the value.
     */
    private Literal name;
    private Literal label;
    private Literal description;

    public IRI getId() {
        return id;
    }

    public void setId(IRI id) {
        this.id = id;
    }

    public Literal getName() {
        return name;
    }

    public void setName(Literal name) {
        this.name = name;
    }

    public Literal getLabel() {
        return label;
    }

    public void setLabel(Literal label) {
        this.label = label;
    }

    public Literal getDescription() {
        return description;
    }

    public void setDescription(Literal description) {
        this.description = description;
    }
}
