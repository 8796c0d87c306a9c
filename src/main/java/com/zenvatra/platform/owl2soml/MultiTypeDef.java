package com.zenvatra.platform.owl2soml;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;

/**
 * The members of an {@code sh:or} or {@code sh:and} definition: classes, datatypes and node shapes.
 */
public class MultiTypeDef {

    private final List<IRI> classes = new ArrayList<>();
    private final List<IRI> dataTypes = new ArrayList<>();
    private final List<Resource> nodes = new ArrayList<>();

    public List<IRI> getClasses() {
        return classes;
    }

    public List<IRI> getDataTypes() {
        return dataTypes;
    }

    public List<Resource> getNodes() {
        return nodes;
    }

    public void addClass(IRI clazz) {
        addNew(classes, clazz);
    }

    public void addDataType(IRI dataType) {
        addNew(dataTypes, dataType);
    }

    public void addNode(Resource node) {
        addNew(nodes, node);
    }

    /**
     * @return {@code true} when the definition has any member
     */
    public boolean isValid() {
        return !classes.isEmpty() || !dataTypes.isEmpty() || !nodes.isEmpty();
    }

    /**
     * Adds the members of {@code other} that are not here yet.
     */
    public void copyFrom(MultiTypeDef other) {
        other.classes.forEach(this::addClass);
        other.dataTypes.forEach(this::addDataType);
        other.nodes.forEach(this::addNode);
    }

    private static <T> void addNew(List<T> list, T value) {
        if (!list.contains(value)) {
            list.add(value);
        }
    }
}
