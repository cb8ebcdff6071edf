import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Travel, played from the home town: at level 5 the main menu's area row opens the area menu (screen 13), whose
 * first area's row travels to its map (map 0); its quests are done, so its side panel (46) takes the keys and its
 * home row travels back.
 */
public class TravelTest {
    @Test
    public void theMainMenusAreaMenuTravelsToTheFirstAreaAndItsSidePanelBackHome() throws Exception {
        Playthrough p = new Playthrough();
        p.toTown();
        p.waitForScreen(-1);
        // The area row needs level 5, so the test checks it before navigating.
        assertEquals(5, p.getInt("Game", "playerLevel"));
        // back opens the main menu's short list (rows 11..14); up from its top goes to the full list (2..8), whose
        // row 2 is the area menu; the friends' bar above it leaves fire to it
        p.press(Playthrough.RIGHT_SOFT, 500);
        // Six presses of up from the short list land on row 2 of the full list.
        for (int i = 0; i < 6; i++) {
            p.press(Playthrough.UP);
        }
        assertEquals(2, p.getInt("Game", "mainMenuState"));
        p.press(Playthrough.FIRE);
        p.waitForScreen(13);
        // row 0 is the home town, row 1 the first area
        p.press(Playthrough.DOWN);
        // Cursor slot 14 holds the area menu's row.
        assertEquals(1, ((byte[]) p.get("Game", "cursors"))[14]);
        p.press(Playthrough.FIRE);
        p.waitForState(Playthrough.PLAY);
        p.waitFor("Game", "currentMap", 0);
        p.waitForScreen(-1);
        assertEquals(0, p.getInt("Game", "currentArea"));
        // With no quest active, the side panel takes the keys instead of a quest panel.
        assertFalse(((Boolean) p.get("Game", "questActive")).booleanValue());
        // the side panel: back opens its list, up goes to its home row, fire travels home
        p.press(Playthrough.RIGHT_SOFT);
        p.press(Playthrough.UP);
        p.press(Playthrough.FIRE);
        p.waitForState(Playthrough.PLAY);
        p.waitFor("Game", "currentMap", 1);
        p.waitForScreen(-1);
        assertEquals(0, p.getInt("Game", "screen"));
    }
}
