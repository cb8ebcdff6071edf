/**
 * screenBase is 3200 plus Config.cursorX, and screenDouble is twice that.
 */
interface ScreenMetrics {
    final int screenBase = 3200 + Config.cursorX;
    final int screenDouble = screenBase * 2;
}
