import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The goods' sale, played from the home town: two houses bought from the catalog and not placed (back) stay in the
 * inventory (the town's menu's row 4: screen 14, menu 31), whose arrows move the cursor (Game.cursors[3]) over
 * them; fire asks to sell the one under it (state 20, menu 30) for its price (f10); back keeps it, fire sells it.
 * With nothing left, fire does nothing; back closes the inventory.
 */
public class InventoryTest {
    @Test
    public void theInventorysGoodsArePickedWithTheArrowsAndSoldForTheirPrice() throws Exception {
        Playthrough p = new Playthrough();
        p.toTown();
        p.waitForScreen(-1);
        // the catalog's first cell, then the one under it: each is paid, then not placed (back)
        for (int i = 0; i < 2; i++) {
            townMenu(p);
            p.press(Playthrough.FIRE);
            p.waitForScreen(0);
            p.press(Playthrough.RIGHT);
            if (i == 1) {
                p.press(Playthrough.DOWN);
            }
            p.press(Playthrough.FIRE);
            p.waitFor("Game", "screen", 16);
            // Back without placing keeps the building in the inventory.
            p.press(Playthrough.RIGHT_SOFT);
            p.waitFor("Game", "screen", 0);
        }
        // The array the game itself updates: the later asserts read the same object after each
        // sale.
        int[] counts = (int[]) p.get("Game", "inventoryCounts");
        assertEquals(1, counts[0]);
        assertEquals(1, counts[1]);
        int coins = p.stat(0);
        // the inventory (up from the store row turns to the first page: its row 4): down goes to the second house,
        // fire asks for its price (10), back keeps it
        townMenu(p);
        // Gives the menu time to open before the arrows are pressed.
        Thread.sleep(1000);
        p.press(Playthrough.UP);
        p.press(Playthrough.DOWN);
        p.press(Playthrough.DOWN);
        p.press(Playthrough.FIRE);
        p.waitForScreen(14);
        p.press(Playthrough.DOWN);
        p.press(Playthrough.FIRE);
        p.waitForScreen(20);
        assertEquals(1, p.getInt("Game", "sellIndex"));
        assertEquals(10, p.getInt("Game", "sellPrice"));
        p.press(Playthrough.RIGHT_SOFT);
        p.waitForScreen(14);
        assertEquals(1, counts[1]);
        assertEquals(coins, p.stat(0));
        // fire again, and fire sells it; then the first, for 5
        p.press(Playthrough.DOWN);
        p.press(Playthrough.FIRE);
        p.waitForScreen(20);
        p.press(Playthrough.FIRE);
        p.waitForScreen(14);
        assertEquals(0, counts[1]);
        // The second house sells for 10, then the first for 5: coins + 15 in all.
        assertEquals(coins + 10, p.stat(0));
        p.press(Playthrough.FIRE);
        p.waitForScreen(20);
        assertEquals(5, p.getInt("Game", "sellPrice"));
        p.press(Playthrough.FIRE);
        p.waitForScreen(14);
        assertEquals(0, counts[0]);
        assertEquals(coins + 15, p.stat(0));
        // nothing left: fire asks nothing; back closes the inventory
        p.press(Playthrough.FIRE);
        p.waitForScreen(14);
        p.press(Playthrough.RIGHT_SOFT);
        p.waitForScreen(-1);
    }

    /** The town's menu opened (back: it may first close what is left of it) and up to its store row. */
    static void townMenu(Playthrough p) throws Exception {
        // Up to three backs 500 ms apart, until the menu is open (state 5).
        for (int i = 0; i < 3 && p.getInt("Game", "mainMenuState") != 5; i++) {
            p.press(Playthrough.RIGHT_SOFT, 500);
        }
        // Five presses up, unchecked, to reach the store row.
        for (int i = 0; i < 5; i++) {
            p.press(Playthrough.UP);
        }
    }
}
