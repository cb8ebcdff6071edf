import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts GloftOTSP as README's Headless command does (MicroEmulator loads the MIDlet with its own class loader,
 * so the game's state is read through that loader) and plays it as a player would: the loading ends in the main
 * menu, OK starts the game, and the town loads, back opens and closes its main menu;
 * a tap sends the player to a building and a drag scrolls the view.
 */
public class StartTest {
    static final int MAIN_MENU = 5;
    static final int PLAY = 16;

    ClassLoader loader;

    @Test
    public void theGameLoadsToItsMainMenuAndOkTakesItIntoTheTownPlayedWithThePointer() throws Exception {
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common) field.get(new Headless());
        ArrayList params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        params.add("GloftOTSP");
        common.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();

        waitForState(MAIN_MENU);
        Object game = get("GloftOTSP", "game");
        // past the tutorial's steps (GameController.loadStage 312) the game loads the home town, map 1
        Field level = Class.forName("Game", true, loader).getDeclaredField("levelId");
        level.setAccessible(true);
        level.setInt(null, 17);
        press(game, -6, 300);
        waitForState(PLAY);
        assertTrue(((Object[]) get("Game", "units")).length > 0);
        int frames = ((Integer) get("GameLoopCanvas", "frameCount")).intValue();
        Thread.sleep(1000);
        assertTrue(((Integer) get("GameLoopCanvas", "frameCount")).intValue() > frames);
        assertEquals(PLAY, ((Integer) get("GameState", "current")).intValue());
        // the map's first quest is offered on its panel (GameLogic's screen 3): fire takes it on
        assertEquals(3, ((Integer) get("Game", "currentMenu")).intValue());
        press(game, -5, 500);
        assertEquals(-1, ((Integer) get("Game", "currentMenu")).intValue());
        // the home town's screen (0) shows the HUD (3), the main menu's tabs (8) and the friends' bar (9);
        // the back soft key opens the main menu (MenuRenderer.handleMainMenuKey: state 0 -> 4 -> 5) and closes it
        assertEquals(0, ((Integer) get("Game", "screen")).intValue());
        assertTrue(((boolean[]) get("Game", "layerVisible"))[8]);
        press(game, -7, 500);
        assertEquals(5, ((Integer) get("Game", "mainMenuState")).intValue());
        press(game, -7, 500);
        assertEquals(0, ((Integer) get("Game", "mainMenuState")).intValue());
        // the town is played with the pointer: a tap on a building sends the player to it (GameController.handleTouch,
        // Unit.interact), and a drag scrolls the view (GameLogic.updateFollowCamera)
        Object house = ((Object[]) get("Game", "units"))[0];
        int x = ((Integer) field(house, "screenX")).intValue() + 5, y = ((Integer) field(house, "screenY")).intValue() + 5;
        pointer(game, "pointerPressed", x, y);
        pointer(game, "pointerReleased", x, y);
        assertTrue(field(house, "owner") != null);
        int cameraX = ((Integer) get("Game", "cameraX")).intValue();
        pointer(game, "pointerPressed", 300, 200);
        for (x = 280; x >= 200; x -= 20) pointer(game, "pointerDragged", x, 200);
        pointer(game, "pointerReleased", 200, 200);
        assertTrue(((Integer) get("Game", "cameraX")).intValue() < cameraX);
    }

    Object get(String cls, String name) throws Exception {
        Field f = Class.forName(cls, true, loader).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    void press(Object game, int key, int ms) throws Exception {
        Class canvas = Class.forName("GameLoopCanvas", true, loader);
        Method pressed = canvas.getDeclaredMethod("keyPressed", new Class[] {int.class});
        Method released = canvas.getDeclaredMethod("keyReleased", new Class[] {int.class});
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(game, new Object[] {new Integer(key)});
        Thread.sleep(ms);
        released.invoke(game, new Object[] {new Integer(key)});
    }

    void pointer(Object game, String name, int x, int y) throws Exception {
        Method method = Class.forName("GameLoopCanvas", true, loader).getDeclaredMethod(name, new Class[] {int.class, int.class});
        method.setAccessible(true);
        method.invoke(game, new Object[] {new Integer(x), new Integer(y)});
        Thread.sleep(200);
    }

    Object field(Object actor, String name) throws Exception {
        Field f = Class.forName("Actor", true, loader).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(actor);
    }

    void waitForState(int state) throws Exception {
        for (int i = 0; i < 600; i++) {
            Object current = get("GameState", "current");
            if (((Integer) current).intValue() == state) {
                return;
            }
            Thread.sleep(100);
        }
        assertEquals(state, ((Integer) get("GameState", "current")).intValue());
    }
}
