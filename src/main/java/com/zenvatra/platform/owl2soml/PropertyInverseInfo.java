package com.zenvatra.platform.owl2soml;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;

/**
 * One side of a pair of SHACL property shapes whose paths are inverse properties: the predicate, its property shape,
 * the node shape holding it with that shape's target class, and the other side.
 */
public class PropertyInverseInfo {

    private IRI predicate;
    private Resource propertyShape;
    private Resource nodeShape;
    private IRI nodeTargetClass;
    private PropertyInverseInfo inverse;

    public IRI getPredicate() {
        return predicate;
    }

    public void setPredicate(IRI predicate) {
        this.predicate = predicate;
    }

    public Resource getPropertyShape() {
        return propertyShape;
    }

    public void setPropertyShape(Resource propertyShape) {
        this.propertyShape = propertyShape;
    }

    public void setNodeShape(Resource nodeShape) {
        this.nodeShape = nodeShape;
    }

    public void setNodeTargetClass(IRI nodeTargetClass) {
        this.nodeTargetClass = nodeTargetClass;
    }

    public PropertyInverseInfo getInverse() {
        return inverse;
    }

    public void setInverse(PropertyInverseInfo inverse) {
        this.inverse = inverse;
    }
}
