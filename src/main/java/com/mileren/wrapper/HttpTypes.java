/*
 * Pairs a URL with an HTTP method in an object fixed at construction; neither value is checked, so
 * a null URL or method passes through unchanged.
 */
package com.mileren.wrapper;

/** A request the tracker makes, such as fetching the remote configuration. */
public class HttpTypes {

    public static class HttpRequest {
        private final String url;
        private final HttpMethodTypes.HttpMethod method;

        public HttpRequest(String url, HttpMethodTypes.HttpMethod method) {
            this.url = url;
            this.method = method;
        }

        public String getUrl() {
            return url;
        }

        public HttpMethodTypes.HttpMethod getMethod() {
            return method;
        }
    }
}
