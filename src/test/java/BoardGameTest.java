import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The board game (minigame 0), played from a new game's home town (a class of its own: MinigameTest's free roll
 * already plays a game in its JVM, whose saved progress the next start would take on).
 */
public class BoardGameTest {
    // the packs' reach of the board's pieces (table 15's f26): a shot is taken while one is this near the player
    static final int REACH = 64;

    // The board game (minigame 0), played from the home town: the town's quests paid (Playthrough.payTownQuests);
    // quest 230 done (it gives item 1049), the town's random event (GameLogic2.accumulateTime: three minutes, then
    // a roll) brings a monster, whose tap sends the player to it and, with item 1049, loads the board game. Its
    // set-up panel (screen 21, menu 50) refuses a booster the player has none of (right: the second) and plays the
    // free one (left, fire: 12 / 4 = 3 lives): the play phase (2) runs on the play screen (10, menu 49), whose
    // menu's exit asks first (no: the play goes on). A tap on a piece while none is in the player's reach shoots
    // nothing; in reach, the player shoots the tapped piece (GameLogic2.updateTimers): a life is spent and the
    // piece takes the booster's damage (10 of its 15 near the player; 5 at least), its points (2 a hit, the
    // rest of its 10 a kill) and drops; shot twice it dies. The third shot spends the last life: the round ends
    // (phases 3, 4, 5) on the result screen (state 22, menu 51): its rank the pieces left, each kind's points;
    // a tap then shoots nothing. Fire takes the player home, with what the round dropped paid (balance 3 its
    // points, balance 2 one a kill) and kept after a restart.
    @Test
    public void theTownsMonsterLoadsTheBoardGameWhoseShotsEndTheRoundOnItsResultWhichIsKept() throws Exception {
        // The monster's board game is reached from a new game's home town, so this runs on a fresh
        // playthrough.
        Playthrough p = new Playthrough();
        p.toTown();
        p.waitForScreen(-1);
        Object house = ((Object[]) p.get("Game", "units"))[0];
        p.payTownQuests(house, house);
        // quest 230 done gives 12 of item 1049 (QuestManager.finishAfterQuest), which the monster asks for
        assertEquals(12, owned(p, 1049));
        // the town's monster: each event brings one, which stays five minutes (MonsterSprite: its health counts down
        // off the board)
        for (int i = 0; i < 12000 && monster(p) == null; i++) {
            Thread.sleep(100);
        }
        // it walks about (phase 3) and stands between its walks (2): standing, it is tapped where it stands on the
        // screen (again if the tap missed it, as on a busy machine, where it may set off again before the tap); off
        // the drawn view, the view is dragged to put it in the middle (a drag moves the camera as far as the finger)
        for (int i = 0; i < 6000 && p.getInt("Game", "activeMinigame") != 0; i++) {
            Object monster = monster(p);
            if (monster != null && ((Integer) p.field(monster, "phase")).intValue() == 2) {
                // The camera is kept in 1/256 pixels (>> 8 gives pixels), and (230, 135) is taken
                // as the drawn view's middle, so dx, dy is how far the standing monster is from
                // it.
                int dx = ((Integer) p.field(monster, "posX")).intValue() - (p.getInt("Game", "cameraX") >> 8) - 230;
                int dy = ((Integer) p.field(monster, "posY")).intValue() - (p.getInt("Game", "cameraY") >> 8) - 135;
                if (tappable(p, monster)) {
                    p.tapActor(monster);
                    // A tap that reached the monster loads the minigame; up to 20 s is allowed
                    // before the outer loop tries again.
                    for (int k = 0; k < 200 && p.getInt("Game", "activeMinigame") != 0; k++) {
                        Thread.sleep(100);
                    }
                } else if (Math.abs(dx) + Math.abs(dy) > 20) {
                    // The clamps keep both ends of the drag on the screen: with dx = 300 the
                    // finger goes from 10 to 310, and with dy = 220 from 10 to 230.
                    dx = Math.max(-300, Math.min(300, dx));
                    dy = Math.max(-220, Math.min(220, dy));
                    p.drag(160 - dx / 2, 120 - dy / 2, 160 + dx / 2, 120 + dy / 2);
                    Thread.sleep(500);
                }
            }
            Thread.sleep(100);
        }
        p.waitFor("Game", "activeMinigame", 0);
        p.waitForScreen(21);
        assertEquals(1, p.getInt("Game", "subPhase"));
        // the second booster (row 7): none owned, refused
        p.press(Playthrough.RIGHT);
        // Row 7 is selected, but fire below must leave the panel as it is.
        assertEquals(7, ((byte[]) p.get("Game", "menuSelection"))[7]);
        p.press(Playthrough.FIRE);
        assertEquals(1, p.getInt("Game", "subPhase"));
        assertEquals(21, p.getInt("Game", "currentMenu"));
        p.press(Playthrough.LEFT);
        p.press(Playthrough.FIRE);
        p.waitFor("Game", "subPhase", 2);
        p.waitFor("Game", "screen", 10);
        // The free booster gives 12 / 4 = 3 lives.
        assertEquals(3, p.getInt("Game", "livesLeft"));
        // five pieces: 3 of the hand's first kind, then 2 of its second, or 1 and 1 of the third (the bonus slot)
        int pieces = p.getInt("Game", "pendingActions");
        assertEquals(5, pieces);
        // back opens the play's menu, down picks its exit and fire asks; the right soft key says no: the play goes on
        p.press(Playthrough.RIGHT_SOFT);
        p.press(Playthrough.DOWN);
        p.press(Playthrough.FIRE);
        p.waitFor("Game", "dialogType", 1);
        p.press(Playthrough.RIGHT_SOFT);
        p.waitFor("Game", "dialogType", -1);
        assertEquals(2, p.getInt("Game", "subPhase"));
        // three shots, each while a piece is in reach and the player stands (phase 0): at a piece shot before if
        // one can be tapped and none was killed (a kill), else at one in reach (a hit); the last, with no kill yet,
        // waits for one shot before
        int stat2 = p.stat(2), stat3 = p.stat(3);
        Object killed = null;
        for (int shot = 0; shot < 3; shot++) {
            // (a tap may be taken by a drop lying there, which it collects, or come as the piece runs off: tapped
            // again; the piece shot is the one whose health fell)
            Object[] pieceList = ((Object[]) p.get("Game", "entities")).clone();
            int[] healths = new int[pieceList.length];
            for (int k = 0; k < pieceList.length; k++) {
                healths[k] = isPiece(pieceList[k]) ? ((Integer) p.field(pieceList[k], "health")).intValue() : 0;
            }
            // The loop ends once a life is spent (livesLeft falls below 3 - shot), or after 120 s.
            for (int i = 0; i < 1200 && p.getInt("Game", "livesLeft") == 3 - shot; i++) {
                Thread.sleep(100);
                // Before any kill, a piece already hit once (15 - 10 = 5 left) is preferred, so
                // the next shot kills it.
                Object next = killed == null ? target(p, 5, false) : null;
                // The round's total of 12 = 2 + 2 + 8 needs exactly one kill. After a kill, only
                // full pieces (15) are looked for, so no second kill follows.
                if (next == null && (shot < 2 || killed != null)) {
                    next = target(p, 15, true);
                }
                if (next != null && inReach(p) && ((Integer) p.field(p.get("Game", "player"), "phase")).intValue() == 0) {
                    p.tapActor(next);
                }
            }
            assertEquals(2 - shot, p.getInt("Game", "livesLeft"));
            Thread.sleep(200);
            Object target = null;
            int health = 0;
            // The shot piece is the one whose health fell; health keeps its value from before the
            // shot.
            for (int k = 0; k < pieceList.length; k++) {
                if (isPiece(pieceList[k]) && ((Integer) p.field(pieceList[k], "health")).intValue() < healths[k]) {
                    target = pieceList[k];
                    health = healths[k];
                }
            }
            // the row of lives (menu 49 row 6) draws livesLeft of livesTotal
            assertEquals(3, p.getInt("Game", "livesTotal"));
            if (shot == 0) {
                // the pieces near the target run off: with none in reach, a tap on a piece shoots nothing
                Object piece = null;
                // Wait until a tappable piece exists while none is in reach; this needs the player
                // standing (phase 0).
                for (int i = 0; i < 600 && (piece == null || inReach(p)); i++) {
                    Thread.sleep(100);
                    piece = ((Integer) p.field(p.get("Game", "player"), "phase")).intValue() == 0 ? target(p, 15, false) : null;
                }
                // With nothing in reach this tap must not spend a life.
                p.tapActor(piece);
                assertEquals(2, p.getInt("Game", "livesLeft"));
            }
            if (shot == 2) {
                // no life left: the round ends (phase 3), and a tap on a piece shoots nothing
                assertTrue(p.getInt("Game", "subPhase") >= 3);
                p.tapActor(target);
                assertEquals(0, p.getInt("Game", "livesLeft"));
            }
            int left = ((Integer) p.field(target, "health")).intValue();
            // A piece with more than 5 was full (15) and keeps 5. One with 5 left is shot to 0.
            if (health > 5) {
                assertEquals(health - 10, left);
            } else {
                // shot to 0, it dies (state 8, then 9): one piece fewer
                assertEquals(0, left);
                killed = target;
                // pendingActions counts the pieces left on the board.
                p.waitFor("Game", "pendingActions", pieces - 1);
            }
        }
        assertTrue(killed != null);
        p.waitFor("Game", "subPhase", 5);
        p.waitFor("Game", "currentMenu", 22);
        assertTrue(((boolean[]) p.get("Game", "layerVisible"))[51]);
        // its rank (row 6): the pieces left; each kind's points (rows 8..11): two hits of 2, a kill of 10 - 2
        assertEquals(pieces - 1, p.getInt("Game", "pendingActions"));
        int[] points = (int[]) p.get("Game", "entityPoints");
        Object[] hand = (Object[]) p.get("Game", "hand");
        int total = 0;
        for (int k = 0; k < points.length; k++) {
            total += points[k];
            // The killed piece's kind is found by its spriteData in the hand. That kind holds its
            // hit (2) plus the kill's rest (8).
            if (hand[k] == p.field(killed, "spriteData")) {
                assertTrue(points[k] >= 10);
            }
        }
        // 12 is two hits of 2 and one kill of 8.
        assertEquals(12, total);
        // the drops are paid and kept (the town is loaded again from the save)
        assertEquals(stat3 + 12, p.stat(3));
        assertEquals(stat2 + 1, p.stat(2));
        p.press(Playthrough.FIRE);
        p.waitFor("Game", "activeMinigame", -1);
        p.waitFor("Game", "currentMap", 1);
        p.waitForScreen(-1);
        assertEquals(stat3 + 12, p.stat(3));
        // After a restart the paid drops must still be there, loaded from the save.
        p.restart();
        p.press(Playthrough.LEFT_SOFT);
        p.waitForState(Playthrough.PLAY);
        p.waitFor("Game", "currentMap", 1);
        assertEquals(stat3 + 12, p.stat(3));
        assertEquals(stat2 + 1, p.stat(2));
    }

    // a piece of the board that can be tapped and has at most `health` left (in the player's reach if `near`), the
    // nearest to the player first; null when none
    static Object target(Playthrough p, int health, boolean near) throws Exception {
        // The search covers pieces only, and a piece with no health left is never chosen.
        Object best = null;
        Object[] entities = (Object[]) p.get("Game", "entities");
        for (int k = 0; k < entities.length; k++) {
            Object e = entities[k];
            if (!isPiece(e)) {
                continue;
            }
            int hp = ((Integer) p.field(e, "health")).intValue();
            if (tappable(p, e) && hp > 0 && hp <= health
                    && (!near || distance(p, e) <= REACH * REACH) && (best == null || distance(p, e) < distance(p, best))) {
                best = e;
            }
        }
        return best;
    }

    // the actor is drawn where a tap reaches it: GameLogic.drawSprites draws it at its screen place (kept from its
    // last drawing) left of 340 and above 260, the hit box is laid there; the play menu's panel holds the board's
    // left part
    static boolean tappable(Playthrough p, Object actor) throws Exception {
        int x = ((Integer) p.field(actor, "screenX")).intValue(), y = ((Integer) p.field(actor, "screenY")).intValue();
        int[] bounds = (int[]) p.field(actor, "bounds");
        // The hit box must sit where the actor was last drawn. The x and y limits leave out the
        // play menu's panel and the screen's edges.
        return bounds[0] == x && bounds[1] == y && x > 130 && x < 330 && y > 20 && y < 250;
    }

    // a piece that can be shot is in the player's reach (GameState.hasNearbyObject)
    static boolean inReach(Playthrough p) throws Exception {
        Object[] entities = (Object[]) p.get("Game", "entities");
        for (int k = 0; k < entities.length; k++) {
            Object e = entities[k];
            if (isPiece(e) && distance(p, e) <= REACH * REACH) {
                int phase = ((Integer) p.field(e, "phase")).intValue();
                // Pieces in phases 4, 6, 7 and 8 do not count as being in reach.
                if (phase != 4 && phase != 6 && phase != 7 && phase != 8) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean isPiece(Object actor) {
        // Null slots of the entity list are skipped; the board's pieces and the town's monster are
        // both MonsterSprite.
        return actor != null && actor.getClass().getName().equals("MonsterSprite");
    }

    static int distance(Playthrough p, Object piece) throws Exception {
        Object player = p.get("Game", "player");
        int dx = ((Integer) p.field(player, "posX")).intValue() - ((Integer) p.field(piece, "posX")).intValue();
        int dy = ((Integer) p.field(player, "posY")).intValue() - ((Integer) p.field(piece, "posY")).intValue();
        // This is the squared distance in world units; no square root is taken.
        return dx * dx + dy * dy;
    }

    // the town's monster among the map's entities, null when none
    static Object monster(Playthrough p) throws Exception {
        Object[] entities = (Object[]) p.get("Game", "entities");
        for (int k = 0; k < entities.length; k++) {
            // The first MonsterSprite found is taken.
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
            // An item slot matches by its item's group; the count sits at the same index. The
            // result is 0 when the item is not owned.
            if (items[i] != null && ((Integer) p.field(items[i], "group")).intValue() == id) {
                return ((int[]) p.get("Game", "inventoryCounts"))[i];
            }
        }
        return 0;
    }
}
