/*
 * Software raster effects drawn through lcdui Graphics on int ARGB buffers. drawScaledRows maps a
 * texture onto a span whose top and bottom edges slope, clips it, fills fixed-width strips with
 * ProfilerRenderer.stretchRow and draws each strip with ColorFilters.drawPixelsRegion.
 * drawClippedBuffer clips a buffer to the Graphics clip, lays out its rows at full width, runs the
 * selected blend helpers and records the region size in GameLoopCanvas statics. The other methods
 * read or set effect parameters in ColorFilters slots 13, 16 and 17, expand palette bytes, or
 * forward under the names GameLoopCanvas uses; Config2.rotateScreen swaps axes in both drawing
 * paths.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PixelRenderer {
    static final void drawMaskRegion(int angle, int dstX, int dstY, int[] mask) {
        // Passes the two DebugConsole angle lookups, in this order, with the point and mask
        // straight to GameLoopCanvas.rotatePoint; nothing is computed here.
        GameLoopCanvas.rotatePoint(DebugConsole.fixedSinOf(angle), DebugConsole.sinLookup(angle), dstX, dstY, mask);
    }
    /**
     * Writes one value to parameter 1 and to both per-axis parameters 3 and 4 of slot 17, so the
     * uniform and per-axis settings agree.
     */
    static final void resetSlot17(int value) {
        ColorFilters.setParam(17, 1, value);
        ColorFilters.setParam(17, 3, value);
        ColorFilters.setParam(17, 4, value);
    }
    // Draws a textured span from px to phCap whose top and bottom edges are interpolated
    // (py..pyCap on top, anchorX..centerY at the bottom), in strips that fit the scratch buffer.
    static final int[] drawScaledRows(Graphics g, int[] pixels, int[] scratch, int px, int py, int pw, int ph, int phCap, int pyCap, int centerY, int anchorX, int anchor) {
        int oldx = 0;
        int oldy = 0;
        // oldw and oldh serve as the right and bottom bounds for all clipping below, while oldx
        // stays 0 as the left bound.
        int oldw = GraphicsHelper.getAlpha();
        int oldh = GraphicsHelper.getColorValue();
        // In rotated mode width and height trade places, the old y becomes the start x, and the
        // start y becomes oldh minus the old x and the new height.
        if (Config2.rotateScreen) {
            int tmpPw = pw;
            pw = ph;
            ph = tmpPw;
            int tmpPy = py;
            py = oldh - px - ph;
            px = tmpPy;
        }

        // Rejects a span with no columns, or one whose bottom edge lies above its top edge at
        // either end.
        if (phCap <= px || anchorX < py || centerY < pyCap) return null;
        if (phCap <= oldx || px >= oldw) return null;

        // elem counts the screen columns still to draw and shrinks with each clip; divisor keeps
        // the unclipped count so the slopes stay those of the whole span.
        int elem = phCap - px;
        int divisor = elem;
        int texWidth = DebugConsole.toFixed(pw);
        // Texture x advance per screen column in fixed point; a 64-texel texture over 128 columns
        // steps half a texel per column.
        int elemPerRow = texWidth / divisor;
        int xError = 0;
        // Anchor bit 1 mirrors the texture: sampling starts one fixed unit below texWidth, at the
        // last texel, and walks backwards.
        if ((anchor & 1) != 0) {
            xError = texWidth - GameLoopCanvas.FP_ONE;
            elemPerRow = -elemPerRow;
        }
        // Per-column slopes of the top edge (elemPerCol0) and bottom edge (elemPerCol1); they move
        // edge end points while clipping and are handed to stretchRow.
        int elemPerCol0 = DebugConsole.toFixed(pyCap - py) / divisor;
        int elemPerCol1 = DebugConsole.toFixed(centerY - anchorX) / divisor;
        int rowsPerElem = 0;
        // Columns per row of top-edge travel, used to turn rows lying below the screen into
        // columns to skip; a flat top edge leaves it 0 and avoids a division by zero.
        if (pyCap != py) rowsPerElem = DebugConsole.toFixed(divisor) / MathResourceUtil.absInt(pyCap - py);
        int topFixed = DebugConsole.toFixed(py);
        int bottomFixed = DebugConsole.toFixed(anchorX);

        // Clip on the left
        if (px < oldx) {
            // Advances the texture coordinate and both edges past the cut columns; if the
            // coordinate has left the texture, nothing is drawn.
            int diff = oldx - px;
            elem -= diff;
            xError += elemPerRow * diff;
            if (xError < 0 || xError >= texWidth) return null;
            int top = topFixed + elemPerCol0 * diff;
            bottomFixed += elemPerCol1 * diff;
            py = DebugConsole.fixedRound(top);
            anchorX = DebugConsole.fixedRound(bottomFixed);
            px = oldx;
        }

        int xIdx = DebugConsole.fixedRound(xError);
        // After the left clip, the first sampled texel must lie within the texture width and at
        // least one column must remain.
        if (xIdx < 0 || xIdx >= pw || elem <= 0) return null;

        // Clip on the right
        if (phCap > oldw) {
            // Pulls both edge end points back along their slopes by the columns beyond the right
            // bound, so the strips interpolate towards the visible end.
            int diff = phCap - oldw;
            elem -= diff;
            pyCap = DebugConsole.fixedRound(DebugConsole.toFixed(pyCap) - elemPerCol0 * diff);
            centerY = DebugConsole.fixedRound(DebugConsole.toFixed(centerY) - elemPerCol1 * diff);
            phCap = oldw;
        }
        // Clip where the top edge starts below the screen
        if (py >= oldh) {
            // Example: a top edge falling 20 rows over 40 columns gives rowsPerElem of two columns
            // per row; starting 2 rows past the bound makes py - oldh + 1 = 3 rows, which skips 6
            // columns.
            int diff = DebugConsole.fixedRound((py - oldh + 1) * rowsPerElem);
            elem -= diff;
            px += diff;
            xError += elemPerRow * diff;
            if (xError < 0 || xError >= texWidth) return null;
            anchorX = DebugConsole.fixedRound(bottomFixed + elemPerCol1 * diff);
            py = oldh - 1;
            DebugConsole.toFixed(py);
        }
        // Clip where the top edge ends below the screen
        if (pyCap >= oldh) {
            // The same row-to-column conversion for the end of the top edge, but here the span is
            // shortened from the right, so phCap is rebuilt from px and the remaining count.
            int diff = DebugConsole.fixedRound((pyCap - oldh + 1) * rowsPerElem);
            elem -= diff;
            phCap = px + elem;
            centerY = DebugConsole.fixedRound(DebugConsole.toFixed(centerY) - elemPerCol1 * diff);
            pyCap = oldh - 1;
        }

        if (elem <= 0) return null;
        // The strip height runs from the highest top to the lowest bottom, clamped to oldh;
        // lineSize is then the widest strip whose columns times rows fit in scratch.
        int minY = Math.min(py, pyCap);
        int maxY = Math.max(centerY, anchorX);
        if (maxY > oldh) maxY = oldh;
        int rows = maxY - minY;
        if (rows <= 0) return null;
        // Example: 4096 scratch ints and 64 rows give 64-column strips; a 150-column span draws 2
        // full strips in the loop and a 22-column remainder after it.
        int lineSize = scratch.length / rows;
        int numLines = (phCap - px) / lineSize;

        int prevTop = py;
        int prevBottom = anchorX;
        for (int i = 0; i < numLines; i++) {
            // Strip end positions are interpolated from the span start over elem columns rather
            // than stepped, so rounding does not build up; each strip's box covers both its start
            // and end edge positions.
            int nextTop = py + (pyCap - py) * lineSize * (i + 1) / elem;
            int nextBottom = anchorX + (centerY - anchorX) * lineSize * (i + 1) / elem;
            int stripTop = MathResourceUtil.minInt(prevTop, nextTop);
            int stripBottom = MathResourceUtil.maxInt(nextBottom, prevBottom);
            if (stripBottom > oldh) stripBottom = oldh;
            int stripHeight = stripBottom - stripTop;
            // stretchRow fills scratch for this strip from the carried texture x and returns the x
            // for the next strip, kept in xError.
            xError = ProfilerRenderer.stretchRow(scratch, pixels, lineSize, stripHeight, pw, ph, xError, px + lineSize * i, px + lineSize * (i + 1), stripTop, stripBottom, DebugConsole.toFixed(prevTop), DebugConsole.toFixed(prevBottom), elemPerRow, elemPerCol0, elemPerCol1);
            // Rotated mode draws the strip transposed: its height becomes the buffer stride, and
            // its rows are mirrored against oldh.
            if (Config2.rotateScreen) {
                ColorFilters.drawPixelsRegion(g, scratch, 0, stripHeight, oldh - stripTop - stripHeight, px + lineSize * i, stripHeight, lineSize, true);
            } else {
                ColorFilters.drawPixelsRegion(g, scratch, 0, lineSize, px + lineSize * i, stripTop, lineSize, stripHeight, true);
            }
            prevTop = nextTop;
            prevBottom = nextBottom;
        }

        // Columns left after the full strips; this last strip ends at the exact edge points pyCap
        // and centerY rather than interpolated ones.
        int modPerBar = elem - lineSize * numLines;
        if (modPerBar > 0) {
            int nextTop = pyCap;
            int nextBottom = centerY;
            int stripTop = MathResourceUtil.minInt(prevTop, nextTop);
            int stripBottom = MathResourceUtil.maxInt(nextBottom, prevBottom);
            if (stripBottom > oldh) stripBottom = oldh;
            int stripHeight = stripBottom - stripTop;
            ProfilerRenderer.stretchRow(scratch, pixels, modPerBar, stripHeight, pw, ph, xError, px + lineSize * numLines, phCap, stripTop, stripBottom, DebugConsole.toFixed(prevTop), DebugConsole.toFixed(prevBottom), elemPerRow, elemPerCol0, elemPerCol1);
            if (Config2.rotateScreen) {
                ColorFilters.drawPixelsRegion(g, scratch, 0, stripHeight, oldh - stripTop - stripHeight, px + lineSize * numLines, stripHeight, modPerBar, true);
            } else {
                ColorFilters.drawPixelsRegion(g, scratch, 0, modPerBar, px + lineSize * numLines, stripTop, modPerBar, stripHeight, true);
            }
        }
        // Every exit returns null; the output goes to g.
        return null;
    }
    static final int queryMode13() {
        // Parameter 1 holds the uniform value, and 100 there defers to per-axis parameter 3: 150
        // returns 150, while 100 with parameter 3 at 80 returns 80.
        int value = ColorFilters.getParam(13, 1);
        if (value != 100) return value;
        return ColorFilters.getParam(13, 3);
    }
    // Overlay blend per channel; the second operand decides between multiply and screen.
    static final void blendPixels(int[] clutPixels, int clutOffset, int clutRowSz, int es, int[] imagePixels, int imageOffset, int imageStartXDir, int imageStartYDir, int stopX, int colorIndex, int argb, int r2) {
        // Per channel with base b and blend s: below 128 the result is b*s>>7, otherwise 255 -
        // ((255-b)*(255-s)>>7). b=64, s=200 gives 100; b=200, s=100 gives 255 - (55*155>>7) = 189.
        // argb becomes the top byte of every written pixel.
        int dstIndex = 0;
        int idbase1 = 7;
        int idbase2 = 255;
        int idbase3 = 128;
        int alpha = argb;

        // r2 of 0 uses the clut pixel as base and the image pixel as blend; any other value swaps
        // their roles. dstIndex runs straight through imagePixels across rows, while the source
        // starts each row at clutOffset plus clutRowSz and steps by colorIndex, so the caller sets
        // source direction and transposition.
        if (r2 == 0) {
            // j only counts rows, so repeated steps of imageStartXDir from imageOffset must land
            // exactly on imageStartYDir; each row writes stopX + 1 pixels, then moves the source
            // row base by es.
            for (int j = imageOffset; j != imageStartYDir; j += imageStartXDir) {
                int srcIndex = clutOffset + clutRowSz;
                for (int i = stopX; i >= 0; --i) {
                    int imageValue = imagePixels[dstIndex];
                    int clutValue = clutPixels[srcIndex];
                    int idval = ((imageValue & 0xFF0000) >> 16);
                    int idvalGn = ((imageValue & 0xFF00) >> 8);
                    int idvalRn = (imageValue & 0xFF);
                    int idvalTotal = ((clutValue & 0xFF0000) >> 16);
                    int idvalTotalGn = ((clutValue & 0xFF00) >> 8);
                    int idvalTotalRn = (clutValue & 0xFF);
                    if (idvalTotal < 128) {
                        idval = idvalTotal * idval >> 7;
                    } else {
                        idval = 255 - ((255 - idvalTotal) * (255 - idval) >> 7);
                    }
                    if (idvalTotalGn < 128) {
                        idvalGn = idvalTotalGn * idvalGn >> 7;
                    } else {
                        idvalGn = 255 - ((255 - idvalTotalGn) * (255 - idvalGn) >> 7);
                    }
                    if (idvalTotalRn < 128) {
                        idvalRn = idvalTotalRn * idvalRn >> 7;
                    } else {
                        idvalRn = 255 - ((255 - idvalTotalRn) * (255 - idvalRn) >> 7);
                    }
                    imagePixels[dstIndex] = (alpha << 24) | (idval << 16) | (idvalGn << 8) | idvalRn;
                    srcIndex += colorIndex;
                    dstIndex++;
                }
                clutOffset += es;
            }
        } else {
            for (int j = imageOffset; j != imageStartYDir; j += imageStartXDir) {
                int srcIndex = clutOffset + clutRowSz;
                for (int i = stopX; i >= 0; --i) {
                    int clutValue = clutPixels[srcIndex];
                    int imageValue = imagePixels[dstIndex];
                    int idval = ((clutValue & 0xFF0000) >> 16);
                    int idvalGn = ((clutValue & 0xFF00) >> 8);
                    int idvalRn = (clutValue & 0xFF);
                    int idvalTotal = ((imageValue & 0xFF0000) >> 16);
                    int idvalTotalGn = ((imageValue & 0xFF00) >> 8);
                    int idvalTotalRn = (imageValue & 0xFF);
                    if (idvalTotal < 128) {
                        idval = idvalTotal * idval >> 7;
                    } else {
                        idval = 255 - ((255 - idvalTotal) * (255 - idval) >> 7);
                    }
                    if (idvalTotalGn < 128) {
                        idvalGn = idvalTotalGn * idvalGn >> 7;
                    } else {
                        idvalGn = 255 - ((255 - idvalTotalGn) * (255 - idvalGn) >> 7);
                    }
                    if (idvalTotalRn < 128) {
                        idvalRn = idvalTotalRn * idvalRn >> 7;
                    } else {
                        idvalRn = 255 - ((255 - idvalTotalRn) * (255 - idvalRn) >> 7);
                    }
                    imagePixels[dstIndex] = (alpha << 24) | (idval << 16) | (idvalGn << 8) | idvalRn;
                    srcIndex += colorIndex;
                    dstIndex++;
                }
                clutOffset += es;
            }
        }
    }
    static final int queryMode17() {
        // Same rule for slot 17: parameter 1 unless it is 100, then parameter 3.
        int value = ColorFilters.getParam(17, 1);
        if (value != 100) return value;
        return ColorFilters.getParam(17, 3);
    }
    static final int[] applyPalette(byte[] src, int[] lut, int[] dst) {
        // The pooled buffer must hold at least src.length entries; filling runs from the last
        // index down.
        int[] buf = BufferPool.acquire(dst);
        int i = src.length;
        while (--i >= 0) {
            // Masking with 0xFF turns signed bytes into indices 0 to 255, so byte -1 reads
            // lut[255]; lut needs an entry for every index the bytes use.
            buf[i] = lut[src[i] & 0xFF];
        }
        return buf;
    }
    static final boolean resolveFlag(boolean object, int behaviorTristate) {
        // Tristate override: 1 forces false, 2 forces true, and any other value keeps the given
        // flag.
        if (behaviorTristate == 1) return false;
        if (behaviorTristate == 2) return true;
        return object;
    }
    static final int queryMode16() {
        // Slot 16 keeps a single value in parameter 0.
        return ColorFilters.getParam(16, 0);
    }
    static final void fillMaskRegion(int angle, int dstX, int dstY, int[] mask) {
        // Same angle lookups as drawMaskRegion, handed to GameLoopCanvas.computeRotatedDelta
        // instead.
        GameLoopCanvas.computeRotatedDelta(DebugConsole.fixedSinOf(angle), DebugConsole.sinLookup(angle), dstX, dstY, mask);
    }
    static final int queryMode13Alt() {
        // Height counterpart of queryMode13, falling back to parameter 4.
        int value = ColorFilters.getParam(13, 1);
        if (value != 100) return value;
        return ColorFilters.getParam(13, 4);
    }
    static final int queryMode17Alt() {
        int value = ColorFilters.getParam(17, 1);
        if (value != 100) return value;
        return ColorFilters.getParam(17, 4);
    }
    /**
     * Clips a w by h buffer to the Graphics clip, applies the flip and transpose bits of alpha,
     * and blends image2 into image3 with each blend selected in RNDalpha.
     */
    static final int[] drawClippedBuffer(Graphics g, int[] image2, int[] image3, int px, int py, int w, int h, int alpha, int RNDalpha, int fallbackModes, int gfxmode, boolean RequestBufferPool) {
        int newx = 0;
        int newy = 0;
        int w2 = w;
        int h2 = h;
        int w3 = w;
        int h3 = h;
        // The clip comes from GameLoopCanvas and, in rotated mode, is mapped into the rotated
        // frame with GraphicsHelper.getColorValue as the extent.
        int xe = GameLoopCanvas.getClipX(g);
        int ye = GameLoopCanvas.getClipY(g);
        int we = GameLoopCanvas.getClipWidth(g);
        int he = GameLoopCanvas.getClipHeight(g);
        if (Config2.rotateScreen) {
            int tmpxe = xe;
            xe = GraphicsHelper.getColorValue() - ye - he;
            ye = tmpxe;
            int tmpwe = we;
            we = he;
            he = tmpwe;
        }
        // Alpha bit 4 transposes, so the output region is h wide and w tall.
        if ((alpha & 4) != 0) {
            w2 = h3;
            h2 = w3;
        }
        int ww = w2;
        int hh = h2;
        // Right and bottom are clamped to the clip first; the left and top cuts then record in
        // newx and newy where the visible part starts inside the region.
        if (py + hh > he + ye) hh = he + ye - py;
        if (px + ww > we + xe) ww = we + xe - px;
        if (px < xe) {
            newx = xe - px;
            ww -= newx;
            px += xe - px;
        }
        if (py < ye) {
            newy = ye - py;
            hh -= newy;
            py += ye - py;
        }
        // An empty region returns image2 and leaves the GameLoopCanvas region fields untouched.
        if (w2 <= 0 || ww <= 0 || h2 <= 0 || hh <= 0) return image2;
        int newsz = h2 * (w2 + 1);
        // When the flag is set, image3 and the clipped ww by hh rectangle at px, py go to
        // ColorFilters.blitToScreen before the rows are spread.
        if (RequestBufferPool) ColorFilters.blitToScreen(image3, 0, ww, px, py, ww, hh);
        // Spread the visible rows out to the full row width
        if (ww != w2 || hh != h2) {
            // Rows move from stride ww to stride w2 at offset newx, newy, last row first; each
            // destination index is at least its source index, so no row is overwritten before it
            // moves. With ww 3, w2 5, newx 2 and newy 1, row 0 moves from 0 to 7.
            for (int row = hh - 1; row >= 0; row--) {
                System.arraycopy(image3, row * ww, image3, newx + (row + newy) * w2, ww);
            }
        }
        int offset = 0;

        // Each output row reads one source column, stepping by h2, the source width: bit 2 walks
        // that column from the top rather than the bottom, and bit 1 takes the source columns
        // right to left.
        if ((alpha & 4) != 0) {
            int rowStart = 0;
            int rowEnd = h2;
            int rowStep = 1;
            if ((alpha & 1) != 0) {
                rowStart = h2 - 1;
                rowEnd = -1;
                rowStep = -1;
            }
            int lastColumn = w2 - 1;
            int srcStep = -h2;
            int srcColumn = (w2 - 1) * h2;
            if ((alpha & 2) != 0) {
                srcStep = h2;
                srcColumn = 0;
            }
            int srcRowStride = rowStep;
            int srcRowBase = rowStart;
            // The four blend bits are independent and run in this order on the same image3, so
            // setting several stacks their effects.
            if ((RNDalpha & 32) != 0) {
                ProfilerRenderer.additiveBlend(image2, srcRowBase, srcColumn, srcRowStride, image3, rowStart, rowStep, rowEnd, lastColumn, srcStep, fallbackModes);
            }
            if ((RNDalpha & 64) != 0) {
                ColorFilters.blendMultiply(image2, srcRowBase, srcColumn, srcRowStride, image3, rowStart, rowStep, rowEnd, lastColumn, srcStep, fallbackModes);
            }
            if ((RNDalpha & 128) != 0) {
                PixelRenderer.blendPixels(image2, srcRowBase, srcColumn, srcRowStride, image3, rowStart, rowStep, rowEnd, lastColumn, srcStep, fallbackModes, gfxmode);
            }
            if ((RNDalpha & 256) != 0) {
                RenderStateHelper.blendPixels(image2, srcRowBase, srcColumn, srcRowStride, image3, rowStart, rowStep, rowEnd, lastColumn, srcStep, fallbackModes);
            }
        } else {
            // Bit 2 flips vertically by starting at the last source row with a row stride of minus
            // w; bit 1 flips horizontally by reading each row from its end.
            int rowStart = 0;
            int rowEnd = h2;
            int rowStep = 1;
            if ((alpha & 2) != 0) {
                rowStart = h2 - 1;
                rowEnd = -1;
                rowStep = -1;
            }
            int lastColumn = w2 - 1;
            int srcStep = 1;
            int srcColumn = 0;
            if ((alpha & 1) != 0) {
                srcStep = -1;
                srcColumn = w2 - 1;
            }
            int srcRowStride = rowStep * w;
            int srcRowBase = rowStart * w;
            if ((RNDalpha & 32) != 0) {
                ProfilerRenderer.additiveBlend(image2, srcRowBase, srcColumn, srcRowStride, image3, rowStart, rowStep, rowEnd, lastColumn, srcStep, fallbackModes);
            }
            if ((RNDalpha & 64) != 0) {
                ColorFilters.blendMultiply(image2, srcRowBase, srcColumn, srcRowStride, image3, rowStart, rowStep, rowEnd, lastColumn, srcStep, fallbackModes);
            }
            if ((RNDalpha & 128) != 0) {
                PixelRenderer.blendPixels(image2, srcRowBase, srcColumn, srcRowStride, image3, rowStart, rowStep, rowEnd, lastColumn, srcStep, fallbackModes, gfxmode);
            }
            if ((RNDalpha & 256) != 0) {
                RenderStateHelper.blendPixels(image2, srcRowBase, srcColumn, srcRowStride, image3, rowStart, rowStep, rowEnd, lastColumn, srcStep, fallbackModes);
            }
        }

        // regionAlpha is true when fallbackModes, the alpha blendPixels writes into every pixel,
        // is below 255.
        GameLoopCanvas.regionW = w2;
        GameLoopCanvas.regionH = h2;
        GameLoopCanvas.regionAlpha = fallbackModes < 255;
        return image3;
    }
    static final int[] drawImageRegion(Graphics g, Image image, int px, int py, int w, int h, int alpha, boolean RNDalpha, boolean flipMode) {
        // Reads the image's pixels into a pooled buffer with scan length w, then draws them
        // through GameLoopCanvas.drawTransformedPixels with the same position, size and flags.
        int[] outBuf = BufferPool.acquire(null);
        ByteUtil.readRgbPixels(image, outBuf, 0, w, 0, 0, w, h);
        return GameLoopCanvas.drawTransformedPixels(g, outBuf, px, py, w, h, alpha, RNDalpha, flipMode);
    }
    static final void resetSlot13(int value) {
        // Slot 13 counterpart of resetSlot17.
        ColorFilters.setParam(13, 1, value);
        ColorFilters.setParam(13, 3, value);
        ColorFilters.setParam(13, 4, value);
    }
    // GameLoopCanvas's names for the effect helpers above
    static final boolean alphaEnabled(boolean object, int behaviorTristate) {
        return resolveFlag(object, behaviorTristate);
    }
    static final int[] expandPalette(byte[] src, int[] lut, int[] dst) {
        return applyPalette(src, lut, dst);
    }
    static final int[] drawEffect(Graphics g, int[] image2, int[] image3, int px, int py, int w, int h, int transform, int blendModes, int alpha, int overlayMode, boolean readBackground) {
        // Arguments map by position: transform supplies the flip and transpose bits, blendModes
        // the blend selection, alpha the written alpha, overlayMode the overlay role swap, and
        // readBackground the blit flag.
        return drawClippedBuffer(g, image2, image3, px, py, w, h, transform, blendModes, alpha, overlayMode, readBackground);
    }
    static final int[] drawSkewed(Graphics g, int[] pixels, int[] scratch, int px, int py, int pw, int ph, int phCap, int pyCap, int centerY, int anchorX, int anchor) {
        return drawScaledRows(g, pixels, scratch, px, py, pw, ph, phCap, pyCap, centerY, anchorX, anchor);
    }
    // zoom (effect 13) and pulse (effect 17) scales in percent, rotation angle (effect 16)
    static final int zoomWidth() {
        return queryMode13();
    }
    static final int zoomHeight() {
        return queryMode13Alt();
    }
    static final int pulseWidth() {
        return queryMode17();
    }
    static final int pulseHeight() {
        return queryMode17Alt();
    }
    static final int rotationAngle() {
        return queryMode16();
    }
}
