/*
 * Holds an immutable pair that perform builds only after the body has been read in full, so it can
 * still be read after the connection is closed. getResponseBody is an alias of getBody.
 */
package com.mileren.wrapper.action.ws.httpStrategy;

/**
 * Status code and body text of one answer of the operator's web services.
 */
public class HttpWrapResponse {

    private final int statusCode;
    private final String body;

    public HttpWrapResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The body as text; null when the answer had none.
     */
    public String getBody() {
        return body;
    }

    public String getResponseBody() {
        return getBody();
    }
}
