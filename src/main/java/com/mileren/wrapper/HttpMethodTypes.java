/*
 * The two request methods an HttpRequest can carry.
 */
package com.mileren.wrapper;

public class HttpMethodTypes {

    public enum HttpMethod {
        GET,
        POST
    }
}
