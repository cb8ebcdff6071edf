/* Stand-in for BlackBerry's net.rim.device.api.ui.Screen: the MIDlet's one screen, focused while in the foreground. */
package net.rim.device.api.ui;

import net.rim.device.api.system.Application;

public class Screen {
    public boolean isFocus() {
        return Application.getApplication().isForeground();
    }
}
