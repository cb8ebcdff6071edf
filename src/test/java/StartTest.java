import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Starts GloftOTSP as README's Headless command does and plays it as a player would: the loading ends in the main
 * menu, OK starts a new game on map 0, whose quests are taken, worked and paid; its side panel then travels to the
 * home town, where back opens and closes the main menu, a tap sends the player to a building and a drag scrolls
 * the view; closed and started again, the game goes on in the town.
 */
public class StartTest {
    /**
     * Headless run as a new player. Any saved record would change where OK starts.
     */
    @Test
    public void aNewPlayerPlaysTheFirstMapsQuestsIntoTheTownPlayedWithThePointerWhichComesBackAfterARestart() throws Exception {
        Playthrough p = new Playthrough();
        p.press(Playthrough.LEFT_SOFT);
        p.waitForState(Playthrough.PLAY);
        assertEquals(0, p.getInt("Game", "currentMap"));
        assertEquals(Boolean.TRUE, p.get("Game", "tutorialMode"));
        // The frame count must grow within a second, which proves the game loop is running.
        int frames = p.getInt("GameLoopCanvas", "frameCount");
        Thread.sleep(1000);
        assertTrue(p.getInt("GameLoopCanvas", "frameCount") > frames);
        // map 0's quests in turn: each is offered on its panel (GameLogic's screen 3), fire takes it and fire
        // closes its objectives; a tap on a building sends the player to work it, which counts the objective, and
        // the reward panel (screen 4) pays it; the second reward raises the level to 5 (the level-up panel, screen 1,
        // pays 500 a level); the tutorial's step is saved as it moves on
        for (int quest = 0; quest < 2; quest++) {
            p.takeQuest();
            if (quest == 1) {
                // the phone closes the app with the second quest (215) taken: started again, map 0 goes on with it
                p.restart();
                p.press(Playthrough.LEFT_SOFT);
                p.waitForState(Playthrough.PLAY);
                p.waitForScreen(-1);
                assertEquals(3, p.getInt("Game", "levelId"));
            }
            // Stat 0 is coins and stat 2 is experience.
            int coins = p.stat(0);
            Object house = ((Object[]) p.get("Game", "units"))[quest];
            p.tapActor(house);
            // An owner set on the building means a work action was queued for it.
            assertTrue(p.field(house, "owner") != null);
            p.waitForScreen(4);
            p.press(Playthrough.FIRE);
            // Each reward pays 50 coins. On the second quest, coins also rise by 2500, five levels
            // at 500 each.
            assertEquals(coins + 50, p.stat(0) - (quest == 1 ? 2500 : 0));
            // Experience adds up to 10 per reward: 10, then 20.
            assertEquals(10 * (quest + 1), p.stat(2));
        }
        p.waitForScreen(1);
        assertEquals(5, p.getInt("Game", "playerLevel"));
        p.press(Playthrough.FIRE);
        // the tutorial is over, and the map's quests; the four that 215 opens are offered in turn, each on its own
        // panel; the map's side panel (46) then takes the keys: back opens its list, up goes to its home row, fire
        // travels to the home town
        assertEquals(17, p.getInt("Game", "levelId"));
        assertEquals(Boolean.FALSE, p.get("Game", "tutorialMode"));
        int[][] quests = (int[][]) p.get("GameState", "questRecords");
        for (int quest = 216; quest <= 219; quest++) {
            // The quest page reaches 2 before its offer panel (screen 3) shows.
            p.waitFor("Game", "questPage", 2);
            p.waitForScreen(3);
            assertEquals(quest, quests[p.getInt("GameState", "currentQuest")][0]);
            p.takeQuest();
        }
        p.press(Playthrough.RIGHT_SOFT);
        p.press(Playthrough.UP);
        p.press(Playthrough.FIRE);
        p.waitForState(Playthrough.PLAY);
        p.waitFor("Game", "currentMap", 1);
        // the home town's screen (0) shows the HUD (3), the main menu's tabs (8) and the friends' bar (9);
        // the back soft key opens the main menu (MenuRenderer.handleMainMenuKey: state 0 -> 4 -> 5) and closes it
        assertEquals(0, p.getInt("Game", "screen"));
        boolean[] visible = (boolean[]) p.get("Game", "layerVisible");
        assertTrue(visible[3] && visible[8] && visible[9]);
        // mainMenuState 5 is the open main menu and 0 is closed.
        p.press(Playthrough.RIGHT_SOFT, 500);
        assertEquals(5, p.getInt("Game", "mainMenuState"));
        p.press(Playthrough.RIGHT_SOFT, 500);
        assertEquals(0, p.getInt("Game", "mainMenuState"));
        // the town is played with the pointer: a tap on a building sends the player to it (GameController.handleTouch,
        // Unit.interact), and a drag scrolls the view (GameLogic.updateFollowCamera)
        Object house = ((Object[]) p.get("Game", "units"))[0];
        p.tapActor(house);
        assertTrue(p.field(house, "owner") != null);
        int cameraX = p.getInt("Game", "cameraX");
        // A 100-pixel leftward drag must lower the camera's x.
        p.drag(300, 200, 200, 200);
        assertTrue(p.getInt("Game", "cameraX") < cameraX);
        int coins = p.stat(0);

        // the phone closes the app; started again with the same record store, OK goes on in the home town
        p.restart();
        p.press(Playthrough.LEFT_SOFT);
        p.waitForState(Playthrough.PLAY);
        assertEquals(1, p.getInt("Game", "currentMap"));
        assertEquals(coins, p.stat(0));
        assertEquals(5, p.getInt("Game", "playerLevel"));
    }
}
