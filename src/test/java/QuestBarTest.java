import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The home town's quest bar (menu 9, MenuRenderer.handleMenuKey) played as a player does: `#` opens it over the
 * running quests, fire on a quest's row opens that quest's panel with its objectives, back closes the bar. With
 * every quest done, `#` looks through the map's walkers for one that offers a quest: none does, the bar stays shut.
 */
public class QuestBarTest {
    static final int POUND = 35;

    @Test
    public void poundOpensTheQuestBarWhoseRowOpensTheRunningQuestAndWithNoQuestLeftFindsNoWalkerOffering() throws Exception {
        Playthrough p = new Playthrough();
        p.toTown();
        p.waitForScreen(-1);
        // quest 216, taken on map 0, runs: the bar lists it (GameState.activeGroup), the cursor on its row (5)
        assertEquals(1, p.getInt("GameState", "groupCount"));
        int slot = ((int[]) p.get("GameState", "activeGroup"))[0];
        p.press(POUND);
        p.waitFor("Game", "visitMenuState", 2);
        assertEquals(0, p.getInt("Game", "mainMenuState"));
        // a single quest: down keeps the cursor on it; fire opens its panel (screen 3) at its objectives (page 3)
        p.press(Playthrough.DOWN);
        assertEquals(5, ((byte[]) p.get("Game", "menuSelection"))[5]);
        p.press(Playthrough.FIRE);
        p.waitForScreen(3);
        assertEquals(3, p.getInt("Game", "questPage"));
        assertEquals(slot, p.getInt("GameState", "currentQuest"));
        assertEquals(216, ((int[][]) p.get("GameState", "questRecords"))[slot][0]);
        // fire closes the panel, back to the bar still open; back closes the bar and leaves the main menu shut
        p.press(Playthrough.FIRE);
        p.waitForScreen(-1);
        assertEquals(2, p.getInt("Game", "visitMenuState"));
        p.press(Playthrough.RIGHT_SOFT);
        p.waitFor("Game", "visitMenuState", 0);
        assertEquals(0, p.getInt("Game", "mainMenuState"));

        // the town's quests done in turn: a building worked pays each (screen 4), the next one is offered and taken
        for (int quest = 216; quest <= 219; quest++) {
            p.tapActor(((Object[]) p.get("Game", "units"))[0]);
            p.waitForScreen(4);
            p.press(Playthrough.FIRE);
            if (quest < 219) {
                p.takeQuest();
            }
        }
        p.waitForScreen(-1);
        assertEquals(0, p.getInt("GameState", "groupCount"));
        // no quest runs: `#` goes through the map's walkers (Game.entities) for one offering a quest; none does
        int frames = p.getInt("GameLoopCanvas", "frameCount");
        p.press(POUND);
        Thread.sleep(1000);
        assertEquals(Boolean.TRUE, p.get("Game", "neighbourSkipped"));
        assertNull(p.get("Game", "visitedNeighbour"));
        assertEquals(0, p.getInt("Game", "visitMenuState"));
        assertTrue(p.getInt("GameLoopCanvas", "frameCount") > frames);
    }
}
