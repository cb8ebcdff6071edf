/*
 * Tests whether a rectangle overlaps the current Graphics clip, after resizing it for whichever
 * scaling mode ColorFilters has active, and keeps the shared ClipState.flags word. isVisible reads
 * the clip through GameLoopCanvas; setFlag only adds bits, and clearFlags resets them all.
 */
import javax.microedition.lcdui.Graphics;

public class ViewClip {
    static final void clearFlags() {
        ClipState.flags = 0;
    }

    static boolean isVisible(Graphics gics, int px, int py, int width, int height) {
        int clipX = GameLoopCanvas.getClipX(gics);
        int clipY = GameLoopCanvas.getClipY(gics);
        int clipWidth = GameLoopCanvas.getClipWidth(gics);
        int clipHeight = GameLoopCanvas.getClipHeight(gics);

        int f1, f2;
        // Scale factors are percentages: width 40 at factor 150 becomes 60.
        if (Config2.scaleModeA && ColorFilters.isFlagSet(13)) {
            f1 = PixelRenderer.queryMode13();
            f2 = PixelRenderer.queryMode13Alt();
            width = (width * f1) / 100;
            height = (height * f2) / 100;
        } else if (Config2.scaleModeB && ColorFilters.isFlagSet(17)) {
            f1 = PixelRenderer.queryMode17();
            f2 = PixelRenderer.queryMode17Alt();
            width = (width * f1) / 100;
            height = (height * f2) / 100;
        }
        // skip clipping
        else if (Config2.scaleModeA && ColorFilters.isFlagSet(15)) {
            return true;
        }

        if (Config2.scaleModeC && ColorFilters.isFlagSet(16)) {
            // Mode 16 writes the new size into the shared ClipState.tmp pair, which then replaces
            // width and height.
            PixelRenderer.fillMaskRegion(PixelRenderer.queryMode16(), width, height, ClipState.tmp);
            width = ClipState.tmp[0];
            height = ClipState.tmp[1];
        }

        // The tests are strict, so touching the left or top edge still counts as visible: px -10
        // with width 10 against clipX 0 passes.
        return !(px + width < clipX ||
                py + height < clipY ||
                px >= clipX + clipWidth ||
                py >= clipY + clipHeight);
    }

    static final void setFlag(int flag, boolean zero) {
        // The marker bit 0x1000000 is always set, flag is cut to its low 16 bits, and 0x100000 is
        // added when zero is true; bits build up until clearFlags.
        ClipState.flags |= 0x1000000;
        ClipState.flags |= flag & 0xffff;
        if (zero)
            ClipState.flags |= 0x100000;
    }

}
