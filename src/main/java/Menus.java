import javax.microedition.lcdui.Graphics;

// The layout and menu engine (Audio) as GameLogic names it: the menus of the town's screens shown and hidden,
// the open menus' frame and drawing, and the free slots of GameLogic's actor lists. The state is Audio's.
class Menus {
    // shows a menu on top; init: its init handler runs again (else a hidden menu shows as it was)
    static void show(int menu, boolean init) {
        Audio.openMenu(menu, init);
    }

    static void open(int menu, boolean init) {
        Audio.openMenu(menu, init);
    }

    // hides a menu and keeps it open: show(menu, false) brings it back as it was
    static void hide(int menu) {
        Audio.hideLayer(menu, false);
    }

    // field `field` of a menu's row
    static void setValue(int menu, int row, int field, int value) {
        Audio.setProperty(menu, row, field, value);
    }

    // the cursor shows on the top menu's first selectable row (true), or no element has it (false)
    static void setVisible(boolean visible) {
        int menu = Audio.topMenu();
        if (visible && menu >= 0) {
            Audio.selectFirst(menu);
        } else {
            Game.activeLayer = -1;
            Game.activeRow = -1;
        }
        Audio.setAllDirty();
    }

    // one frame of the open menus: the frame's input, their update handlers, their animations
    static void update(int ms, int state) {
        Audio.updateMenus(ms);
    }

    // the town's frame, before the menus' own: the element bound to the frame's key (a soft key, row [4]) in
    // the top-most menu that shows one takes the cursor; the key stays for the menus' key handlers
    static void updateEvents(int ms) {
        Audio.handleSoftKey(true);
    }

    // the story mode's frame: the camera moves over the map by itself, the menus over it are drawn again
    static void tick(int ms) {
        Audio.setAllDirty();
    }

    // draws the open menus, bottom first
    static void draw(Graphics g, int state) {
        Audio.drawMenus(g);
    }

    // a new game starts: no element has the cursor, the menus' animations start over and all is redrawn
    static void reset() {
        Game.activeLayer = -1;
        Game.activeRow = -1;
        Audio.restartAnimations();
        Audio.setAllDirty();
    }

    // the town's loading: every menu closes
    static void clear() {
        Audio.hideAll();
    }

    // the first free slot (-1 none) of GameLogic's actor list of a kind: 7 the structures, 10 the entities
    static int findFreeSlot(int kind) {
        Actor[] list = kind == 7 ? Game.structures : Game.entities;
        int max = kind == 7 ? Game.maxStructures : Game.maxEntities;
        for (int i = 0; i < max; i++) {
            if (list[i] == null) {
                return i;
            }
        }
        return -1;
    }
}
