/*
 * Keeps an ordered map of headers that setHeader and addHeader fill, optionally completed by
 * finishHeaders, and cleared by reset or clear before reuse. execute copies the map onto an
 * HttpGet and hands the network call to HttpPostStrategy.perform, which returns the code and the
 * full body. send forwards to execute.
 */
package com.mileren.wrapper.action.ws.httpStrategy;

import com.mileren.wrapper.action.ws.AbstractWSAction;

import org.apache.http.client.methods.HttpGet;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends a GET with the added headers; the caller puts any parameters in the url's query string.
 */
public class HttpGetStrategy {

    /**
     * The map keeps insertion order and holds one value per name.
     */
    protected final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();

    public void reset() {
        headers.clear();
    }

    public void clear() {
        reset();
    }

    /**
     * A header of the same name is replaced.
     */
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addHeader(String name, String value) {
        setHeader(name, value);
    }

    /**
     * Closes the set of headers: adds the JSON Accept header unless the caller gave one.
     */
    public void finishHeaders() {
        // The key test is case-sensitive, so a header added as "accept" still gets the default
        // "Accept" added beside it.
        if (!headers.containsKey("Accept")) {
            headers.put("Accept", "application/json");
        }
    }

    /**
     * Returns null when the service can't be reached (no connection, timeout, bad url).
     */
    public HttpWrapResponse execute(String url, AbstractWSAction action) {
        try {
            HttpGet get = new HttpGet(url);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                get.setHeader(header.getKey(), header.getValue());
            }
            return HttpPostStrategy.perform(get);
        } catch (Exception e) {
            return null;
        }
    }

    public HttpWrapResponse send(String url, AbstractWSAction action) {
        return execute(url, action);
    }
}
