import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The home town's quest bar (menu 9, MenuRenderer.handleMenuKey) played as a player does: `#` opens it over the
 * running quests, the keys go through them and scroll the rows, fire on a quest's row opens that quest's panel with
 * its objectives, back closes the bar. With
 * every quest done, `#` looks through the map's walkers for one that offers a quest: none does, the bar stays shut.
 */
public class QuestBarTest {
    static final int POUND = 35;

    @Test
    public void poundOpensTheQuestBarWhichScrollsAndWhoseRowOpensItsQuestAndWithNoQuestLeftFindsNoWalkerOffering() throws Exception {
        Playthrough p = new Playthrough();
        p.toTown();
        p.waitForScreen(-1);
        // quests 216..219, taken on map 0, run: the bar lists them (GameState.activeGroup) in its three rows (5..7)
        assertEquals(4, p.getInt("GameState", "groupCount"));
        // The fourth running quest's slot is kept so it can be matched with the quest whose panel
        // fire opens.
        int slot = ((int[]) p.get("GameState", "activeGroup"))[3];
        p.press(POUND);
        p.waitFor("Game", "visitMenuState", 2);
        // The bar opens on its own; the main menu stays shut.
        assertEquals(0, p.getInt("Game", "mainMenuState"));
        // down goes through the rows, then scrolls the list by one (Game.friendScrollOffset); fire on the last row
        // opens the fourth quest's panel (screen 3) at its objectives (page 3)
        for (int row = 5; row <= 7; row++) {
            assertEquals(row, ((byte[]) p.get("Game", "menuSelection"))[5]);
            // Each press is checked against the row before it. The third press, from row 7,
            // scrolls the list instead of moving.
            p.press(Playthrough.UP);
        }
        assertEquals(1, p.getInt("Game", "friendScrollOffset"));
        p.press(Playthrough.FIRE);
        p.waitForScreen(3);
        assertEquals(3, p.getInt("Game", "questPage"));
        assertEquals(slot, p.getInt("GameState", "currentQuest"));
        assertEquals(219, ((int[][]) p.get("GameState", "questRecords"))[slot][0]);
        // fire closes the panel, back to the bar still open; back closes the bar and leaves the main menu shut
        p.press(Playthrough.FIRE);
        p.waitForScreen(-1);
        assertEquals(2, p.getInt("Game", "visitMenuState"));
        p.press(Playthrough.RIGHT_SOFT);
        p.waitFor("Game", "visitMenuState", 0);
        assertEquals(0, p.getInt("Game", "mainMenuState"));

        // the town's quests done: a building worked counts each, and each reward panel (screen 4) pays its quest;
        // 219 done offers 230, which the building worked again pays
        Object house = ((Object[]) p.get("Game", "units"))[0];
        p.payTownQuests(house, house);
        // With all four paid, no quest runs, so `#` has nothing to list.
        assertEquals(0, p.getInt("GameState", "groupCount"));
        // the player's work over, the bar is back (MobileEntity.clearQueue)
        for (int i = 0; i < 100 && p.field(p.get("Game", "player"), "queuedAction") != null; i++) {
            Thread.sleep(100);
        }
        // no quest runs: `#` goes through the map's walkers (Game.entities) for one offering a quest; none does
        int frames = p.getInt("GameLoopCanvas", "frameCount");
        p.press(POUND);
        Thread.sleep(1000);
        // The walker search ran and found nobody to visit.
        assertEquals(Boolean.TRUE, p.get("Game", "neighbourSkipped"));
        assertNull(p.get("Game", "visitedNeighbour"));
        assertEquals(0, p.getInt("Game", "visitMenuState"));
        assertTrue(p.getInt("GameLoopCanvas", "frameCount") > frames);
    }
}
