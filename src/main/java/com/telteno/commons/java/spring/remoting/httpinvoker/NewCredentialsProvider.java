/*
 * Source of replacement credentials after a 401; a null return stops the retry.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import org.apache.http.auth.UsernamePasswordCredentials;

public interface NewCredentialsProvider {
    
    UsernamePasswordCredentials getUserCredentials();

}
