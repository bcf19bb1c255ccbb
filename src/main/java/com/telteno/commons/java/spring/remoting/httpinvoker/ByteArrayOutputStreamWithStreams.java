/*
 * A byte buffer that also holds an input stream and an output stream given at construction. The
 * buffer collects bytes like any ByteArrayOutputStream, and the two streams are only stored and
 * handed back by their getters.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteArrayOutputStreamWithStreams extends ByteArrayOutputStream {
    
    private final InputStream inputStream;
    private final OutputStream outputStream;
    

    public ByteArrayOutputStreamWithStreams(InputStream inputStream, OutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }
    

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

}
