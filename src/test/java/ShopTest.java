import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The store, played from the home town. The energy that work spends is sold in packs for cash (screen 18: menu
 * 45), offered when a building takes more energy than the player has; a pack that costs more cash than he has
 * opens the currency panel instead. The menu list's first entry is the store's list (screen 11: menu 26). The
 * main menu's coin row opens the currency panel (screen 31: menus 35 and 36), whose packages are bought with real
 * money through the descriptor's billing channel (IAP-BILLING http_2d: the operator's billing, whose stand-in
 * refuses every charge): nothing is granted.
 */
public class ShopTest {
    /**
     * Indices into the player's stats as p.stat reads them. ENERGY is also the upgradeType the
     * energy offer reports, as the assert after the first tap checks.
     */
    static final int CASH = 1, ENERGY = 5;

    @Test
    public void energyPacksAreBoughtWithCashWorkSpendsTheEnergyTheStoreOpensAndCoinsBoughtWithRealMoneyAreRefused() throws Exception {
        Playthrough p = new Playthrough();
        p.toTown();
        // Screen -1 is the play view with no panel open, and every tap below starts from it.
        p.waitForScreen(-1);
        int cash = p.stat(CASH);
        int energy = p.stat(ENERGY);
        // the town's well takes 30 energy, more than the player has: its tap offers the energy packs
        Object well = ((Object[]) p.get("Game", "units"))[5];
        p.tapActor(well);
        p.waitForScreen(18);
        assertEquals(ENERGY, p.getInt("Game", "upgradeType"));
        // the last pack costs 12 cash: too much, the cash panel opens instead; back closes it
        for (int i = 0; i < 3; i++) {
            p.press(Playthrough.RIGHT);
        }
        p.press(Playthrough.FIRE);
        p.waitForScreen(31);
        assertEquals(1, p.getInt("Game", "currencyType"));
        // The refused pack charged nothing.
        assertEquals(cash, p.stat(CASH));
        p.press(Playthrough.RIGHT_SOFT);
        p.waitForScreen(-1);
        // the second pack: 10 energy for 5 cash
        p.tapActor(well);
        p.waitForScreen(18);
        // The offer opens again on its first pack, so one press of right selects the second.
        p.press(Playthrough.RIGHT);
        p.press(Playthrough.FIRE);
        p.waitForScreen(-1);
        assertEquals(cash - 5, p.stat(CASH));
        assertEquals(energy + 10, p.stat(ENERGY));
        // with 30 energy the well is worked, which spends it
        p.tapActor(well);
        // Working takes game time. The energy is polled every 100 ms for at most 100 rounds, about
        // 10 seconds, before the assert.
        for (int i = 0; i < 100 && p.stat(ENERGY) > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, p.stat(ENERGY));

        // closed and started again, the game keeps what was bought and spent
        p.restart();
        // After a restart, left soft on the main menu continues the saved game. Map 1 is the home
        // town.
        p.press(Playthrough.LEFT_SOFT);
        p.waitForState(Playthrough.PLAY);
        p.waitFor("Game", "currentMap", 1);
        p.waitForScreen(-1);
        assertEquals(cash - 5, p.stat(CASH));
        assertEquals(0, p.stat(ENERGY));

        // the town's menu opens on its list row; fire opens the list, whose first entry is the store's list
        // (screen 11): right turns its tabs, down scrolls them; back goes back to the list, then to the town
        int[] stats = (int[]) ((int[]) p.get("Game", "stats")).clone();
        p.press(Playthrough.RIGHT_SOFT, 500);
        p.press(Playthrough.FIRE);
        p.waitForScreen(9);
        p.press(Playthrough.FIRE);
        p.waitForScreen(11);
        p.press(Playthrough.RIGHT);
        assertEquals(1, p.getInt("Game", "listTab"));
        p.press(Playthrough.DOWN);
        assertTrue(p.getInt("Game", "scrollPos") > 0);
        p.press(Playthrough.RIGHT_SOFT);
        p.waitForScreen(9);
        p.press(Playthrough.RIGHT_SOFT);
        p.waitForScreen(-1);
        // the town's menu is still open: up twice is its coin row
        p.press(Playthrough.UP);
        p.press(Playthrough.UP);
        // Row 13 of the town menu is its coin row.
        assertEquals(13, ((byte[]) p.get("Game", "menuSelection"))[0]);
        p.press(Playthrough.FIRE);
        p.waitForScreen(31);
        assertEquals(0, p.getInt("Game", "currencyType"));
        assertEquals(4, p.getInt("Game", "offerCount"));
        // right picks the second package, fire buys it: the game's billing (Session) asks the operator, who refuses:
        // the purchase ends refused (screen 36, the billing panel 64)
        p.press(Playthrough.RIGHT);
        assertEquals(1, p.getInt("Game", "selectedOffer"));
        p.press(Playthrough.FIRE);
        p.waitForScreen(36);
        assertEquals(9, p.getInt("Game", "billingState"));
        // back goes to the currency panel, whose offers are hidden after the refusal; back closes it
        p.press(Playthrough.RIGHT_SOFT);
        p.waitForScreen(31);
        assertFalse(((Boolean) p.get("Game", "offersVisible")).booleanValue());
        p.press(Playthrough.RIGHT_SOFT);
        p.waitForScreen(-1);
        // Closing the panel resets billingState from 9 to 0.
        assertEquals(0, p.getInt("Game", "billingState"));
        assertArrayEquals(stats, (int[]) p.get("Game", "stats"));
        assertFalse(((Boolean) p.get("Game", "fullVersion")).booleanValue());
    }
}
