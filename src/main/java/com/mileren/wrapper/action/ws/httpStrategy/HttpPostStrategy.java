/*
 * Callers reset the strategy, fill its ordered header and param maps, and call send (or execute).
 * send serialises the params into one JSON object and hands the request to perform. perform runs
 * either a GET or a POST with 30 s timeouts, reads the whole body as text, shuts the client down
 * and returns an HttpWrapResponse. Any failure along the way becomes null rather than an
 * exception.
 */
package com.mileren.wrapper.action.ws.httpStrategy;

import com.mileren.wrapper.action.ws.AbstractWSAction;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends the added params as one JSON object in the body of a POST, with the added headers.
 * Each action holds its own instance and calls reset before filling it.
 */
public class HttpPostStrategy {

    /**
     * The same value is used for both the connection timeout and the read timeout in perform.
     */
    static final int TIMEOUT_MS = 30000;

    protected final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * The params keep insertion order, and adding a name that already exists replaces its value.
     */
    protected final LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();

    public void reset() {
        headers.clear();
        params.clear();
    }

    public void clear() {
        reset();
    }

    /**
     * A header of the same name is replaced.
     */
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addParam(String name, Object value) {
        params.put(name, value);
    }

    /**
     * Returns null when the service can't be reached (no connection, timeout, bad url), so
     * AbstractWSAction.handleResponse counts it as a failure.
     */
    public HttpWrapResponse send(String url, AbstractWSAction action) {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Object> param : params.entrySet()) {
                // A null value is sent as JSONObject.NULL, so its key appears as null in the body
                // instead of being left out.
                json.put(param.getKey(), param.getValue() == null ? JSONObject.NULL : JSONObject.wrap(param.getValue()));
            }
            HttpPost post = new HttpPost(url);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                post.setHeader(header.getKey(), header.getValue());
            }
            // The body is encoded in UTF-8 to match the charset named in the content type.
            StringEntity entity = new StringEntity(json.toString(), "UTF-8");
            entity.setContentType("application/json; charset=utf-8");
            post.setEntity(entity);
            return perform(post);
        } catch (Exception e) {
            return null;
        }
    }

    public HttpWrapResponse execute(String url, AbstractWSAction action) {
        return send(url, action);
    }

    /**
     * The body is read in full before the finally block shuts the client down. When the response
     * names no charset, UTF-8 is used. Any status code, including an error code, is returned
     * normally; only exceptions propagate.
     */
    static HttpWrapResponse perform(HttpRequestBase request) throws Exception {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MS);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MS);
            HttpResponse response = client.execute(request);
            String body = null;
            if (response.getEntity() != null) {
                body = EntityUtils.toString(response.getEntity(), "UTF-8");
            }
            return new HttpWrapResponse(response.getStatusLine().getStatusCode(), body);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
