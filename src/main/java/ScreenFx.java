// A colour laid over parts of the screen: panels dim what lies behind them (dimArea), and the colour the
// panels fill with (setColor, then GameLoopCanvas.fillRectClipped).
class ScreenFx {
    // ARGB of the dimming: a dark translucent blue
    static int color = 0xB4000046;

    static void setColor(int argb) {
        color = argb;
        GameLoopCanvas.currentGraphics.setColor(argb & 0xffffff);
    }

    // lays the colour, at its alpha, over the area
    static void dimArea(int x, int y, int width, int height) {
        Audio.fillBox(GameLoopCanvas.currentGraphics, x, y, width, height, color & 0xffffff, color >>> 24);
    }
}
