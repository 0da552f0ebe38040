/*
 * Volley asks getHeaders for each send and calls parseNetworkResponse on a worker thread to turn
 * the body into a T. It then hands a successful result to deliverResponse, which passes it to the
 * listener. The headers map is built once in the constructor and returned as it is on every call.
 */
package net.mirarel.vismobile.apiService;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A Volley GET whose JSON answer Gson turns into an object of the given class. It sends HTTP
 * Basic auth from the username and password, with the given headers beside it.
 */
public class GsonRequest<T> extends Request<T> {
    private final Gson gson = new Gson();
    private final Class<T> clazz;
    private final Map<String, String> headers = new HashMap<>();
    private final Response.Listener<T> listener;

    public GsonRequest(String url, String username, String password, Class<T> clazz, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.clazz = clazz;
        this.listener = listener;
        if (headers != null)
            this.headers.putAll(headers);
        String credentials = username + ":" + password;
        // Put after the caller's headers, so it replaces any Authorization header they held.
        // NO_WRAP keeps the Base64 text on one line, with no newline inside the header.
        this.headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header. Volley falls back to ISO-8859-1 when
            // no charset is named.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }
}
