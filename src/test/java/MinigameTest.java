import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The minigames (the loader's minigame stages, GameLogic2's modes), travel, level-ups and the buildings' upgrades;
 * the free roll and its drop game played from the home town. */
public class MinigameTest {
    /**
     * 42 is the '*' key code, Canvas.KEY_STAR.
     */
    static final int STAR = 42;

    // The free roll (GameLogic's screen 27, menu 58), played from the home town: a new game's free roll is ready, so
    // '*' opens it. Its dearest option (right: 5 cash) is paid and loads the drop game (pack "/18"), where a tap near a
    // rock throws; the three drops and the option name the prize (table 17), which the result screen (26, menu 57)
    // shows and pays; fire goes home, the prize kept. The free option (fire) costs nothing and sets the next free
    // roll eight hours on: '*' then opens nothing.
    @Test
    public void theFreeRollsOptionsPlayTheDropGameWhosePrizeIsPaidAndTheFreeOneWaitsEightHours() throws Exception {
        Playthrough p = new Playthrough();
        p.toTown();
        p.waitForScreen(-1);
        int cash = p.stat(1);
        p.press(STAR);
        p.waitForScreen(27);
        p.press(Playthrough.RIGHT);
        // Right moves the free roll's cursor (menuSelection[16]) to option 2.
        assertEquals(2, ((byte[]) p.get("Game", "menuSelection"))[16]);
        p.press(Playthrough.FIRE);
        // Option 2 costs 5 cash (stat 1) as soon as fire chooses it.
        assertEquals(cash - 5, p.stat(1));
        int[] prize = playDropGame(p, 2);
        // prize[3] names the stat paid and prize[4] the amount: 1 for cash here, 0 for coins on
        // the free roll.
        assertEquals(1, prize[3]);
        assertEquals(cash - 5 + prize[4], p.stat(1));
        // the free roll: its option (the first) is chosen again when the screen opens
        int coins = p.stat(0);
        p.press(STAR);
        p.waitForScreen(27);
        p.press(Playthrough.FIRE);
        prize = playDropGame(p, 0);
        assertEquals(0, prize[3]);
        assertEquals(coins + prize[4], p.stat(0));
        p.press(STAR);
        Thread.sleep(1000);
        // -1 means '*' opened no screen while the free roll waits.
        assertEquals(-1, p.settled());
    }

    // From the roll: the drop game loads; three taps near rocks (Game.obstacles), each once the player is ready, throw;
    // each drop flies to its slot;
    // the result screen then shows the prize of the roll's option (table 17's field 1), paid; fire goes home.
    // The prize's fields.
    static int[] playDropGame(Playthrough p, int option) throws Exception {
        p.waitFor("Game", "activeMinigame", 2);
        p.waitFor("Game", "state", 3);
        // obstacles is read once, and the drops tap its entries 0, 2 and 4.
        Object[] rocks = (Object[]) p.get("Game", "obstacles");
        for (int drop = 0; drop < 3; drop++) {
            // the player stands ready to throw (phase 100) and the rocks are drawn where they stand
            for (int i = 0; i < 300 && ((Integer) p.field(p.get("Game", "player"), "phase")).intValue() != 100; i++) {
                Thread.sleep(100);
            }
            Thread.sleep(500);
            p.tapActor(rocks[2 * drop]);
            // dropIndex counts the drops thrown, so it must reach drop + 1 before the next tap.
            p.waitFor("Game", "dropIndex", drop + 1);
        }
        p.waitForScreen(26);
        p.waitFor("Game", "stage", 5);
        int[] prize = (int[]) p.field(p.get("Game", "rewardRecord"), "data");
        // Field 1 of the prize is the option it was rolled with.
        assertEquals(option, prize[1]);
        p.press(Playthrough.FIRE);
        p.waitForState(Playthrough.PLAY);
        p.waitFor("Game", "currentMap", 1);
        p.waitForScreen(-1);
        return prize;
    }

    @BeforeClass
    public static void town() throws Exception {
        Emulator.game();
        // A fixed seed makes the drops and prizes the same on every run.
        DebugConsole.seedRandom(8);
        // as Game.start and its start-up stages, then into the town, in English (the text pack shipped)
        Game.language = 0;
        // a player past the tutorial (as a saved game's progress says): the game goes on in the home town
        Game.levelId = 17;
        GameController.loadSystemSprites();
        GameLogic.resetEffects();
        load(Game.bootStages);
        load(Game.gameplayStages);
    }

    // back to the main menu as the game leaves the town, its sprites unloaded
    @AfterClass
    public static void leave() {
        load(Game.exitStages);
    }

    // the loader's stages one after the other (a partial stage again until it is done); the end of loading
    // (2000) and the main menu (206) need the running MIDlet
    static void load(int[] stages) {
        for (int stage : stages) {
            if (stage != 206 && stage != 2000) {
                // A stage may take several calls, and Game.stagePartial stays true until it is
                // done.
                do GameController.loadStage(stage); while (Game.stagePartial);
            }
        }
    }

    // the area menu (screen 13, menu 28): its first row takes the player from a quest map to the home town
    @Test
    public void theAreaMenusHomeRowTravelsFromAQuestMapToTheHomeTown() {
        // Map 0 is a quest map, and the home town is map 1.
        GameController.startLoading(0, Game.townStages);
        load(Game.loadStages);
        assertEquals(0, Game.currentMap);
        GameLogic.openScreen(13);
        GameLoopCanvas.currentGraphics = javax.microedition.lcdui.Image.createImage(480, 360).getGraphics();
        GameLogic.runFrame(50);
        // Cursor 14 goes on the first row, and key action 5 chooses it.
        Game.cursors[14] = 0;
        Game.keyAction = 5;
        Audio.keyMenu(28, 0, 0, Game.layouts[28], 0, false);
        // The key only queues the town's stages; loading them is left to the caller.
        assertSame(Game.townStages, Game.loadStages);
        load(Game.loadStages);
        assertEquals(1, Game.currentMap);
        assertTrue(GameLogic.isHomeMap());
        // the map's tables are loaded again and the store's catalog is made from them
        SpriteData[] records = QuestFlow.getTemplates(QuestFlow.STORE_TABLES[0]);
        assertTrue(records.length > 0);
        assertEquals(records.length, Game.catalogCounts[0]);
    }

    static boolean isOpen(int menu) {
        for (int i = 0; i < Audio.orderCount; i++) if (Audio.order[i] == menu) return true;
        return false;
    }

    // experience up to the next level opens the level-up panel (menu 1: panel 11) with its bonus; OK closes it
    @Test
    public void aLevelUpOpensItsPanelWithItsBonusAndOkClosesIt() {
        GameController.startLoading(1, Game.townStages);
        load(Game.loadStages);
        Game.pendingState = -1;
        GameLoopCanvas.currentGraphics = javax.microedition.lcdui.Image.createImage(480, 360).getGraphics();
        // Fresh key state arrays of 62 entries each keep a key left from another test from reading
        // as pressed.
        GameLoopCanvas.keyStates = new byte[62];
        GameLoopCanvas.keyStatesPrev = new byte[62];
        GameLogic.runFrame(50);
        int level = Game.playerLevel, coins = Game.stats[0];
        // Adds just enough experience (stat 2) to reach the next level's threshold.
        QuestFlow.addResource(2, Game.levelThresholds[level] - Game.stats[2]);
        GameLogic.runFrame(50);
        assertTrue(Game.playerLevel > level);
        assertEquals(2, Game.state);
        assertEquals(1, Game.currentMenu);
        assertTrue(isOpen(11));
        // The bonus is 500 coins per new level, so reaching level 3 pays 1500.
        assertEquals(coins + 500 * Game.playerLevel, Game.stats[0]);
        Game.keyAction = 5;
        GameLogic.runFrame(50);
        // Key action 5 holds for one frame only, so OK isn't taken twice.
        Game.keyAction = -1;
        GameLogic.runFrame(50);
        assertEquals(0, Game.state);
        assertFalse(isOpen(11));
    }

    @Test
    public void anUpgradePaysItsCostAndTakesTheNextLevelRefusedWhenShort() {
        SpriteData first = Game.lookup(0, 4);
        SpriteData next = Game.lookup(0, 5);
        // A building of template 4, whose next level is template 5.
        Unit house = Unit.createAt(Actor.nextId(), GameLogic.tileToScreenX(20, 20), GameLogic.tileToScreenY(20, 20), 0, 4, -1, false);
        Game.focusedObject = house;
        Game.upgradeCost = house.getUpgradeCost();
        GameLoopCanvas.keyStates = new byte[62];
        GameLoopCanvas.keyStatesPrev = new byte[62];
        // The cost is field 21 of the next level's template.
        assertEquals(next.get(21), Game.upgradeCost);
        // short of cash: refused (the button opens the cash shop instead, which needs the MIDlet)
        Game.stats[1] = Game.upgradeCost - 1;
        assertFalse(house.upgrade(true));
        assertSame(first, house.template);
        assertFalse(house.isBusy());
        assertEquals(Game.upgradeCost - 1, Game.stats[1]);
        // the upgrade button (key 7) of the building panel
        Game.stats[1] = Game.upgradeCost + 2;
        Game.keyAction = 7;
        MenuRenderer.handleObjectInfoKey(0, 0, 0, null, 0, false);
        // Paying the cost out of cost + 2 leaves 2.
        assertEquals(2, Game.stats[1]);
        assertSame(next, house.template);
        assertEquals(13002, house.state);
        // The build ends buildDuration(next) from now, within a second.
        assertEquals(GameState.buildDuration(next), house.timer - System.currentTimeMillis(), 1000);
        // a saved upgrade comes back unpaid; the top level has none
        Unit saved = Unit.createAt(Actor.nextId(), GameLogic.tileToScreenX(24, 20), GameLogic.tileToScreenY(24, 20), 0, 5, 13002, false);
        assertEquals(13002, saved.state);
        assertEquals(2, Game.stats[1]);
        assertEquals(0, saved.getUpgradeCost());
        assertFalse(saved.upgrade(true));
    }
}
