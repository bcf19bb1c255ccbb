/*
 * Lets a plain OutputStream act as an HttpCore session output buffer by initialising the buffer
 * over that stream with the given buffer size and default, empty HTTP parameters.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import java.io.OutputStream;

import org.apache.http.impl.io.AbstractSessionOutputBuffer;
import org.apache.http.params.BasicHttpParams;

public class OutputStreamAsSessionOutputBufferAdapter extends AbstractSessionOutputBuffer {

    public OutputStreamAsSessionOutputBufferAdapter(OutputStream outputStream, int bufferSize) {
        init(outputStream, bufferSize, new BasicHttpParams());
    }
    
}
