// The town's buttons as GameLogic names them: the in-town menu (menu 8) and the visit menu (menu 9) that take
// the frame's key (Game.mainMenuActive / visitMenuActive, set again by Game.readInput each frame), and the
// menu an object's actions open.
class Buttons {
    // the town's menus take (true) or leave (false) this frame's key
    static void setEnabled(boolean enabled) {
        Game.mainMenuActive = enabled;
        Game.visitMenuActive = enabled;
    }

    // the buttons are drawn again
    static void refresh() {
        Audio.setAllDirty();
    }

    // the menu of an object's actions: the objects of kinds 2 and 4 have their own (67), the others the
    // object's information menu (15), as GameLogic's object popup
    static int menuFor(int kind) {
        return kind == 2 || kind == 4 ? 67 : 15;
    }
}
