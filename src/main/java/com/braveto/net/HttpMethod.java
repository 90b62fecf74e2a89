/*
 * Builds an Apache HttpClient request whose verb is a settable string, defaulting to GET, and
 * whose base class lets it carry a request body.
 */
package com.braveto.net;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpMethod extends HttpEntityEnclosingRequestBase {

    private String method = "GET";

    public HttpMethod() {

    }

    public HttpMethod(final String uri) {
        super();
        setURI(URI.create(uri));
    }

    public HttpMethod(final URI uri) {
        super();
        setURI(uri);
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

}
