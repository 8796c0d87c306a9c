// Stand-in for the SPARQL component: only what owl2soml calls.
package com.zenvatra.sparql;

/**
 * A SPARQL ASK query to run on a {@link SparqlConnection}.
 */
public class AskRequest {
    private final String query;
    private boolean requestLogging = true;

    private AskRequest(String query) {
        this.query = query;
    }

    public static AskRequest newSimpleQuery(String query) {
        return new AskRequest(query);
    }

    String getQuery() {
        return query;
    }

    boolean isRequestLogging() {
        return requestLogging;
    }

    /** The query text is not logged when it runs. */
    public AskRequest disableRequestLogging() {
        this.requestLogging = false;
        return this;
    }
}
