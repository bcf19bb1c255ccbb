/*
 * An HTTP response exception whose status code is always 401 Unauthorized, with the reason phrase
 * supplied by the caller.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

public class HttpAuthenticationException extends HttpResponseException {

    private static final long serialVersionUID = 1L;

    public HttpAuthenticationException(String reasonPhrase) {
        super(HttpStatus.SC_UNAUTHORIZED, reasonPhrase);
    }

}
