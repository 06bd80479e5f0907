package com.zenmevia.android.tablet.net.socket.event;

/**
 * The phone reports whether it is still preparing its data for a newly registered tablet.
 */
public class DeviceInitializingEvent {

    private boolean initializing;

    public boolean isInitializing() {
        return initializing;
    }

    public void setInitializing(boolean initializing) {
        this.initializing = initializing;
    }
}
