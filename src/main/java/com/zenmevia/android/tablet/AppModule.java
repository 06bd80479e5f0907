package com.zenmevia.android.tablet;

import android.content.Context;

import q1.d_2;

public class AppModule {

    private final App application;

    public AppModule(App application) {
        this.application = application;
    }

    @d_2
    Context provideApplicationContext() {
        return application.getApplicationContext();
    }

}
