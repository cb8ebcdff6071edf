import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * The home town's areas (4 x 4 of 14 x 14 tiles; 5, 6 and 10 open): a tap on a closed area beside an open one
 * opens its panel (screen 8, menu 29) with its price (the rules': 100 coins and 60 wood, or 8 cash); fire pays
 * the coins and wood (also when the panel was opened during the player's walk, which ends below it), the left soft
 * key the cash, and the area opens while its reveal plays; fire with too little
 * wood does nothing; an area beside no open one is not offered; the areas opened stay open after a restart.
 */
public class RegionTest {
    Playthrough p;

    /** A tap on the tile (col, row) where the camera now shows it. */
    void tapTile(int col, int row) throws Exception {
        // Isometric tiles 36 wide and 18 high, so +9 aims at the tile's middle. The camera is
        // fixed point, and >> 8 gives pixels. For tile (20, 23), x is originX - 54.
        int x = p.getInt("Game", "originX") + (col - row) * 18 - (p.getInt("Game", "cameraX") >> 8);
        int y = p.getInt("Game", "originY") + (col + row) * 9 + 9 - (p.getInt("Game", "cameraY") >> 8);
        p.tap(x, y);
    }

    /** The area's panel opens for the tapped tile's area. */
    void openPanel(int col, int row, int area) throws Exception {
        // The area is (row / 14) * 4 + col / 14, so tile (12, 30) is in area 8.
        tapTile(col, row);
        p.waitForScreen(-1);
        assertEquals(8, p.getInt("Game", "screen"));
        assertEquals(area, p.getInt("Game", "selectedTile"));
    }

    /** The area opens: its reveal runs its seven steps, then ends. */
    void revealed(int area) throws Exception {
        assertEquals(1, ((byte[]) p.get("Game", "tileUnlocked"))[area]);
        // Seven reveal steps, then revealTile -1 ends it.
        p.waitFor("Game", "revealStep", 7);
        p.waitFor("Game", "revealTile", -1);
        assertEquals(0, p.getInt("Game", "screen"));
        Thread.sleep(1000);
    }

    @Test
    public void aClosedAreaBesideAnOpenOneIsBoughtInCoinsAndWoodOrCashAndStaysOpen() throws Exception {
        p = new Playthrough();
        p.toTown();
        p.waitForScreen(-1);
        int coins = p.stat(0), wood = p.stat(8), cash = p.stat(1);
        // a tap on open ground in area 5 sets the player off on a walk of about a second; area 9 (beside 5 and 10),
        // tapped at once, opens its panel with the price while he walks; once the walk is over, fire pays the coins
        // and the wood
        tapTile(20, 23);
        // Tile (27, 30) is in area 9. It is tapped straight away, before the walk to (20, 23)
        // ends.
        tapTile(27, 30);
        Object player = p.get("Game", "player");
        assertNotNull(p.field(player, "queuedAction"));
        p.waitForScreen(-1);
        assertEquals(8, p.getInt("Game", "screen"));
        assertEquals(9, p.getInt("Game", "selectedTile"));
        assertEquals(100, p.getInt("Game", "repairCoinCost"));
        assertEquals(60, p.getInt("Game", "repairWoodCost"));
        assertEquals(8, p.getInt("Game", "repairCashCost"));
        for (int i = 0; i < 100 && p.field(player, "queuedAction") != null; i++) {
            Thread.sleep(100);
        }
        // A further half second after the walk before fire is pressed.
        Thread.sleep(500);
        p.press(Playthrough.FIRE);
        assertEquals(coins - 100, p.stat(0));
        assertEquals(wood - 60, p.stat(8));
        revealed(9);
        // area 8, beside 9 now: the wood left is too little, fire is refused; the cash is enough
        openPanel(12, 30, 8);
        p.press(Playthrough.FIRE);
        // The panel stays on screen 8, area 8 stays closed and the coins are untouched.
        assertEquals(8, p.getInt("Game", "screen"));
        assertEquals(0, ((byte[]) p.get("Game", "tileUnlocked"))[8]);
        assertEquals(coins - 100, p.stat(0));
        p.press(Playthrough.LEFT_SOFT);
        assertEquals(cash - 8, p.stat(1));
        revealed(8);

        BuildingPanelTest.restart(p);
        byte[] open = (byte[]) p.get("Game", "tileUnlocked");
        assertEquals(1, open[8]);
        assertEquals(1, open[9]);
        assertEquals(cash - 8, p.stat(1));
        // the view is dragged down to area 15, beside no open area: its tap opens no panel
        p.drag(160, 20, 160, 200);
        p.drag(160, 20, 160, 200);
        Thread.sleep(500);
        tapTile(46, 46);
        Thread.sleep(1000);
        assertEquals(0, p.getInt("Game", "screen"));
        // selectedTile -1: no area was picked.
        assertEquals(-1, p.getInt("Game", "selectedTile"));
    }
}
