/*
 * Lets callers wrap each HTTP invocation request, for example to observe it, while still having to
 * return the response handler's result.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;

public interface HttpInvocationObserver {
    
    <T> T executeRequest(HttpClient httpClient, HttpUriRequest httpRequest, ResponseHandler<T> responseHandler) throws IOException, ClientProtocolException;

}
