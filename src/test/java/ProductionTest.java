import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A building's work, played from the home town: a tap on the town's workshop (Game.units[1], a building of table
 * 1) sends the player to start its work (Unit.collectOne: state 1), whose timer runs the template's minutes
 * (field 25: one); the work and its timer are saved and come back after a restart; when the timer is over the
 * goods are ready (state 2), and a tap collects them (Unit.deliverOne): 25 coins (fields 22, 23), and the
 * workshop is idle again (state 0).
 */
public class ProductionTest {
    static final int COINS = 0;

    @Test
    public void aWorkshopsWorkRunsItsTimerThroughARestartAndItsGoodsAreCollected() throws Exception {
        Playthrough p = new Playthrough();
        p.toTown();
        p.waitForScreen(-1);
        Object workshop = ((Object[]) p.get("Game", "units"))[1];
        assertEquals(0, p.field(workshop, "state"));
        p.tapActor(workshop);
        // working a building counts for the town's four quests: each reward panel pays its quest
        for (int quest = 216; quest <= 219; quest++) {
            p.waitForScreen(4);
            p.press(Playthrough.FIRE);
        }
        p.waitForScreen(-1);
        waitWhile(p, workshop, 0, 100);
        assertEquals(1, p.field(workshop, "state"));
        long timer = ((Long) p.field(workshop, "timer")).longValue();
        int coins = p.stat(COINS);

        p.restart();
        p.press(Playthrough.LEFT_SOFT);
        p.waitForState(Playthrough.PLAY);
        p.waitFor("Game", "currentMap", 1);
        p.waitForScreen(-1);
        workshop = ((Object[]) p.get("Game", "units"))[1];
        assertEquals(1, p.field(workshop, "state"));
        assertEquals(timer, ((Long) p.field(workshop, "timer")).longValue());
        waitWhile(p, workshop, 1, 900);
        assertEquals(2, p.field(workshop, "state"));
        p.tapActor(workshop);
        for (int i = 0; i < 100 && p.stat(COINS) == coins; i++) {
            Thread.sleep(100);
        }
        assertEquals(coins + 25, p.stat(COINS));
        assertEquals(0, p.field(workshop, "state"));
    }

    /** Waits (up to `tenths` tenths of a second) while the building is in `state`. */
    static void waitWhile(Playthrough p, Object building, int state, int tenths) throws Exception {
        for (int i = 0; i < tenths && ((Integer) p.field(building, "state")).intValue() == state; i++) {
            Thread.sleep(100);
        }
    }
}
