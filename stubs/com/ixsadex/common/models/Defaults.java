// Stand-in for the crawler host's platform: the process-wide Guice injector.
package com.ixsadex.common.models;

import com.google.inject.Guice;
import com.google.inject.Injector;

public class Defaults {

    public static final Injector injector = Guice.createInjector();

    private Defaults() {
    }
}
