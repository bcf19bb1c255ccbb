/*
 * Exposes a plain InputStream as HttpCore's SessionInputBuffer, so the HttpCore chunked and
 * identity decoders can read from it.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import java.io.InputStream;

import org.apache.http.impl.io.AbstractSessionInputBuffer;
import org.apache.http.params.BasicHttpParams;

public class InputStreamAsSessionInputBufferAdapter extends AbstractSessionInputBuffer {

    public InputStreamAsSessionInputBufferAdapter(InputStream inputStream, int bufferSize) {
        init(inputStream, bufferSize, new BasicHttpParams());
    }
    
    @Override
    public boolean isDataAvailable(int timeout) {
        // Reports data as always available, so no timeout wait is applied to the underlying
        // stream.
        return true;
    }
    
}
