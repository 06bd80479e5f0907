/*
 * Tells Dagger what AppModule contributes: one binding that answers requests for
 * android.content.Context through the module's provideApplicationContext. The three empty arrays
 * record that the module injects nothing, has no static injections and includes no other modules.
 */
package com.zenmevia.android.tablet;

import android.content.Context;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

@SuppressWarnings("ALL")
public final class AppModule$$ModuleAdapter extends ModuleAdapter<AppModule> {
    private static final String[] INJECTS = { };
    private static final Class<?>[] STATIC_INJECTIONS = { };
    private static final Class<?>[] INCLUDES = { };

    public AppModule$$ModuleAdapter() {
        super(AppModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
    }

    @Override
    public void getBindings(BindingsGroup binder, AppModule module) {
        binder.contributeProvidesBinding("android.content.Context", new ProvideApplicationContextProvidesAdapter(module));
    }

    public static final class ProvideApplicationContextProvidesAdapter extends ProvidesBinding<Context> {
        private final AppModule module;

        public ProvideApplicationContextProvidesAdapter(AppModule module) {
            // The true argument marks the binding as a singleton, so Dagger keeps the first
            // Context it gets and does not call the module again.
            super("android.content.Context", true, "com.zenmevia.android.tablet.AppModule", "provideApplicationContext");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public Context get() {
            return module.provideApplicationContext();
        }
    }
}
