import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Building in the home town, played as a user does (Playthrough): the store's catalog, buying and placing.
 */
public class BuildingTest {
    Playthrough game;

    /** The town's menu (back opens it), up to its store row, fire: the catalog (menu screen 0). */
    void openCatalog() throws Exception {
        // Back only when the menu is not already open (state 5), so a second press cannot close it
        // again.
        if (game.getInt("Game", "mainMenuState") != 5) {
            game.press(Playthrough.RIGHT_SOFT);
        }
        // At most five presses up, stopping as soon as selection slot 0 reads 11, the store row.
        for (int i = 0; i < 5 && ((byte[]) game.get("Game", "menuSelection"))[0] != 11; i++) {
            game.press(Playthrough.UP);
        }
        game.press(Playthrough.FIRE);
        game.waitForScreen(0);
    }

    /** The building picked up from the catalog goes where the map is tapped until it fits; fire places it and the
     * player builds it. Returns it. */
    Object place() throws Exception {
        game.waitFor("Game", "screen", 16);
        Object unit = game.get("Game", "selectedUnit");
        // Bit 2 of flags3 is set once the building fits where it stands; each tap at (240, 80)
        // moves it, for up to ten tries.
        for (int i = 0; i < 10 && (((Integer) game.field(unit, "flags3")).intValue() & 2) == 0; i++) {
            game.tap(240, 80);
        }
        game.press(Playthrough.FIRE);
        game.waitFor("Game", "screen", 0);
        // owner is set while the player builds it and cleared when the building is done: up to 10
        // s (100 × 100 ms) for it to appear, then up to 30 s for it to go.
        for (int i = 0; i < 100 && game.field(unit, "owner") == null; i++) {
            Thread.sleep(100);
        }
        for (int i = 0; i < 300 && game.field(unit, "owner") != null; i++) {
            Thread.sleep(100);
        }
        return unit;
    }

    @Test
    public void theCatalogSellsTwoBuildingsThatArePlacedAndKeptAndRefusesOneTooDear() throws Exception {
        game = new Playthrough();
        game.toTown();
        int coins = game.stat(0);
        openCatalog();
        // the second column's first cell costs more coins than the player has: the currency panel offers coins
        game.press(Playthrough.RIGHT);
        game.press(Playthrough.RIGHT);
        game.press(Playthrough.FIRE);
        game.waitForScreen(31);
        // Refused: no coins are taken.
        assertEquals(coins, game.stat(0));
        assertEquals("Coin", game.get("Game", "currencyName"));
        game.press(Playthrough.RIGHT_SOFT);
        game.waitForScreen(-1);
        // the first cell, then the one under it: each is paid, then placed and built
        Object[] bought = new Object[2];
        int[] prices = {10, 20};
        for (int i = 0; i < 2; i++) {
            openCatalog();
            game.press(Playthrough.RIGHT);
            if (i == 1) {
                game.press(Playthrough.DOWN);
            }
            game.press(Playthrough.FIRE);
            coins -= prices[i];
            assertEquals(coins, game.stat(0));
            bought[i] = place();
            // The unit's handle indexes Game.units, so the built building is the one registered
            // there.
            assertSame(bought[i], ((Object[]) game.get("Game", "units"))[(Integer) game.field(bought[i], "handle")]);
        }
        int[] groups = {(Integer) game.field(game.field(bought[0], "template"), "group"),
                (Integer) game.field(game.field(bought[1], "template"), "group")};
        // Read before the restart: afterwards the kept buildings are new objects, matched only by
        // template group and posX.
        int x = (Integer) game.field(bought[1], "posX");
        game.restart();
        game.press(Playthrough.LEFT_SOFT);
        game.waitForState(Playthrough.PLAY);
        game.waitFor("Game", "currentMap", 1);
        game.waitForScreen(-1);
        // Coins spent on both buildings survive the restart.
        assertEquals(coins, game.stat(0));
        Object[] units = (Object[]) game.get("Game", "units");
        for (int i = 0; i < 2; i++) {
            Object kept = null;
            for (Object unit : units) {
                if (unit != null && (Integer) game.field(game.field(unit, "template"), "group") == groups[i]
                        && (Integer) game.field(unit, "posX") == (i == 1 ? x : (Integer) game.field(bought[0], "posX"))) {
                    kept = unit;
                }
            }
            assertNotNull("building " + groups[i] + " kept", kept);
        }
    }
}
