/*
 * Runs every test in Robolectric, with the app's System.exit turned into a SecurityException so
 * the host JVM keeps running. The exit status is left in the APP_EXIT system property for tests to
 * read. The static block installs the manager once, when the runner class loads.
 */
package com.mileren.wrapper;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The one runner of every Robolectric test and of the launcher: android-all holds old copies of
 * org.apache.http classes, so that package is left to httpclient 4.5 on the class path.
 */
public class WrapperTestRunner extends RobolectricTestRunner {

    /** What the app's System.exit throws instead of ending the host JVM. */
    public static final String APP_EXIT = "app exited";

    /** An exit from the app throws; the host's own exits go through. */
    static {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // Walks the current stack. A frame in a com.mileren.wrapper class makes the exit
                // the app's, and the status is recorded and refused. This runner and its anonymous
                // manager are excluded, because the manager's name starts with the runner's. If no
                // frame matches, checkExit returns and the exit proceeds.
                for (StackTraceElement frame : new Throwable().getStackTrace()) {
                    if (frame.getClassName().startsWith("com.mileren.wrapper.")
                            && !frame.getClassName().startsWith(WrapperTestRunner.class.getName())) {
                        System.setProperty(APP_EXIT, String.valueOf(status));
                        throw new SecurityException(APP_EXIT + " with status " + status);
                    }
                }
            }

            // Every other permission check passes, so installing the manager restricts nothing but
            // exits.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
    }

    public WrapperTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .build();
    }
}
