/*
 * Server side of the streaming invoker. It answers HEAD pings with an empty response. For other
 * requests it reads the invocation and attaches the request body as the input-stream argument.
 * When the target method has an output-stream argument, it supplies a chunk-encoded stream on the
 * response. After the call, it ends that chunked data and writes the serialized result after it.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import com.telteno.common.lang.CheckedExceptionWrapper;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.impl.io.ChunkedOutputStream;
import org.apache.http.io.SessionOutputBuffer;
import org.springframework.remoting.httpinvoker.HttpInvokerServiceExporter;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;
import org.springframework.web.util.NestedServletException;

public class StreamHttpInvokerServiceExporter extends HttpInvokerServiceExporter {
    
    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // HEAD is the client's pre-upload ping; flushing an empty body lets HTTP authentication
        // finish before any stream data is sent.
        if (isPingRequest(request)) {
            response.getOutputStream().flush();
        } else {
            try {
                RemoteInvocation invocation = readRemoteInvocation(request);
                response.setContentType(getContentType());
                
                OutputStream responseOutputStream = response.getOutputStream();
                ChunkedOutputStream chunkedOutputStream = null;
                if (invocation instanceof StreamRemoteInvocation) {
                    StreamRemoteInvocation streamInvocation = (StreamRemoteInvocation) invocation;
                    // An index of -1 means the method has no such stream parameter.
                    if (streamInvocation.getInputStreamParameterIndex() != -1) {
                        // The request stream is given to the method after the serialized
                        // invocation has been read from it, so what remains is the client's stream
                        // data.
                        streamInvocation.setInputStream(request.getInputStream());
                    }
                    if (streamInvocation.getOutputStreamParameterIndex() != -1) {
                        // Chunk framing lets the client find where the stream data ends and the
                        // serialized result begins.
                        SessionOutputBuffer buffer = new OutputStreamAsSessionOutputBufferAdapter(responseOutputStream, 16 * 1024);
                        chunkedOutputStream = new ChunkedOutputStream(buffer, 16 * 1024);
                        streamInvocation.setOutputStream(chunkedOutputStream);
                    }
                }
                
                RemoteInvocationResult result = invokeAndCreateResult(invocation, getProxy());
                
                if (chunkedOutputStream != null) {
                    // finish writes the terminating zero-size chunk, and it must come before the
                    // result. Without it, the client would read the result bytes as stream data.
                    chunkedOutputStream.finish();
                    chunkedOutputStream.flush();
                }
                
                // The result goes onto the same response stream, right after any chunked data.
                writeRemoteInvocationResult(request, response, result, response.getOutputStream());
            } catch (CheckedExceptionWrapper ex) {
                // Checked IOException or ServletException wrapped by the invoked code are
                // unwrapped and rethrown; any other wrapped exception is thrown as it is.
                ex.rethrowIfIs(IOException.class);
                ex.rethrowIfIs(ServletException.class);
                throw ex;
            } catch (ClassNotFoundException ex) {
                throw new NestedServletException("Class not found during deserialization", ex);
            }
        }
    }

    private boolean isPingRequest(HttpServletRequest request) {
        return "HEAD".equals(request.getMethod());
    }

}
