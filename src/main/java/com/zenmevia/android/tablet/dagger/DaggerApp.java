/*
 * Builds one static dagger ObjectGraph from the subclass's getModules() list when the application
 * is created, and exposes it so activities can inject themselves into it.
 */
package com.zenmevia.android.tablet.dagger;

import com.zenmevia.android.theme.LibApp;

import dagger.ObjectGraph;

import java.util.List;

/**
 * Provide an application object global dagger module access
 */

public abstract class DaggerApp extends LibApp {

    private static ObjectGraph applicationGraph;

    public static ObjectGraph getApplicationGraph() {
        return applicationGraph;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        applicationGraph = ObjectGraph.create(getModules().toArray());
    }

    public abstract List<Object> getModules();
}
