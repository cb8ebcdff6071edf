import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A building's finish panel (state 28, menu 60): '*' on the panel of the workshop at work opens it with the prices
 * of its work done at once; back returns to the workshop's panel; OK pays its cash price (3) and the work is done
 * (state 2), so its panel, which shows a building at work, closes.
 */
public class FinishPanelTest {
    @Test
    public void theWorkshopsWorkIsFinishedForCash() throws Exception {
        Playthrough p = new Playthrough();
        p.toTown();
        Object field = ((Object[]) p.get("Game", "units"))[1];
        p.payTownQuests(field, ((Object[]) p.get("Game", "units"))[0]);
        for (int i = 0; i < 300 && ((Integer) p.field(field, "state")).intValue() != 1; i++) {
            Thread.sleep(100);
        }
        p.tapActor(field);
        p.waitFor("Game", "screen", 6);
        int cash = p.stat(1);
        p.press('*');
        p.waitForScreen(28);
        p.press(Playthrough.RIGHT_SOFT);
        p.waitForScreen(-1);
        assertEquals(6, p.getInt("Game", "screen"));
        assertEquals(1, p.field(field, "state"));
        p.press('*');
        p.waitForScreen(28);
        p.press(Playthrough.LEFT_SOFT);
        assertEquals(cash - 3, p.stat(1));
        for (int i = 0; i < 300 && ((Integer) p.field(field, "state")).intValue() != 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, p.field(field, "state"));
        p.waitFor("Game", "screen", 0);
    }
}
