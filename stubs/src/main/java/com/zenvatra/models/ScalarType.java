// Stand-in for the SOML models component: only what owl2soml calls.
package com.zenvatra.models;

import java.util.List;

/**
 * A SOML scalar type: a datatype ({@code rdf}) or a union of other scalar types.
 */
public class ScalarType {
    private String name;
    private String rdf;
    private String graphql;
    private String descr;
    private Boolean graphqlExtension;
    private List<String> union;
    private List<ScalarType> unionTypes = List.of();
    private List<String> values;

    public ScalarType() {
    }

    ScalarType(String name, String rdf, String graphql, Boolean graphqlExtension) {
        this.name = name;
        this.rdf = rdf;
        this.graphql = graphql;
        this.graphqlExtension = graphqlExtension;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The prefixed datatype IRI, e.g. {@code xsd:int}. */
    public String getRdf() {
        return rdf;
    }

    public String getGraphql() {
        return graphql;
    }

    public void setGraphql(String graphql) {
        this.graphql = graphql;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    /** True for the GraphQL extension scalars, null for the others. */
    public Boolean isGraphqlExtension() {
        return graphqlExtension;
    }

    /** The names of the member types of a union, or null. */
    public List<String> getUnion() {
        return union;
    }

    public void setUnion(List<String> union) {
        this.union = union;
    }

    /** The member types of a union of the schema. */
    public List<ScalarType> getUnionTypes() {
        return unionTypes;
    }

    void setUnionTypes(List<ScalarType> unionTypes) {
        this.unionTypes = unionTypes;
    }

    public boolean isUnionType() {
        return union != null && !union.isEmpty();
    }

    /** A scalar restricted to a list of values. */
    public boolean isEnum() {
        return values != null && !values.isEmpty();
    }
}
