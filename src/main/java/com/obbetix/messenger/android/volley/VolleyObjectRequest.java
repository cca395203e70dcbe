/*
 * Turns Volley's raw request into a typed one. The constructor serialises the body and reads the
 * token. Volley then calls getHeaders, getBody and parseNetworkResponse on its worker threads, and
 * deliverResponse on the main thread with the parsed object. Errors from the network or from
 * parsing go to the error listener passed to super.
 */
package com.obbetix.messenger.android.volley;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Volley request whose answer is JSON parsed with Gson into the given class. Without a body it is
 * a GET; with one it is a POST of the body as JSON. The stored session's access token goes in the
 * Authorization header.
 */
public class VolleyObjectRequest<T> extends Request<T> {

    /**
     * One Gson per request, used both for the body and for the response.
     */
    private final Gson gson = new Gson();
    private final Class<T> responseClass;
    private final String requestBody;
    private final String accessToken;
    private final Response.Listener<T> listener;

    public VolleyObjectRequest(String url, Class<T> responseClass, Context context, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(Method.GET, url, null, responseClass, context, listener, errorListener);
    }

    public VolleyObjectRequest(String url, Object body, Class<T> responseClass, Context context, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(Method.POST, url, body, responseClass, context, listener, errorListener);
    }

    private VolleyObjectRequest(int method, String url, Object body, Class<T> responseClass, Context context, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.responseClass = responseClass;
        // Serialised at construction, so later changes to the body object are not sent.
        this.requestBody = body == null ? null : gson.toJson(body);
        // Read once, when the request is built.
        this.accessToken = new ConsumerAuthSessionData(context).getAccessToken();
        this.listener = listener;
    }

    /**
     * Without a stored session (e.g. while registering) no Authorization header is sent.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        if (accessToken != null) {
            // The token is the raw header value, with no scheme prefix added.
            headers.put("Authorization", accessToken);
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        // Declared as JSON even for a GET, where getBody returns null and no body is sent.
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, or UTF-8 when it names none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // An empty or literal null body parses to null, which is still delivered as a success.
            // The cache headers feed Volley's cache.
            return Response.success(gson.fromJson(json, responseClass), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            // Unreadable charsets and malformed JSON reach the error listener as a ParseError
            // instead of failing the worker thread.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
