/*
 * Static shortcuts that draw and query through the Graphics held in
 * GameLoopCanvas.currentGraphics, which is read afresh on every call. Drawing goes to clipped
 * routines of GameLoopCanvas, and circle, stroke and font queries go to raw routines of Engine.
 * The size accessors read GameLoopCanvas.screenWidth and screenHeight directly and touch no
 * Graphics. The clip and viewport accessors ask GameLoopCanvas about the current Graphics, so each
 * call follows whatever Graphics GameLoopCanvas last stored.
 */
import javax.microedition.lcdui.Graphics;

public class GraphicsHelper {
    /**
     * Forwards to Engine.fillCircleRaw, unlike the rectangle and line calls, which go through
     * clipped GameLoopCanvas routines.
     */
    static final void fillCircle(int cx, int cy, int r, int col) {
        Engine.fillCircleRaw(GameLoopCanvas.currentGraphics, cx, cy, r, col);
    }

    static final void drawArc(int a, int b, int c, int d, int direction, int color) {
        GameLoopCanvas.drawArcClipped(GameLoopCanvas.currentGraphics, a, b, c, d,
                direction, color);
    }

    static final int getFontSize() {
        return GameLoopCanvas.screenWidth;
    }

    static final void setColor(int color) {

        GameLoopCanvas.currentGraphics.setColor(color);
    }

    /**
     * Uses GameLoopCanvas.getClipHeight, a separate path from getViewportHeight, which calls
     * clipHeightFor with the flag false.
     */
    static final int getClipHeight() {
        return GameLoopCanvas.getClipHeight(GameLoopCanvas.currentGraphics);
    }

    static final void drawRect(int a, int b, int c, int d) {
        GameLoopCanvas.drawRectClipped(GameLoopCanvas.currentGraphics, a, b, c, d);
    }

    /**
     * Wall-clock milliseconds from System, so the difference between two calls gives elapsed time
     * in ms.
     */
    static final long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    static final int getColorValue() {
        return GameLoopCanvas.screenHeight;
    }

    static final int getStrokeStyle() {
        return Engine.getStrokeStyleRaw(GameLoopCanvas.currentGraphics);
    }

    static final int getClipX() {
        return GameLoopCanvas.screenHeight;
    }

    static final void fillRect(int a, int b, int c, int d) {
        GameLoopCanvas.fillRectClipped(GameLoopCanvas.currentGraphics, a, b, c, d);
    }

    static final int getClipWidth() {
        return GameLoopCanvas.getClipWidth(GameLoopCanvas.currentGraphics);
    }

    /**
     * With offscreen drawing configured and backBuffer2 allocated, this is true even for a null g.
     * Otherwise it is true only when g is not null.
     */
    static final boolean isReady(Graphics g) {
        if ((Config.useOffscreen) && (GameLoopCanvas.backBuffer2 != null)) return true;
        return g != null;
    }

    static final void flushCache() {
        if (Config.cacheFlushEnabled) {
        }
    }

    static final void drawLine(int a, int b, int c, int d) {
        GameLoopCanvas.drawLineClipped(GameLoopCanvas.currentGraphics, a, b, c, d);
    }

    static final int getFontHeight() {
        return Engine.getFontHeightRaw(GameLoopCanvas.currentGraphics);
    }

    static final int getAlpha() {
        return GameLoopCanvas.screenWidth;
    }

    // the game's screen (GameLoopCanvas.screenWidth x screenHeight)
    static final int getScreenWidth() {
        return GameLoopCanvas.screenWidth;
    }

    static final int getScreenHeight() {
        return GameLoopCanvas.screenHeight;
    }

    static final int getViewWidth() {
        return GameLoopCanvas.screenWidth;
    }

    static final int getViewHeight() {
        return GameLoopCanvas.screenHeight;
    }

    static final int getWidth() {
        return GameLoopCanvas.screenWidth;
    }

    static final int getHeight() {
        return GameLoopCanvas.screenHeight;
    }

    static final int screenHeight() {
        return GameLoopCanvas.screenHeight;
    }

    // the viewport is the clip of the current graphics, as drawn on the device (not rotated)
    static final int getViewportX() {
        return GameLoopCanvas.clipXFor(GameLoopCanvas.currentGraphics, false);
    }

    static final int getViewportY() {
        // Y comes from getClipYSwapped, while X, width and height come from the clipXFor family.
        // All four pass the flag false, which the comment above ties to the unrotated device view.
        return GameLoopCanvas.getClipYSwapped(GameLoopCanvas.currentGraphics, false);
    }

    static final int getViewportWidth() {
        return GameLoopCanvas.clipWidthFor(GameLoopCanvas.currentGraphics, false);
    }

    static final int getViewportHeight() {
        return GameLoopCanvas.clipHeightFor(GameLoopCanvas.currentGraphics, false);
    }

    static final void setClip(int x, int y, int width, int height) {
        GameLoopCanvas.setClipRectExact(GameLoopCanvas.currentGraphics, x, y, width, height);
    }
}
