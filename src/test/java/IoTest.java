/*
 * Checks sound playback against the audio option bits, billing through the operator store and SMS,
 * and a save written to and read back from MicroEmulator's record store. The class setup builds
 * one Game through Emulator.game and loads the data tables and starting stats as newGame does.
 * Tests share that static state, so each one that changes balances, flags or the session puts them
 * back, and the @AfterClass method clears the game, session, billing state and players.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.jar.Attributes;

import javax.microedition.io.Connection;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import billing.OperatorStore;

/** Sound options, billing through the stand-in operator, and the saved game in MicroEmulator's record store. */
public class IoTest {
    static Attributes jad;

    @BeforeClass
    public static void game() throws Exception {
        // Common keeps the JAD attributes in a private field, read by reflection so tests can add
        // billing entries to it.
        Field field = org.microemu.app.Common.class.getDeclaredField("jad");
        field.setAccessible(true);
        Emulator.start();
        // the JAD of the emulator the MIDlets answer to (StartTest's, when it ran before)
        jad = ((java.util.jar.Manifest) field.get(org.microemu.MIDletBridge.getMicroEmulator())).getMainAttributes();
        Emulator.game();
        GameController.loadSpriteSheet("/7");
        Audio.requestMenu(35);
        GameController.releaseSpriteSheet();
        newGame();
    }

    @AfterClass
    public static void release() {
        GloftOTSP.game = null;
        GloftOTSP.instance = null;
        Session.stop();
        Game.billingState = GameController.BILLING_IDLE;
        // 3 turns both sound and music back on, the value the sound tests start from.
        Game.audioFlags = 3;
        Audio.players = null;
    }

    // what the loader's stage 311 sets up: the tables and a new game's progress
    static void newGame() {
        // Run again by the save test to start from a new game after the record store is read.
        QuestFlow.initTables();
        GameController.loadDataTables();
        QuestFlow.initStats();
    }

    // a Player as an audio device would make it: started until stopped
    static Player player() {
        // One flag per proxy: start sets it, stop clears it, and getState reports STARTED or
        // PREFETCHED from it.
        final boolean[] started = new boolean[1];
        return (Player) Proxy.newProxyInstance(IoTest.class.getClassLoader(), new Class[] {Player.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.equals("start") || name.equals("stop")) {
                            started[0] = name.equals("start");
                        }
                        if (name.equals("getState")) {
                            return new Integer(started[0] ? Player.STARTED : Player.PREFETCHED);
                        }
                        // A proxy method with a primitive return type cannot return null, so
                        // long-returning calls get 0; all other calls return null.
                        return method.getReturnType() == long.class ? (Object) new Long(0) : null;
                    }
                });
    }

    @Test
    public void soundsArePlayedOnlyWhileTheirOptionIsOnAndStopWhenItIsTurnedOff() {
        LzmaDecoder.openSounds("/0");
        Audio.initSounds();
        Game.audioFlags = 0;
        // With audioFlags 0 nothing plays, -1 is returned, and no player is made for the sound.
        assertEquals(-1, Audio.playSound(10, false));
        assertEquals(-1, Audio.playSound(32, true));
        assertNull(Audio.players[10]);
        assertFalse(Audio.broken[10] || Audio.broken[32]);

        // no audio device here realizes a Player: the sounds get players as a device would make them
        Game.audioFlags = 3;
        Audio.players[10] = player();
        Audio.players[32] = player();
        // With both bits set a play returns a positive id.
        assertTrue(Audio.playSound(32, false) > 0);
        assertTrue(Audio.playSound(10, false) > 0);
        assertTrue(Audio.isPlaying(32) && Audio.isPlaying(10));
        // the options' music button: off
        MenuScreen.toggleMode(false);
        // Music off clears the value 1: 3 becomes 2, track 32 stops while sound 10 keeps playing,
        // and track 33 is refused.
        assertEquals(2, Game.audioFlags);
        assertFalse(Audio.isPlaying(32));
        assertTrue(Audio.isPlaying(10));
        assertEquals(-1, Audio.playSound(33, false));
        // the sound button: off
        MenuScreen.toggleState(false);
        // Sound off clears the value 2 as well, leaving 0, which stops sound 10 and refuses it.
        assertEquals(0, Game.audioFlags);
        assertFalse(Audio.isPlaying(10));
        assertEquals(-1, Audio.playSound(10, false));
    }

    @Test
    public void oneTrackPlaysAtATimeAndTheThemeComesBackAfterAMinigameTrackOrWhenMusicIsTurnedOn() {
        LzmaDecoder.openSounds("/0");
        Audio.initSounds();
        Game.audioFlags = 3;
        Audio.players[32] = player();
        Audio.players[38] = player();
        int theme = Audio.playSound(32, true);
        // Asking again for the track already playing returns its id rather than starting it over,
        // and initSound keeps that id.
        assertEquals(theme, Audio.playSound(32, true));
        Game.initSound();
        assertEquals(theme, Audio.playbackIds[32]);
        GameState.requestSound(38);
        // A requested track gets a newer, larger id, stops the theme and becomes Audio.music, so
        // only one track plays.
        assertTrue(Audio.playSound(38, false) > theme);
        assertFalse(Audio.isPlaying(32));
        assertEquals(38, Audio.music);
        // the minigame's track is dropped: the theme plays again
        Game.unloadSound(38, 1);
        // Unloading the track drops its player and the theme resumes; turning music off and on
        // again brings the flags back to 3 and restarts the theme.
        assertNull(Audio.players[38]);
        assertTrue(Audio.isPlaying(32));
        MenuScreen.toggleMode(false);
        assertFalse(Audio.isPlaying(32));
        MenuScreen.toggleMode(true);
        assertEquals(3, Game.audioFlags);
        assertTrue(Audio.isPlaying(32));
    }

    @Test
    public void aPurchaseIsRefusedAndLeavesTheBalanceAndTheLocksAlone() {
        int[] stats = (int[]) Game.stats.clone();
        boolean[] locks = (boolean[]) Game.lockFlags.clone();
        boolean[] unlocked = (boolean[]) Game.unlocked.clone();
        // the store's second coin package, then the purchase panel's credit and the operator's code
        GameController.buyPackage(2, "Coin");
        // No offer named Coin2 is marked paid, so package 2 of Coin is refused, and the credit and
        // code that follow go to menu 37 and change nothing.
        assertEquals(GameController.BILLING_REFUSED, Game.billingState);
        GameLogic2.purchaseOnline(0, 1, 500);
        GameController.submitPassword(1234);
        assertEquals(37, Game.nextMenu);
        assertArrayEquals(stats, Game.stats);
        assertArrayEquals(locks, Game.lockFlags);
        assertArrayEquals(unlocked, Game.unlocked);
        assertFalse(Session.isItemPurchased(1));

        // Once Coin2 is marked paid the same steps are accepted, go to menu 32 and add the 500
        // credit.
        OperatorStore.markPaid("Coin2");
        try {
            GameController.buyPackage(2, "Coin");
            assertEquals(GameController.BILLING_PAID, Game.billingState);
            GameController.submitPassword(1234);
            assertEquals(32, Game.nextMenu);
            GameLogic2.purchaseOnline(0, 1, 500);
            assertEquals(stats[0] + 500, Game.stats[0]);
        } finally {
            OperatorStore.clearPaid();
            Session.bought.clear();
            Game.stats = stats;
        }
    }

    @Test
    public void anSmsPurchaseThatIsNeverConfirmedTimesOutAndIsRefused() throws Exception {
        int[] stats = (int[]) Game.stats.clone();
        // These JAD entries select SMS billing; with no message service buyPackage reports it
        // unavailable, Session.connection stays null and the balances are untouched.
        jad.putValue("IAP-BILLING", "sms_2d");
        jad.putValue("IAP-SMS-NUMBER", "12345");
        try {
            // MicroEmulator has no message service: the SMS cannot be sent
            GameController.buyPackage(1, "Coin");
            assertEquals(GameController.BILLING_UNAVAILABLE, Game.billingState);
            assertNull(Session.connection);
            assertArrayEquals(stats, Game.stats);
        } finally {
            jad.remove(new Attributes.Name("IAP-BILLING"));
            jad.remove(new Attributes.Name("IAP-SMS-NUMBER"));
        }
        // a send that never ends: the timer's task gives it up and closes its connection; a finished one is kept
        final int[] closed = new int[1];
        Connection connection = (Connection) Proxy.newProxyInstance(IoTest.class.getClassLoader(),
                new Class[] {Connection.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Counts every call made on the connection, so 1 below means exactly one
                        // method was called on it.
                        closed[0]++;
                        return null;
                    }
                });
        Session.reset();
        // A finished send is not timed out by the task; an unfinished one is, and its connection
        // is closed once.
        Session.sendFinished = true;
        Session.connection = connection;
        new SmsTimeoutTask().run();
        assertFalse(Session.timedOut);
        Session.sendFinished = false;
        new SmsTimeoutTask().run();
        assertTrue(Session.timedOut);
        assertEquals(1, closed[0]);
        Session.connection = null;
        Session.reset();
    }

    @Test
    public void aSavedGameIsReadBackTheSame() {
        newGame();
        Game.loaded = true;
        GameState.current = GameState.PLAY;
        Game.units = null;
        Game.audioFlags = 2;
        Game.language = 1;
        Game.levelId = 7;
        Game.playerLevel = 3;
        Game.stats[0] = 1234;
        Game.stats[8] = 56;
        Game.timerDeadline = 123456789012L;
        SpriteData item = QuestFlow.getTemplates(12)[1];
        Game.grantItem(item, 4);
        SpriteData claimed = QuestFlow.getTemplates(3)[0];
        Game.markItem(claimed, QuestFlow.MARKED);
        GameState.flags = new boolean[] {true, false, true};
        GameState.statusTable = new int[][] {{214, 2}, {215, 1}};
        GameState.questRecords = new int[][] {{215, 3, -1}, null};
        GameState.activeGroup = new int[] {0, -1};
        GameState.groupCount = 1;
        int[] stats = (int[]) Game.stats.clone();
        int catalog = Game.catalogUnlocks;
        Game.saveGame();

        // started again: the record store read (stage 208), a new game (311), the map loaded (309)
        Game.audioFlags = 3;
        Game.language = 0;
        Game.levelId = 0;
        // Clearing saveData makes loadRecords read the record store afresh; the option values come
        // back before the new game is made.
        GameState.saveData = null;
        GameState.loadRecords();
        assertEquals(2, Game.audioFlags);
        assertEquals(1, Game.language);
        assertEquals(7, Game.levelId);
        newGame();
        // Cleared so the checks below see only what is rebuilt from the save, not the values set
        // above.
        GameState.flags = null;
        GameState.statusTable = null;
        GameState.questRecords = null;
        assertFalse(Audio.isMapLoaded(0));
        assertArrayEquals(stats, Game.stats);
        assertEquals(3, Game.playerLevel);
        assertEquals(catalog, Game.catalogUnlocks);
        assertEquals(123456789012L, Game.timerDeadline);
        assertEquals(4, Game.countOf(QuestFlow.itemById(item.group)));
        assertTrue((QuestFlow.itemById(claimed.group).flags & QuestFlow.MARKED) != 0);
        assertTrue(GameState.flags[0] && !GameState.flags[1] && GameState.flags[2]);
        assertArrayEquals(new int[] {215, 1}, GameState.statusTable[1]);
        assertArrayEquals(new int[] {215, 3, -1}, GameState.questRecords[0]);
        assertNull(GameState.questRecords[1]);
        assertEquals(1, GameState.groupCount);

        // nothing is saved while loading; a record of another version is not read; a deleted save is gone
        GameState.current = GameState.LOADING;
        Game.stats[0] = 1;
        Game.saveGame();
        GameState.loadRecords();
        GameState.restoreGame(0);
        assertEquals(1234, Game.stats[0]);
        byte[] other = (byte[]) GameState.saveData.clone();
        // The first byte is changed to 9 so the record reads as another version, which loadRecords
        // rejects, leaving saveData null.
        other[0] = 9;
        RecordStoreStrings.saveRecord(GameState.SAVE_RECORD, other);
        GameState.loadRecords();
        assertNull(GameState.saveData);
        // After deleteSave the record itself is gone from the store.
        GameState.deleteSave();
        GameState.loadRecords();
        assertNull(GameState.saveData);
        assertNull(RecordStoreStrings.loadRecordBytes(GameState.SAVE_RECORD));
        // Puts back the loaded flag and the state so later tests do not see a game in play.
        Game.loaded = false;
        GameState.current = -1;
    }
}
