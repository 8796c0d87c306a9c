/*
 * Holds the result of reading a GraphQL schema definition as sets of shape, class, property and
 * namespace IRIs grouped by visibility, plus a default prefix and namespace. The sets start empty
 * and have no setters, so callers fill them through the getters, which return the live sets.
 * subtractPrivateShapes then strips private shape IRIs from the public and protected class and
 * shape sets, affecting only entries present when it runs.
 */
package com.zenvatra.platform.owl2soml;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Value;

/**
 * Parsed GraphQL schema definition with the shape classes and properties that are public, protected or private.
 */
public class GraphQlSchema {

    private Set<IRI> publicShapes = new HashSet<>();
    private Set<IRI> publicClasses = new HashSet<>();
    private Set<IRI> protectedClasses = new HashSet<>();
    private Set<IRI> protectedShapes = new HashSet<>();
    private Set<IRI> privateShapes = new HashSet<>();
    private Set<IRI> publicNamespaces = new HashSet<>();
    private Set<IRI> protectedProperties = new HashSet<>();
    private Set<IRI> privateProperties = new HashSet<>();

    /**
     * Typed as a general RDF Value rather than an IRI, so it can hold a literal.
     */
    private Value defaultPrefix;

    private IRI defaultNamespace;

    /**
     * Each set getter returns the field itself, so adding to the result changes this schema.
     */
    public Set<IRI> getPublicShapes() {
        return publicShapes;
    }

    public Set<IRI> getPublicClasses() {
        return publicClasses;
    }

    public Set<IRI> getProtectedClasses() {
        return protectedClasses;
    }

    public Set<IRI> getProtectedShapes() {
        return protectedShapes;
    }

    public Set<IRI> getPrivateShapes() {
        return privateShapes;
    }

    public Set<IRI> getPublicNamespaces() {
        return publicNamespaces;
    }

    public Set<IRI> getProtectedProperties() {
        return protectedProperties;
    }

    public Set<IRI> getPrivateProperties() {
        return privateProperties;
    }

    public Value getDefaultPrefix() {
        return defaultPrefix;
    }

    public void setDefaultPrefix(Value defaultPrefix) {
        this.defaultPrefix = defaultPrefix;
    }

    public IRI getDefaultNamespace() {
        return defaultNamespace;
    }

    public void setDefaultNamespace(IRI defaultNamespace) {
        this.defaultNamespace = defaultNamespace;
    }

    /**
     * Only four sets are checked, so a schema with only private shapes, namespaces or properties
     * still counts as empty.
     */
    public boolean isEmpty() {
        return publicClasses.isEmpty() &&
                publicShapes.isEmpty() &&
                protectedClasses.isEmpty() &&
                protectedShapes.isEmpty();
    }

    // Removes the private shapes from the public and protected classes and shapes.
    public void subtractPrivateShapes() {
        // For example, an IRI in both publicClasses and privateShapes is dropped from
        // publicClasses; the property sets are left unchanged.
        publicClasses.removeAll(getPrivateShapes());
        publicShapes.removeAll(getPrivateShapes());
        protectedClasses.removeAll(getPrivateShapes());
        protectedShapes.removeAll(getPrivateShapes());
    }

    @Override
    public String toString() {
        // Property sets and the default namespace are not printed.
        return "GraphQlSchema{" +
                "publicShapes=" + publicShapes +
                ", publicClasses=" + publicClasses +
                ", protectedClasses=" + protectedClasses +
                ", protectedShapes=" + protectedShapes +
                ", privateShapes=" + privateShapes +
                ", publicNamespaces=" + publicNamespaces +
                ", defaultPrefix=" + defaultPrefix +
                '}';
    }
}
