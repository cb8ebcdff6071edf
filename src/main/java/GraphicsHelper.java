import javax.microedition.lcdui.Graphics;

public class GraphicsHelper {
    static final void fillCircle(int cx, int cy, int r, int col) {
        Engine.fillCircleRaw(Engine.graphics, cx, cy, r, col);
    }

    static final void drawArc(int a, int b, int c, int d, int direction, int color) {
        Engine.drawArcRaw(Engine.graphics, a, b, c, d,
                direction, color);
    }

    static final int getFontSize() {
        return Engine.fontSize;
    }

    static final void setColor(int color) {

        Engine.graphics.setColor(color);
    }

    static final int getClipHeight() {
        return Engine.getClipHeightRaw(Engine.graphics);
    }

    static final void drawRect(int a, int b, int c, int d) {
        Engine.drawRectRaw(Engine.graphics, a, b, c, d);
    }

    static final long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    static final int getColorValue() {
        return ScreenState.colorValue;
    }

    static final int getStrokeStyle() {
        return Engine.getStrokeStyleRaw(Engine.graphics);
    }

    static final int getClipX() {
        return Engine.clipX;
    }

    static final void fillRect(int a, int b, int c, int d) {
        Engine.fillRectRaw(Engine.graphics, a, b, c, d);
    }

    static final int getClipWidth() {
        return Engine.getClipWidthRaw(Engine.graphics);
    }

    static final boolean isReady(Graphics g) {
        if ((Config.useOffscreen) && (ScreenState.offscreen != null)) return true;
        return g != null;
    }

    static final void flushCache() {
        if (Config.cacheFlushEnabled) {
        }
    }

    static final void drawLine(int a, int b, int c, int d) {
        Engine.drawLineRaw(Engine.graphics, a, b, c, d);
    }

    static final int getFontHeight() {
        return Engine.getFontHeightRaw(Engine.graphics);
    }

    static final int getAlpha() {
        return ScreenState.alpha;
    }
}
