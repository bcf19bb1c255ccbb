/*
 * Checks that a subclass of AbstractSmartLifecycle only has to supply doStart and doStop. A Spring
 * context starts the bean on refresh and stops it on close, and stop with a callback finishes
 * stopping before it runs the callback.
 */
package com.telteno.commons.java.spring.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;

public class AbstractSmartLifecycleTest {
    
    /**
     * Records each hook call in order, so a test can compare the exact sequence of starts and
     * stops.
     */
    public static class RecordingLifecycle extends AbstractSmartLifecycle {
        final List<String> calls = new ArrayList<String>();

        @Override
        protected void doStart() {
            calls.add("start");
        }

        @Override
        protected void doStop() {
            calls.add("stop");
        }
    }

    @Test
    public void contextStartsTheBeanOnRefreshAndStopsItOnClose() {
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBeanDefinition("lifecycle", new RootBeanDefinition(RecordingLifecycle.class));
        // No explicit start call is made, so the assertions below require refresh alone to start
        // the bean.
        context.refresh();
        RecordingLifecycle lifecycle = context.getBean(RecordingLifecycle.class);
        assertTrue(lifecycle.isRunning());
        assertEquals(Arrays.asList("start"), lifecycle.calls);
        
        context.close();
        assertFalse(lifecycle.isRunning());
        assertEquals(Arrays.asList("start", "stop"), lifecycle.calls);
    }

    @Test
    public void stopWithCallbackStopsAndThenRunsTheCallback() {
        final RecordingLifecycle lifecycle = new RecordingLifecycle();
        lifecycle.start();
        // The callback adds its entry before stop returns, which shows that the callback runs
        // synchronously here.
        lifecycle.stop(new Runnable() {
            @Override
            public void run() {
                // The recorded text shows whether the bean still reported running when the
                // callback ran. The expected plain "callback" requires isRunning to be false by
                // then, so doStop must finish first.
                lifecycle.calls.add(lifecycle.isRunning() ? "callback while running" : "callback");
            }
        });
        assertEquals(Arrays.asList("start", "stop", "callback"), lifecycle.calls);
    }

}
