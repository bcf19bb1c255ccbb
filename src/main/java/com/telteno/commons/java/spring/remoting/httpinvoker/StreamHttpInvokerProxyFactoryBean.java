/*
 * Proxy factory whose invocations are built as StreamRemoteInvocation, so stream parameters can
 * reach the streaming request executor.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationFactory;

public class StreamHttpInvokerProxyFactoryBean extends HttpInvokerProxyFactoryBean {
    
    public StreamHttpInvokerProxyFactoryBean() {
        setRemoteInvocationFactory(new RemoteInvocationFactory() {
            @Override
            public RemoteInvocation createRemoteInvocation(MethodInvocation methodInvocation) {
                // This replaces the default invocation factory; every proxied call now carries
                // stream information.
                return StreamRemoteInvocation.createRemoteInvocation(methodInvocation);
            }
        });
    }

}
