/**
 * HUD offsets are fixed bases plus Config's hudBase fields, read once when the interface
 * initializes.
 */
interface HudOffsets {
    final int hudOffsetX = 70 + Config.hudBaseX;
    final int hudOffsetY = 90 + Config.hudBaseY;
    final int hudOffsetZ = 10 + Config.hudBaseZ;
    final int hudOffsetW = 50 + Config.hudBaseW;
}
