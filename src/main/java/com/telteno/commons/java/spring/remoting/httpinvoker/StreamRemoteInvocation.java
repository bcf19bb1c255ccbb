/*
 * Carries a Spring remote invocation whose InputStream and OutputStream arguments are taken out
 * before serialization. The constructor records each stream's parameter index, keeps the stream in
 * a transient field and nulls its slot in the argument array. The index fields travel with the
 * serialized invocation while the streams do not, so in a deserialized copy the setters put a
 * stream back into the recorded slot.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import java.io.InputStream;
import java.io.OutputStream;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.remoting.support.RemoteInvocation;

public class StreamRemoteInvocation extends RemoteInvocation {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * A value of -1 means the method has no parameter of exactly that type; the matching setter
     * needs a real index, because writing at -1 throws.
     */
    private int inputStreamParameterIndex = -1;
    private int outputStreamParameterIndex = -1;
    /**
     * Transient, so Java serialization leaves the streams out and they are null in a deserialized
     * copy.
     */
    private transient InputStream inputStream;
    private transient OutputStream outputStream;
    
    
    public static StreamRemoteInvocation createRemoteInvocation(MethodInvocation methodInvocation) {
        return new StreamRemoteInvocation(methodInvocation);
    }
    
    
    private StreamRemoteInvocation(MethodInvocation methodInvocation) {
        super(methodInvocation);
        // The streams stay with the caller; the serialized arguments hold null in their place.
        Object[] arguments = getArguments().clone();
        Class<?>[] parameterTypes = getParameterTypes();
        // Only parameters declared exactly as InputStream or OutputStream match, not subtypes such
        // as FileInputStream. If two parameters share one of these types, the later index and
        // stream win. The loop edits a clone, so the array taken from the base class is not
        // changed in place before setArguments swaps it.
        for (int i = 0; i < parameterTypes.length; i++) {
            if (parameterTypes[i] == InputStream.class) {
                inputStreamParameterIndex = i;
                inputStream = (InputStream) arguments[i];
                arguments[i] = null;
            } else if (parameterTypes[i] == OutputStream.class) {
                outputStreamParameterIndex = i;
                outputStream = (OutputStream) arguments[i];
                arguments[i] = null;
            }
        }
        setArguments(arguments);
    }
    
    
    public int getInputStreamParameterIndex() {
        return inputStreamParameterIndex;
    }
    
    public int getOutputStreamParameterIndex() {
        return outputStreamParameterIndex;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Writes into the argument array, not the stream field, so getInputStream keeps returning the
     * constructor's stream, or null after deserialization.
     */
    public void setInputStream(InputStream inputStream) {
        getArguments()[inputStreamParameterIndex] = inputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        getArguments()[outputStreamParameterIndex] = outputStream;
    }

}
