import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Plays GloftOTSP as a user does: starts it as README's Headless command does (MicroEmulator loads the MIDlet with
 * its own class loader, so the game's state is read, never set, through that loader), then presses keys and uses
 * the pointer. toTown plays a new game's first map into the home town.
 */
class Playthrough {
    static final int MAIN_MENU = 5;
    static final int PLAY = 16;
    // key codes: soft keys, fire, arrows
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    Common common;
    MIDlet midlet;
    ClassLoader loader;

    /** Starts the MIDlet with its descriptor and a record store in memory, and waits for its main menu. */
    Playthrough() throws Exception {
        // Headless keeps its Common in a private field; reflection takes it so the MIDlet can be
        // driven directly.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        common = (Common) field.get(new Headless());
        ArrayList params = new ArrayList();
        // The record store lives in memory, so each Playthrough starts with no save, and restart
        // keeps the same store.
        params.add("--rms");
        params.add("memory");
        params.add("--propertiesjad");
        params.add("src/main/jad/GloftOTSP.jad");
        params.add("GloftOTSP");
        common.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        start();
    }

    void start() throws Exception {
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // The game's classes and static fields exist only in this loader's copy. Class.forName
        // without it would find other classes, or none.
        loader = midlet.getClass().getClassLoader();
        waitForState(MAIN_MENU);
    }

    /** The phone closes the app and starts it again (the same record store). */
    void restart() throws Exception {
        // destroyApp(true) ends the running MIDlet; start then runs it again on the same Common
        // and record store.
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        start();
    }

    /** From the main menu, a new game: map 0's quests are offered, taken (fire, then fire closes the objectives),
     * worked (a tap on a building) and paid (fire on the reward panel); the second pays a level-up (its panel: fire);
     * the four quests it opens (216..219) are taken the same way; the map's side panel then travels home (back, up,
     * fire). */
    void toTown() throws Exception {
        press(LEFT_SOFT);
        waitForState(PLAY);
        // The first two quests are each worked on their own unit, units[0] then units[1].
        for (int quest = 0; quest < 2; quest++) {
            takeQuest();
            tapActor(((Object[]) get("Game", "units"))[quest]);
            waitForScreen(4);
            press(FIRE);
        }
        // Screen 1 after the second reward is the level-up panel.
        waitForScreen(1);
        press(FIRE);
        // The counter only runs the loop four times, once per quest.
        for (int quest = 216; quest <= 219; quest++) {
            takeQuest();
        }
        press(RIGHT_SOFT);
        press(UP);
        press(FIRE);
        waitForState(PLAY);
        waitFor("Game", "currentMap", 1);
        waitFor("Game", "state", 0);
    }

    Object get(String cls, String name) throws Exception {
        // Only static fields are read (get(null)).
        Field f = Class.forName(cls, true, loader).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    int getInt(String cls, String name) throws Exception {
        return ((Integer) get(cls, name)).intValue();
    }

    int stat(int i) throws Exception {
        return ((int[]) get("Game", "stats"))[i];
    }

    /** A field of an object of the game (its class or a superclass declares it). */
    Object field(Object object, String name) throws Exception {
        // Climbs the superclasses. The NoSuchFieldException is rethrown only when the class with
        // no superclass is reached without a match.
        for (Class k = object.getClass(); ; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                if (k.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    Object game() throws Exception {
        return get("GloftOTSP", "game");
    }

    void press(int key) throws Exception {
        press(key, 300);
    }

    void press(int key, int ms) throws Exception {
        // The key is held for `ms` before release, then given 300 ms more for the game to react.
        call("keyPressed", key);
        Thread.sleep(ms);
        call("keyReleased", key);
        Thread.sleep(300);
    }

    void pointer(String name, int x, int y) throws Exception {
        call(name, x, y);
        Thread.sleep(200);
    }

    void tap(int x, int y) throws Exception {
        pointer("pointerPressed", x, y);
        pointer("pointerReleased", x, y);
    }

    /** A tap just inside an actor's top-left corner on the screen. */
    void tapActor(Object actor) throws Exception {
        // The +5 keeps the tap inside the actor rather than on its edge.
        tap(((Integer) field(actor, "screenX")).intValue() + 5, ((Integer) field(actor, "screenY")).intValue() + 5);
    }

    void drag(int x1, int y1, int x2, int y2) throws Exception {
        pointer("pointerPressed", x1, y1);
        for (int s = 1; s <= 5; s++) {
            // Five steps; a drag from y 20 to 200 passes 56, 92, 128 and 164, then ends at 200.
            pointer("pointerDragged", x1 + (x2 - x1) * s / 5, y1 + (y2 - y1) * s / 5);
        }
        pointer("pointerReleased", x2, y2);
    }

    void call(String name, int... args) throws Exception {
        Class[] types = new Class[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = new Integer(args[i]);
        }
        // The handlers are instance methods of GameLoopCanvas, called on the game object with
        // boxed int arguments.
        Method method = Class.forName("GameLoopCanvas", true, loader).getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(game(), values);
    }

    void waitFor(String cls, String name, int value) throws Exception {
        // Gives up after 300 polls of 100 ms (30 s). The assertion then names the field that never
        // reached the value.
        for (int i = 0; i < 300 && getInt(cls, name) != value; i++) {
            Thread.sleep(100);
        }
        assertEquals(cls + "." + name, value, getInt(cls, name));
    }

    /** Waits until menu screen `menu` (GameLogic's Game.currentMenu; -1 the town) is up, with no other asked for. */
    void waitForScreen(int menu) throws Exception {
        for (int i = 0; i < 300 && settled() != menu; i++) {
            Thread.sleep(100);
        }
        assertEquals("Game.currentMenu", menu, getInt("Game", "currentMenu"));
        // Even once settled, the screen is given 200 ms before keys are sent to it.
        Thread.sleep(200);
    }

    /** The menu screen up with none other asked for (-1: the town, with no screen waiting to open), else -2. */
    int settled() throws Exception {
        int menu = getInt("Game", "currentMenu");
        boolean still = getInt("Game", "pendingState") == -1 && getInt("Game", "nextMenu") == -2
                && (menu >= 0 || getInt("GameLogic", "waitingCount") == 0);
        // A menu counts only in state 2, and the town only in state 0. Anything pending gives -2.
        return still && getInt("Game", "state") == (menu < 0 ? 0 : 2) ? menu : -2;
    }

    /** Takes the quest offered on its panel (fire); each quest window of objectives that then opens (the quests
     * taken show them once the offers are through) is closed with fire. */
    void takeQuest() throws Exception {
        waitFor("Game", "questPage", 2);
        waitForScreen(3);
        press(FIRE);
        for (int i = 0; i < 300; i++) {
            int menu = settled();
            // Stops when the town is back, or when the next quest's offer is up on page 2 for the
            // following takeQuest.
            if (menu == -1 || menu == 3 && getInt("Game", "questPage") == 2) {
                return;
            }
            if (menu == 3) {
                press(FIRE);
            } else {
                Thread.sleep(100);
            }
        }
    }

    /** Fire on each quest window until the town is back: a reward panel pays its quest, an offer is taken, its
     * objectives window closes. */
    void fireThroughQuests() throws Exception {
        // At most 20 presses, then the town must be up.
        for (int i = 0; i < 20 && settled() != -1; i++) {
            press(FIRE);
        }
        waitForScreen(-1);
    }

    /** The town's quests paid by working buildings at rest: 216..219 (a reward panel each) by the first, then 230,
     * which 219 opens, by the second once the player's work is over. */
    void payTownQuests(Object first, Object second) throws Exception {
        waitForScreen(-1);
        for (int quest = 0; quest < 2; quest++) {
            // Waits up to 10 s for the player's queued work to end, so the tap is not taken while
            // he is busy.
            for (int i = 0; i < 100 && field(get("Game", "player"), "queuedAction") != null; i++) {
                Thread.sleep(100);
            }
            tapActor(quest == 0 ? first : second);
            waitForScreen(4);
            fireThroughQuests();
        }
    }

    void waitForState(int state) throws Exception {
        waitFor("GameState", "current", state);
    }
}
