import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A building's finish panel (state 28, menu 60): '*' on the panel of the workshop at work opens it with the prices
 * of its work done at once; back returns to the workshop's panel; OK pays its cash price (3) and the work is done
 * (state 2), so its panel, which shows a building at work, closes. With less cash than that (5 went on an energy
 * pack), OK is refused: the currency panel opens and the work goes on; fire pays its price in balance 8
 * (Unit.getCost: the workers the workshop takes, none) and the work is done.
 */
public class FinishPanelTest {
    @Test
    public void theWorkshopsWorkIsFinishedForCashOrRefusedForTooLittleOrFinishedFromBalance8() throws Exception {
        Playthrough p = new Playthrough();
        p.toTown();
        p.waitForScreen(-1);
        // the well offers the energy packs: fire buys the second (5 cash)
        p.tapActor(((Object[]) p.get("Game", "units"))[5]);
        p.waitForScreen(18);
        p.press(Playthrough.RIGHT);
        p.press(Playthrough.FIRE);
        p.waitForScreen(-1);
        Object field = ((Object[]) p.get("Game", "units"))[1];
        p.payTownQuests(field, ((Object[]) p.get("Game", "units"))[0]);
        // State 1: the field is at work.
        waitForState(p, field, 1);
        p.tapActor(field);
        p.waitFor("Game", "screen", 6);
        // Cash left after the 5-cash energy pack.
        int cash = p.stat(1);
        p.press('*');
        p.waitForScreen(28);
        p.press(Playthrough.RIGHT_SOFT);
        p.waitForScreen(-1);
        // Back returns to the field's panel (screen 6), and the work goes on (state 1).
        assertEquals(6, p.getInt("Game", "screen"));
        assertEquals(1, p.field(field, "state"));
        p.press('*');
        p.waitForScreen(28);
        p.press(Playthrough.LEFT_SOFT);
        // OK takes the cash price of 3 at once.
        assertEquals(cash - 3, p.stat(1));
        waitForState(p, field, 2);
        p.waitFor("Game", "screen", 0);
        // its goods collected, it is worked again; 2 cash are too little: OK opens the currency panel
        for (int state = 0; state <= 1; state++) {
            p.waitForScreen(-1);
            p.tapActor(field);
            waitForState(p, field, state);
        }
        p.waitForScreen(-1);
        p.tapActor(field);
        p.waitFor("Game", "screen", 6);
        p.press('*');
        p.waitForScreen(28);
        p.press(Playthrough.LEFT_SOFT);
        p.waitForScreen(31);
        // Currency type 1 is cash; nothing is paid and the work stays in state 1.
        assertEquals(1, p.getInt("Game", "currencyType"));
        assertEquals(cash - 3, p.stat(1));
        assertEquals(1, p.field(field, "state"));
        p.press(Playthrough.RIGHT_SOFT);
        p.waitForScreen(-1);
        // fire pays the work in balance 8
        int balance8 = p.stat(8);
        p.tapActor(field);
        p.waitFor("Game", "screen", 6);
        p.press('*');
        p.waitForScreen(28);
        p.press(Playthrough.FIRE);
        waitForState(p, field, 2);
        // Balance 8 is unchanged: the cost counts the workers the workshop takes, and there are
        // none.
        assertEquals(balance8, p.stat(8));
        assertEquals(cash - 3, p.stat(1));
    }

    static void waitForState(Playthrough p, Object unit, int state) throws Exception {
        // Up to 30 s (300 × 100 ms) before the assertion reports the state reached.
        for (int i = 0; i < 300 && ((Integer) p.field(unit, "state")).intValue() != state; i++) {
            Thread.sleep(100);
        }
        assertEquals(state, p.field(unit, "state"));
    }
}
