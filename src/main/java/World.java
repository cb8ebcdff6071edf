// The map as the quests see it: the quest windows, the spawn points of quest monsters, hovering and repaints.
// The map's tile grid is Game.gridWidth x Game.gridHeight isometric tiles (Game.tileWidth x Game.tileHeight =
// 36 x 18 pixels; GameLogic's screenToTileCol/screenToRow/tileToScreenX/tileToScreenY convert); each tile has
// collision flags in GameState.tileFlags (QuestManager.buildCollisionMap builds them, see GameState). Spawn
// areas are the four quarters of the map (as GameController.selectSpawnZone names them: 0 top-left, 1
// top-right, 2 bottom-right, 3 bottom-left, in tile columns/rows).
//
// Map packs (all little-endian, ByteUtil.readShortAt):
// - "/10" entry m (the map m; the town is map 1), read by GameController.loadMapBounds and loadEntities, and
//   "/14", "/16", "/18" entry l (minigame level l of type 0, 1, 2): a run of records until the entry ends:
//     u8 method, s16 id, s16 x, s16 y (map pixels), u8 n, n x s16 args
//   method 0..5, 8, 13: a building: template args[3] of table `method` (Unit.createFrom(id, x, y, method,
//     args[3], args[4])), initial state args[4] (-1: idle); only records with args[5] == 1 are placed, so
//     n >= 6. Method 2 also gets its linked part (table 5, template 168).
//   method 9: a walker (MobileEntity.create(id, 1, x, y, args)): args[0] sprite, args[2] animation, args[3]
//     palette, args[4] definition id in table 9 (n >= 5).
//   method 100: the player's start point (Game.spawnX/spawnY); without one he starts mid-map.
//   method 101: a corner of the map; the first record is the top corner (Game.boundsX1/Y1, the grid's
//     origin), the second the bottom one (boundsX2/Y2). Grid size: the town is 56 x 56 tiles, any other map
//     (boundsY2 - boundsY1) / 18 tiles square; tiles outside the corners get collision flag 4.
//   method 102: a marked tile: the tile under (x, y) gets collision flag 1 << args[0] (n >= 1).
// - "/11" entries 3m, 3m + 1, 3m + 2 (and "/15", "/17", "/19" entries 3l.. for the minigame levels): the tile
//   ids, tile positions and tile combine layout of map m, read by the tile layer (Pauser.buildLayer).
// Quests come from the tables of "/13" (GameController.loadDataTables): table 10 the quests, 11 their
// objectives, 9 the monsters they name; QuestManager reads them (see GameState.questRecords).
class World {
    // tries before a spawn area or a spawn point is given up
    static final int spawnTries = 20;

    // A quest window opens (2) or closes (0): while one is up the player can't drag things on the map.
    static void setMessageMode(int mode) {
        Game.touchLocked = mode != 0;
    }

    // Closes the message box (if one is up); the world returns to the given screen when the menus close.
    static void closeMessage(int returnScreen) {
        if (Game.messageShown || Game.messagePending) {
            Audio.closePanel(17);
        }
        Game.messageShown = false;
        Game.messagePending = false;
        GameLogic.setReturnScreen(returnScreen);
    }

    // Opens the quest window of the quest in GameState.currentQuest: kind 2 a new quest, 3 its objectives
    // (both on the quest panel 13, GameLogic's screen 3), 4 its rewards (reward panel 14, screen 4).
    // Game.questPage tells the panel which.
    static void openQuestWindow(int kind) {
        Game.questPage = kind;
        GameLogic.openScreen(kind == 4 ? 4 : 3);
    }

    // A spawn area (map quarter 0..3) picked at random; -1 when the map has no tiles.
    static int pickSpawnArea(boolean random) {
        if (Game.gridWidth <= 0 || Game.gridHeight <= 0) {
            return -1;
        }
        return random ? DebugConsole.randomInRange(0, 4) : Game.spawnZone;
    }

    // A free tile {col, row} of the area: inside the map bounds, held by nothing (flags 95), and when
    // `hidden` is set out of the screen so that the monster doesn't pop up in view. null if none was found.
    static int[] findSpawnPoint(int area, boolean hidden) {
        if (area < 0) {
            return null;
        }
        int halfW = Game.gridWidth / 2;
        int halfH = Game.gridHeight / 2;
        int col0 = area == 1 || area == 2 ? halfW : 0;
        int row0 = area >= 2 ? halfH : 0;
        for (int i = 0; i < spawnTries; i++) {
            int col = col0 + DebugConsole.randomInRange(0, halfW);
            int row = row0 + DebugConsole.randomInRange(0, halfH);
            if (QuestManager.isInsideMap(col, row) && !QuestManager.hasCollisionFlag(col, row, 95)
                    && (!hidden || !GameLogic.isOnScreen(col, row, false))) {
                return new int[] {col, row};
            }
        }
        return null;
    }

    // The pointer left the unit it hovered over: the unit goes back to its own move mode.
    static void deselect(Unit unit) {
        unit.updateSprite(true);
        unit.setMoveMode(unit.pickIcon());
        unit.clearFlag2(135);
        unit.resume();
    }

    // The screen rectangle (x, y, w, h) of tile layer `layer` must be drawn again: the layer redraws.
    static void markRegion(int layer, int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            Pauser.invalidate(layer);
        }
    }
}
