/*
 * Adapts Spring's SmartLifecycle to subclass hooks with a running flag: start runs doStart and
 * only then sets the flag, so a throwing doStart leaves isRunning false; stop clears the flag
 * before doStop.
 */
package com.telteno.commons.java.spring.context;

import org.springframework.context.SmartLifecycle;

public abstract class AbstractSmartLifecycle implements SmartLifecycle {
    
    private volatile boolean running = false;
    

    @Override
    public final void start() {
        doStart();
        running = true;
    }
    
    protected abstract void doStart();

    @Override
    public final void stop() {
        running = false;
        doStop();
    }
    
    protected void doStop() {}

    @Override
    public final boolean isRunning() {
        return running;
    }

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public int getPhase() {
        return 0;
    }

    @Override
    public void stop(Runnable callback) {
        stop();
        // The callback runs only after the synchronous stop returns, so Spring waits for doStop to
        // finish.
        callback.run();
    }

}
