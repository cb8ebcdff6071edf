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
 * menu, OK starts a new game on map 0, whose quests are taken, worked and paid; its side panel then travels to the
 * home town, where back opens and closes the main menu, a tap sends the player to a building and a drag scrolls
 * the view; closed and started again, the game goes on in the town.
 */
public class StartTest {
    static final int MAIN_MENU = 5;
    static final int PLAY = 16;

    ClassLoader loader;

    @Test
    public void aNewPlayerPlaysTheFirstMapsQuestsIntoTheTownPlayedWithThePointerWhichComesBackAfterARestart() throws Exception {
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
        press(game, -6, 300);
        waitForState(PLAY);
        assertEquals(0, ((Integer) get("Game", "currentMap")).intValue());
        assertTrue(((Boolean) get("Game", "tutorialMode")).booleanValue());
        int frames = ((Integer) get("GameLoopCanvas", "frameCount")).intValue();
        Thread.sleep(1000);
        assertTrue(((Integer) get("GameLoopCanvas", "frameCount")).intValue() > frames);
        // map 0's quests in turn: each is offered on its panel (GameLogic's screen 3), fire takes it and fire
        // closes its objectives; a tap on a building sends the player to work it, which counts the objective, and
        // the reward panel (screen 4) pays it; the second reward raises the level (the level-up panel, screen 1)
        for (int quest = 0; quest < 2; quest++) {
            waitFor("Game", "currentMenu", 3);
            press(game, -5, 500);
            press(game, -5, 500);
            assertEquals(-1, ((Integer) get("Game", "currentMenu")).intValue());
            int coins = stat(0);
            Object house = ((Object[]) get("Game", "units"))[quest];
            int x = ((Integer) field(house, "screenX")).intValue() + 5, y = ((Integer) field(house, "screenY")).intValue() + 5;
            pointer(game, "pointerPressed", x, y);
            pointer(game, "pointerReleased", x, y);
            assertTrue(field(house, "owner") != null);
            waitFor("Game", "currentMenu", 4);
            press(game, -5, 500);
            assertEquals(coins + 50, stat(0) - (quest == 1 ? 1000 : 0));
            assertEquals(10 * (quest + 1), stat(2));
        }
        assertEquals(1, ((Integer) get("Game", "currentMenu")).intValue());
        assertEquals(2, ((Integer) get("Game", "playerLevel")).intValue());
        press(game, -5, 500);
        // the tutorial is over, and the map's quests: its side panel (46) takes the keys; back opens its list, up
        // goes to its home row, fire travels to the home town
        assertEquals(17, ((Integer) get("Game", "levelId")).intValue());
        assertEquals(Boolean.FALSE, get("Game", "tutorialMode"));
        waitFor("Game", "currentMenu", 3);
        press(game, -5, 500);
        press(game, -5, 500);
        press(game, -7, 300);
        press(game, -1, 300);
        press(game, -5, 300);
        waitForState(PLAY);
        waitFor("Game", "currentMap", 1);
        // the home town's screen (0) shows the HUD (3), the main menu's tabs (8) and the friends' bar (9);
        // the back soft key opens the main menu (MenuRenderer.handleMainMenuKey: state 0 -> 4 -> 5) and closes it
        assertEquals(0, ((Integer) get("Game", "screen")).intValue());
        boolean[] visible = (boolean[]) get("Game", "layerVisible");
        assertTrue(visible[3] && visible[8] && visible[9]);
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
        int coins = stat(0);

        // the phone closes the app; started again with the same record store, OK goes on in the home town
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        common.initMIDlet(true);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitForState(MAIN_MENU);
        press(get("GloftOTSP", "game"), -6, 300);
        waitForState(PLAY);
        assertEquals(1, ((Integer) get("Game", "currentMap")).intValue());
        assertEquals(coins, stat(0));
        assertEquals(2, ((Integer) get("Game", "playerLevel")).intValue());
    }

    int stat(int i) throws Exception {
        return ((int[]) get("Game", "stats"))[i];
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
        Thread.sleep(300);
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

    void waitFor(String cls, String name, int value) throws Exception {
        for (int i = 0; i < 300 && ((Integer) get(cls, name)).intValue() != value; i++) {
            Thread.sleep(100);
        }
        assertEquals(value, ((Integer) get(cls, name)).intValue());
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
