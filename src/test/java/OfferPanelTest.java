import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * A building's offer panel (state 19, menu 47), played in the home town: its workplace (Game.units[4], table 8)
 * waits in its countdown for 6 workers, more than the town's houses give (Game.statusValues[1]: none); its tap
 * offers the houses the code picks (MenuScreen.loadSecondaryOffers: one for coins, one for cash). Back closes it;
 * the cash house costs more than the player has and is refused; the coin house is paid and placed.
 */
public class OfferPanelTest {
    @Test
    public void aWorkplaceShortOfWorkersOffersHousesOneIsRefusedOneIsPaidAndPlaced() throws Exception {
        Playthrough p = new Playthrough();
        p.toTown();
        p.waitForScreen(-1);
        // the town's four quests count the first building worked, 230 the next: their reward panels are paid first
        Object[] units = (Object[]) p.get("Game", "units");
        p.payTownQuests(units[1], units[0]);
        Object workplace = ((Object[]) p.get("Game", "units"))[4];
        assertEquals(0, ((int[]) p.get("Game", "statusValues"))[1]);
        p.tapActor(workplace);
        p.waitForScreen(19);
        assertEquals(1, p.getInt("Game", "offerType"));
        assertEquals(4, ((Integer) p.field(p.get("Game", "altOfferOne"), "group")).intValue());
        assertEquals(8, ((Integer) p.field(p.get("Game", "altOfferTwo"), "group")).intValue());
        p.press(Playthrough.RIGHT_SOFT);
        p.waitForScreen(-1);
        // again: right picks the cash house (20 cash, the player has 10): OK is refused
        int coins = p.stat(0), cash = p.stat(1);
        p.tapActor(workplace);
        p.waitForScreen(19);
        p.press(Playthrough.RIGHT);
        p.press(Playthrough.LEFT_SOFT);
        p.waitForScreen(19);
        assertEquals(cash, p.stat(1));
        // left picks the coin house: OK pays 10 coins and places it (screen 1) where it fits; fire builds it there
        p.press(Playthrough.LEFT);
        p.press(Playthrough.LEFT_SOFT);
        p.waitFor("Game", "screen", 1);
        assertEquals(coins - 10, p.stat(0));
        Object house = p.get("Game", "selectedUnit");
        assertEquals(4, ((Integer) p.field(p.field(house, "template"), "group")).intValue());
        for (int i = 0; i < 10 && (((Integer) p.field(house, "flags3")).intValue() & 2) == 0; i++) {
            p.tap(240, 80);
        }
        p.press(Playthrough.FIRE);
        p.waitFor("Game", "screen", 0);
        assertSame(house, ((Object[]) p.get("Game", "units"))[(Integer) p.field(house, "handle")]);
    }
}
