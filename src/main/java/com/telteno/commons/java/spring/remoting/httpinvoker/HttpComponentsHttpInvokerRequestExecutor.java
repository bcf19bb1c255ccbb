/*
 * Sends Spring HTTP invoker calls with Apache HttpClient and adds two-way streaming.
 * getByteArrayOutputStream serializes the invocation into a buffer that also carries the call's
 * input and output streams. doExecuteRequest then posts the serialized bytes, followed by the
 * input stream's data when one is present. The response handler first copies the chunked stream
 * data into the caller's output stream, then reads the serialized result that follows it. A 401
 * response leads to asking for new credentials and retrying, for as long as the request body can
 * be resent.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import com.telteno.common.io.CloseSuppressingInputStream;
import com.telteno.common.io.Fillable;
import com.telteno.common.io.IOUtils;
import com.telteno.common.lang.AssertUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import javax.annotation.PreDestroy;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.io.ChunkedInputStream;
import org.apache.http.impl.io.IdentityInputStream;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.util.EntityUtils;
import org.springframework.remoting.httpinvoker.AbstractHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerClientConfiguration;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

public class HttpComponentsHttpInvokerRequestExecutor extends AbstractHttpInvokerRequestExecutor {
    
    private final HttpClient httpClient;
    /**
     * Optional; when null, authentication failures are not retried.
     */
    private final NewCredentialsProvider newCredentialsProvider;
    /**
     * Credentials store that receives newly obtained credentials before a retry; it may be null.
     */
    private final CredentialsProvider credentialsProvider;
    /**
     * Every POST goes through this observer; the default one simply calls httpClient.execute.
     */
    private final HttpInvocationObserver httpInvocationObserver;
    
    
    public HttpComponentsHttpInvokerRequestExecutor(HttpClient httpClient) {
        this(httpClient, null, null, NullHttpInvocationObserver.nullHttpInvocationsActivityObserver());
    }
    
    public HttpComponentsHttpInvokerRequestExecutor(
            HttpClient httpClient, 
            CredentialsProvider credentialsProvider,
            NewCredentialsProvider newCredentialsProvider,
            HttpInvocationObserver httpInvocationObserver) {
        AssertUtils.checkParamIsNotNull(httpClient);
        AssertUtils.checkParamIsNotNull(httpInvocationObserver);
        
        this.httpClient = httpClient;
        this.credentialsProvider = credentialsProvider;
        this.newCredentialsProvider = newCredentialsProvider;
        this.httpInvocationObserver = httpInvocationObserver;
    }
    
    /**
     * Shuts down the client's connection manager when the container destroys this bean.
     */
    @PreDestroy
    public void dispose() {
        httpClient.getConnectionManager().shutdown();
    }

    @Override
    protected ByteArrayOutputStream getByteArrayOutputStream(RemoteInvocation invocation) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        // Only StreamRemoteInvocation carries streams; other invocations get a buffer with both
        // streams null.
        if (invocation instanceof StreamRemoteInvocation) {
            inputStream = ((StreamRemoteInvocation) invocation).getInputStream();
            outputStream = ((StreamRemoteInvocation) invocation).getOutputStream();
        }
        ByteArrayOutputStream streamWithStreams = new ByteArrayOutputStreamWithStreams(inputStream, outputStream);
        writeRemoteInvocation(invocation, streamWithStreams);
        return streamWithStreams;
    }

    @Override
    protected RemoteInvocationResult doExecuteRequest(
            HttpInvokerClientConfiguration config,
            ByteArrayOutputStream invocationContentArgument) throws IOException, ClassNotFoundException {
        String url = config.getServiceUrl();
        // This cast relies on getByteArrayOutputStream above having produced the buffer.
        ByteArrayOutputStreamWithStreams invocationContent = (ByteArrayOutputStreamWithStreams) invocationContentArgument;
        
        // A streaming upload cannot be resent once consumed, so authentication is settled first
        // with a bodiless request.
        if (streamingToServer(invocationContent)) {
            makeSureAuthNegotiationCompleted(url);
        }
        
        HttpPost httpPost = createRequest(url, invocationContent);
        HttpInvokerResponseHandler responseHandler = createResponseHandler(url, invocationContent);
        
        // The loop ends with a result or an exception; each pass that gets a 401 installs new
        // credentials and tries again.
        while (true) {
            try {
                return httpInvocationObserver.executeRequest(httpClient, httpPost, responseHandler);
            } catch (HttpAuthenticationException ex) {
                // A plain invocation body is a repeatable ByteArrayEntity. A streaming body stops
                // being repeatable after it has been written, so a 401 that arrives after upload
                // is thrown to the caller.
                if (newCredentialsProvider == null || !httpPost.getEntity().isRepeatable()) {
                    throw ex;
                }
                
                UsernamePasswordCredentials credentials = newCredentialsProvider.getUserCredentials();
                
                // A null answer from the provider means no new credentials, so the 401 is
                // rethrown.
                if (credentials == null) {
                    throw ex;
                }
                
                try {
                    URL serverUrl = new URL(config.getServiceUrl());
                    // The scope is the service's host and port; URL.getPort gives -1 when no port
                    // is given, which AuthScope treats as any port.
                    AuthScope authScope = new AuthScope(serverUrl.getHost(), serverUrl.getPort());
                    credentialsProvider.setCredentials(authScope, credentials);
                } catch (MalformedURLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * A non-null input stream is what marks a call as uploading stream data to the server.
     */
    private boolean streamingToServer(ByteArrayOutputStreamWithStreams invocationContent) {
        return invocationContent.getInputStream() != null;        
    }

    private void makeSureAuthNegotiationCompleted(String url) throws IOException {
        // Try to get HTTP-level authentication done before server tries to pull from requests input stream. 
        HttpHead pingRequest = new HttpHead(url);
        HttpResponse pingResponse = httpClient.execute(pingRequest);
        if (pingResponse.getEntity() != null) {
            // The ping response body is consumed so the connection is released back to the
            // manager.
            EntityUtils.consume(pingResponse.getEntity());
        }        
    }

    private HttpPost createRequest(String url, ByteArrayOutputStreamWithStreams invocationContent) {
        HttpPost httpPost = new HttpPost(url);
        // The serialized invocation always comes first, so the server can read it before the
        // stream data.
        ByteArrayEntity invocationContentEntity = new ByteArrayEntity(invocationContent.toByteArray());
        InputStream inputStream = invocationContent.getInputStream();
        final HttpEntity entity;
        if (inputStream != null) {
            // -1 marks the stream length as unknown, which makes the composite body chunked.
            HttpEntity inputStreamEntity = new InputStreamEntity(inputStream, -1);
            entity = new CompositeHttpEntity(Arrays.asList(
                    invocationContentEntity,
                    inputStreamEntity));
        } else {
            entity = invocationContentEntity;
        }
        httpPost.setEntity(entity);
        return httpPost;
    }

    private HttpInvokerResponseHandler createResponseHandler(String url, ByteArrayOutputStreamWithStreams invocationContent) {
        return new HttpInvokerResponseHandler(url, invocationContent.getOutputStream());
    }


    
    /**
     * Reads one invocation response. When the call has an output stream, the body starts with
     * chunk-encoded stream data and ends with the serialized result.
     */
    private final class HttpInvokerResponseHandler implements ResponseHandler<RemoteInvocationResult> {
        
        private final String serverUrlString;
        private final OutputStream outputStream;
        
        /**
         * Holds an EOF from copying stream data, so it can be reported after the result has been
         * read.
         */
        private EOFException eofException = null;
        

        HttpInvokerResponseHandler(String serverUrlString, OutputStream outputStream) {
            this.serverUrlString = serverUrlString;
            this.outputStream = outputStream;
        }


        @Override
        public RemoteInvocationResult handleResponse(HttpResponse response) throws IOException {
            HttpEntity responseEntity = response.getEntity();
            try {
                checkStatusCode(response.getStatusLine());
                InputStream responseContent = responseEntity.getContent();
                if (outputStream != null) {
                    // The stream data is drained first, because the result comes after it in the
                    // body.
                    responseContent = drainChunkedContentToOutputStream(responseContent);
                }
                RemoteInvocationResult result = 
                                        HttpComponentsHttpInvokerRequestExecutor.this.readRemoteInvocationResult(responseContent, serverUrlString);
                
                // An exception carried in the result takes precedence over a truncated stream.
                throwClientEofExceptionIfNoExceptionOccurred(result);
    
                return result;                
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            } finally {
                // Runs on every path, including exceptions, so the connection is always released.
                EntityUtils.consume(responseEntity);
            }
        }

        private void checkStatusCode(StatusLine statusLine) throws HttpResponseException {
            // Any status of 300 or above is a failure. Only 401 becomes
            // HttpAuthenticationException, which triggers the retry loop in doExecuteRequest.
            if (statusLine.getStatusCode() >= 300) {
                if (statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    throw new HttpAuthenticationException(statusLine.getReasonPhrase());
                }
                throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
            }
        }

        private InputStream drainChunkedContentToOutputStream(InputStream responseContent) throws IOException {
            // One buffer is shared by the chunk decoder and the returned stream, so bytes read
            // ahead past the last chunk are not lost.
            SessionInputBuffer buffer = new InputStreamAsSessionInputBufferAdapter(responseContent, 16 * 1024);
            // The chunk decoder stops at the terminating zero-size chunk, which the server writes
            // with ChunkedOutputStream.finish.
            ChunkedInputStream chunkedInputStream = new ChunkedInputStream(buffer);
            if (outputStream instanceof Fillable) {
                try {
                    ((Fillable) outputStream).fillFrom(new CloseSuppressingInputStream(chunkedInputStream));
                } catch (EOFException e) {
                    // We try the read the remote invocation result first, see if an exception occurred.
                    // If the server just disconnected in the middle of transmission it probably is most useful to know what actually was going on.
                    eofException = e;
                }
                // Make sure input stream gets read to the end even though we get here by an EOF exception.
                IOUtils.consumeStreamContent(chunkedInputStream);
            } else {
                // Without Fillable, the chunked data is pushed into the output stream in 16 KiB
                // copies.
                IOUtils.copyStream(chunkedInputStream, outputStream, 16 * 1024);
            }
            // Continues from where the chunk decoder stopped, so it yields the serialized result
            // bytes.
            return new IdentityInputStream(buffer);
        }

        private void throwClientEofExceptionIfNoExceptionOccurred(RemoteInvocationResult result) throws EOFException {
            if (!result.hasException() && eofException != null) {
                throw eofException;
            }
        }
        
    }
    
}
