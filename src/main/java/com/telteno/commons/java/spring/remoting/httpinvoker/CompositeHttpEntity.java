/*
 * Joins several HTTP entities into one request body that is written in list order. Its length is
 * known only if every part's length is known. Content can only be written, not read as a single
 * stream. Once written, it can be repeated only if every part can.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import com.telteno.common.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.AbstractHttpEntity;

final class CompositeHttpEntity extends AbstractHttpEntity {
    
    /**
     * The list order is the order in which the parts appear on the wire.
     */
    private final List<? extends HttpEntity> entities;
    /**
     * Set by writeTo. Before the first write, even one-shot streams are still unread, so a resend
     * is possible.
     */
    private boolean written = false;
    
    
    CompositeHttpEntity(List<? extends HttpEntity> entities) {
        this.entities = entities;
    }
    
    
    @Override
    public boolean isRepeatable() {
        if (!written) {
            // Nothing has been read from the entities yet.
            return true;
        }
        for (HttpEntity entity : entities) {
            if (!entity.isRepeatable()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public long getContentLength() {
        long totalLength = 0;
        
        for (HttpEntity entity : entities) {
            long entityLength = entity.getContentLength();
            // A negative length means unknown; InputStreamEntity built with -1 returns that, which
            // makes the whole body length unknown.
            if (entityLength < 0) {
                return entityLength;
            }
            
            totalLength += entityLength;
        }
        
        return totalLength;
    }

    @Override
    public InputStream getContent() {
        // Callers must use writeTo; the parts are never combined into a single input stream.
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        written = true;
        for (HttpEntity entity : entities) {
            // Each part's content is copied fully, in turn, through a 16 KiB buffer.
            IOUtils.copyStream(entity.getContent(), out, 16 * 1024);
        }
    }

    @Override
    public boolean isStreaming() {
        for (HttpEntity entity : entities) {
            if (entity.isStreaming()) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean isChunked() {
        // Always chunked, because the total length may be unknown when a streamed part is
        // included.
        return true;
    }

    @Override
    public void consumeContent() throws IOException, UnsupportedOperationException {
        for (HttpEntity entity : entities) {
            entity.consumeContent();
        }
    }

}
