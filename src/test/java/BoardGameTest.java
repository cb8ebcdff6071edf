import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The board game (minigame 0), played from a new game's home town (a class of its own: MinigameTest's free roll
 * already plays a game in its JVM, whose saved progress the next start would take on).
 */
public class BoardGameTest {
    // The board game (minigame 0), played from the home town: the town's quests paid (Playthrough.payTownQuests);
    // quest 230 done (it gives item 1049), the town's random event (GameLogic2.accumulateTime: three minutes, then
    // a roll) brings a monster, whose tap sends the player to it and, with item 1049, loads the board game. Its
    // set-up panel (screen 21, menu 50) refuses a booster the player has none of (right: the second) and plays the
    // free one (left, fire: 12 / 4 lives): the play phase (2) runs on the play screen (10, menu 49) with the board's
    // pieces, until its exit dialog ends it: the result screen, then home.
    @Test
    public void theTownsMonsterLoadsTheBoardGameWhoseSetUpPanelRefusesAMissingBoosterPlaysTheFreeOneAndLeaves() throws Exception {
        Playthrough p = new Playthrough();
        p.toTown();
        p.waitForScreen(-1);
        Object house = ((Object[]) p.get("Game", "units"))[0];
        p.payTownQuests(house, house);
        // quest 230 done gives 12 of item 1049 (QuestManager.finishAfterQuest), which the monster asks for
        assertEquals(12, owned(p, 1049));
        // the town's monster
        Object monster = null;
        for (int i = 0; i < 12000 && monster == null; i++) {
            monster = monster(p);
            Thread.sleep(100);
        }
        // it walks about (phase 3) and stands between its walks (2): it is tapped as it stops
        for (int phase = 3; phase >= 2; phase--) {
            for (int i = 0; i < 200 && ((Integer) p.field(monster, "phase")).intValue() != phase; i++) {
                Thread.sleep(50);
            }
        }
        p.tapActor(monster);
        p.waitFor("Game", "activeMinigame", 0);
        p.waitForScreen(21);
        assertEquals(1, p.getInt("Game", "subPhase"));
        // the second booster (row 7): none owned, refused
        p.press(Playthrough.RIGHT);
        assertEquals(7, ((byte[]) p.get("Game", "menuSelection"))[7]);
        p.press(Playthrough.FIRE);
        assertEquals(1, p.getInt("Game", "subPhase"));
        assertEquals(21, p.getInt("Game", "currentMenu"));
        p.press(Playthrough.LEFT);
        p.press(Playthrough.FIRE);
        p.waitFor("Game", "subPhase", 2);
        p.waitFor("Game", "screen", 10);
        assertEquals(3, p.getInt("Game", "livesLeft"));
        // the board's pieces run; a tap on one is the board's (beginMove: out of the player's reach, nothing), the
        // play goes on
        assertTrue(p.getInt("Game", "pendingActions") >= 4);
        Object[] entities = (Object[]) p.get("Game", "entities");
        for (int k = 0; k < entities.length; k++) {
            if (entities[k] != null && entities[k].getClass().getName().equals("MonsterSprite")
                    && ((Integer) p.field(entities[k], "screenY")).intValue() > 0) {
                p.tapActor(entities[k]);
                break;
            }
        }
        assertEquals(10, p.getInt("Game", "screen"));
        // back opens the play's menu, down picks its exit, fire asks and the left soft key confirms: the play ends
        // (phases 4 and 5) on the result screen (state 22, menu 51), whose fire takes the player home
        p.press(Playthrough.RIGHT_SOFT);
        p.press(Playthrough.DOWN);
        p.press(Playthrough.FIRE);
        p.waitFor("Game", "dialogType", 1);
        p.press(Playthrough.LEFT_SOFT);
        p.waitFor("Game", "subPhase", 5);
        p.waitFor("Game", "currentMenu", 22);
        assertTrue(((boolean[]) p.get("Game", "layerVisible"))[51]);
        p.press(Playthrough.FIRE);
        p.waitFor("Game", "activeMinigame", -1);
        p.waitFor("Game", "currentMap", 1);
        p.waitForScreen(-1);
    }

    // the town's monster among the map's entities, null when none
    static Object monster(Playthrough p) throws Exception {
        Object[] entities = (Object[]) p.get("Game", "entities");
        for (int k = 0; k < entities.length; k++) {
            if (entities[k] != null && entities[k].getClass().getName().equals("MonsterSprite")) {
                return entities[k];
            }
        }
        return null;
    }

    // how many the player has of item `id` (table 12)
    static int owned(Playthrough p, int id) throws Exception {
        Object[] items = (Object[]) p.get("Game", "inventoryItems");
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && ((Integer) p.field(items[i], "group")).intValue() == id) {
                return ((int[]) p.get("Game", "inventoryCounts"))[i];
            }
        }
        return 0;
    }
}
