import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The home town's buildings: a tap on a field at work opens its panel (screen 6, menu 15), whose OK buys the upgrade
 * (the next level's price in cash); the main menu's move row enters the move mode (screen 2) after its message,
 * where a tapped building is dragged and placed with fire (back, with nothing picked, leaves the mode), or offered for sale with '*' (screen 12, menu 33: OK
 * sells it for the price its panel shows, paid in coins; its message closes after a second; two are sold in one visit,
 * and back then leaves the mode). After a restart the town is as it was left.
 */
public class BuildingPanelTest {
    @Test
    public void aFieldIsUpgradedTheHouseMovedThenSoldAndTheTownIsKept() throws Exception {
        Playthrough p = new Playthrough();
        p.toTown();
        Object[] units = (Object[]) p.get("Game", "units");
        Object house = units[0], field = units[1];
        // the player works the field, which starts growing (state 1); the town's four quests pay on their panels, and
        // 230, which they open, is paid by working the house
        p.payTownQuests(field, house);
        for (int i = 0; i < 300 && ((Integer) p.field(field, "state")).intValue() != 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, p.field(field, "state"));
        // its panel: OK pays the upgrade (5 cash) and the field takes its next level's template (11)
        p.tapActor(field);
        p.waitFor("Game", "screen", 6);
        int cash = p.stat(1);
        p.press(Playthrough.LEFT_SOFT);
        assertEquals(cash - 5, p.stat(1));
        assertEquals(11, ((Integer) p.field(p.field(field, "template"), "group")).intValue());
        // the house is picked in the move mode, dragged down and placed with fire
        moveMode(p);
        p.tapActor(house);
        assertEquals(house, p.get("Game", "selectedUnit"));
        Thread.sleep(1000);
        int x = ((Integer) p.field(house, "posX")).intValue(), y = ((Integer) p.field(house, "posY")).intValue();
        // The 5-pixel offset puts the finger inside the house's drawn corner, so the drag takes
        // the house.
        int sx = ((Integer) p.field(house, "screenX")).intValue() + 5, sy = ((Integer) p.field(house, "screenY")).intValue() + 5;
        // The vertical drag of 54 pixels moves the house down only: posY grows and posX stays.
        p.drag(sx, sy, sx, sy + 54);
        p.press(Playthrough.FIRE);
        // Placing takes effect after this wait; selectedUnit is then cleared.
        Thread.sleep(1500);
        assertNull(p.get("Game", "selectedUnit"));
        int movedY = ((Integer) p.field(house, "posY")).intValue();
        assertTrue(movedY > y);
        // with nothing picked, back leaves the move mode
        p.press(Playthrough.RIGHT_SOFT);
        assertEquals(0, p.getInt("Game", "screen"));

        restart(p);
        house = ((Object[]) p.get("Game", "units"))[0];
        // After the restart, the house keeps the place it was moved to.
        assertEquals(x, ((Integer) p.field(house, "posX")).intValue());
        assertEquals(movedY, ((Integer) p.field(house, "posY")).intValue());
        assertEquals(11, ((Integer) p.field(p.field(((Object[]) p.get("Game", "units"))[1], "template"), "group")).intValue());
        assertEquals(cash - 5, p.stat(1));
        // the workshop's upgrade (state 13002) ends in its minute (f25); it then waits for its input (state 3)
        field = ((Object[]) p.get("Game", "units"))[1];
        // The upgrade takes about a minute, so up to 90 s is allowed.
        for (int i = 0; i < 900 && ((Integer) p.field(field, "state")).intValue() != 3; i++) {
            Thread.sleep(100);
        }
        assertEquals(3, p.field(field, "state"));
        // the house is picked again, '*' offers it for sale for its price (f10, 5) and OK sells it: the price is paid in
        // coins and its message shows again, and closes after its second
        moveMode(p);
        int coins = p.stat(0);
        sell(p, house, 5);
        // A sold building's slot in Game.units becomes null.
        assertNull(((Object[]) p.get("Game", "units"))[0]);
        assertEquals(coins + 5, p.stat(0));
        assertEquals(7, p.getInt("Game", "messageType"));
        messageCloses(p);
        // in the same visit, the workshop is sold the same way (its panel shows its own price, 3); back then leaves
        // the move mode
        sell(p, field, 3);
        assertNull(((Object[]) p.get("Game", "units"))[1]);
        // Both sales are paid: 5 for the house plus 3 for the workshop.
        assertEquals(coins + 8, p.stat(0));
        messageCloses(p);
        p.press(Playthrough.RIGHT_SOFT);
        p.waitFor("Game", "screen", 0);

        // the town comes back without the house (its buildings take their places in Game.units anew)
        restart(p);
        units = (Object[]) p.get("Game", "units");
        for (int i = 0; i < units.length; i++) {
            assertTrue(units[i] == null || ((Integer) p.field(p.field(units[i], "template"), "group")).intValue() != 4);
        }
    }

    /** In the move mode, the building is picked once the view is still; '*' offers it for sale (screen 12, menu 33),
     * whose panel shows its price, and OK sells it. */
    static void sell(Playthrough p, Object unit, int price) throws Exception {
        // A tap while the camera moves can miss the building; up to 10 s is allowed for the view
        // to settle.
        for (int i = 0; i < 100 && p.get("Game", "cameraMoving").equals(Boolean.TRUE); i++) {
            Thread.sleep(100);
        }
        p.tapActor(unit);
        p.press('*');
        assertEquals(12, p.getInt("Game", "screen"));
        assertEquals(price, p.getInt("Game", "rewardValue"));
        p.press(Playthrough.LEFT_SOFT);
    }

    /** The sale's message (menu 17) closes after its second and stays closed. */
    static void messageCloses(Playthrough p) throws Exception {
        for (int i = 0; i < 300 && ((boolean[]) p.get("Game", "layerVisible"))[17]; i++) {
            Thread.sleep(100);
        }
        // The extra second checks that the message stays closed and is not shown again.
        Thread.sleep(1000);
        assertFalse(((boolean[]) p.get("Game", "layerVisible"))[17]);
        assertFalse(((Boolean) p.get("Game", "messageShown")).booleanValue());
    }

    /** The main menu's move row (3) shows its message; fire on it puts the town in the move mode. */
    static void moveMode(Playthrough p) throws Exception {
        p.press(Playthrough.RIGHT_SOFT, 500);
        for (int i = 0; i < 5; i++) {
            p.press(Playthrough.UP);
        }
        Thread.sleep(1000);
        p.press(Playthrough.UP);
        p.press(Playthrough.DOWN);
        p.press(Playthrough.FIRE);
        // Message type 7 is the move row's message; the next fire closes it and enters the move
        // mode.
        assertEquals(7, p.getInt("Game", "messageType"));
        p.press(Playthrough.FIRE);
        assertEquals(2, p.getInt("Game", "screen"));
    }

    static void restart(Playthrough p) throws Exception {
        p.restart();
        p.press(Playthrough.LEFT_SOFT);
        p.waitForState(Playthrough.PLAY);
        // After the restart, the test waits for state 0 and one more second for the town to be in
        // place before its units are read.
        p.waitFor("Game", "state", 0);
        Thread.sleep(1000);
    }
}
