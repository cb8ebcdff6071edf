// The outline of a building's footprint on the map, and its times as text (Unit).
class Render {
    // Outlines, in colour (0xRRGGBB), the footprint of w x h tiles whose top corner is the world point
    // (x, y), drawn insetX, insetY pixels inside it.
    static void drawFrame(int x, int y, int w, int h, int insetX, int insetY, int color) {
        int[] c = GameState.footprint(x, y, w, h, 0, 0);
        javax.microedition.lcdui.Graphics g = GameLoopCanvas.currentGraphics;
        g.setColor(color);
        int topX = c[0];
        int topY = c[1] + insetY;
        int rightX = c[2] - insetX;
        int rightY = c[3];
        int bottomX = c[4];
        int bottomY = c[5] - insetY;
        int leftX = c[6] + insetX;
        int leftY = c[7];
        g.drawLine(topX, topY, rightX, rightY);
        g.drawLine(rightX, rightY, bottomX, bottomY);
        g.drawLine(bottomX, bottomY, leftX, leftY);
        g.drawLine(leftX, leftY, topX, topY);
    }

    // a duration in ms as text: its two largest units ("3h 05m", "4m 30s")
    static String formatTime(long ms) {
        return Game.formatTime(ms, true, true, true);
    }
}
