package com.sylazo.mobile.android.qgroups;

import com.sylazo.mobile.android.qgroups.server.QGroupsServer;

import java.io.IOException;
import java.net.URI;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that starts the server stand-in once per JVM on the port of qgroups.baseUrl,
 * keeps Apache HttpClient 4.5 out of the sandbox (android-all still holds 13 old org.apache.http
 * classes) and shares the server's classes with the tests, so they see its state.
 */
public class QGroupsTestRunner extends RobolectricTestRunner {
    public QGroupsTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            // Only the port of the URL is used. Without the property it is 18080.
            QGroupsServer.start(URI.create(System.getProperty("qgroups.baseUrl", "http://127.0.0.1:18080/api/")).getPort());
        } catch (IOException e) {
            // If the server can't start, the whole class fails here instead of each test failing
            // alone.
            throw new InitializationError(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // These packages load outside Robolectric's instrumenting class loader, so the tests and
        // the server share one copy of each class and its static state.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("com.sylazo.mobile.android.qgroups.server.")
                .doNotAcquirePackage("com.fasterxml.jackson.") // state() hands the tests Jackson nodes
                .build();
    }
}
