/*
 * Dagger module that answers Context requests with getApplicationContext of the App it was built
 * with.
 */
package com.zenmevia.android.tablet;

import android.content.Context;

import dagger.Provides;

public class AppModule {

    private final App application;

    public AppModule(App application) {
        this.application = application;
    }

    @Provides
    Context provideApplicationContext() {
        return application.getApplicationContext();
    }

}
