import javax.microedition.lcdui.Graphics;

// The layout and menu engine (Audio) under the names MenuScreen gives it: the menus' rows, their states
// and values, their drawing and the redraw levels. The state is Audio's; nothing is kept here.
class Gui {
    // the element's state (Audio.requestMenu's row [15]: 0 hidden, 2 drawn, 3 drawn and selectable, ...)
    static void setVisibility(int menu, int row, int state) {
        Audio.setElementState(menu, row, state);
    }

    static int getVisibility(int menu, int row) {
        return Audio.stateOf(menu, row);
    }

    // field `field` of a menu's row
    static void setParam(int menu, int row, int field, int value) {
        Audio.setProperty(menu, row, field, value);
    }

    static short getParam(int menu, int row, int field) {
        return Audio.getProperty(menu, row, field);
    }

    static void drawElement(Graphics g, int menu, int ox, int oy, short[] row) {
        Audio.drawLayoutElement(g, menu, ox, oy, row);
    }

    static void drawText(Graphics g, int menu, int ox, int oy, short[] row, String text) {
        Audio.drawLabel(g, menu, ox, oy, row, text);
    }

    static void drawLabel(Graphics g, int menu, int ox, int oy, short[] row, String text) {
        Audio.drawLabel(g, menu, ox, oy, row, text);
    }

    // the sprite (Game.sprites index) of font 0..2
    static int fontIndex(int font) {
        return Audio.fontFor(font);
    }

    static void updateElement(int menu, short[] row, int ms) {
        Audio.updateElement(menu, row, ms);
    }

    static void setAnimation(int menu, int row, int anim, int loops) {
        Audio.setAnimation(menu, row, anim, loops);
    }

    static boolean isAnimationDone(int menu, int row) {
        return Audio.isAnimationDone(menu, row);
    }

    // redraw level `layer` (0 back .. 3 front) must be drawn again / is to be drawn this frame
    static void setDirty(int layer, boolean dirty) {
        Audio.setLayerDirty(layer, dirty);
    }

    static boolean isLayerActive(int layer) {
        return Audio.isLayerDirty(layer);
    }

    // the rows changed: everything is drawn again and the cursor stays on a selectable row
    static void refresh() {
        Audio.commitLayout();
    }

    // MenuScreen's menus keep their own selection (Game.menuSelection): no element keeps the engine's cursor
    static void resetFocus() {
        Game.activeLayer = -1;
        Game.activeRow = -1;
    }

    // shows menu `menu` on top, its init handler run
    static void openPage(int menu) {
        Audio.openMenu(menu, true);
    }

    static void closeScreen(int menu) {
        Audio.closeMenu(menu);
    }

    // the pointer (x, y, touch: GameLoopCanvas pointer action) on the element: true when released on it
    static boolean handleButton(int menu, int x, int y, short[] row, int touch, boolean selectable) {
        return Audio.hitElement(menu, x, y, row, touch, selectable);
    }

    // the sound engine (Audio's io section) as MenuScreen names it: an effect, a music track (-1: not played)
    static int playSound(int sound, boolean loop) {
        return Audio.playSound(sound, loop);
    }

    static int playMusic(int sound, boolean loop) {
        return Audio.playSound(sound, loop);
    }
}
