// Stand-in for the SPARQL component: only what owl2soml calls.
package com.zenvatra.sparql;

/**
 * A SPARQL SELECT query to run on a {@link SparqlConnection}.
 */
public class QueryRequest {
    private final String query;
    private Boolean includeInferred;
    private boolean requestLogging = true;

    private QueryRequest(String query) {
        this.query = query;
    }

    public static QueryRequest newSimpleQuery(String query) {
        return new QueryRequest(query);
    }

    String getQuery() {
        return query;
    }

    /** Null keeps the repository's default. */
    Boolean getIncludeInferred() {
        return includeInferred;
    }

    public void setIncludeInferred(Boolean includeInferred) {
        this.includeInferred = includeInferred;
    }

    boolean isRequestLogging() {
        return requestLogging;
    }

    /** The query text is not logged when it runs. */
    public QueryRequest disableRequestLogging() {
        this.requestLogging = false;
        return this;
    }
}
