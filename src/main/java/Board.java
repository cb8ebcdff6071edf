// The town board as a building (Unit) sees it: the tile under a map point, the map areas (cells of 14 x 14
// tiles, GameLogic.tileIndex) a building stands in, the lists of roads, fences and walls that link to their
// neighbours, and the town menus and dialogs a building opens.
class Board {
    // The tile column / row under the map point (pixels).
    static int tileCol(int x, int y) {
        return GameLogic.screenToTileCol(x, y);
    }

    static int tileRow(int x, int y) {
        return GameLogic.screenToRow(x, y);
    }

    // The player plays in his own town (not a friend's on a visit, not an adventure map).
    static boolean isHome() {
        return GameLogic.isHomeMap();
    }

    // The map area (cell) under the map point.
    static int slotAt(int x, int y) {
        return GameLogic.tileIndexAt(x, y);
    }

    // The area is open: the buildings in it are shown and work.
    static boolean isSlotVisible(int slot) {
        return GameLogic.isTileAvailable(slot);
    }

    // A building of a closed area was tapped: the area gets the cursor and its purchase menu opens.
    static void flashSlot(int slot) {
        GameLogic.trySelectTile(slot);
    }

    // The town screen (GameLogic.changeScreen): 0 the town, 6 a building's menu, 7 a building under work,
    // 11 a building waiting for its goods, 17 the shop's item ...
    static void openMenu(int screen) {
        GameLogic.changeScreen(screen);
    }

    // The dialogs over the town: the state the game asks for (GameLogic.setReturnScreen: 2 a menu screen), then
    // the dialog's menu state (GameLogic.setNextState: 12 the recipes, 13 share, 18 the packs of a missing
    // stat, 19 missing workers, 25, 27, 29 the building's messages), as the menus' own handlers pair them.
    static void setDialogMode(int mode) {
        GameLogic.setReturnScreen(mode);
    }

    static void showDialog(int menu) {
        GameLogic.setNextState(menu);
    }

    // The roads (template group 175), fences (167) and walls (Unit.overlayCodes) of the map are listed in
    // Game.pathUnits, fenceUnits and wallUnits (GameLogic.initPaths makes the lists); a unit keeps its index
    // (params[0]) to leave its list. -1: the list is full.
    static int addFence(Unit unit) {
        return add(Game.fenceUnits, unit);
    }

    static int addPath(Unit unit) {
        return add(Game.pathUnits, unit);
    }

    static int addWall(Unit unit) {
        return add(Game.wallUnits, unit);
    }

    static void removeFence(int index) {
        remove(Game.fenceUnits, index);
    }

    static void removePath(int index) {
        remove(Game.pathUnits, index);
    }

    static void removeWall(int index) {
        remove(Game.wallUnits, index);
    }

    static int add(Unit[] list, Unit unit) {
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i] == null) {
                list[i] = unit;
                return i;
            }
        }
        return -1;
    }

    static void remove(Unit[] list, int index) {
        if (list != null && index >= 0 && index < list.length) {
            list[index] = null;
        }
    }
}
