/*
 * Stand-in for BlackBerry's net.rim.device.api.system.Application (a device API that no registry serves).
 * It keeps the listeners that the game registers; MicroEmulator hands keys to the MIDP Canvas itself, so
 * nothing here fires them (see README). The MIDlet counts as in the foreground while it runs.
 */
package net.rim.device.api.system;

import java.util.Vector;

public class Application {
    private static final Application instance = new Application();

    private final Vector listeners = new Vector();

    private boolean foreground = true;

    public static Application getApplication() {
        return instance;
    }

    public void addKeyListener(KeyListener listener) {
        listeners.addElement(listener);
    }

    public void addTrackwheelListener(TrackwheelListener listener) {
        listeners.addElement(listener);
    }

    public void addSystemListener(SystemListener listener) {
        listeners.addElement(listener);
    }

    public void addGlobalEventListener(GlobalEventListener listener) {
        listeners.addElement(listener);
    }

    public boolean isForeground() {
        return foreground;
    }

    public void requestBackground() {
        foreground = false;
    }

    public void requestForeground() {
        foreground = true;
    }
}
