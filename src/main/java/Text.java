// The game's texts as MenuScreen reads them.
class Text {
    // the localized string of a string id (section << 12 | index)
    static String get(int id) {
        return QuestManager.getLocalizedText(id);
    }

    // fills the screen rectangle with an opaque colour (0xRRGGBB) before a screen is drawn over it
    static void clearArea(int color, int x, int y, int w, int h) {
        GraphicsHelper.setColor(color);
        GraphicsHelper.fillRect(x, y, w, h);
    }
}
