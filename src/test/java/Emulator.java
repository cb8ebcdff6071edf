import java.lang.reflect.Field;
import java.util.ArrayList;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Sets up MicroEmulator's device once, as its Headless launcher does, so that images and graphics work in tests. */
final class Emulator {
    private static Common common;

    private Emulator() {
    }

    static synchronized Common start() throws Exception {
        // Set up once per JVM; synchronized so that test classes share one Common.
        if (common == null) {
            // The Headless launcher's emulator field is private: reflection takes the Common it
            // builds.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            common = (Common) field.get(new Headless());
            ArrayList params = new ArrayList();
            // Record stores are kept in memory, so saves last only as long as the JVM.
            params.add("--rms");
            params.add("memory");
            common.initParams(params, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        return common;
    }

    /** A Game of a GloftOTSP that is made, not started: MicroEmulator keeps a MIDlet's context per thread, so the
     * MIDlet is made on a thread of its own. */
    static Game game() throws Exception {
        start();
        final GloftOTSP[] midlet = new GloftOTSP[1];
        Thread thread = new Thread() {
            public void run() {
                midlet[0] = new GloftOTSP();
            }
        };
        thread.start();
        // join, so midlet[0] is set before the Game takes it.
        thread.join();
        GloftOTSP.game = new Game(midlet[0], null);
        return GloftOTSP.game;
    }
}
