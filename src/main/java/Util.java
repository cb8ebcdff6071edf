import javax.microedition.lcdui.Graphics;

// Small helpers of the menus (MenuScreen) and the quests (QuestManager): lists of pending ids, rectangles,
// colours, the HUD's bar.
class Util {
    // ---- lists of ids: int[] slots, -1 free, the ids in the order they came ----

    // the oldest id of the list, -1 none
    static int firstPending(int[] list) {
        return list[0];
    }

    // adds the id at the end of the list; false when it is in the list already or the list is full
    static boolean addEntry(int[] list, int id) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == id) {
                return false;
            }
            if (list[i] == -1) {
                list[i] = id;
                return true;
            }
        }
        return false;
    }

    // takes the id out of the list; the ids after it move up
    static void removeEntry(int[] list, int id) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == id) {
                System.arraycopy(list, i + 1, list, i, list.length - i - 1);
                list[list.length - 1] = -1;
                return;
            }
        }
    }

    // ---- numbers and rectangles ----

    // value * part / whole: how much of value `part` of `whole` is (an animation's step, an alpha)
    static int scale(int part, int whole, int value) {
        return value * part / whole;
    }

    // an ARGB colour
    static int color(int alpha, int red, int green, int blue) {
        return (alpha & 0xff) << 24 | (red & 0xff) << 16 | (green & 0xff) << 8 | blue & 0xff;
    }

    // the index of cell (x, y) in a grid of width x height cells stored row by row
    static int toIndex(int x, int y, int width, int height) {
        return y * width + x;
    }

    // The overlap of rectangles a and b (x, y, width, height) goes to out; false when they don't overlap.
    static boolean intersect(int[] a, int[] b, int[] out) {
        int left = a[0] > b[0] ? a[0] : b[0];
        int top = a[1] > b[1] ? a[1] : b[1];
        int right = a[0] + a[2] < b[0] + b[2] ? a[0] + a[2] : b[0] + b[2];
        int bottom = a[1] + a[3] < b[1] + b[3] ? a[1] + a[3] : b[1] + b[3];
        if (right <= left || bottom <= top) {
            return false;
        }
        out[0] = left;
        out[1] = top;
        out[2] = right - left;
        out[3] = bottom - top;
        return true;
    }

    // ---- drawing ----

    // a box in the colour set last (GraphicsHelper.setColor): filled, or its outline
    static void drawFrame(Graphics g, int x, int y, int w, int h, boolean filled) {
        if (filled) {
            GraphicsHelper.fillRect(x, y, w, h);
        } else {
            GraphicsHelper.drawRect(x, y, w - 1, h - 1);
        }
    }

    // plays animation `anim` of the player once
    static void playAnimation(Pauser player, int anim) {
        player.setAnimation(anim, 1);
    }

    // The HUD's bar (MenuScreen.updateHudValues: row 8 of its menu, a filled box whose width [5] shows the
    // level) ends at Game.barX; the marker that rides on its end is drawn there (drawBar).
    static void updateBar(short[][] rows) {
        Game.barPrevX = Game.barX;
        Game.barX = rows[8][1] + rows[8][5];
    }

    // the bar's marker (element e) at the bar's end
    static void drawBar(Graphics g, int row, short[] e) {
        Game.drawElement(g, -1, Game.barX - e[1], 0, e, false);
    }

    // ---- menus ----

    // selection Game.menuSelection[index] of a MenuScreen menu is the engine's cursor: its row draws focused
    static void syncSelection(int menu, byte index) {
        int row = Game.menuSelection[index];
        if (Game.activeLayer != menu || Game.activeRow != row) {
            Game.activeLayer = menu;
            Game.activeRow = row;
            Audio.setAllDirty();
        }
    }

    // the dialog on top (the quest's window) closes
    static void closeDialog() {
        int menu = Audio.topMenu();
        if (menu >= 0) {
            Audio.closePanel(menu);
        }
    }
}
