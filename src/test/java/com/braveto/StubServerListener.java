package com.braveto;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** Starts the stand-in server once per test run on a free loopback port and points braveto.host at it. */
public class StubServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        if (System.getProperty("braveto.host") == null) {
            System.setProperty("braveto.host", server.StubServer.start());
        }
    }
}
