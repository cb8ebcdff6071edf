import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A building's work, played from the home town: a tap on the town's workshop (Game.units[1], a building of table
 * 1) sends the player to start its work (Unit.collectOne: state 1), whose timer runs the template's minutes
 * (field 25: one); the work and its timer are saved and come back after a restart; when the timer is over the
 * goods are ready (state 2), and a tap collects them (Unit.deliverOne): 25 coins (fields 22, 23), and the
 * workshop is idle again (state 0). Upgraded, it waits for its input (Unit.hasPendingInput: field 18), which the
 * input panel (menu 32) has the player bring.
 */
public class ProductionTest {
    static final int COINS = 0, CASH = 1;

    @Test
    public void aWorkshopsWorkRunsItsTimerThroughARestartAndItsGoodsAreCollectedAndUpgradedItWaitsForItsInput() throws Exception {
        Playthrough p = new Playthrough();
        p.toTown();
        p.waitForScreen(-1);
        Object workshop = ((Object[]) p.get("Game", "units"))[1];
        assertEquals(0, p.field(workshop, "state"));
        // working a building counts for the town's four quests: each reward panel pays its quest; 219 done offers 230,
        // which the house worked pays
        p.payTownQuests(workshop, ((Object[]) p.get("Game", "units"))[0]);
        // while the player works the house, the town stays drawn under him: his progress bar is drawn on it, and no
        // block covers the view's corner (the first 320x240 of the frame)
        int[] action = null;
        // Polls every 50 ms, up to 100 times, until action[7] is strictly between 0 and action[8],
        // that is, mid-way. If it never is, the frame is read anyway.
        for (int i = 0; i < 100 && (action == null || action[7] <= 0 || action[7] >= action[8]); i++) {
            Thread.sleep(50);
            action = (int[]) p.field(p.get("Game", "player"), "queuedAction");
        }
        Image frame = (Image) p.field(p.game(), "backBuffer");
        int[] pixels = new int[480 * 240];
        frame.getRGB(pixels, 0, 480, 0, 0, 480, 240);
        // The columns 0..150 and 330..480 must share their most common colour; a block over the
        // corner would change the first.
        assertEquals(commonColour(pixels, 330), commonColour(pixels, 0));
        waitWhile(p, workshop, 0, 100);
        assertEquals(1, p.field(workshop, "state"));
        long timer = ((Long) p.field(workshop, "timer")).longValue();
        int coins = p.stat(COINS);

        // After the restart, the left soft key on the main menu goes back into play on the saved
        // game.
        p.restart();
        p.press(Playthrough.LEFT_SOFT);
        p.waitForState(Playthrough.PLAY);
        p.waitFor("Game", "currentMap", 1);
        p.waitForScreen(-1);
        workshop = ((Object[]) p.get("Game", "units"))[1];
        assertEquals(1, p.field(workshop, "state"));
        // The saved timer is restored unchanged, not restarted.
        assertEquals(timer, ((Long) p.field(workshop, "timer")).longValue());
        // Up to 90 s for the one-minute work to finish.
        waitWhile(p, workshop, 1, 900);
        assertEquals(2, p.field(workshop, "state"));
        p.tapActor(workshop);
        for (int i = 0; i < 100 && p.stat(COINS) == coins; i++) {
            Thread.sleep(100);
        }
        assertEquals(coins + 25, p.stat(COINS));
        assertEquals(0, p.field(workshop, "state"));

        // at work again, the workshop's panel (screen 6) upgrades it for 5 cash (left soft key); its upgrade's
        // timer over, it waits for its input (state 3): its tap opens the input panel (screen 11: menu 32),
        // whose fire has the player bring it, and the goods are ready (state 2) to collect
        p.tapActor(workshop);
        // The first tap starts work again; the second, once it has started, opens the panel.
        waitWhile(p, workshop, 0, 100);
        p.tapActor(workshop);
        p.waitFor("Game", "screen", 6);
        int cash = p.stat(CASH);
        p.press(Playthrough.LEFT_SOFT);
        // The state is 13002 straight after the key, before any wait: the upgrade starts at once.
        assertEquals(13002, p.field(workshop, "state"));
        assertEquals(cash - 5, p.stat(CASH));
        waitWhile(p, workshop, 13002, 900);
        assertEquals(3, p.field(workshop, "state"));
        p.tapActor(workshop);
        p.waitFor("Game", "screen", 11);
        p.press(Playthrough.FIRE);
        waitWhile(p, workshop, 3, 100);
        assertEquals(2, p.field(workshop, "state"));
        p.tapActor(workshop);
        // The base is coins + 25, the total after the first collection.
        for (int i = 0; i < 100 && p.stat(COINS) == coins + 25; i++) {
            Thread.sleep(100);
        }
        assertEquals(coins + 50, p.stat(COINS));
    }

    /** The colour that most pixels of the frame's rows (480 wide) have from x to x + 150. */
    static int commonColour(int[] pixels, int x) {
        HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>();
        int common = 0;
        for (int i = 0; i < pixels.length; i++) {
            // i % 480 is the pixel's column in the 480-wide frame.
            if (i % 480 >= x && i % 480 < x + 150) {
                counts.merge(pixels[i], 1, Integer::sum);
                // Updated as counts grow, so on a tie the colour found first stays. The default 0
                // covers the first pixel, before any count exists.
                common = counts.get(pixels[i]) > counts.getOrDefault(common, 0) ? pixels[i] : common;
            }
        }
        return common;
    }

    /** Waits (up to `tenths` tenths of a second) while the building is in `state`. */
    static void waitWhile(Playthrough p, Object building, int state, int tenths) throws Exception {
        for (int i = 0; i < tenths && ((Integer) p.field(building, "state")).intValue() == state; i++) {
            Thread.sleep(100);
        }
    }
}
