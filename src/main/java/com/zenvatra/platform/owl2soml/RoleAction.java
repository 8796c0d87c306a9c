package com.zenvatra.platform.owl2soml;

import java.util.List;

import org.eclipse.rdf4j.model.IRI;

/**
 * One action of a role: the object (type), the property, the action (read, write, delete or all) and an optional
 * filter, with the SOML strings ({@code object/property/action[/filter]}) it renders to.
 */
public class RoleAction {

    private IRI object;
    private IRI property;
    private IRI action;
    private String filter;
    private List<String> somlRepresentation;

    public IRI getObject() {
        return object;
    }

    public void setObject(IRI object) {
        this.object = object;
    }

    public IRI getProperty() {
        return property;
    }

    public void setProperty(IRI property) {
        this.property = property;
    }

    public IRI getAction() {
        return action;
    }

    public void setAction(IRI action) {
        this.action = action;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public List<String> getSomlRepresentation() {
        return somlRepresentation;
    }

    public void setSomlRepresentation(List<String> somlRepresentation) {
        this.somlRepresentation = somlRepresentation;
    }
}
