import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * The game's menu list (GameLogic's screen 9, menu 24), opened from the home town's menu, and what its entries
 * open: the options (screen 30) with the sound panel (40) and the credits (17), help (8), "more games" (the JAD's
 * link handed to the platform) and exit, which asks (screen 23): "no" goes back to the list, "yes" saves and
 * quits, and the next start goes on in the saved town with the options as they were set.
 */
public class MenuListTest {
    @Test
    public void theMenuListOpensTheOptionsHelpCreditsMoreGamesAndExitWhichSavesAndQuits() throws Exception {
        final Vector log = new Vector();
        // Messages the emulator logs are kept, so the platform request's URL and notifyDestroyed
        // can be seen.
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                log.addElement(String.valueOf(event.getMessage()));
            }
        });
        Playthrough p = new Playthrough();
        p.toTown();
        // the back soft key opens the town's menu on its list row; fire opens the list, the store first
        p.press(Playthrough.RIGHT_SOFT, 500);
        p.press(Playthrough.FIRE);
        p.waitForScreen(9);
        assertEquals(0, p.getInt("Game", "menuCursor"));
        // options, then their sound panel: fire turns the sound off (audioFlags bit 1), down and fire the music
        // (bit 0); back goes back to the options
        p.press(Playthrough.DOWN);
        p.press(Playthrough.FIRE);
        p.waitForScreen(30);
        p.press(Playthrough.FIRE);
        p.waitForScreen(40);
        // 3 has both bits set: fire clears bit 1 (3 -> 1), then down and fire clear bit 0 (1 ->
        // 0).
        assertEquals(3, p.getInt("Game", "audioFlags"));
        p.press(Playthrough.FIRE);
        assertEquals(1, p.getInt("Game", "audioFlags"));
        p.press(Playthrough.DOWN);
        p.press(Playthrough.FIRE);
        assertEquals(0, p.getInt("Game", "audioFlags"));
        p.press(Playthrough.RIGHT_SOFT);
        p.waitForScreen(30);
        // the credits scroll; back goes to the list
        p.press(Playthrough.DOWN);
        p.press(Playthrough.FIRE);
        p.waitForScreen(17);
        // scrollY is read twice, 500 ms apart, with no key pressed, so it must move by itself.
        int scroll = ((Integer) p.field(p.get("Game", "creditsScroller"), "scrollY")).intValue();
        Thread.sleep(500);
        assertTrue(((Integer) p.field(p.get("Game", "creditsScroller"), "scrollY")).intValue() != scroll);
        p.press(Playthrough.RIGHT_SOFT);
        p.waitForScreen(9);
        // help: back closes it, back to the town, whose menu is still open on the list's row
        p.press(Playthrough.DOWN);
        p.press(Playthrough.DOWN);
        p.press(Playthrough.FIRE);
        p.waitForScreen(8);
        // its text runs past its box: down scrolls it, up scrolls back
        assertTrue(p.getInt("Game", "scrollMax") > 0);
        p.press(Playthrough.DOWN);
        assertTrue(p.getInt("Game", "scrollPos") > 0);
        p.press(Playthrough.UP);
        assertEquals(0, p.getInt("Game", "scrollPos"));
        p.press(Playthrough.RIGHT_SOFT);
        p.waitForScreen(-1);
        p.press(Playthrough.FIRE);
        p.waitForScreen(9);
        // "more games" (the friends' entries are skipped while the social features are off) hands the JAD's
        // URL-OPERATOR to the platform; the list stays, and a second fire does it again
        p.press(Playthrough.UP);
        p.press(Playthrough.UP);
        assertEquals(5, p.getInt("Game", "menuCursor"));
        // Each fire logs the URL once more, so after the i-th fire the count is i.
        for (int i = 1; i <= 2; i++) {
            p.press(Playthrough.FIRE);
            Thread.sleep(1500);
            assertEquals(i, count(log, "http://localhost/operator"));
            assertEquals(9, p.getInt("Game", "currentMenu"));
        }
        // exit asks; "no" (back) goes back to the list, "yes" (the left soft key) saves and quits
        p.press(Playthrough.DOWN);
        p.press(Playthrough.FIRE);
        p.waitForScreen(23);
        p.press(Playthrough.RIGHT_SOFT);
        p.waitForScreen(9);
        p.press(Playthrough.UP);
        p.press(Playthrough.FIRE);
        p.waitForScreen(23);
        // The coins before "yes" must come back after the restart, which shows they were saved.
        int coins = p.stat(0);
        p.press(Playthrough.LEFT_SOFT);
        // Waits up to 50 x 100 ms = 5 s for the quit to be logged.
        for (int i = 0; i < 50 && log.indexOf("notifyDestroyed") < 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(log.indexOf("notifyDestroyed") >= 0);
        // started again: OK goes on in the saved town, sound and music off
        p.start();
        // The flags are read before OK, so they come from the save at start-up.
        assertEquals(0, p.getInt("Game", "audioFlags"));
        p.press(Playthrough.LEFT_SOFT);
        p.waitForState(Playthrough.PLAY);
        p.waitFor("Game", "currentMap", 1);
        assertEquals(coins, p.stat(0));
    }

    /**
     * Counts messages that contain the text anywhere, not exact matches.
     */
    static int count(Vector log, String text) {
        int n = 0;
        for (int i = 0; i < log.size(); i++) {
            n += ((String) log.elementAt(i)).indexOf(text) >= 0 ? 1 : 0;
        }
        return n;
    }
}
