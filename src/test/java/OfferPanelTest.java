import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * A building's offer panel (state 19, menu 47), played in the home town: its workplace (Game.units[4], table 8)
 * waits in its countdown for 6 workers, more than the town's houses give (Game.statusValues[1]: none); its tap
 * offers the houses the code picks (MenuScreen.loadSecondaryOffers: one for coins, one for cash). Back closes it;
 * the cash house costs more than the player has and is refused; the coin house is paid and placed. Before it,
 * the stat-3 case: a ready building that would pass stat 3's cap offers the decorations that make up the excess
 * (loadPrimaryOffers); back closes it, the coin one is paid and taken to placing, fire puts it down, and it stands
 * and raises the cap, so that the building's tap then gives its 40; the cap is kept after a restart.
 */
public class OfferPanelTest {
    /**
     * A single run, because each step builds on the town the previous step left: quests paid, stat
     * 3's cap raised, coins spent.
     */
    @Test
    public void aBuildingOverStat3sCapOffersDecorationsAWorkplaceShortOfWorkersOffersHousesOneIsRefusedOneIsPaidAndPlaced() throws Exception {
        Playthrough p = new Playthrough();
        p.toTown();
        p.waitForScreen(-1);
        // the town's four quests count the first building worked, 230 the next: their reward panels are paid first
        Object[] units = (Object[]) p.get("Game", "units");
        p.payTownQuests(units[1], units[0]);
        // building 20 (Game.units[2], ready) would give 40 of stat 3, which has 20 of its cap 50: its tap offers the
        // decorations for the 10 over (MenuScreen.loadPrimaryOffers: 300 for coins, 301 for cash); back closes it
        Object building = ((Object[]) p.get("Game", "units"))[2];
        p.tapActor(building);
        p.waitForScreen(19);
        // offerType 0 is the decoration offer; offerLevel is the excess, 20 + 40 - 50 = 10.
        assertEquals(0, p.getInt("Game", "offerType"));
        assertEquals(10, p.getInt("Game", "offerLevel"));
        assertEquals(300, group(p, p.get("Game", "offerOne")));
        assertEquals(301, group(p, p.get("Game", "offerTwo")));
        p.press(Playthrough.RIGHT_SOFT);
        p.waitForScreen(-1);
        // again: OK takes the coin decoration, pays 10 coins and places it; fire puts it down, the town goes on
        int coins = p.stat(0);
        p.tapActor(building);
        p.waitForScreen(19);
        p.press(Playthrough.LEFT_SOFT);
        p.waitFor("Game", "screen", 1);
        // The coins are checked as soon as screen 1 opens, so they are paid before the decoration
        // is placed, not when it is put down.
        assertEquals(coins - 10, p.stat(0));
        assertEquals(1, BoardGameTest.owned(p, 300));
        Object decoration = place(p, 300);
        p.waitForScreen(-1);
        // put down, it stands (it is built at once: no build action takes it away), its copy is used up from the
        // inventory and its bonus counts (f23 10 of Game.bonusValues[f22 0])
        Thread.sleep(3000);
        assertTrue(Arrays.asList((Object[]) p.get("Game", "units")).contains(decoration));
        assertEquals(0, BoardGameTest.owned(p, 300));
        assertEquals(10, ((int[]) p.get("Game", "bonusValues"))[0]);
        // which raises stat 3's cap by the 10 over: the building's tap offers nothing now, it gives its 40
        assertEquals(60, ((int[]) p.get("Game", "statLimits"))[3]);
        p.tapActor(building);
        // Waits up to 10 s for stat 3 to reach 60, failing at once if the tap opens the offer
        // panel (screen 19) instead of giving.
        for (int i = 0; i < 100 && p.stat(3) != 60; i++) {
            assertTrue(p.getInt("Game", "screen") != 19);
            Thread.sleep(100);
        }
        assertEquals(60, p.stat(3));
        Object workplace = ((Object[]) p.get("Game", "units"))[4];
        assertEquals(0, ((int[]) p.get("Game", "statusValues"))[1]);
        p.tapActor(workplace);
        p.waitForScreen(19);
        assertEquals(1, p.getInt("Game", "offerType"));
        assertEquals(4, group(p, p.get("Game", "altOfferOne")));
        assertEquals(8, group(p, p.get("Game", "altOfferTwo")));
        p.press(Playthrough.RIGHT_SOFT);
        p.waitForScreen(-1);
        // again: right picks the cash house (20 cash, the player has 10): OK is refused
        coins = p.stat(0);
        int cash = p.stat(1);
        p.tapActor(workplace);
        p.waitForScreen(19);
        p.press(Playthrough.RIGHT);
        p.press(Playthrough.LEFT_SOFT);
        // The refused OK leaves the panel up, and the cash is unchanged.
        p.waitForScreen(19);
        assertEquals(cash, p.stat(1));
        // left picks the coin house: OK pays 10 coins and places it (screen 1) where it fits; fire builds it there
        p.press(Playthrough.LEFT);
        p.press(Playthrough.LEFT_SOFT);
        p.waitFor("Game", "screen", 1);
        assertEquals(coins - 10, p.stat(0));
        Object house = place(p, 4);
        // A placed unit is stored in Game.units at its own handle.
        assertSame(house, ((Object[]) p.get("Game", "units"))[(Integer) p.field(house, "handle")]);
        // the cap the decoration raised is kept after a restart (the save holds the caps)
        BuildingPanelTest.restart(p);
        assertEquals(60, ((int[]) p.get("Game", "statLimits"))[3]);
        assertEquals(10, ((int[]) p.get("Game", "bonusValues"))[0]);
    }

    /**
     * Offer records and unit templates both carry their table number in `group`.
     */
    static int group(Playthrough p, Object record) throws Exception {
        return ((Integer) p.field(record, "group")).intValue();
    }

    /** The offer taken is placed (screen 1): taps move it until it fits, fire puts it down there. */
    static Object place(Playthrough p, int group) throws Exception {
        // The unit being placed is the offer just taken, so its template's group must be the one
        // offered.
        Object unit = p.get("Game", "selectedUnit");
        assertEquals(group, group(p, p.field(unit, "template")));
        // At most 10 taps at (240, 80), stopping once bit 2 of flags3 is set. If it never is, fire
        // is pressed anyway, and the wait for screen 0 fails.
        for (int i = 0; i < 10 && (((Integer) p.field(unit, "flags3")).intValue() & 2) == 0; i++) {
            p.tap(240, 80);
        }
        p.press(Playthrough.FIRE);
        p.waitFor("Game", "screen", 0);
        return unit;
    }
}
